// Stand-in for the number-password library's NumberPasswordEditText: a field for a payment
// password of PASSWORD_LENGTH digits, shown masked. When the last digit is typed the listener gets
// the whole password; any later change makes it incomplete again (onReset).
package com.common.numberpassword;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class NumberPasswordEditText extends EditText {

    public static final int PASSWORD_LENGTH = 6;

    public interface OnCompletePasswordInput {
        void complete(String password);

        void onReset();
    }

    private OnCompletePasswordInput mCompletePasswordInput;
    private boolean mComplete;

    public NumberPasswordEditText(Context context) {
        this(context, null);
    }

    public NumberPasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        setFilters(new InputFilter[] {new InputFilter.LengthFilter(PASSWORD_LENGTH)});
        setGravity(Gravity.CENTER);
        setSingleLine();
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean complete = s.length() == PASSWORD_LENGTH;
                if (mCompletePasswordInput != null) {
                    if (complete) {
                        mCompletePasswordInput.complete(s.toString());
                    } else if (mComplete) {
                        mCompletePasswordInput.onReset();
                    }
                }
                mComplete = complete;
            }
        });
    }

    public void setmCompletePasswordInput(OnCompletePasswordInput listener) {
        mCompletePasswordInput = listener;
    }

    public String getPassword() {
        return getText().toString();
    }

    /** Sizes the field to the dialog width it sits in. */
    public void setScreenWidth(int width) {
        setMinimumWidth(width * 2 / 3);
    }

    /** Hides the soft keyboard. */
    public void hintInputMethod() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }
}
