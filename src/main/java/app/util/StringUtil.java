/*
 * Static text helpers: emptiness and character-class tests, splitting on characters or substrings,
 * zero padding, and turning a digit string into a grouped figure with a decimal point.
 * formatCurrency and stripCurrency both read the "currency" entry from UserSettings, falling back
 * to "$", so the symbol that formatCurrency puts in front is the one stripCurrency removes. The
 * split methods differ in how they treat empty pieces and return either a String array or a
 * SortableList.
 */
package app.util;

import java.util.Vector;

import app.collect.SortableList;

public class StringUtil {
	
	/**
	 * Appends the separator s1 and then s, only when s is non-null and non-empty; e.g. ("x", ", ")
	 * adds ", x".
	 */
	public static void appendIfNotEmpty(StringBuffer stringbuffer, String s, String s1) {
		if (!isEmpty(s)) {
			stringbuffer.append(s1);
			stringbuffer.append(s);
		}
	}
	
	/**
	 * Takes off what formatCurrency adds, the currency setting's symbol and the grouping commas, and
	 * a "$" too: "$1,234.56" becomes "1234.56".
	 */
	public static String stripCurrency(String s) {
		return s.replace(UserSettings.getStringOrDefault("currency", "$"), "").replace("$", "").replace(",", "");
	}

	/**
	 * Reads s as a count of hundredths: inputs shorter than three digits are left-padded with '0'
	 * so there is a whole digit and two decimals, e.g. "5" becomes "005" and then "0.05".
	 */
	public static String formatCurrency(String s) {
		StringBuffer stringbuffer = new StringBuffer();
		int i = s.length();
		for (int j = 0; j < 3 - i; j++) {
			stringbuffer.append('0');
		}
		stringbuffer.append(s);
		StringBuffer stringbuffer1 = new StringBuffer();
		// Builds the result right to left: the last two digits and the point go in first, then
		// each remaining digit, with a comma before every third; "123456" gives "1,234.56" before
		// the symbol is added.
		int k = stringbuffer.length() - 1;
		stringbuffer1.insert(0, stringbuffer.charAt(k));
		k--;
		stringbuffer1.insert(0, stringbuffer.charAt(k));
		stringbuffer1.insert(0, '.');
		int l = 0;
		for (; k > 0; l++) {
			if (l != 0 && l % 3 == 0) {
				stringbuffer1.insert(0, ',');
			}
			k--;
			stringbuffer1.insert(0, stringbuffer.charAt(k));
		}
		
		stringbuffer1.insert(0, UserSettings.getStringOrDefault("currency", "$"));
		return stringbuffer1.toString();
	}
	
	/**
	 * Same steps as formatCurrency without the symbol: "123456" gives "1,234.56".
	 */
	public static String formatNumberGrouped(String s) {
		StringBuffer stringbuffer = new StringBuffer();
		int i = s.length();
		for (int j = 0; j < 3 - i; j++) {
			stringbuffer.append('0');
		}
		stringbuffer.append(s);
		StringBuffer stringbuffer1 = new StringBuffer();
		int k = stringbuffer.length() - 1;
		stringbuffer1.insert(0, stringbuffer.charAt(k));
		k--;
		stringbuffer1.insert(0, stringbuffer.charAt(k));
		stringbuffer1.insert(0, '.');
		int l = 0;
		for (; k > 0; l++) {
			if (l != 0 && l % 3 == 0) {
				stringbuffer1.insert(0, ',');
			}
			k--;
			stringbuffer1.insert(0, stringbuffer.charAt(k));
		}
		
		return stringbuffer1.toString();
	}
	
	/**
	 * Length after dropping leading and trailing chars at or below ' '; "  ab " gives 2, and an
	 * all-blank string gives 0 because the second loop stops at j.
	 */
	public static int trimmedLength(String s) {
		int i = s.length();
		int j;
		for (j = 0; j < i && s.charAt(j) <= ' '; j++) {
			;
		}
		for (; i > j && s.charAt(i - 1) <= ' '; i--) {
			;
		}
		return i - j;
	}
	
	/**
	 * True for non-empty strings made only of digits and '.', in any number; a sign or exponent
	 * makes it false.
	 */
	public static boolean isDecimal(String s) {
		if (isEmpty(s)) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i)) && s.charAt(i) != '.') {
				return false;
			}
		}
		
		return true;
	}
	
	public static boolean isEmpty(String s) {
		return s == null || "".equals(s);
	}
	
	public static boolean isBlank(String s) {
		return s == null || "".equals(s.trim());
	}
	
	public static boolean isDigits(String s) {
		if (isEmpty(s)) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		
		return true;
	}
	
	public static boolean isBlankOrHasSpace(String s) {
		return isBlank(s) || -1 != s.trim().indexOf(" ");
	}
	
	/**
	 * Left-pads the decimal form of i with '0' up to j chars; padZeros(7, 3) gives "007", and
	 * longer values come back unchanged.
	 */
	public static String padZeros(int i, int j) {
		String s;
		for (s = String.valueOf(i); s.length() < j; s = "0" + s) {
			;
		}
		return s;
	}
	
	/**
	 * Each char of s1 is a delimiter; runs of delimiters and the ends produce no empty tokens, so
	 * "a,,b;" with ",;" gives {"a", "b"}.
	 */
	public static String[] splitByAnyChar(String s, String s1) {
		StringBuffer stringbuffer = new StringBuffer();
		Vector vector = new Vector();
		char ac[] = s.toCharArray();
		for (int i = 0; i < ac.length; i++) {
			if (s1.indexOf(ac[i]) == -1) {
				stringbuffer.append(ac[i]);
			} else if (stringbuffer.length() > 0) {
				vector.addElement(stringbuffer.toString());
				stringbuffer.setLength(0);
			}
		}
		
		if (stringbuffer.length() > 0) {
			vector.addElement(stringbuffer.toString());
		}
		String[] strings = new String[(int) vector.size()];
		for (int i2 = 0; i2 < strings.length; i2++) {
			strings[i2] = (String) vector.elementAt(i2);
		}
		return strings;
	}
	
	/**
	 * Like formatNumberGrouped but with i fraction digits; padding to i+1 digits keeps a whole
	 * digit, so ("5", 2) gives "0.05" and ("1234567", 2) gives "12,345.67".
	 */
	public static String formatDecimal(String s, int i) {
		StringBuffer stringbuffer = new StringBuffer();
		for (int j = 0; j < i + 1 - s.length(); j++) {
			stringbuffer.append('0');
		}
		stringbuffer.append(s);
		StringBuffer stringbuffer1 = new StringBuffer();
		int k = stringbuffer.length();
		for (int l = 0; l < i; l++) {
			k--;
			stringbuffer1.insert(0, stringbuffer.charAt(k));
		}
		
		stringbuffer1.insert(0, '.');
		int i1 = 0;
		for (; k > 0; i1++) {
			if (i1 != 0 && i1 % 3 == 0) {
				stringbuffer1.insert(0, ',');
			}
			k--;
			stringbuffer1.insert(0, stringbuffer.charAt(k));
		}
		
		return stringbuffer1.toString();
	}
	
	/**
	 * Splits on c: a delimiter at index 0 adds nothing, later consecutive delimiters add empty
	 * strings, and the last piece is always added, so "a,,b" gives a, "", b and "a," gives a, "".
	 */
	public static SortableList splitByChar(String s, char c) {
		SortableList sortablelist = new SortableList();
		StringBuffer stringbuffer = new StringBuffer();
		char ac[] = s.toCharArray();
		for (int i = 0; i < ac.length; i++) {
			if (ac[i] == c) {
				if (i > 0) {
					sortablelist.add(stringbuffer.toString());
					stringbuffer.setLength(0);
				}
			} else {
				stringbuffer.append(ac[i]);
			}
		}
		
		sortablelist.add(stringbuffer.toString());
		return sortablelist;
	}
	
	public static SortableList splitByString(String s, String s1) {
		SortableList sortablelist = new SortableList();
		// A blank s or an empty delimiter gives a list holding s alone.
		if (!isBlank(s) && !isEmpty(s1)) {
			// When s1 does not occur, the list is returned empty rather than holding s.
			if (s.indexOf(s1) == -1) {
				return sortablelist;
			}
			int i = 0;
			for (int j = s.indexOf(s1); j != -1; j = s.indexOf(s1, i)) {
				sortablelist.add(s.substring(i, j));
				i = j + s1.length();
			}
			
			// A trailing piece is added only if non-empty: "a--b--" split on "--" gives a, b, and
			// "a--b" gives a, b too.
			if (i >= s.length()) {
				return sortablelist;
			}
			s = s.substring(i, s.length());
		}
		sortablelist.add(s);
		return sortablelist;
	}
}
