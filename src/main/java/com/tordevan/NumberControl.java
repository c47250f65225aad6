/*
 * A quantity stepper built from child views found by id: an add button, a minus button and a
 * number field, wired up each time the view is attached to a window. Button clicks, and typed text
 * when the type is 1, pass a proposed count to the change listener, and a zero return accepts it;
 * the minus button is then enabled only for counts above one. setNumber and the buttons put their
 * text in lastSetNum while writing, so the type-1 watcher ignores those writes. init reads setType
 * and setNumberEditable, so they apply only at the next attachment.
 */
package com.tordevan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

public class NumberControl extends LinearLayout {
	private OnNumberChangeListener mOnChangeListener = null;
	private OnEditNumberChangeListener mOnEditChangeListener = null;
	private int type;
	/**
	 * Holds the text that setNumber or a button is writing, only while it is written; a lone
	 * space never equals trimmed text, so nothing is skipped otherwise.
	 */
	private String lastSetNum = " ";
	private TextWatcher mTextWatcher = null;
	private View mBtnMinus;
	private boolean isEditable = true;
	private EditText mNumberEditView = null;

	public NumberControl(Context context) {
		super(context);
	}

	public NumberControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("NewApi")
	public NumberControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		init();
	}

	private void init() {
		NumberButtonOnClickListener clickListener = new NumberButtonOnClickListener();
		View view = findViewById(R.id.btnAdd);
		view.setOnClickListener(clickListener);
		view = findViewById(R.id.btnMinus);
		mBtnMinus = view;
		view.setOnClickListener(clickListener);
		mNumberEditView = (EditText) findViewById(R.id.editCount);

		// init runs again on each re-attach, so the previous watcher is dropped first to keep a
		// single watcher on the field instead of stacking them.
		if (mTextWatcher != null) {
			mNumberEditView.removeTextChangedListener(mTextWatcher);
			mTextWatcher = null;
		}
		// Any other type, including the default 0, gets no watcher, so typed text reaches no
		// listener.
		if (type == 1) {	// 购物车商品数量TextWatcher
			mTextWatcher = new ShoppingCartTextWatcher();
			mNumberEditView.addTextChangedListener(mTextWatcher);
		} else if (type == 2) {		// OderConfirm添加商品数量TextWatcher
	
			mTextWatcher = new ProduchtTextWatcher();
			mNumberEditView.addTextChangedListener(mTextWatcher);
		}
		// This only ever disables; setting the flag back to true does not re-enable a field that
		// an earlier attach disabled.
		if (!isEditable) {
			mNumberEditView.setEnabled(false);
			mNumberEditView.setCursorVisible(false);
		}
	}

	// true接收手动输入，false不接收手动输入
	public void setNumberEditable(boolean isEditable) {
		this.isEditable = isEditable;
	}

	public void setType(int type) {
		this.type = type;
	}

	public interface OnNumberChangeListener {
		/* @return 0 for accepted, others for not */
		public int onChanging(NumberControl control, int newNumber);
	}

	/**
	 * Same shape as OnNumberChangeListener, but the type-2 watcher that calls it ignores the
	 * returned value.
	 */
	public interface OnEditNumberChangeListener {
		public int onChanging(NumberControl control, int newNumber);
	}

	public void setListener(OnNumberChangeListener listener) {
		mOnChangeListener = listener;
	}

	public void setListener2(OnEditNumberChangeListener listener) {
		mOnEditChangeListener = listener;
	}

	/**
	 * The field is only found by init or setNumber, so this needs one of them first; empty or
	 * non-numeric text makes Integer.parseInt throw NumberFormatException.
	 */
	public int getNumber() {

		String strNumber = mNumberEditView.getText().toString();
		int count = Integer.parseInt(strNumber);

		return count;
	}

	/**
	 * Finds the field itself, so it also works before attachment, and it skips notifyChange and
	 * the minus button. For setNumber(5), lastSetNum is "5" while setText runs, so the type-1
	 * watcher sees "5" and posts nothing.
	 */
	public void setNumber(int number) {
		lastSetNum = String.valueOf(number);
		mNumberEditView = (EditText) findViewById(R.id.editCount);
		mNumberEditView.setText(String.format("%d", number));
		lastSetNum = " ";

	}

	/**
	 * With no listener the result is 0, so every button step is accepted.
	 */
	public int notifyChange(int newNumber) {
		return mOnChangeListener == null ? 0 : mOnChangeListener.onChanging(this, newNumber);
	}

	public class NumberButtonOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {

			// Empty or unparseable text counts as 0, so add proposes 1 and minus proposes -1.
			int currentCount = 0;
			try {
				currentCount = Integer.parseInt(mNumberEditView.getText().toString());
			} catch (Exception e) {
			}

			int id = v.getId();
			if (id == R.id.btnAdd) {
				currentCount++;
				if (notifyChange(currentCount) == 0) {
					mBtnMinus.setEnabled(currentCount > 1);
					lastSetNum = String.valueOf(currentCount);
					mNumberEditView.setText(String.valueOf(currentCount));
					lastSetNum = " ";
				}
			} else if (id == R.id.btnMinus) {
				currentCount--;
				// Going from 2 to 1 disables minus; going from 1 to 2 on add enables it again.
				if (notifyChange(currentCount) == 0) {
					mBtnMinus.setEnabled(currentCount > 1);
					lastSetNum = String.valueOf(currentCount);
					mNumberEditView.setText(String.valueOf(currentCount));
					lastSetNum = " ";
				}
			}
		}

	}
	
	// 购物车类型
	private class ShoppingCartTextWatcher implements TextWatcher {
		/**
		 * Trimmed text from just before the latest edit; the delayed run reads it again, so by
		 * then it holds the text before whatever edit came last.
		 */
		private String numBefore = " ";
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			numBefore = s.toString().trim();
		}

		@Override
		public void afterTextChanged(Editable s) {
			final String textChanged = s.toString().trim();
			// Skips cleared fields, edits that leave the trimmed text the same, and text written
			// by setNumber or a button.
			if (!"".equals(textChanged) && !numBefore.equals(textChanged) && !lastSetNum.equals(textChanged)) {
				// Every keystroke posts its own run, and a run returns unless the field still
				// shows its text. Typing 1 then 12 within a second: the first run sees 12, not 1,
				// and returns, and only the second notifies with 12.
				postDelayed(new Runnable() {
					@Override
					public void run() {
						String curText = mNumberEditView.getText().toString().trim();
						// 先前为空，结束后再执行的时候用户又编辑了，所以不执行事件响应
						if (!curText.equals(textChanged) || numBefore.equals(curText) || "".equals(curText))
							return;
						int currentCount = Integer.parseInt(curText);
						// On a non-zero return the typed text stays in the field and the minus
						// button is left unchanged.
						if (notifyChange(currentCount) == 0) {
							mBtnMinus.setEnabled(currentCount > 1);
						}
					}
				}, 1000);
			}
		}
	}

	// 产品条目类型TextWatcher
	private class ProduchtTextWatcher implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// This watcher does not check lastSetNum, so it also fires for setNumber and button
			// writes.
			if (!"".equals(s.toString().trim())) {
				int number = Integer.parseInt(s.toString());
				if (mOnEditChangeListener != null) {
					mOnEditChangeListener.onChanging(NumberControl.this, number);
					// The minus button is only updated when an edit listener is set.
					mBtnMinus.setEnabled(number > 1);
				}
			}
		}
	}
}
