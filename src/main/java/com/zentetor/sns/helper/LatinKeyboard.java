/*
 * Keyboard built from an XML key layout, adding nothing to its parent.
 */
package com.zentetor.sns.helper;

import android.content.Context;
import android.inputmethodservice.Keyboard;

public class LatinKeyboard extends Keyboard {

	public LatinKeyboard(Context context, int xmlLayoutResId) {
		super(context, xmlLayoutResId);
	}
}
