/*
 * Packs a foreground and background color index into one int by reading their two digits as hex,
 * turns that int back into a hex string, and maps an index to a resource id.
 */
package com.norrizo.utils;

import com.norrizo.client.R;

public class ColorUtils {
	public enum colors {
		DEFAULT(0), WHITE(1), RED(2), GREEN(3), BLUE(4), YELLOW(5), CYAN(6), MAGENTA(7);
		public final int val;

		colors(int val) {
			this.val = val;
		}

		public int getVal() {
			return this.val;
		}
	}

	public static int hex2decimal(String s) {
		String digits = "0123456789ABCDEF";
		s = s.toUpperCase();
		int val = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int d = digits.indexOf(c);
			val = 16 * val + d;
		}
		return val;
	}

	public static int getColors(colors front, colors back) {
		// Each value is one decimal digit from 0 to 7, so the pair forms a two-digit string that
		// is read as hex: RED(2) with BLUE(4) gives "24", which is 36.
		String hexDigits = Integer.toString(front.getVal()) + Integer.toString(back.getVal());
		return hex2decimal(hexDigits);
	}

	public static String restore(int colorCode) {
		// restore(36) gives "24"; with a DEFAULT front such as "04" (4), no leading zero is kept,
		// giving "4".
		return Integer.toHexString(colorCode);
	}

	/**
	 * Maps a color index to its drawable or color resource id (0 when there is none).
	 */
	public static int getColorResourceFromIndex(int index) {
		int rv = 0;
		switch(index) {
			default: case 0: rv = 0; break;
			case 1: rv = R.drawable.white_background_border; break;
			case 2: rv = R.color.red; break;
			case 3: rv = R.color.green; break;
			case 4: rv = R.color.blue; break;
			case 5: rv = R.color.yellow; break;
			case 6: rv = R.color.cyan; break;
			case 7: rv = R.color.magenta; break;
		}

		return rv;
	}
}
