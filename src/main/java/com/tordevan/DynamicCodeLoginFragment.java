/*
 * Runs the second step of verification-code login, where the user types the code sent to their
 * phone and signs in. The phone number and country code arrive as fragment arguments, and initUI
 * fills the phone field and starts the resend countdown at once. The get-code control can post a
 * new code request to "login/checkcode", and the next button or code field leads to GoLogin, which
 * checks the input and posts "login/dynamic". A successful login response calls the close listener
 * supplied by the screen that opened this one, records the user id and moves to the home screen.
 */
package com.tordevan;

import android.app.Instrumentation;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tordevan.base.CheckedCodeHandler;
import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataParser;
import com.tordevan.base.network.InfoReaderListener;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.network.VolleyResponseErrorListener;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.RegisterInterfaceFragment;

import org.json.JSONObject;

public class DynamicCodeLoginFragment extends RegisterInterfaceFragment implements RegisterInterfaceFragment.DoComplete{
	
	/**
	 * Resend control; the countdown runs on it both when the screen opens and after each
	 * successful resend.
	 */
	private TextView mGetCheckedCodeText = null;
	/**
	 * Set from the "phone" and "CountryCode" arguments in onCreate. Bundle.getString returns null
	 * for a missing key, so either may be null even though both start as empty strings.
	 */
	protected String mPhoneNum = "";
	protected String mCountryCode = "";

	
	private SelectCountry mSelectCountry = null;				//选择国家
	/**
	 * Supplied by the first login step through setCloseListener; it stays null if that call is
	 * never made, and the login response checks for that.
	 */
	private DynamicCodeLoginFragmentPre.closeListener mCloseListener = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		
		if (bundle != null) {
			mPhoneNum = bundle.getString("phone");
			mCountryCode = bundle.getString("CountryCode");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_dynamic_code_login, container, false);
		setRootView(v);
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override  
    public void onDetach() {
        super.onDetach();  
    }  

	@Override
	protected void initUI(){
		super.initUI();
		
		FooterBar.hideFooterBar(getActivity());

		mGetCheckedCodeText = (TextView)mRootView.findViewById(R.id.tv_getCheckedCode);
		mGetCheckedCodeText.setOnClickListener(new GetCheckedCodeOnClickListener());
		TextView textView = (TextView)mRootView.findViewById(R.id.et_userName);
		if( null != mPhoneNum ){
			textView.setText(mPhoneNum);
		}

		textView = (TextView)mRootView.findViewById(R.id.et_checkedCode );
		// Keyboard actions on the code field go through EditActionEnterListener with this fragment
		// as the DoComplete target; doDone leads to GoLogin.
		textView.setOnEditorActionListener(new EditActionEnterListener(this));
		
		View view = (View)mRootView.findViewById(R.id.btn_next );
		view.setOnClickListener(new LoginOnClickListener());
		view = (View)mRootView.findViewById(R.id.change_phone);
		// The change-phone control sends a simulated back key rather than finishing the activity
		// directly.
		view.setOnClickListener(new BackMenuListener());
		
		// The code was already sent before this screen opened, so the countdown starts right away
		// to stop an immediate resend.
		if (mGetCheckedCodeText.isEnabled()) {
			CheckedCodeHandler codeHandler = new CheckedCodeHandler(getActivity());
			codeHandler.startCountdown(mGetCheckedCodeText, true);
		}
		
	}
	
	@Override
	public void doNext() {
	}
	
	@Override
	public void doDone() {
		//登录
		GoLogin();
	}
	
	/**
	 * Sends a real key press through Instrumentation, so the current window handles it as if the
	 * user pressed the key.
	 */
	public void actionKey( final int keyCode ){
		new Thread() {
			@Override
			public void run() {
				try {
					// Instrumentation.sendKeyDownUpSync blocks and cannot be called on the main
					// thread, which is why it runs on a new Thread; any failure is only printed.
					Instrumentation inst = new Instrumentation();
					inst.sendKeyDownUpSync(keyCode);
				} catch (Exception e) {
					e.printStackTrace();
		        }
			}
		}.start();
	}
	
	public void setCloseListener( DynamicCodeLoginFragmentPre.closeListener CloseListener){
		mCloseListener = CloseListener;
	}
	
	/**
	 * If no LoginFragment instance exists, opens one in a new activity before finishing this one;
	 * otherwise it just finishes so the existing login screen shows again.
	 */
	private class BackToLogin implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if (LoginFragment.getFragment() == null) {
				//没有登录界面存在则直接切换
				BaseFragment fragment = new LoginFragment();
				FragmentSwitcher.getInstance().pushFragmentInNewActivity(v.getContext(), fragment);
				getActivity().finish();
				return;
			}
			getActivity().finish();
		}
	}
	
	//点击登录
	private class LoginOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			GoLogin();
		}
	}
	
	private class GetCheckedCodeOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			
			TextView textView = (TextView)mRootView.findViewById(R.id.et_userName);
			String phoneNumber = textView.getText().toString();
			// The phone is read again from the field, so an edited number is what gets sent, not
			// the argument value.
			if( false == RegisterFragment.isAvailablePhoneNumber(getActivity(), phoneNumber) ){
				String errorMessage = getActivity().getString(R.string.register_register_prompt_input_phone);
				InformationBox.getInstance().showBox( getActivity(), errorMessage, 
						GlobalInfo.getInstance().getAppName());
				return;
			}
			// Only null blocks the request; an empty country code still passes and is sent as the
			// areaCode.
			if (mCountryCode == null) {
				String errorMessage = getActivity().getString(R.string.register_register_prompt_select_country);
				InformationBox.getInstance().showBox( getActivity(), errorMessage,
						GlobalInfo.getInstance().getAppName());
				return;
			}
			
			TextView tv = (TextView)mRootView.findViewById(R.id.tv_country_code);
			String areaCode = mCountryCode;
			getRegisterCode( phoneNumber, areaCode );
			
		}
	}
	
	/**
	 * Validates in order, phone first and then code, and stops at the first failure with a dialog
	 * titled with the app name; the request goes out only when both checks pass.
	 */
	private void GoLogin(){
		
		TextView textView = (TextView) mRootView.findViewById(R.id.et_userName);
		String phoneNum = textView.getText().toString();
		if (!RegisterFragment.isAvailablePhoneNumber(getActivity(), phoneNum)) {
			String errorMessage = getActivity().getString(R.string.register_register_prompt_input_phone);
			InformationBox.getInstance().showBox( getActivity(), errorMessage, GlobalInfo.getInstance().getAppName());
			return;
		}
		
		textView = (TextView) mRootView.findViewById(R.id.et_checkedCode);
		String checkedCode = textView.getText().toString();
		if (!isAvailableCheckCode(checkedCode)) {
			String errorMessage = getActivity().getString(R.string.dynamic_code_checkcode_prompt);
			InformationBox.getInstance().showBox(getActivity(), errorMessage,GlobalInfo.getInstance().getAppName());
			return;
		}
		
		//验证通过发送登录请求
		postLoginRequest(phoneNum, checkedCode);
	}
	
	/**
	 * The only check is length, so any non-empty text, even a single space, counts as a code.
	 */
	public boolean isAvailableCheckCode(String code) {
		return code.length() != 0;
	}
	
	/**
	 * The body holds the phone as "username", the code, and "rememberMe" set to "on". Errors are
	 * handed to RegisterFragment's error listener, not to the get-code one.
	 */
	private void postLoginRequest(String userName, String checkedCode){
		Debuger.printfLog(">>> getRegisterCode");
		JSONObject jsonData = new JSONObject();
		try{
			jsonData.put("username", userName);
			jsonData.put("checkCode", checkedCode);
			jsonData.put("rememberMe", "on");			//记住密码
		}catch(Exception ex) {

		}

		// Paired with dismissLoadingButton, which runs first thing in
		// PostLoginRequestListener.onResponse.
		showLoadingButton();
		PostRequestHelper.postJsonInfo( Method.POST, "login/dynamic", new PostLoginRequestListener(this), jsonData, new RegisterFragment.PostCheckedCodeRequestErrorListener(getActivity()) ,
				false, null);
	}
	
	//发送验证码请求
	public int getRegisterCode( String phoneNum, String countryCode ){
		// Always returns 0; the outcome arrives later through PostCheckedCodeRequestListener or
		// GetCodeRequestErrorListener.
		Debuger.printfLog(">>> getRegisterCode");
		JSONObject jsonData = new JSONObject();
		try{
			jsonData.put("username", phoneNum);
			jsonData.put("areaCode", countryCode);
		}catch(Exception ex) {
	
		}
		// Uses the get-code loading state, not the login one, so each request clears only its own
		// indicator when it ends.
		showGetCodeLoadingButton();
		PostRequestHelper.postJsonInfo( Method.POST, "login/checkcode", new PostCheckedCodeRequestListener(this), jsonData, new GetCodeRequestErrorListener(getActivity()) ,
				false, null);
		return 0;
	}
	
	/**
	 * Returns 2 when the parsed reply reports failure and 0 otherwise. The asserted status means
	 * it expects a parser that has already finished parsing.
	 */
	public static class OrderFillingReaderListener extends InfoReaderListener{	
		
		public OrderFillingReaderListener( PageInfoReader infoReader,DataParser dataParser ) {
			super(infoReader, dataParser);	
		}
	
		@Override
		public int updateUIInfo(DataParser dataParser) {
			Debuger.Assert(dataParser.mInfoStaus==DataParser.INFO_STATUS_PARSED);
			Debuger.printfLog("OrderFillingReaderListener::updateUIInfo");	
			BaseCommDataParser baseDataParser = (BaseCommDataParser)dataParser;
			
			if( !baseDataParser.isSuccessed() ){
				return 2; 
			}else{					
				try {
					// The JSON result is read but not kept; any exception it throws is printed and
					// 0 is still returned.
					baseDataParser.getJsonData();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return 0;
		}
	}
	
	/**
	 * A non-zero result from parse is shown as a toast and ends handling; zero restarts the resend
	 * countdown and also toasts the server message.
	 */
	public class PostCheckedCodeRequestListener implements Response.Listener<JSONObject>{
		private BaseFragment mFragment = null;
		
		public PostCheckedCodeRequestListener( BaseFragment frager ){
			mFragment = frager;
		}
		
		@Override
		public void onResponse(JSONObject response) {
			try {
				Debuger.printfLog(">>> PostCheckedCodeRequestListener");
				
				dismissGetCodeLoadingButton();

				BaseCommDataParser baseDataParser = new BaseCommDataParser();
				if( 0 !=(baseDataParser.parse(response)) ){
					int errorCode = baseDataParser.getErrorCode();

					InformationBox.getInstance().Toast(mFragment.getActivity(), baseDataParser.getMessage() );
					return;
				} else {
					CheckedCodeHandler codeHandler = new CheckedCodeHandler(getActivity());
					codeHandler.startCountdown(mGetCheckedCodeText, true);

					InformationBox.getInstance().Toast(mFragment.getActivity(), baseDataParser.getMessage() );
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Calls the base error handling first, then clears the get-code loading state so the resend
	 * control can be used again.
	 */
	public static class GetCodeRequestErrorListener extends VolleyResponseErrorListener {
		public GetCodeRequestErrorListener(Context context) {
			super(context);
		}
		@Override
		public void onErrorResponse(VolleyError error) {
			super.onErrorResponse(error);
			dismissGetCodeLoadingButton();
		}
	}
	
	/**
	 * On success, the order is toast, close the first step, read the user id, record the login,
	 * then navigate home. Any exception in between, for example a missing "data" object, is
	 * printed and stops the remaining steps.
	 */
	public class PostLoginRequestListener implements Response.Listener<JSONObject>{
		private BaseFragment mFragment = null;
		
		public PostLoginRequestListener( BaseFragment frager ){
			mFragment = frager;
		}

		@Override
		public void onResponse(JSONObject response){
			try {
				Debuger.printfLog( ">>> PostLoginRequestListener" );
				
				dismissLoadingButton();

				BaseCommDataParser dataParser = new BaseCommDataParser();
				if( 0 != (dataParser.parse(response)) ){
					int errorCode = dataParser.getErrorCode();

					InformationBox.getInstance().Toast( mFragment.getActivity(), dataParser.getMessage() );
					return;
				}
				InformationBox.getInstance().Toast(mFragment.getActivity(), dataParser.getMessage() );
				// Finishes the activity that holds the first login step, so it does not stay on
				// the back stack.
				if (mCloseListener != null) mCloseListener.close();

				// "userId" is read as an int and turned into a string, for example 42 becomes
				// "42".
				JSONObject dataObj = response.getJSONObject("data");
				String userId = String.valueOf(dataObj.getInt("userId") );
				// The username recorded is whatever the phone field holds now.
				LoginFragment.onLoginSuccess(userId, ((TextView) mRootView.findViewById(R.id.et_userName)).getText().toString());
				LoginFragment.gotoHomeFragment(mFragment);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Bound to the change-phone control; it goes back by sending KEYCODE_BACK through actionKey.
	 */
	public class BackMenuListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			actionKey(KeyEvent.KEYCODE_BACK);
		}
	}
	
}
