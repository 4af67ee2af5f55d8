package app.util;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.brasatix.device.NativeActivity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class UiUtil {
	
	public static int scaleToPixels(float value) {
		return (int) (value * density);
	}
	
	public static int scaleIntToPixels(int value) {
		return (int) (value * density);
	}
	
	/**
	 * Matches decimal strings with six or more consecutive 9s after the point, e.g. "28.96999999".
	 */
	private static final Pattern ROUNDING_PATTERN = Pattern.compile("\\d*\\.\\d*9{6,}\\d*");
	/**
	 * Caches one DecimalFormat per precision; the map and the shared formats are not synchronized.
	 */
	private static Map<Integer, DecimalFormat> decimalFormats = new HashMap<>();
	
	private static DecimalFormat getDecimalFormat(int decimalPlaces) {
		DecimalFormat decimalFormat = decimalFormats.get(decimalPlaces);
		if (decimalFormat == null) {
			// The pattern ".##" drops trailing zeros and puts no digit before the point for values
			// under 1, e.g. 0.5 formats as ".5", which Double.valueOf still parses.
			StringBuffer pattern = new StringBuffer(".");
			for (int q = 0; q < decimalPlaces; q++) {
				pattern.append("#");
			}
			decimalFormat = new DecimalFormat(pattern.toString(), new DecimalFormatSymbols(Locale.US));
			decimalFormats.put(decimalPlaces, decimalFormat);
		}
		return decimalFormat;
	}
	
	public static Animation createSlideOutAnimation() {
		// Moves the view from one full height below into its own position.
		TranslateAnimation anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.00f,
			TranslateAnimation.RELATIVE_TO_SELF, 0.00f, TranslateAnimation.RELATIVE_TO_SELF, 1.00f,
			TranslateAnimation.RELATIVE_TO_SELF, 0.00f);
		anim.setDuration(400);
		anim.setInterpolator(new AccelerateInterpolator());
		return anim;
	}
	
	public static boolean hasCamera() {
		return NativeActivity.instance.getPackageManager().hasSystemFeature("android.hardware.camera");
	}
	
	public static boolean isTablet() {
		return tablet;
	}
	
	public static boolean isLandscape() {
		return landscape;
	}
	
	public static Animation createSlideInAnimation() {
		// Moves the view from its own position down by its full height.
		TranslateAnimation anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.00f,
			TranslateAnimation.RELATIVE_TO_SELF, 0.00f, TranslateAnimation.RELATIVE_TO_SELF, 0.00f,
			TranslateAnimation.RELATIVE_TO_SELF, 1.00f);
		anim.setDuration(400);
		anim.setInterpolator(new AccelerateInterpolator());
		return anim;
	}
	
	/**
	 * Rounds the value half-up to the given number of decimal places.
	 * 
	 * @param f
	 * @return The rounded value.
	 * 
	 */
	public static double roundHalfUp(double f, int places) {
		// new BigDecimal(double) uses the exact binary value, so 2.675 rounds to 2.67 at two
		// places.
		return new BigDecimal(f).setScale(places, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
	
	/**
	 * Given a value it will return the value rounded half-up to the specified number of decimal places.
	 * 
	 * @param f
	 * @return The rounded value.
	 * 
	 */
	public static double roundToDecimals(double f, int decimalPlaces) {
		String value = String.valueOf(f);
		/*
		 * Values with a run of six or more 9's after the decimal point are first rounded to two extra
		 * decimal places, e.g. 28.96999999 is rounded to 28.9700 before being rounded to 2 decimals.
		 */
		if (ROUNDING_PATTERN.matcher(value).matches()) {
			DecimalFormat decimalFormat = getDecimalFormat(decimalPlaces + 2);
			decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
			f = Double.valueOf(decimalFormat.format(f));
		}
		
		DecimalFormat decimalFormat = getDecimalFormat(decimalPlaces);
		decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
		return Double.valueOf(decimalFormat.format(f));
	}
	
	private static float density = 1;
	private static boolean tablet;
	private static boolean landscape;
	
	public static void setTablet(boolean isTablet) {
		tablet = isTablet;
	}
	
	public static void setDensity(float density) {
		UiUtil.density = density;
	}
	
	public static void setLandscape(boolean landscape) {
		UiUtil.landscape = landscape;
	}
	
}
