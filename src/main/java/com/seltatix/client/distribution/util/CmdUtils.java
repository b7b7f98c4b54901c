package com.seltatix.client.distribution.util;

import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public final class CmdUtils {

	private static final Logger LOG = Logger.getLogger( CmdUtils.class.getSimpleName() );

	private CmdUtils() {
		// nop
	}

	/**
	 * Parses the given arguments and returns a command line object or null in
	 * the case of exception occurred while parsing.
	 * 
	 * @param aArgs
	 * @return the command-line object or <code>null</code> in the case of parsing error
	 */
	public static CommandLine parseArguments( final Supplier<Options> aSupplier, final String... aArgs ) {
		return parseArguments( aSupplier.get(), aArgs );
	}

	/**
	 * Parses the given arguments and returns a command line object or null in
	 * the case of exception occurred while parsing.
	 * 
	 * @param aArgs
	 * @return the command-line object or <code>null</code> in the case of parsing error
	 */
	public static CommandLine parseArguments( final Options aOptions, final String... aArgs ) {
		final CommandLineParser parser = new DefaultParser();
		try {
			// With stopAtNonOption true, the first unknown token ends option parsing, and it and
			// everything after it stay as plain arguments instead of failing.
			return parser.parse( aOptions, aArgs, true );
		} catch ( final ParseException e ) {
			// Only the message is logged; callers must check for null.
			LOG.log( Level.SEVERE, e.getMessage() );
			return null;
		}
	}

	public static OptionGroup getLogOptionGroup() {
		// Members of a group exclude each other, so passing two of these flags makes parsing fail
		// and parseArguments return null.
		final OptionGroup logOptions = new OptionGroup();

		logOptions.addOption( new Option( "vv", "very-verbose", false, //
				"verbosely display all information including non essential messages" ) );
		logOptions.addOption( new Option( "v", "verbose", false, //
				"verbosely display all information" ) );
		logOptions.addOption( new Option( "q", "quiet", false, //
				"suppress all information except warnings and errors" ) );

		return logOptions;
	}

	public static void configureLogLevel( final CommandLine aCmd ) {
		LoggerConfig.setLevel( detectLogLevel( aCmd ) );
	}

	public static Level detectLogLevel( final CommandLine aCmd ) {
		// Tested from most to least verbose, so the most verbose flag wins if the group is not
		// enforced; no flag gives INFO.
		if ( aCmd.hasOption( "vv" ) )
			return Level.ALL;
		else if ( aCmd.hasOption( 'v' ) )
			return Level.FINE;
		else if ( aCmd.hasOption( 'q' ) ) {
			return Level.WARNING;
		}

		return Level.INFO;
	}
}
