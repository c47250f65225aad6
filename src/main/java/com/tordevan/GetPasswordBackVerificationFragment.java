/*
 * Runs the second step of password recovery: it shows the name chosen earlier, counts down until a
 * new code may be requested, and posts the entered code with the name to "retakePwd/check". On
 * success it opens ChangePasswordFragment or BalancePasswordInputFragment in a
 * ChangePasswordActivity, chosen by the static setPasswordType, and then finishes its own
 * activity. Like the first step, it registers with GetPasswordBackVerificationDataCache so that
 * its static reply listeners can reach it. setUserName must run before the view is created,
 * because initUI copies mUserName into the text view only once.
 */
package com.tordevan;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.tordevan.base.CheckedCodeHandler;
import com.tordevan.base.Debuger;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataParser;
import com.tordevan.base.network.InfoReaderListener;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.RegisterInterfaceFragment;

import org.json.JSONObject;

public class GetPasswordBackVerificationFragment extends RegisterInterfaceFragment  implements RegisterInterfaceFragment.DoComplete
{
	/**
	 * Selects the screen opened after a code passes. With any other value nothing is pushed, but
	 * the activity is still finished.
	 */
	public final static int CHANGE_NORMAL_PASSWORD = 1;
	public final static int CHANGE_BALANCE_PASSWORD = 2;
	
	private String mUserName = "";
	/**
	 * Static, so callers can set it before an instance exists and the static reply listener can
	 * read it. The value is shared by all instances and stays until changed.
	 */
	private static int setPasswordType = CHANGE_NORMAL_PASSWORD;
	/**
	 * Kept so a successful resend reply can restart the countdown on the same view.
	 */
	private View mGetCode;

	public GetPasswordBackVerificationFragment()
	{
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.fragment_get_password_back_verification, container, false);
		
		setRootView(rootView);

		initUI();
		
		GetPasswordBackVerificationDataCache dataCache = GetPasswordBackVerificationDataCache.getInstance();
		dataCache.initWithFragment(this);
		
		return rootView;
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
	
	@Override
	protected void initUI()
	{
		super.initUI();
		
		FooterBar.hideFooterBar(getActivity());
		
		TextView userName = (TextView)mRootView.findViewById(R.id.tv_userName);
		// Shows the value held when the view is built; a later setUserName does not refresh this
		// text.
		userName.setText(mUserName);
		
		View getCheckedCode = mRootView.findViewById(R.id.tv_getCheckedCode);
		getCheckedCode.setOnClickListener(new GetCheckCodeAgainOnClickListener(getActivity()));
		
		mGetCode = getCheckedCode;
		
		// The countdown starts on first display only if the view is enabled. The cast requires the
		// view to be a TextView.
		if (mGetCode.isEnabled()) {
			CheckedCodeHandler checkCode = new CheckedCodeHandler(getActivity());
			checkCode.startCountdown((TextView) getCheckedCode, true);
		}
		
		View clickView = mRootView.findViewById(R.id.btn_next);
		clickView.setOnClickListener(new CommitCheckCodeOnClickListener());
		
		clickView = mRootView.findViewById(R.id.change_phone);
		// Leaves this screen through the footer's back listener so a different name can be
		// entered.
		clickView.setOnClickListener(new FooterBar.BackMenuListener());

		EditText v = (EditText)mRootView.findViewById(R.id.et_checkCode);
    	v.setOnEditorActionListener(new RegisterInterfaceFragment.EditActionEnterListener(this));
	}

	@Override
	public void doNext()
	{
		if (mNext != null)
			mNext.performClick();
	}
	
	@Override
	public void doDone()
	{
	}
	
	public void setUserName(String userName)
	{
		mUserName = userName;
	}
	
	public static void setPasswordType(int type)
	{
		setPasswordType = type;
	}
	
	/**
	 * Same mapping as the class of the same name in GetPasswordBackFragment: 2 when the parser
	 * reports failure, otherwise 0.
	 */
	public static class OrderFillingReaderListener extends InfoReaderListener 
    {
		public OrderFillingReaderListener(PageInfoReader pageInfoReader, DataParser pageInfoDataParser)
		{
			super(pageInfoReader, pageInfoDataParser);
		}
	     
    	@Override
    	public int updateUIInfo(DataParser pageInfoDataParser)
    	{
    		int status = 0;
    		Debuger.Assert(pageInfoDataParser.mInfoStaus == DataParser.INFO_STATUS_PARSED);
    		Debuger.printfLog("OrderFillingReaderListener::updateUIInfo");
    		
    		BaseCommDataParser baseCommDataParser = (BaseCommDataParser)pageInfoDataParser;
    		if (!baseCommDataParser.isSuccessed())
    		{
    			status = 2;
    		}
    		else
    		{
        		try 
        		{
    				baseCommDataParser.getJsonData();
				}
        		catch (Exception e) 
        		{
    				e.printStackTrace();
    			}
    		}
    		return status;
    	}
    }
	
	/**
	 * Replaces onResponse entirely, so the parent's push to a new verification screen never runs.
	 * Extending the parent lets it be passed where GetCheckCodeHelper expects that type.
	 */
	public static class GetCheckCodeAgainReaderListener extends GetPasswordBackFragment.GetCheckCodeReaderListener
	{
    	public void onResponse(JSONObject response) 
    	{
    		try
    		{
        		Debuger.printfLog("GetCheckCodeAgainReaderListener::-------- onResponse");
        		
        		GetPasswordBackVerificationFragment fragment = (GetPasswordBackVerificationFragment) GetPasswordBackVerificationDataCache.getInstance().getFragment();
        		// Runs before the null check, so the resend indicator clears even when no fragment
        		// is cached.
        		dismissGetCodeLoadingButton();
        		
        		if (fragment != null)
	    		{
	    			BaseCommDataParser baseCommDataParser = new BaseCommDataParser();
	    			if (baseCommDataParser.parse(response) != 0)
	    			{
	    				baseCommDataParser.getErrorCode();
	    				InformationBox.getInstance().Toast(fragment.getActivity(), baseCommDataParser.getMessage());
	    			}
	    			else
	    			{
	    				// 重新开始倒计时
	    				CheckedCodeHandler checkCode = new CheckedCodeHandler(fragment.getActivity());
	    				// The countdown restarts only when the resend succeeds. After a failure
	    				// the view stays as the last countdown left it.
	    				checkCode.startCountdown((TextView) fragment.mGetCode, true);
	    				baseCommDataParser.getErrorCode();
	    				InformationBox.getInstance().Toast(fragment.getActivity(), baseCommDataParser.getMessage());
	    			}
	    		}
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    		}
    	}
    }
	
	/**
	 * Reuses the first step's endpoints with this screen's mUserName, so the resend follows the
	 * same email or phone choice as the first request.
	 */
	public class GetCheckCodeAgainOnClickListener extends GetPasswordBackFragment.GetCheckCodeHelper implements View.OnClickListener
	{
		public GetCheckCodeAgainOnClickListener(Context context) {
			super(context);
		}

		@Override
		public void onClick(View v) 
		{
			boolean emailUserName = isEmail(mUserName);
			
			GetPasswordBackFragment.GetCheckCodeReaderListener getCheckedCodeReaderListener = new GetCheckCodeAgainReaderListener();
			
			// Uses a separate indicator from the next button. GetCheckCodeAgainReaderListener
			// clears it.
			showGetCodeLoadingButton();
			
			if (emailUserName)
			{
				getCheckCodeByEmail(mUserName, getCheckedCodeReaderListener);
			}
			else
			{
				getCheckCodeByPhoneNumber(mUserName, getCheckedCodeReaderListener);
			}
		}
	}
	
	public static class CheckCodeVerificationReaderListener implements Response.Listener<JSONObject>
    {
		 public void onResponse(JSONObject response) 
	     {
			 try
			 {
				 // Cleared first, as in the first step, so the next button recovers whatever
				 // follows.
				 dismissLoadingButton();
				 
				 Debuger.printfLog("CheckCodeVerificationReaderListener::-------- onResponse");
				 
				 GetPasswordBackVerificationFragment getPasswordBackVerificationFragment = (GetPasswordBackVerificationFragment) GetPasswordBackVerificationDataCache.getInstance().getFragment();
				 if (getPasswordBackVerificationFragment != null)
				 {
					 BaseCommDataParser baseCommDataParser = new BaseCommDataParser();
					 if (baseCommDataParser.parse(response) != 0)
					 {
						baseCommDataParser.getErrorCode();
						InformationBox.getInstance().Toast(getPasswordBackVerificationFragment.getActivity(), baseCommDataParser.getMessage());
					 }
					 else
					 {
						// For example, after setPasswordType(CHANGE_BALANCE_PASSWORD), the second
						// branch runs and no user name is passed on.
						if (setPasswordType == CHANGE_NORMAL_PASSWORD)
						{
							ChangePasswordFragment changePasswordFragment = new ChangePasswordFragment();
							changePasswordFragment.setUserName(getPasswordBackVerificationFragment.mUserName);
							// 设置是修改新密码
							changePasswordFragment.setIsNewPasswordOnly(true);
							
							FragmentSwitcher.getInstance().pushFragmentInNewActivity(getPasswordBackVerificationFragment.getActivity(), 
									changePasswordFragment, ChangePasswordActivity.class);
						}
						else if (setPasswordType == CHANGE_BALANCE_PASSWORD)
						{
							BalancePasswordInputFragment balancePasswordInputFragment = new BalancePasswordInputFragment();
							
							FragmentSwitcher.getInstance().pushFragmentInNewActivity(getPasswordBackVerificationFragment.getActivity(), 
									balancePasswordInputFragment, ChangePasswordActivity.class);
						}
				    	
				    	// Runs after either branch, and also when neither matched, so the
				    	// verification screen closes on every successful check.
				    	getPasswordBackVerificationFragment.getActivity().finish();
					 }
				 }
			 }
			 catch(Exception e)
			 {
				 e.printStackTrace();
			 }
	     }
    }
	
	public class CommitCheckCodeOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			TextView userName = (TextView)mRootView.findViewById(R.id.et_checkCode);
			String checkCode = userName.getText().toString();
			
			// An empty code only shows a prompt, with no loading state and no request.
			if (checkCode.length() == 0)
			{
				String prompt =  v.getContext().getString(R.string.get_password_back_input_check_code);
				InformationBox.getInstance().Toast(v.getContext(), prompt);
			}
			else 
			{
				commit(mUserName, checkCode, new CheckCodeVerificationReaderListener());
			}
		}
		
		/**
		 * Posts {"username", "verifyCode"} to "retakePwd/check". The keyboard is hidden and the
		 * loading state is shown first, and CheckCodeVerificationReaderListener clears it when the
		 * reply arrives.
		 */
		protected void commit(String userName, String checkedCode, Response.Listener<JSONObject> readerListener)
		{
			JSONObject sobj = new JSONObject();
			try
			{
				// If either put fails, whatever was added so far is still posted.
				sobj.put("username", userName);
				sobj.put("verifyCode", checkedCode);
			}
			catch (Exception e)
			{
			}
			
			// 输入后隐藏键盘
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getView().getWindowToken(),0);
			
			showLoadingButton();
			
		    PostRequestHelper.postJsonInfo(1, "retakePwd/check", readerListener, sobj,
		    		new RegisterFragment.PostCheckedCodeRequestErrorListener(getActivity()));
		}
	}
}
