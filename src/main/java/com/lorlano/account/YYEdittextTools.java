package com.lorlano.account;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

/**
 * Text sizes of input fields and buttons scaled like the images (ImgTool.scale), and input kept
 * to the on-screen keypad.
 */
public class YYEdittextTools {

	/** Sets the hint at the field's text size, scaled. */
	public static void changeHint(EditText editText, Context context, String hint) {
		SpannableString text = new SpannableString(hint);
		text.setSpan(new AbsoluteSizeSpan(Math.round(editText.getTextSize() * ImgTool.scale)), 0,
				text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		editText.setHint(text);
	}

	public static void changeMyEditTextHintSize(EditText editText, Context context, String hint) {
		changeHint(editText, context, hint);
	}

	public static void changeMyEditTextSize(EditText editText, Context context) {
		editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, editText.getTextSize() * ImgTool.scale);
	}

	public static void changeButtonSize(Button button, Context context) {
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, button.getTextSize() * ImgTool.scale);
	}

	/** The soft keyboard never opens for this field. */
	public static void closeSoftKeyBoard(EditText editText, Context context) {
		editText.setShowSoftInputOnFocus(false);
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}
}
