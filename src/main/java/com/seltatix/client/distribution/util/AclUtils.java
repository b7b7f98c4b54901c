/*
 * Formats and logs the access-control entries of files and the group memberships of the current
 * user, using the NIO ACL view and JNA's Windows helpers. For a file, the owner and the local
 * Users group are resolved once, and each entry is rendered as one line tagged with its role,
 * optionally followed by indented permission and flag lines. The logging entry points check the
 * logger level before any lookup work and turn failures into log records. dumpAcls(Path, boolean)
 * returns an error text on IOException instead of throwing.
 */
package com.seltatix.client.distribution.util;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Netapi32Util;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * util methods for ACLs.
 * 
 */
public final class AclUtils {

	/**
	 * Logger named by the simple class name, so logging configuration must target "AclUtils", not
	 * the fully qualified name.
	 */
	private static final Logger LOG = Logger.getLogger( AclUtils.class.getSimpleName() );
	/**
	 * Well-known built-in Windows group SIDs; in this class only SID_GROUP_USERS is read.
	 */
	public static final String SID_GROUP_ADMINISTRATORS = "S-1-5-32-544";
	public static final String SID_GROUP_USERS = "S-1-5-32-545";
	public static final String SID_GROUP_GUESTS = "S-1-5-32-546";
	public static final String SID_GROUP_POWER_USERS = "S-1-5-32-547";
	public static final String SID_GROUP_ACCOUNT_OPERATORS = "S-1-5-32-548";
	public static final String SID_GROUP_SERVER_OPERATORS = "S-1-5-32-549";
	public static final String SID_GROUP_PRINT_OPERATORS = "S-1-5-32-550";
	public static final String SID_GROUP_BACKUP_OPERATORS = "S-1-5-32-551";

	private AclUtils() {
		// nop
	}

	/**
	 * Maps the built-in Users SID to its account name, which can be localized, then resolves that
	 * name through the file system's lookup service. Returns null when the JNA lookup yields null;
	 * an unknown name surfaces as an IOException from the lookup service.
	 */
	public static UserPrincipal getUserGroup( final FileSystem aFileSystem ) throws IOException {
		final Advapi32Util.Account account = Advapi32Util.getAccountBySid( SID_GROUP_USERS );
		if ( account == null )
			return null;

		return aFileSystem.getUserPrincipalLookupService().lookupPrincipalByName( account.name );
	}

	/**
	 * @see #logAcls(Path)
	 */
	public static void logAcls( final File aDir ) {
		logAcls( aDir.toPath() );
	}

	/**
	 * Writes the ACLs of the given directory to the logger with level FINE.
	 * 
	 * @param aDir
	 */
	public static void logAcls( final Path aDir ) {
		logAcls( aDir, Level.FINE );
	}

	/**
	 * @see #logAcls(Path, Level)
	 */
	public static void logAcls( final File aDir, final Level aLevel ) {
		logAcls( aDir.toPath(), aLevel );
	}

	/**
	 * Writes the ACLs of the given directory to the logger with the given
	 * level.
	 * 
	 * @param aDir
	 * @param aLevel
	 */
	public static void logAcls( final Path aDir, final Level aLevel ) {
		try {
			// Skips the owner, group and ACL lookups entirely when the record would be discarded.
			if ( LOG.isLoggable( aLevel ) ) {
				logAcls0( aDir, aLevel );
			}
		} catch ( final Exception e ) {
			// Any failure is reduced to a warning with its message, so logging ACLs never fails
			// the caller.
			LOG.warning( e.getMessage() );
		}
	}

	private static void logAcls0( final Path aDir, final Level aLevel ) throws IOException {
		// Detail lines depend on FINEST being enabled, not on aLevel; for example, logging at FINE
		// with FINEST enabled still includes permissions and flags.
		LOG.log( aLevel, "ACLs of directory {0}\n{1}",
				new Object[] { aDir.toAbsolutePath().toString(),
						dumpAcls0( aDir, LOG.isLoggable( Level.FINEST ) ) } );
	}

	/**
	 * @see #dumpAcls(Path, boolean)
	 */
	public static String dumpAcls( final Path aFile ) {
		return dumpAcls( aFile, false );
	}

	/**
	 * Provides the ACLs of the given file as string.
	 * 
	 * @param aFile
	 * @param aDetails
	 * @return the string representation of the ACLs of the given file
	 */
	public static String dumpAcls( final Path aFile, final boolean aDetails ) {
		try {
			return dumpAcls0( aFile, aDetails );
		} catch ( final IOException e ) {
			return "Could not receive acls of file '" + aFile + "': " + e.getMessage();
		}
	}

	private static String dumpAcls0( final Path aFile, final boolean aDetails ) throws IOException {
		final AclFileAttributeView view = Files.getFileAttributeView( aFile, AclFileAttributeView.class );

		// Owner and Users group are resolved once here and passed to the formatting of every
		// entry.
		final UserPrincipal owner = view.getOwner();
		final UserPrincipal userGroup = getUserGroup( aFile.getFileSystem() );

		return dumpAcls( view.getAcl(), owner, userGroup, aDetails );
	}

	/**
	 * @see #dumpAcls(List, boolean)
	 */
	public static String dumpAcls( final List<AclEntry> aAcls ) {
		return dumpAcls( aAcls, false );
	}

	/**
	 * Provides all ACLs as string, one entry per line.
	 * 
	 * @param aAcls
	 * @param aDetails
	 */
	public static String dumpAcls( final List<AclEntry> aAcls, final boolean aDetails ) {
		return dumpAcls( aAcls, null, null, aDetails );
	}

	/**
	 * @see #dumpAcls(List, UserPrincipal, UserPrincipal, boolean)
	 */
	public static String dumpAcls( final List<AclEntry> aAcls, final UserPrincipal aOwner,
			final UserPrincipal aGroup ) {
		return dumpAcls( aAcls, aOwner, aGroup, false );
	}

	/**
	 * Provides all ACLs as string, one entry per line.
	 * 
	 * @param aAcls
	 * @param aOwner
	 * @param aGroup
	 * @param aDetails
	 */
	public static String dumpAcls( final List<AclEntry> aAcls, final UserPrincipal aOwner,
			final UserPrincipal aGroup, final boolean aDetails ) {
		// Entries are joined with "\n" and no trailing newline, so an empty list yields an empty
		// string.
		return aAcls.stream() //
				.map( aEntry -> toString( aEntry, aOwner, aGroup, aDetails ) ) //
				.collect( Collectors.joining( "\n" ) );
	}

	private static String toString( final AclEntry aEntry, final UserPrincipal aOwner, final UserPrincipal aGroup,
			final boolean aDetails ) {
		// One-line form is "-- name role [principal class] {ALLOW|DENY|...} " with a trailing
		// space, and role is empty when the principal is neither owner nor group.
		final StringBuilder dump = new StringBuilder( 100 ).append( "-- " ) //
				.append( aEntry.principal().getName() ) //
				.append( ' ' ) //
				.append( getRole( aEntry.principal(), aOwner, aGroup ) ) //
				.append( " [" ) //
				.append( aEntry.principal().getClass().getSimpleName() ) //
				.append( "] {" ) //
				.append( aEntry.type().name() ) //
				.append( "} " );

		if ( aDetails ) {
			final String permissions = aEntry.permissions().stream() //
					.map( aPerm -> "   - " + aPerm.name() ) //
					.collect( Collectors.joining( "\n" ) );

			// Each permission becomes a line prefixed "   - ", and the block is appended only when
			// the entry has at least one permission.
			if ( !permissions.isEmpty() ) {
				dump.append( '\n' ).append( permissions );
			}

			final String flags = aEntry.flags().stream() //
					.map( aFlag -> "   * " + aFlag.name() ) //
					.collect( Collectors.joining( "\n" ) );
			// Flags follow the permissions as lines prefixed "   * ", skipped when there are none.
			if ( !flags.isEmpty() ) {
				dump.append( '\n' ).append( flags );
			}

			return dump.toString();
		} else {
			// in one row
			return dump.toString();
		}
	}

	private static String getRole( final UserPrincipal aPrincipal, final UserPrincipal aOwner,
			final UserPrincipal aUserGroup ) {
		// Owner is checked first, so a principal equal to both owner and group is labelled
		// "(owner)"; null owner or group never matches.
		if ( aPrincipal.equals( aOwner ) ) {
			return "(owner)";
		}
		if ( aPrincipal.equals( aUserGroup ) ) {
			return "(user group)";
		}
		return "";
	}

	/**
	 * Writes the current accessible user groups to the logger with level
	 * {@link Level#FINEST}.
	 */
	public static void logUserGroups() {
		logUserGroups( Level.FINEST );
	}

	/**
	 * Writes the current accessible user groups to the logger the given level.
	 * 
	 * @param aLevel
	 */
	public static void logUserGroups( final Level aLevel ) {
		// Returns before any JNA call when the level is disabled.
		if ( !LOG.isLoggable( aLevel ) ) {
			return;
		}

		try {
			logUserGroups0( aLevel );
		} catch ( final Exception | LinkageError e ) {
			// LinkageError is caught as well, so a failure to load the JNA classes or native code
			// is logged as SEVERE instead of propagating.
			LOG.log( Level.SEVERE, "Could not log user groups!", e );
		}
	}

	private static void logUserGroups0( final Level aLevel ) {
		// Resolves the account of the user running the process by its name.
		final Advapi32Util.Account user = Advapi32Util.getAccountByName( Advapi32Util.getUserName() );

		// First listing comes from the Netapi32 group query for that user against the domain
		// controller name.
		String groupsDump = Arrays.stream( Netapi32Util.getUserGroups( user.name, Netapi32Util.getDCName() ) ) //
				.map( aGroup -> "-- " + aGroup.name ) //
				.collect( Collectors.joining( "\n" ) );
		LOG.log( aLevel,
				"Groups of current user {0} [sid={1}, type={2}, fqn={3}, domain={4}]\n{5}\n{6}\n",
				new Object[] { user.name, user.sidString, user.accountType, user.fqn, user.domain,
						StringUtils.repeat( '=', 80 ), groupsDump } );

		// Second listing reads the groups of the current user through Advapi32, with SID, type,
		// fully qualified name and domain per group.
		groupsDump = Arrays.stream( Advapi32Util.getCurrentUserGroups() ) //
				.map( aAccount -> "-- " + aAccount.name //
						+ " [sid=" + aAccount.sidString //
						+ ", type=" + aAccount.accountType //
						+ ", fqn=" + aAccount.fqn //
						+ ", domain=" + aAccount.domain //
						+ ']' //
						) //
				.collect( Collectors.joining( "\n" ) );
		LOG.log( aLevel, "Groups accessed by different api:\n{0}\n{1}\n{2}\n",
				new Object[] { StringUtils.repeat( '-', 80 ), groupsDump, StringUtils.repeat( '=', 80 ) } );
	}
}
