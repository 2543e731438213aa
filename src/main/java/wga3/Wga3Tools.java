/*
 * Static helpers for little-endian conversion of 16- and 32-bit integers to and from byte arrays,
 * fixed-width 8-bit strings, bit tests and whole-string regex checks.
 */
package wga3;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Wga3Tools
{

	/**
	 * A bit number outside 0..31 yields false. Example: getBit(5, 2) shifts 0b101 right by 2 to
	 * get 1, so it returns true.
	 */
	public static boolean getBit(int val, int bitnr)
	{
		if (bitnr < 0 || bitnr > 31)
			return false;

		int x = val >> bitnr;
		if ((x & 1) > 0)
			return true;
		return false;
	}

	/**
	 * Reads low byte first. Bytes {0xFF, 0xFF} give -1 here after the short cast, while
	 * byteArrayToWord gives 65535 for the same bytes.
	 */
	public static short byteArrayToShort(byte[] b, int offset)
	{
		int c1 = b[offset++] & 0xFF;
		int c2 = b[offset] & 0xFF;
		return (short) ((c2 << 8) + c1);
	}

	public static int byteArrayToWord(byte[] b, int offset)
	{
		int c1 = b[offset++] & 0xFF;
		int c2 = b[offset] & 0xFF;
		return (c2 << 8) + c1;
	}

	public static int byteArrayToInt(byte[] b, int offset)
	{
		int g1, g2, g3, g4;
		g1 = b[offset++] & 0xFF;
		g2 = b[offset++] & 0xFF;
		g3 = b[offset++] & 0xFF;
		g4 = b[offset++] & 0xFF;

		int res = (g4 << 24) + (g3 << 16) + (g2 << 8) + g1;
		return res;
	}

	/**
	 * Each byte value 0..255 becomes the char with the same code. Reading stops at the first zero
	 * byte or after anzahl bytes, whichever comes first.
	 */
	public static String byteArrayToStringAnsi(byte[] b, int offset, int anzahl)
	{
		char[] ca = new char[anzahl];
		int strlen = 0;
		for (int n = 0; n < anzahl; n++)
		{
			int i = b[offset++] & 0xFF;
			if (i == 0)
				break;
			else
			{
				ca[n] = (char) i;
				strlen++;
			}
		}
		return new String(ca, 0, strlen);
	}

	public static void shortToByteArray(byte b[], int offset, short s)
	{
		b[offset++] = (byte) (s & 0xFF);
		b[offset] = (byte) ((s >>> 8) & 0xFF);
	}

	public static void wordToByteArray(byte b[], int offset, int i)
	{
		b[offset++] = (byte) (i & 0xFF);
		b[offset] = (byte) ((i >>> 8) & 0xFF);
	}

	public static void intToByteArray(byte b[], int offset, int i)
	{
		b[offset++] = (byte) (i & 0xFF);
		b[offset++] = (byte) ((i >>> 8) & 0xFF);
		b[offset++] = (byte) ((i >>> 16) & 0xFF);
		b[offset] = (byte) ((i >>> 24) & 0xFF);
	}

	/**
	 * Always writes exactly anzahl bytes. Chars outside 1..255 become spaces, longer strings are
	 * cut off, and shorter ones are padded with zeros. A string that fills the whole width gets no
	 * terminating zero.
	 */
	public static void stringToByteArrayAnsi(byte[] b, int offset, int anzahl, String s)
	{
		int todo = s.length();
		if (todo > anzahl)
			todo = anzahl;
		int i, c;
		for (i = 0; i < todo; i++)
		{
			c = s.charAt(i);
			if (c < 1 || c > 255)
				c = 32;
			b[offset++] = (byte) c;
		}
		anzahl -= todo;
		while (anzahl > 0)
		{
			anzahl--;
			b[offset++] = (byte) 0;
		}
	}

	public static boolean isValidAnsiString(String s)
	{
		int n, c, l = s.length();
		for (n = 0; n < l; n++)
		{
			c = s.charAt(n);
			if (c < 1 || c > 255)
				return false;
		}
		return true;
	}

	public static void fillByteArray(byte b[], int offset, int anzahl, byte val)
	{
		for (int n = 0; n < anzahl; n++)
			b[offset++] = val;
	}

	/**
	 * matches() has to cover the entire string. Any exception, such as a malformed pattern, yields
	 * false.
	 */
	public static boolean checkStringRegEx(String s, String pattern)
	{
		try
		{
			// Create a matcher with an input string
			Pattern p;
			p = Pattern.compile(pattern);
			Matcher m = p.matcher(s);
			boolean result = m.matches();
			if (!result)
				return false;
		}
		catch (Exception e)
		{
			return false;
		}
		return true;
	}

}
