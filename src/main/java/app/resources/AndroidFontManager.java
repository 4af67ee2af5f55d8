/*
 * Applies fonts defined in fonts.properties to Android text views and buttons, and measures text
 * width. The font table is built inside the superclass constructor, and initTable here sets
 * fontClass before the items are created. Only after that are the context and four asset typefaces
 * assigned. Each method looks up the font item by name and parses its label as an integer size.
 * Text views also read the face name from getName and the style from getUrl.
 */
package app.resources;

import app.util.BaseItem;
import app.util.UiUtil;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.widget.Button;
import android.widget.TextView;

import com.brasatix.device.BackgroundService;

public class AndroidFontManager extends FontProperties {

	private static AndroidFontManager instance;
	private Context context;
	private Typeface regularFace, semiboldFace, italicFace, semiboldItalicFace;

	/**
	 * By the time this body runs, the implicit superclass constructor has already loaded and
	 * parsed the font file. Only then are the context and typefaces set.
	 */
	protected AndroidFontManager() {
		context = BackgroundService.appContext;
		loadTypefaces();
	}

	public static AndroidFontManager getInstance() {
		if (instance == null) {
			instance = new AndroidFontManager();
		}
		return instance;
	}

	/**
	 * Matching ignores case, and unrecognized strings fall back to NORMAL. A null string throws on
	 * toLowerCase.
	 */
	private int parseStyle(String styleStr) {
		int style = Typeface.NORMAL;
		if ("bold".equals(styleStr.toLowerCase())) {
			style = Typeface.BOLD;
		} else if ("normal".equals(styleStr.toLowerCase())) {
			style = Typeface.NORMAL;
		} else if ("italic".equals(styleStr.toLowerCase())) {
			style = Typeface.ITALIC;
		} else if ("bold_italic".equals(styleStr.toLowerCase())) {
			style = Typeface.BOLD_ITALIC;
		}
		return style;
	}

	/**
	 * These four faces serve only the "myriadpro" family in applyToTextView, where the bold styles
	 * map to the semibold files.
	 */
	private void loadTypefaces() {
		regularFace = Typeface.createFromAsset(context.getAssets(),
				"fonts/MyriadPro-Regular.ttf");
		semiboldFace = Typeface.createFromAsset(context.getAssets(),
				"fonts/MyriadPro-Semibold.ttf");
		italicFace = Typeface.createFromAsset(context.getAssets(),
				"fonts/MyriadPro-It.ttf");
		semiboldItalicFace = Typeface.createFromAsset(context.getAssets(),
				"fonts/MyriadPro-SemiboldIt.ttf");
	}

	protected void finishLoad() {
		super.finishLoad();
	}

	/**
	 * Runs during the superclass constructor before parsing, so fontClass is already AndroidFont
	 * when finishLoad calls createFont.
	 */
	protected void initTable() {
		super.initTable();
		fontClass = AndroidFont.class;
	}

	/**
	 * An unknown font name gives a null item, and reading its label then throws. The compound
	 * multiply truncates to int, e.g. a size of 13 in landscape becomes 19 (19.5). The measured
	 * width then goes through UiUtil.scaleToPixels.
	 */
	public float measureTextWidth(String text, String fontName) {
		Paint p = new Paint();
		BaseItem font = getFont(fontName);
		int size = Integer.parseInt(font.getLabel());

		if (UiUtil.isLandscape()) {
			size *= 1.5;
		}

		p.setTextSize(size);

		float pixelWidth = p.measureText(text);
		float dpWidth = UiUtil.scaleToPixels(pixelWidth);

		return dpWidth;
	}

	/**
	 * Landscape scales by 1.25 on large-layout screens and by 1.5 elsewhere. Low-density tablets
	 * then scale by 1.4 more. Each step truncates, e.g. 14 in landscape on a large tablet gives 17
	 * (17.5), then 23 (23.8).
	 */
	public void applyToTextView(TextView tv, String fontName) {
		BaseItem font = getFont(fontName);
		int size = Integer.parseInt(font.getLabel());

		if (UiUtil.isLandscape()) {
			if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
				size *= 1.25;
			} else {
				size *= 1.5;
			}
		}

		if (UiUtil.isTablet()
				&& context.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_LOW) {
			size *= 1.4;
		}

		tv.setTextSize(size);

		String name = font.getName();
		String style = font.getUrl();

		Typeface face = null;

		int styleType = parseStyle(style);

		// Only "myriadpro" uses the asset typefaces, chosen by style. The other names pick an
		// Android built-in family, and anything unrecognized gets the default.
		if ("myriadpro".equals(name.toLowerCase())) {
			switch (styleType) {
			case Typeface.BOLD:
				face = semiboldFace;
				break;
			case Typeface.ITALIC:
				face = italicFace;
				break;
			case Typeface.BOLD_ITALIC:
				face = semiboldItalicFace;
				break;
			case Typeface.NORMAL:
				face = regularFace;
				break;
			default:
				return;
			}
		} else if ("monospace".equals(name.toLowerCase())) {
			face = Typeface.MONOSPACE;
		} else if ("sans_serif".equals(name.toLowerCase())) {
			face = Typeface.SANS_SERIF;
		} else if ("serif".equals(name.toLowerCase())) {
			face = Typeface.SERIF;
		} else if ("default_bold".equals(name.toLowerCase())) {
			face = Typeface.DEFAULT_BOLD;
		} else {
			face = Typeface.DEFAULT;
		}

		// The style is passed with the face, so the requested bold or italic variant also applies
		// to the built-in families.
		tv.setTypeface(face, styleType);
	}

	/**
	 * Buttons get only a size, never a typeface. Unlike text views, portrait also scales by 1.25,
	 * and there is no low-density tablet step.
	 */
	public void applyToButton(Button b, String fontName) {
		BaseItem font = getFont(fontName);
		int size = Integer.parseInt(font.getLabel());

		if (UiUtil.isLandscape()) {
			if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
				size *= 1.25;
			} else {
				size *= 1.5;
			}
		} else {
			size *= 1.25;
		}
		b.setTextSize(size);
	}
}
