/*
 * Drives the status editor's keyboard through its key listener and checks the resulting text and
 * key labels for the QWERT and Zentetor input types. open writes the key_input_type preference
 * before building GenericEditorActivity, so it must run before type, forms or labels, and each
 * call replaces activity, field and keys. type feeds codes to the listener, forms samples the last
 * character after each code, and labels collects the labels of keys whose first code lies in a
 * range.
 */
package com.zentetor.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.inputmethodservice.Keyboard.Key;
import android.inputmethodservice.KeyboardView;
import android.inputmethodservice.KeyboardView.OnKeyboardActionListener;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.zentetor.sns.helper.Utils;
import com.tedinega.zentetor.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class KeyboardTest extends AppTest {

	/**
	 * With these codes, labels(VOWEL2, VOWEL1) covers both vowel keys and reads VOWEL2's label
	 * first, since -8002 is below -8001.
	 */
	static final int VOWEL1 = -8001, VOWEL2 = -8002;
	GenericEditorActivity activity;
	EditText field;
	KeyboardView keys;

	// the status editor with its field tapped, the keyboard on this input type, Amharic if asked
	void open(String inputType, boolean amharic) {
		// commit rather than apply, so the preference is written before the activity is built and
		// reads it.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("key_input_type", inputType).commit();
		activity = Robolectric.buildActivity(GenericEditorActivity.class,
				new Intent(ctx, GenericEditorActivity.class).putExtra("requestCode", Utils.editStatusCode)).setup().get();
		field = (EditText) activity.findViewById(R.id.txtEdit);
		keys = (KeyboardView) activity.findViewById(R.id.keyboardview);
		field.requestFocus();
		field.performClick();
		if (amharic) {
			type(-3);
		}
	}

	String type(int... codes) {
		// getOnKeyboardActionListener is not public on KeyboardView, so it is called by
		// reflection; each code is passed with itself as the only entry of the codes array.
		OnKeyboardActionListener listener = ReflectionHelpers.callInstanceMethod(keys, "getOnKeyboardActionListener");
		for (int code : codes) {
			listener.onKey(code, new int[] { code });
		}
		return field.getText().toString();
	}

	// after each key, the last character in the field
	String forms(int... codes) {
		String s = "";
		for (int code : codes) {
			// The field must not be empty here, since charAt(length - 1) fails on an empty string.
			String t = type(code);
			s += t.charAt(t.length() - 1);
		}
		return s;
	}

	String labels(int from, int to) {
		String s = "";
		for (Key key : keys.getKeyboard().getKeys()) {
			// Only the first code of each key is compared, with both ends of the range included.
			if (key.codes[0] >= from && key.codes[0] <= to) {
				s += key.label;
			}
		}
		return s;
	}

	@Test
	public void typesLatinAmharicAndSymbols() {
		open("QWERT", false);
		assertEquals(View.VISIBLE, keys.getVisibility());
		// The assertions trace the codes: after -1 the next 'a' comes out as 'A', -5 removes the
		// last character, and -3, 'ር', 9000 turns 'ር' into 'ረ'.
		assertEquals("hiA", type('h', 'i', -1, 'a'));
		assertEquals("hi", type(-5));
		assertEquals("hi ረ", type(' ', -3, 'ር', 9000));
		type(-2);
		// After -2, the layout's first key is labelled "1", and -100 then starts
		// KeyboardSettingActivity.
		assertEquals("1", keys.getKeyboard().getKeys().get(0).label);
		type(-100);
		assertEquals(KeyboardSettingActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Back hides the keyboard instead of finishing the activity.
		activity.onBackPressed();
		assertEquals(View.GONE, keys.getVisibility());
		assertFalse(activity.isFinishing());

		open("Zentetor", true);
		// Two VOWEL1 presses after 'ር' leave one character, 'ሩ', because each press replaces the
		// last character in place.
		assertEquals("ሩ", type('ር', VOWEL1, VOWEL1));

		// With checkboxEverywhere off, the keyboard stays hidden even for the QWERT type.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("checkboxEverywhere", false).commit();
		open("QWERT", false);
		assertEquals(View.GONE, keys.getVisibility());
	}

	@Test
	public void qwertVowelKeysGiveTheSevenForms() {
		open("QWERT", true);
		// With no consonant typed, keys 9000 to 9006 show the seven forms of 'አ'; after 'ር' they
		// show that consonant's forms, and once a form is chosen they go back.
		assertEquals("አኡኢኣኤእኦ", labels(9000, 9006));
		// Each round types 'ር' and then key 9000+k, so the field ends with the forms in key order,
		// "ረሩሪራሬርሮ".
		for (int k = 0; k <= 6; k++) {
			type('ር');
			if (k == 0) {
				assertEquals("ረሩሪራሬርሮ", labels(9000, 9006));
			}
			type(9000 + k);
		}
		assertEquals("አኡኢኣኤእኦ", labels(9000, 9006));
		// no consonant before it, or one left through the language key or the symbols: nothing
		assertEquals("ረሩሪራሬርሮ", type(9000));
		// A language switch or a symbols key typed after 'ር' means the vowel key no longer sees
		// 'ር' as the last consonant, so 9000 adds nothing.
		assertEquals("ረሩሪራሬርሮርa", type('ር', -3, 'a', -3, 9000));
		assertEquals("ረሩሪራሬርሮርaር1", type('ር', -2, '1', -2, 9000));
	}

	@Test
	public void zentetorVowelKeysCycleTheForms() {
		open("Zentetor", true);
		assertEquals("አኣ", labels(VOWEL2, VOWEL1));
		type('ር');
		assertEquals("ረራ", labels(VOWEL2, VOWEL1));
		// Each press replaces the last character, so the string lists the successive forms: four
		// VOWEL1 presses give ረ ሩ ሪ ረ, then five VOWEL2 presses give ሯ ራ ሬ ሮ ራ.
		assertEquals("ረሩሪረሯራሬሮራ", forms(VOWEL1, VOWEL1, VOWEL1, VOWEL1, VOWEL2, VOWEL2, VOWEL2, VOWEL2, VOWEL2));
		type('ቅ');
		assertEquals("ቀቃ", labels(VOWEL2, VOWEL1));
		// 'ቅ' steps through a different sequence, so each cycle depends on the consonant before
		// it.
		assertEquals("ቃቍቈቄቀቊቋቌቊ", forms(VOWEL2, VOWEL1, VOWEL1, VOWEL2, VOWEL1, VOWEL2, VOWEL2, VOWEL2, VOWEL2));
		// A space ends the consonant, and the labels return to 'አ' and 'ኣ'.
		type(' ');
		assertEquals("አኣ", labels(VOWEL2, VOWEL1));
		// no consonant before it: the vowel itself
		assertEquals("ራቊ አ", type(VOWEL1));
	}
}
