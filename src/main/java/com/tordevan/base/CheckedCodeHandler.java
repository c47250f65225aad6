/*
 * Runs a countdown on a TextView that requests a verification code. Each startCountdown saves the
 * view's background, text and, in the two-argument form, its text color. It then disables the
 * view, shows the full count and sends MSG_TIMING to the handler. Each MSG_TIMING waits one
 * second, lowers the count, updates the text and sends itself again. When the count runs out,
 * MSG_END_TIMING re-enables the view and restores the saved look. The fields written by
 * startCountdown are read back in the handler, so a second call overwrites what the first one
 * saved.
 */
package com.tordevan.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.TextView;

import com.tordevan.R;

public class CheckedCodeHandler {
	private static final int MSG_TIMING = 1;
	private static final int MSG_END_TIMING = 2;
	private static final int MSG_STOP = 3;

	/**
	 * Countdown length; both startCountdown overloads display this value first and carry it in the
	 * first MSG_TIMING message.
	 */
	private static final int MAX_TIME_INTERVAL_OF_GET_CAPTCHA_IN_SECOND = 180; // 获取验证码的时间间隔（秒）
	/**
	 * -1 means no background color was saved, so MSG_END_TIMING falls through to the default
	 * button color.
	 */
	private int tempColor = -1;
	private Drawable tempBackground;
	private CharSequence tempText;
	private TextView mGetCheckedCodeText;
	private boolean mIsChangeColorOnly;
	private int mTempTextColor;

	/**
	 * The no-argument Handler constructor binds to the looper of the thread that constructs this
	 * object, so that thread must have one (normally the main thread), and all view updates run on
	 * it.
	 */
	private Handler mHandler = new Handler() {
		// Remaining count of the running countdown, changed only in handleMessage and in the
		// runnable it posts.
		private int leftMinute;

		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_TIMING:
					this.leftMinute = (Integer) msg.obj;
					// Each tick waits one second, then decrements. Starting at 180, the first tick
					// shows 179, and the tick that takes 1 to 0 sends MSG_END_TIMING instead of
					// another MSG_TIMING.
					postDelayed(new Runnable() {
						@Override
						public void run() {
							if (--leftMinute > 0) {
								// If the context or view is null, no further message is sent and
								// the countdown stops without restoring the view.
								if (null != mContext && null != mGetCheckedCodeText) {
									String textContent = String.format(mContext.getString(R.string.register_countdown), leftMinute);
									mGetCheckedCodeText.setText(textContent);
									obtainMessage(MSG_TIMING, leftMinute).sendToTarget();
								}
							} else {
								obtainMessage(MSG_END_TIMING).sendToTarget();
							}
						}
					}, 1000);
					break;
				// Restore order is the saved background drawable (unless it is a plain color), then
				// the saved color, then the default button color.
				case MSG_END_TIMING:
					if (null != mContext && null != mGetCheckedCodeText) {
						mGetCheckedCodeText.setEnabled(true);
						if (tempBackground != null && !(tempBackground instanceof ColorDrawable)) {
							mGetCheckedCodeText.setBackgroundDrawable(tempBackground);
						} else if (tempColor != -1) {
							mGetCheckedCodeText.setBackgroundColor(tempColor);
						} else {
							int buttonColor = mContext.getResources().getColor(R.color.button_background_color); // 原来的背景
							mGetCheckedCodeText.setBackgroundColor(buttonColor);
						}
						// An empty saved text falls back to the default get-code string resource.
						if (!TextUtils.isEmpty(tempText)) {
							mGetCheckedCodeText.setText(tempText);
						} else {
							mGetCheckedCodeText.setText(R.string.register_get_check_number);
						}
						// Only the two-argument startCountdown sets this flag and the saved text
						// color.
						if (mIsChangeColorOnly) {
							mGetCheckedCodeText.setTextColor(mTempTextColor);
						}
					}
					break;
				case MSG_STOP:
					// With the count zeroed, a pending tick that runs next decrements to -1 and
					// sends MSG_END_TIMING, which restores the view.
					this.leftMinute = 0;
					break;
			}
		}
	};
	private Context mContext;

	public CheckedCodeHandler(Context context) {
		mContext = context;
	}

	@SuppressLint("NewApi")
	public void startCountdown(TextView checkedCodeBtn) {
		mGetCheckedCodeText = checkedCodeBtn;
		if (null != mContext) {
			// The background is captured before the gray color replaces it, so MSG_END_TIMING can
			// put it back.
			tempBackground = checkedCodeBtn.getBackground();

			// Above API 10, a plain color background is remembered by its color; on older levels
			// the default button color resource is saved instead.
			if (Build.VERSION.SDK_INT > 10) {
				if (tempBackground instanceof ColorDrawable) {
					tempColor = ((ColorDrawable) tempBackground).getColor();
				}
			} else {
				tempColor = mContext.getResources().getColor(R.color.button_background_color); // 原来的背景
			}

			tempText = checkedCodeBtn.getText();
			int buttonColor = mContext.getResources().getColor(R.color.text_color_gray);
			mGetCheckedCodeText.setBackgroundColor(buttonColor);

			mGetCheckedCodeText.setEnabled(false);
			String textContent = String.format(mContext.getString(R.string.register_countdown), MAX_TIME_INTERVAL_OF_GET_CAPTCHA_IN_SECOND);
			mGetCheckedCodeText.setText(textContent);
			// The view already shows the full count; this message starts the first one-second
			// tick.
			mHandler.obtainMessage(MSG_TIMING, MAX_TIME_INTERVAL_OF_GET_CAPTCHA_IN_SECOND).sendToTarget();
		}
	}

	/**
	 * Changes the text color instead of the background and saves the current text color.
	 * changeTextColorOnly only decides whether MSG_END_TIMING restores that color.
	 */
	public void startCountdown(TextView checkedCodeBtn, boolean changeTextColorOnly) {
		mGetCheckedCodeText = checkedCodeBtn;
		if (null != mContext) {
			tempBackground = checkedCodeBtn.getBackground();

			if (Build.VERSION.SDK_INT > 10) {
				if (tempBackground instanceof ColorDrawable) {
					tempColor = ((ColorDrawable) tempBackground).getColor();
				}
			} else {
				tempColor = mContext.getResources().getColor(R.color.button_background_color); // 原来的背景
			}

			tempText = checkedCodeBtn.getText();
			int buttonColor = mContext.getResources().getColor(R.color.color_register_text);
			mTempTextColor = mGetCheckedCodeText.getCurrentTextColor();

			mIsChangeColorOnly = changeTextColorOnly;
			mGetCheckedCodeText.setTextColor(buttonColor);
			mGetCheckedCodeText.setEnabled(false);
			String textContent = String.format(mContext.getString(R.string.register_countdown), MAX_TIME_INTERVAL_OF_GET_CAPTCHA_IN_SECOND);
			mGetCheckedCodeText.setText(textContent);
			mHandler.obtainMessage(MSG_TIMING, MAX_TIME_INTERVAL_OF_GET_CAPTCHA_IN_SECOND).sendToTarget();
		}
	}

	/**
	 * Sent through the handler, so the count is zeroed on the handler's thread rather than the
	 * caller's.
	 */
	public void stop() {
		mHandler.obtainMessage(MSG_STOP).sendToTarget();
	}

}
