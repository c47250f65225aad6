/*
 * Lets the user type a coupon code and redeem it. The commit button rejects empty input with a
 * toast; otherwise it posts {"couponCode": code} to /user/coupon/exchange while a loading dialog
 * is shown. The response listener closes the dialog, then either shows the server's message when
 * parsing returns non-zero, or clears the field, calls sendUpdateUIReceiver and finishes the
 * activity. A code given through setCouponCode before the view is built is filled into the field.
 */
package com.tordevan;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.InformationBox;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCouponCodeFragment extends BaseFragment
{
	private EditText mCouponText;
	/**
	 * This value is read only in initUI, so calling setCouponCode after onCreateView has run does
	 * not change the field.
	 */
	private String mCouponCode = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup containner, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_my_coupon_code, containner, false);
		// initUI finds every view through mRootView, so the root view is set before initUI is
		// called.
		setRootView(view);
		initUI();
		return view;
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}

	private void initUI()
	{
		View item = mRootView.findViewById(R.id.CouponBtn);
		item.setOnClickListener(new CommitCouponCodeClickListener());

		item = mRootView.findViewById(R.id.textView2);
		item.setOnClickListener(new MyCouponClickListener());

		item = mRootView.findViewById(R.id.layout_back);
		item.setOnClickListener(new BackClickListener());

		mCouponText = (EditText) mRootView.findViewById(R.id.CouponText);
		if (mCouponCode != null)
		{
			mCouponText.setText(mCouponCode);
		}
	}

	public void setCouponCode(String couponCode)
	{
		mCouponCode = couponCode;
	}

	public String getCouponCode()
	{
		return mCouponCode;
	}

	/**
	 * Opens the coupon list in a new activity and then finishes the activity that hosts this
	 * screen.
	 */
	public void GoMyCouponFragment()
	{
		MyCouponFragment fragment = new MyCouponFragment();
		FragmentSwitcher.getInstance().pushFragmentInNewActivity(getActivity(), fragment);
		getActivity().finish();
	}

	private class BackClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			getActivity().finish();
		}

	}

	private class MyCouponClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Closes this screen without redeeming and signals a UI update, the same way a
			// successful exchange does.
			getActivity().finish();
			sendUpdateUIReceiver(getActivity());
		}
	}

	public class ReadCouponCodeEnchangeListener implements Response.Listener<JSONObject>
	{
		@Override
		public void onResponse(JSONObject response)
		{
			InformationBox.getInstance().dismissLoadingDialog();
			BaseCommDataParser dataParser = new BaseCommDataParser();
			// A non-zero parse result is treated as failure, and the server's message is shown
			// while the screen stays open so the code can be corrected.
			if (dataParser.parse(response) != 0)
			{
				dataParser.getErrorCode();
				InformationBox.getInstance().Toast(getActivity(), dataParser.getMessage());
			}
			else
			{
				// On success the field is cleared, the update is signalled, and then the activity
				// closes.
				mCouponText.setText("");
				sendUpdateUIReceiver(getActivity());
				getActivity().finish();
			}
		}
	}

	private class CommitCouponCodeClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			String couponCode = mCouponText.getText().toString();
			// Only an empty field is rejected; a code made only of spaces is sent as typed.
			if (TextUtils.isEmpty(couponCode))
			{
				InformationBox.getInstance().Toast(getActivity(), getString(R.string.orders_filling_coupon_input_code));
			}
			else
			{
				JSONObject jsonObject = new JSONObject();
				try
				{
					jsonObject.put("couponCode", couponCode);
					// The dialog opened here is closed only in
					// ReadCouponCodeEnchangeListener.onResponse.
					InformationBox.getInstance().showLoadingDialog(getActivity());
					PostRequestHelper.postJsonInfo(Request.Method.POST, "/user/coupon/exchange", new ReadCouponCodeEnchangeListener(), jsonObject);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
