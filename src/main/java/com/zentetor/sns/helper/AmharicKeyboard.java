/*
 * Keyboard whose keys can show syllable characters in place of their layout labels. The
 * constructor saves each key's original label by list index. setLabel then writes either a
 * character derived from a base code point or, when base is 0, the saved label back.
 */
package com.zentetor.sns.helper;

import android.content.Context;

import java.util.List;

public class AmharicKeyboard extends LatinKeyboard {
	private CharSequence[] mLabels;

	public AmharicKeyboard(Context context, int xmlLayoutResId) {
		super(context, xmlLayoutResId);
		List<Key> keys = getKeys();
		mLabels = new CharSequence[keys.size()];
		for (int i = 0; i < mLabels.length; i++) {
			mLabels[i] = keys.get(i).label;
		}
	}

	// QWERT: key 9000 + k types base - (5 - k), the (k + 1)th form
	public void setAmhCharacters(int base) {
		// With base 100, key 9000 shows character 95 and key 9006 shows 101, because 5 - 6 = -1
		// adds one to the base.
		for (int k = 0; k <= 6; k++) {
			setLabel(9000 + k, base, 5 - k);
		}
	}

	// Zentetor: first press of -8001 gives base - 5, of -8002 base - 2
	public void setAmhCharacters2(int base) {
		setLabel(-8001, base, 5);
		setLabel(-8002, base, 2);
	}

	private void setLabel(int code, int base, int diff) {
		List<Key> keys = getKeys();
		for (int i = 0; i < keys.size(); i++) {
			Key key = keys.get(i);
			// Only a key's first code is compared, and every key carrying that code is relabeled.
			if (key.codes[0] == code) {
				key.label = (base == 0) ? mLabels[i] : Character
						.toString((char) (base - diff));
			}
		}
	}
}
