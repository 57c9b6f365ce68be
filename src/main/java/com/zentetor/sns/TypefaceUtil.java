package com.zentetor.sns;

import android.content.Context;
import android.graphics.Typeface;

import com.zentetor.sns.helper.Dlog;

import java.lang.reflect.Field;

public class TypefaceUtil {

	// makes the asset font the one used for the named default typeface (e.g. "SERIF")
	public static void overrideFont(Context context, String defaultFontName, String fontAssetPath) {
		try {
			Field field = Typeface.class.getDeclaredField(defaultFontName);
			field.setAccessible(true);
			field.set(null, Typeface.createFromAsset(context.getAssets(), fontAssetPath));
		} catch (Exception e) {
			Dlog.e("AG-SNS", "Can not set font " + fontAssetPath + " " + e.toString());
		}
	}
}
