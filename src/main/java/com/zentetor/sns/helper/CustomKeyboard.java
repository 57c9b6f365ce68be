/*
 * Runs an on-screen KeyboardView inside a host activity in place of the system soft keyboard, and
 * types into whichever EditText has focus. The constructor builds the Latin and Amharic layouts,
 * and loadAmhKeyType uses shared preferences to pick the Amharic layout pair and the starting
 * layout. registerEditText makes a field show the view when clicked. Each key press reaches the
 * listener's onKey, which handles separators, delete, shift, layout switches and settings itself
 * and passes every other code to handleCharacter. Amharic entry keeps curAmhChar and the subchar
 * indices as state across presses, so the modifier keys derive variants from the last base letter,
 * or from a default letter when none is pending.
 */
package com.zentetor.sns.helper;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.zentetor.sns.KeyboardSettingActivity;
import com.tedinega.zentetor.R;

import java.util.Arrays;
import java.util.List;

public class CustomKeyboard {
	private KeyboardView mKeyboardView;
	private AmharicKeyboard mAmhSymbolsKeyboard;
	private AmharicKeyboard mAmhSymbolsShiftedKeyboard;
	private LatinKeyboard mQwertyKeyboard;
	private LatinKeyboard mSymbolsKeyboard;
	private LatinKeyboard mSymbolsShiftedKeyboard;
	private AmharicKeyboard mAmhKeyboard;
	private AmharicKeyboard mAmhKeyboardShift;
	private LatinKeyboard mCurKeyboard;
	private LatinKeyboard mDefaultKeyboard;
	private String mWordSeparators;
	private Activity mHostActivity;
	private StringBuilder mComposing = new StringBuilder();
	private boolean mPredictionOn;
	private boolean mCapsLock;
	private long mLastShiftTime;
	// 1 for qwert and 2 for Zentetor
	private int inputType = 2;

	/**
	 * Base letters for which the second Zentetor modifier yields curAmhChar + 2 instead of its
	 * usual cycle, but only right after one press of the first modifier has stepped subcharIndex1
	 * from 5 to 4.
	 */
	private List<Integer> waPossibleChars = Arrays.asList(4773, 4653, 4725,
			4853, 4941, 4621, 4829, 4837, 4733, 4669, 4709, 4757, 4637, 4901,
			4925, 4917, 4661, 4869, 4909, 4765);
	/**
	 * Base letters with extra variants: the first modifier then the second cycles offsets +5, +6,
	 * +7, and after one press of the second modifier the first alternates between +8 and +3.
	 */
	private List<Integer> waSpecialChars = Arrays.asList(4741, 4677, 4781, 4877);
	/**
	 * Last base character typed on an Amharic layout; 0 means none is pending, which is the guard
	 * resetAmhSubChar checks.
	 */
	private int curAmhChar;
	/**
	 * Offset that the -8001 key subtracts from curAmhChar; it cycles 5, 4, 3, then back to 5, and
	 * is set back to 5 by the -8002 key and by each new base letter.
	 */
	private int subcharIndex1;
	/**
	 * Offset that the -8002 key subtracts; it cycles 2, 1, -1, then 2, so successive results are
	 * base-2, base-1, base+1.
	 */
	private int subcharIndex2;
	private int specialCharIndex;
	/**
	 * Chooses +8 (true) or +3 (false) in the alternating special case; getNextAmhChar2's common
	 * path sets it back to true.
	 */
	private boolean jw;

	public CustomKeyboard(Activity host, int viewid) {
		mHostActivity = host;
		mKeyboardView = (KeyboardView) mHostActivity.findViewById(viewid);
		mWordSeparators = mHostActivity.getResources().getString(
				R.string.word_separators);
		mQwertyKeyboard = new LatinKeyboard(mHostActivity, R.xml.qwerty);
		mSymbolsKeyboard = new LatinKeyboard(mHostActivity, R.xml.symbols);
		mSymbolsShiftedKeyboard = new LatinKeyboard(mHostActivity,
				R.xml.symbols_shift);
		// Must run after mQwertyKeyboard exists, because it may make that layout the default.
		loadAmhKeyType();
		mAmhSymbolsKeyboard = new AmharicKeyboard(mHostActivity,
				R.xml.amhsymbols);
		mAmhSymbolsShiftedKeyboard = new AmharicKeyboard(mHostActivity,
				R.xml.amhsymbols_shift);
		mKeyboardView.setKeyboard(mDefaultKeyboard);
		mKeyboardView.setPreviewEnabled(true);
		mKeyboardView.setOnKeyboardActionListener(mOnKeyboardActionListener);
		// Keeps the system soft input from appearing over this view when a field takes focus.
		mHostActivity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		curAmhChar = 0;
		subcharIndex1 = 5;
		subcharIndex2 = 2;
		specialCharIndex = 5;
		jw = true;
	}

	private void loadAmhKeyType() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mHostActivity);

		// Unset preferences fall back to QWERT input and English as the start language.
		String input_type = prefs.getString("key_input_type", "QWERT");
		String deflang = prefs.getString("key_language", "English");
		// Below Ice Cream Sandwich the Zentetor layout is forced, whatever the preference says.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			input_type = "Zentetor";
		}
		if (input_type.compareTo("Zentetor") == 0) {
			mAmhKeyboard = new AmharicKeyboard(mHostActivity, R.xml.amhkey2);
			mAmhKeyboardShift = new AmharicKeyboard(mHostActivity,
					R.xml.amhkeyshift2);
			inputType = 2;
		} else if (input_type.compareTo("QWERT") == 0) {
			mAmhKeyboard = new AmharicKeyboard(mHostActivity, R.xml.amhkey);
			mAmhKeyboardShift = new AmharicKeyboard(mHostActivity,
					R.xml.amhkeyshift);
			inputType = 1;
		}
		// Runs after the layout choice because the Amharic default is the mAmhKeyboard just built;
		// a language other than these two leaves mDefaultKeyboard as it was.
		if (deflang.compareTo("English") == 0) {
			this.mDefaultKeyboard = mQwertyKeyboard;
		} else if (deflang.compareTo("Amharic") == 0) {
			this.mDefaultKeyboard = mAmhKeyboard;
		}
	}

	/**
	 * Returns whether the CustomKeyboard is visible.
	 */
	public boolean isCustomKeyboardVisible() {
		return mKeyboardView.getVisibility() == View.VISIBLE;
	}

	/**
	 * Make the CustomKeyboard visible, and hide the system keyboard for view v.
	 */
	public void showCustomKeyboard(View v) {
		mKeyboardView.setVisibility(View.VISIBLE);
		mKeyboardView.setEnabled(true);
		if (v != null)
			((InputMethodManager) mHostActivity
					.getSystemService(Activity.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * Make the CustomKeyboard invisible.
	 */
	public void hideCustomKeyboard() {
		// GONE also drops the view from layout, so it takes no screen space while hidden.
		mKeyboardView.setVisibility(View.GONE);
		mKeyboardView.setEnabled(false);
	}

	/**
	 * Register <var>EditText<var> with resource id <var>resid</var> (on the
	 * hosting activity) for using this custom keyboard.
	 * 
	 * @param resid
	 *            The resource id of the EditText that registers to the custom
	 *            keyboard.
	 */
	public void registerEditText(int resid) {
		// Find the EditText 'resid'
		EditText edittext = (EditText) mHostActivity.findViewById(resid);
		// Make the custom keyboard appear
		edittext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showCustomKeyboard(v);
			}
		});
		// OR-ing the flag keeps the field's existing input type bits and only turns suggestions
		// off.
		edittext.setInputType(edittext.getInputType()
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	}

	/**
	 * edittext, editable and start are refreshed at the top of each onKey and read by the helpers
	 * during the same call; the helpers move start as they delete or insert.
	 */
	private KeyboardView.OnKeyboardActionListener mOnKeyboardActionListener = new KeyboardView.OnKeyboardActionListener() {
		private EditText edittext;
		private Editable editable;
		private int start;

		@Override
		public void onKey(int primaryCode, int[] keyCodes) {
			// get current focus
			View focusCurrent = mHostActivity.getWindow().getCurrentFocus();
			// Keys are ignored unless the focused view's class is exactly EditText, since getClass
			// equality does not match subclasses.
			if (focusCurrent == null || focusCurrent.getClass() != EditText.class)
				return;
			edittext = (EditText) focusCurrent;
			editable = edittext.getText();
			start = edittext.getSelectionStart();
			// A separator clears the composing buffer and ends any pending Amharic letter, so the
			// next modifier press has nothing to alter.
			if (isWordSeparator(primaryCode)) {
				// Handle separator
				if (mComposing.length() > 0) {
					mComposing.setLength(0);
				}
				if (primaryCode == 10) {
					editable.insert(start, Character.toString('\n'));
				} else {
					editable.insert(start, Character.toString((char) primaryCode));
				}
				resetAmhSubChar();
			} else if (primaryCode == Keyboard.KEYCODE_DELETE) {
				// Deletes one character before the selection start, not the selected range; at
				// position 0 the text is left alone.
				int length = mComposing.length();
				if (length > 1) {
					mComposing.delete(length - 1, length);
				} else if (length > 0) {
					mComposing.setLength(0);
				}
				resetAmhSubChar();
				if (editable != null && start > 0) {
					editable.delete(start - 1, start);
					start--;
				}

			} else if (primaryCode == Keyboard.KEYCODE_SHIFT) {
				handleShift();
			} else if (primaryCode == -3) {
				resetAmhSubChar();
				Keyboard current = mKeyboardView.getKeyboard();
				if (current == mSymbolsKeyboard
						|| current == mSymbolsShiftedKeyboard
						|| current == mQwertyKeyboard) {
					mAmhKeyboard.setAmhCharacters(0);
					current = mAmhKeyboard;
					mCurKeyboard = mAmhKeyboard;
				} else {
					current = mQwertyKeyboard;
					mCurKeyboard = mQwertyKeyboard;
				}
				mKeyboardView.setKeyboard(current);
				current.setShifted(false);
			} else if (primaryCode == -100) {
				Intent i = new Intent(mHostActivity,
						KeyboardSettingActivity.class);
				mHostActivity.startActivity(i);
			} else if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE
					&& mKeyboardView != null) {
				resetAmhSubChar();
				// Mode change flips between letters and symbols within the current language; both
				// Amharic letter layouts go to the Amharic symbols, and any remaining layout goes
				// to the Latin symbols.
				Keyboard current = mKeyboardView.getKeyboard();
				// symbol to alpha
				if (current == mSymbolsKeyboard
						|| current == mSymbolsShiftedKeyboard) {
					current = mQwertyKeyboard;

				}
				// symbol2 to alpha
				else if (current == mAmhSymbolsKeyboard
						|| current == mAmhSymbolsShiftedKeyboard) {
					current = mAmhKeyboard;
				}
				// alpha to symbol1
				else if (current == mAmhKeyboard
						|| current == mAmhKeyboardShift) {
					current = mAmhSymbolsKeyboard;
				} else {
					current = mSymbolsKeyboard;
				}

				mKeyboardView.setKeyboard(current);
				if (current == mSymbolsKeyboard
						|| current == mAmhSymbolsKeyboard) {
					current.setShifted(false);
				}
			} else {
				handleCharacter(primaryCode, keyCodes);
			}
		}

		// Helper to determine if a given character code is a word separator.
		public boolean isWordSeparator(int code) {
			String separators = getWordSeparators();
			return separators.contains(String.valueOf((char) code));
		}

		private String getWordSeparators() {
			return mWordSeparators;
		}

		// Does nothing when no letter is pending; otherwise it clears the pending letter and sets
		// the Amharic layout on the view again so the view redraws it.
		private void resetAmhSubChar() {
			if (curAmhChar != 0) {
				curAmhChar = 0;
				Keyboard current = mKeyboardView.getKeyboard();
				if (current == mAmhKeyboard) {
					mAmhKeyboard.setAmhCharacters(0);
					mAmhKeyboard.setAmhCharacters2(0);
					mKeyboardView.setKeyboard(mAmhKeyboard);
				} else if (current == mAmhKeyboardShift) {
					mAmhKeyboardShift.setAmhCharacters(0);
					mAmhKeyboardShift.setAmhCharacters2(0);
					mKeyboardView.setKeyboard(mAmhKeyboardShift);
				}
			}
		}

		// Implementation of KeyboardViewListener
		@Override
		public void onPress(int i) {
		}

		@Override
		public void onRelease(int primaryCode) {
		}

		// Qwerty uses the view's own shift state, while each other layout swaps to a separate
		// shifted or unshifted layout object, so every press toggles.
		private void handleShift() {
			if (mKeyboardView == null) {
				return;
			}

			Keyboard currentKeyboard = mKeyboardView.getKeyboard();
			if (mQwertyKeyboard == currentKeyboard) {
				// Alphabet keyboard
				checkToggleCapsLock();
				// With caps lock on, shift stays on; otherwise each press flips it.
				mKeyboardView
						.setShifted(mCapsLock || !mKeyboardView.isShifted());
			} else if (mAmhKeyboard == currentKeyboard) {
				mAmhKeyboard.setShifted(true);
				mKeyboardView.setKeyboard(mAmhKeyboardShift);
				mAmhKeyboardShift.setShifted(true);
			} else if (mAmhKeyboardShift == currentKeyboard) {
				mAmhKeyboardShift.setShifted(false);
				mKeyboardView.setKeyboard(mAmhKeyboard);
				mAmhKeyboard.setShifted(false);
			} else if (currentKeyboard == mSymbolsKeyboard) {
				mSymbolsKeyboard.setShifted(true);
				mKeyboardView.setKeyboard(mSymbolsShiftedKeyboard);
				mSymbolsShiftedKeyboard.setShifted(true);
			} else if (currentKeyboard == mAmhSymbolsKeyboard) {
				mAmhSymbolsKeyboard.setShifted(true);
				mKeyboardView.setKeyboard(mAmhSymbolsShiftedKeyboard);
				mAmhSymbolsShiftedKeyboard.setShifted(true);
			} else if (currentKeyboard == mSymbolsShiftedKeyboard) {
				mSymbolsShiftedKeyboard.setShifted(false);
				mKeyboardView.setKeyboard(mSymbolsKeyboard);
				mSymbolsKeyboard.setShifted(false);
			} else if (currentKeyboard == mAmhSymbolsShiftedKeyboard) {
				mAmhSymbolsShiftedKeyboard.setShifted(false);
				mKeyboardView.setKeyboard(mAmhSymbolsKeyboard);
				mAmhSymbolsKeyboard.setShifted(false);
			}
		}

		// Two shift presses within 800 ms toggle caps lock, e.g. presses at 1000 and 1500 ms (1800
		// > 1500); resetting to 0 makes a third quick press start a new pair.
		private void checkToggleCapsLock() {
			long now = System.currentTimeMillis();
			if (mLastShiftTime + 800 > now) {
				mCapsLock = !mCapsLock;
				mLastShiftTime = 0;
			} else {
				mLastShiftTime = now;
			}
		}

		// Chooses among QWERT-mode Amharic, Zentetor-mode Amharic, and plain character entry,
		// based on inputType and the active layout.
		private void handleCharacter(int primaryCode, int[] keyCodes) {
			Keyboard current = mKeyboardView.getKeyboard();
			if (inputType == 1
					&& (current == mAmhKeyboard || current == mAmhKeyboardShift)) {
				// Codes 9000–9006 are modifiers that replace the pending letter with curAmhChar -
				// (9005 - code): 9003 gives curAmhChar - 2 and 9006 gives curAmhChar + 1. The
				// reset afterwards makes further modifier presses do nothing until a new letter is
				// typed.
				if (9000 <= primaryCode && primaryCode <= 9006) {
					if (curAmhChar != 0) {
						int diff = 9005 - primaryCode;
						mComposing.setCharAt(mComposing.length() - 1,
								(char) (curAmhChar - diff));
						// Assumes the character just before the cursor is the pending letter being
						// replaced.
						if (editable != null && start > 0) {
							editable.delete(start - 1, start);
							start--;
						}
						editable.insert(start,
								Character.toString((char) (curAmhChar - diff)));
						resetAmhSubChar();
					}

				} else {
					// Any other code is a base letter: it is inserted and becomes the pending
					// letter.
					mComposing.append((char) primaryCode);
					editable.insert(start,
							Character.toString((char) primaryCode));
					loadAmhSubChar(primaryCode);
				}
			} else if (inputType == 2
					&& (current == mAmhKeyboard || current == mAmhKeyboardShift)) {
				// -8001 and -8002 are the two Zentetor modifier keys; any other code is a base
				// letter that restarts all three offset cycles.
				if (-8001 != primaryCode && -8002 != primaryCode) {
					mComposing.append((char) primaryCode);
					String x = Character.toString((char) primaryCode);
					editable.insert(start, x);
					curAmhChar = primaryCode;
					subcharIndex1 = 5;
					subcharIndex2 = 2;
					specialCharIndex = 5;
					loadAmhSubChar2(primaryCode);
				} else {
					// A modifier with no pending letter first inserts 4773 as the base; start++
					// moves past it so the delete below removes that letter rather than earlier
					// text.
					if (curAmhChar == 0) {
						curAmhChar = 4773;
						mComposing.append((char) curAmhChar);
						editable.insert(start, Character.toString((char) curAmhChar));
						start++;
						subcharIndex1 = 5;
						subcharIndex2 = 2;
						specialCharIndex = 5;
					}
					int newKey;
					if (-8001 == primaryCode) {
						newKey = getNextAmhChar1();
					} else {
						newKey = getNextAmhChar2();
					}
					// setCharAt on an empty buffer throws, so the new letter is appended there
					// instead.
					try {
						mComposing.setCharAt(mComposing.length() - 1,
								(char) newKey);
					} catch (Exception exe) {
						mComposing.append((char) newKey);
					}
					if (editable != null && start > 0) {
						editable.delete(start - 1, start);
						start--;
					}
					String x = Character.toString((char) newKey);
					editable.insert(start, x);
				}
			} else {

				// Outside the Amharic layouts, the view's shift state uppercases the code before
				// it is inserted.
				if (mKeyboardView.isShifted()) {
					primaryCode = Character.toUpperCase(primaryCode);
				}
				if (isAlphabet(primaryCode) && mPredictionOn) {
					mComposing.append((char) primaryCode);
					editable.insert(start,
							Character.toString((char) primaryCode));
				} else {
					mComposing.append((char) primaryCode);
					editable.insert(start,
							Character.toString((char) primaryCode));
				}
			}
		}

		// Helper to determine if a given character code is alphabetic.
		private boolean isAlphabet(int code) {
			return Character.isLetter(code);
		}

		// When typing on the shifted layout, handleShift first switches back to the unshifted one,
		// so a base letter always leaves mAmhKeyboard active.
		private void loadAmhSubChar(int primaryCode) {
			Keyboard current = mKeyboardView.getKeyboard();
			if (current == mAmhKeyboard) {
				mAmhKeyboard.setAmhCharacters(primaryCode);
				mKeyboardView.setKeyboard(mAmhKeyboard);
				curAmhChar = primaryCode;
			} else if (current == mAmhKeyboardShift) {
				handleShift();
				mAmhKeyboard.setAmhCharacters(primaryCode);
				mKeyboardView.setKeyboard(mAmhKeyboard);
				curAmhChar = primaryCode;
			}
		}

		// With base B, repeated presses give B-5, B-4, B-3, then B-5 again. It also restarts the
		// -8002 and special cycles, unless one -8002 press on a special letter selects the
		// alternating +8/+3 branch.
		private int getNextAmhChar1() {
			int newKey;
			if (subcharIndex2 == 1 && waSpecialChars.contains(curAmhChar)) {
				newKey = (jw) ? curAmhChar + 8 : curAmhChar + 3;
				jw = (jw) ? false : true;
			} else {
				subcharIndex2 = 2;
				specialCharIndex = 5;
				newKey = curAmhChar - subcharIndex1;
				if (subcharIndex1 == 3) {
					subcharIndex1 = 5;
				} else {
					--subcharIndex1;
				}
			}
			return newKey;
		}

		// With base B, repeated presses give B-2, B-1, B+1, then B-2. Right after one -8001 press,
		// listed letters instead give B+2 or cycle B+5, B+6, B+7.
		private int getNextAmhChar2() {
			int newKey;
			if (subcharIndex1 == 4) {
				if (waPossibleChars.contains(curAmhChar)) {
					subcharIndex1 = 5;
					newKey = curAmhChar + 2;
					return newKey;
				} else if (waSpecialChars.contains(curAmhChar)) {
					newKey = curAmhChar + specialCharIndex;
					specialCharIndex = (specialCharIndex != 7) ? (specialCharIndex + 1)
							: 5;
					return newKey;
				}
			}
			subcharIndex1 = 5;
			jw = true;
			newKey = curAmhChar - subcharIndex2;
			if (subcharIndex2 == 2) {
				subcharIndex2 = 1;
			} else if (subcharIndex2 == 1) {
				subcharIndex2 = -1;
			} else {
				subcharIndex2 = 2;
			}
			return newKey;
		}

		// Same as loadAmhSubChar but for Zentetor mode, passing the letter to setAmhCharacters2.
		private void loadAmhSubChar2(int primaryCode) {
			Keyboard current = mKeyboardView.getKeyboard();
			if (current == mAmhKeyboard) {
				mAmhKeyboard.setAmhCharacters2(primaryCode);
				mKeyboardView.setKeyboard(mAmhKeyboard);
				curAmhChar = primaryCode;
			} else if (current == mAmhKeyboardShift) {
				handleShift();
				mAmhKeyboard.setAmhCharacters2(primaryCode);
				mKeyboardView.setKeyboard(mAmhKeyboard);
				curAmhChar = primaryCode;
			}
		}

		@Override
		public void onText(CharSequence text) {
		}

		@Override
		public void swipeLeft() {
		}

		@Override
		public void swipeRight() {
		}

		@Override
		public void swipeDown() {
		}

		@Override
		public void swipeUp() {
		}
	};
}
