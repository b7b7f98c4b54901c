package com.seltatix.client.distribution.main.util;

import com.seltatix.client.distribution.config.Jre;
import com.seltatix.client.distribution.util.VersionUtils;

import java.util.Comparator;

/**
 * Provides version tools for java versions.
 * 
 */
public final class JavaVersionUtils {

	private static final Comparator<String> VERSION_COMP = VersionUtils::compare;

	private JavaVersionUtils() {
		// nop
	}

	/**
	 * Provides the major version of the version string, including the
	 * trailing dot.
	 * 
	 * <br/>
	 * <code><pre>
	 * 1.6.45		-> 1.6.
	 * 1.7.0_45		-> 1.7.
	 * 1.8.0_121	-> 1.8.
	 * 9.0.1		-> 9.0.
	 * </pre></code>
	 * 
	 * @param aVersion
	 *            the version to be reduce to major number
	 * @return the major version string
	 */
	public static String toMajorVersion( final String aVersion ) {
		// indexOf yields -1 when there is no second dot, so the +1 gives 0 and the whole string is
		// kept: "9" and "1.8" come back unchanged.
		final int secondDot = aVersion.indexOf( '.', aVersion.indexOf( '.' ) + 1 ) + 1;

		return aVersion.substring( 0, secondDot > 0 ? secondDot : aVersion.length() );
	}

	public static int compare( final Jre aFirstJre, final Jre a2ndJre ) {
		// Null sorts before any Jre; two nulls are equal.
		if ( aFirstJre == null && a2ndJre == null ) {
			return 0;
		} else if ( aFirstJre == null ) {
			return -1;
		} else if ( a2ndJre == null ) {
			return 1;
		}

		return VERSION_COMP.compare( getVersion( aFirstJre ), getVersion( a2ndJre ) );
	}

	private static String getVersion( final Jre aJre ) {
		final String ver = aJre.getVersion();

		// Rewrites "1.8.121" to "1.8.0_121" so both spellings of a 1.8 update are compared in one
		// form.
		if ( ver.startsWith( "1.8." ) && !ver.startsWith( "1.8.0_" ) ) {
			return "1.8.0_" + ver.substring( 4 );
		}

		return ver;
	}
}
