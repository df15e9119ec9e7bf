/*
 * Converts between hex text and byte arrays or ints, and copies or pads byte arrays; every helper
 * is static and keeps no state.
 */
package gartero;

import java.util.Arrays;

public class ValueTools {

	public static byte[] hexStringToBytes(String szHex) {
		// The length is halved and rounded down, so an odd trailing digit is dropped ("ABC" gives
		// one byte 0xAB), and a non-hex pair throws NumberFormatException.
		byte[] bytes = new byte[szHex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(szHex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	public static String bytesToHexString(byte[] bytes) {
		StringBuilder szHex = new StringBuilder();
		for (byte b : bytes) {
			szHex.append(String.format("%02X", b & 0xFF));
		}
		return szHex.toString();
	}

	public static byte[] getSubBytes(byte[] bytes, int nLen) {
		return Arrays.copyOf(bytes, nLen);
	}

	public static String intTo4Hex(int nValue) {
		return String.format("%04X", nValue);
	}

	public static int hexToInt(String szHex) {
		// Parsing as long and then casting lets eight-digit values wrap, so "FFFFFFFF" gives -1
		// where Integer.parseInt would throw.
		return (int) Long.parseLong(szHex, 16);
	}
}
