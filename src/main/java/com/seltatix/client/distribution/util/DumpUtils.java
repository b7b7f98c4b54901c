package com.seltatix.client.distribution.util;

//@formatter:off
/**
 * Dump utilities.
 */
public final class DumpUtils {
	/**
	 * Dummy constructor to prevent users from create instances of this static class.
	 */
	private DumpUtils() {
		super();
	}

	/**
	 * Converts the given bytes to a hex dump.
	 * 
	 * @param aByteArray
	 *            the byte array to write as hex.
	 * @return the hex dump
	 */
	@SuppressWarnings("squid:S109")
	public static final String toHexDump(final byte[] aByteArray) {
		final int rowCount = (aByteArray.length + 23) / 24;
		final StringBuilder hex = new StringBuilder(75);
		final StringBuilder text = new StringBuilder(27);
		final StringBuilder hexDump = new StringBuilder((hex.length() + text.length()) * rowCount);
		int pos = 0;
		for (int row = 0; row < rowCount; row++) {
			for (int x = 0; pos < aByteArray.length && x < 3; x++) {
				for (int y = 0; pos < aByteArray.length && y < 8; y++) {
					int curByte = aByteArray[pos++];
					curByte &= 255;
					final int right = curByte & 15;
					final int left = curByte >>> 4;
					hex.append(toHexChar(left));
					hex.append(toHexChar(right));
					hex.append(' ');
					text.append(toChar(curByte));
				}
				hex.append(' ');
				text.append(' ');
			}
			while (hex.length() < 75) {
				hex.append(' ');
			}
			text.deleteCharAt(text.length() - 1);
			hexDump.append(hex);
			hexDump.append(text);
			hexDump.append('\n');
			hex.delete(0, hex.length());
			text.delete(0, text.length());
		}
		return hexDump.toString();
	}
	
	/**
	 * Converts a hex digit (0-15) to its upper case character.
	 *
	 * @param aByte
	 *            the digit to convert.
	 * @return the char value.
	 */
	private static final char toHexChar(final int aByte) {
		return (char) (aByte + (aByte < 10 ? '0' : '7'));
	}

	/**
	 * Converts a single byte to a char.
	 *
	 * @param aByte
	 *            the byte value to convert.
	 * @return the char for given byte.
	 */
	private static final char toChar(final int aByte) {
		return (((aByte >= 32) && (aByte < 127)) || ((aByte >= 160) && (aByte <= 255))) ? (char) aByte : '.';
	}
}
//@formatter:on
