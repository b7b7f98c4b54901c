/*
 * Converts between epoch milliseconds, FileTime, ZonedDateTime and two text forms: ISO-8601
 * instants ending in Z, and the RFC 1123 form used in HTTP headers. Values built from millis,
 * instants or FileTimes are placed in the shared UTC zone. Parse methods throw
 * DateTimeParseException on malformed text, and the HTTP converters build on parseHttpHeaderTime.
 */
package com.seltatix.client.distribution.util;

import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public final class DateTimeUtils {

	/**
	 * Zone given to the ZonedDateTime values built from millis, instants and FileTimes; RFC 1123
	 * formatting prints its zero offset as GMT.
	 */
	public static final ZoneId UTC = ZoneId.of( "UTC" );

	private DateTimeUtils() {
		// nop
	}

	public static ZonedDateTime parseZuluTime( final String aZuluValue ) {
		final Instant instant = Instant.parse( aZuluValue );

		return ZonedDateTime.ofInstant( instant, UTC );
	}

	public static String formatZuluTime( final ZonedDateTime aDateTime ) {
		// ISO_INSTANT prints the Z form whatever the zone, adding fraction digits in groups of
		// three only when nonzero, so 1500 ms ends in :01.500Z.
		return aDateTime.format( DateTimeFormatter.ISO_INSTANT );
	}

	public static String formatZuluTime( final long aTime ) {
		final Instant instant = Instant.ofEpochMilli( aTime );
		final ZonedDateTime zdt = ZonedDateTime.ofInstant( instant, UTC );
		return zdt.format( DateTimeFormatter.ISO_INSTANT );
	}

	public static long zuluTimeToMillis( final String aZuluValue ) {
		final Instant instant = Instant.parse( aZuluValue );

		return instant.toEpochMilli();
	}

	public static FileTime zuluTimeToFileTime( final String aZuluValue ) {
		final Instant instant = Instant.parse( aZuluValue );

		return FileTime.from( instant );
	}

	public static String millisToZuluTime( final long aMillis ) {
		final Instant instant = Instant.ofEpochMilli( aMillis );

		return DateTimeFormatter.ISO_INSTANT.format( instant );
	}

	/**
	 * The result keeps the offset written in the text, so it is not necessarily in UTC.
	 */
	public static ZonedDateTime parseHttpHeaderTime( final String aTime ) {
		return ZonedDateTime.parse( aTime, DateTimeFormatter.RFC_1123_DATE_TIME );
	}

	public static String formatHttpHeaderTime( final ZonedDateTime aDateTime ) {
		return aDateTime.format( DateTimeFormatter.RFC_1123_DATE_TIME );
	}

	public static long httpHeaderTimeToMillis( final String aTime ) {
		return parseHttpHeaderTime( aTime ).toInstant().toEpochMilli();
	}

	public static FileTime httpHeaderTimeToFileTime( final String aTime ) {
		return FileTime.from( parseHttpHeaderTime( aTime ).toInstant() );
	}

	public static String fileTimeToHttpHeaderTime( final FileTime aFileTime ) {
		// toMillis drops any sub-millisecond precision before formatting.
		final Instant instant = Instant.ofEpochMilli( aFileTime.toMillis() );
		final ZonedDateTime zdt = ZonedDateTime.ofInstant( instant, UTC );
		return zdt.format( DateTimeFormatter.RFC_1123_DATE_TIME );
	}

	public static ZonedDateTime fileTimeToZonedDateTime( final FileTime aFileTime ) {
		final Instant instant = Instant.ofEpochMilli( aFileTime.toMillis() );

		return ZonedDateTime.ofInstant( instant, UTC );
	}

	/**
	 * RFC 1123 carries whole seconds only, so 1500 and 1000 ms format identically and the 500 ms
	 * is lost on a round trip.
	 */
	public static String millisToHttpHeaderTime( final long aMillis ) {
		final Instant instant = Instant.ofEpochMilli( aMillis );
		final ZonedDateTime zdt = ZonedDateTime.ofInstant( instant, UTC );
		return zdt.format( DateTimeFormatter.RFC_1123_DATE_TIME );
	}

	public static ZonedDateTime millisToZonedDateTime( final long aMillis ) {
		final Instant instant = Instant.ofEpochMilli( aMillis );

		return ZonedDateTime.ofInstant( instant, UTC );
	}

}
