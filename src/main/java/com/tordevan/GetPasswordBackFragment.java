/*
 * Runs the first step of password recovery: the user enters a phone number or email, and the
 * screen asks the server to send a verification code there. onCreateView inflates the layout,
 * wires the listeners in initUI, then registers the fragment with GetPasswordBackDataCache,
 * because the reply listener is static and finds the fragment only through that cache. The click
 * listener stores the typed name in mUserName before posting. When a reply reports success, the
 * reply listener reads that field and hands it to a new GetPasswordBackVerificationFragment opened
 * in a new activity.
 */
package com.tordevan;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.android.volley.Response;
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

public class GetPasswordBackFragment extends RegisterInterfaceFragment implements RegisterInterfaceFragment.DoComplete
{
	private View mClickView;
	/**
	 * Starts empty and is overwritten on every click of the next button.
	 * GetCheckCodeReaderListener reads it later through the cached fragment.
	 */
	private String mUserName = "";

	public GetPasswordBackFragment()
	{
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.fragment_get_password_back, container, false);

		setRootView(rootView);

		initUI();
		
		// Registration comes after initUI. Until it runs, the cache cannot return this instance,
		// and a reply handled without it changes nothing on screen.
		GetPasswordBackDataCache dataCache = GetPasswordBackDataCache.getInstance();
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
		
		View clickView = mRootView.findViewById(R.id.btn_next);
		// The activity becomes the helper's context, which is handed to the request error listener
		// for both endpoints.
		clickView.setOnClickListener(new GetCheckCodeOnClickListener(getActivity()));

		EditText v = (EditText)mRootView.findViewById(R.id.et_userName);
    	// The fragment itself is the DoComplete target for the keyboard action on the name field.
    	v.setOnEditorActionListener(new RegisterInterfaceFragment.EditActionEnterListener(this));
    	
		// Keeps the next button so GoNext can fire the same click as a tap would.
		mClickView = clickView;
	}
	
	@Override
	public void doNext()
	{
		// mNext comes from the base class. The null check makes doNext a no-op when it was never
		// assigned.
		if (mNext != null)
			mNext.performClick();
	}
	
	@Override
	public void doDone()
	{
	}
	
	private void GoNext()
	{
		mClickView.performClick();
	}
	
	/**
	 * Turns a parsed reply into a status: 2 when the parser reports failure, otherwise 0. Any
	 * exception from getJsonData is only printed. It asserts that the parser has already reached
	 * the parsed state.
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
	 * Picks the recovery endpoint for a name. Both requests post with the same first argument and
	 * the same kind of error listener, and only the path and JSON key differ.
	 */
	public static class GetCheckCodeHelper
    {
		Context context;
		
		public GetCheckCodeHelper(Context context){
			this.context = context;
		}

		protected boolean isEmail(String userName)
		{
			// Any "@" counts, even at index 0. For example, "@" gives indexOf 0, which is not -1,
			// so it takes the email path, while an all-digit string gives -1 and takes the phone
			// path.
			return -1 != userName.indexOf("@");
		}
		
		protected void getCheckCodeByPhoneNumber(String phoneNumber, GetCheckCodeReaderListener readerListener)
		{
			JSONObject sobj = new JSONObject();
			// If put fails, the empty object is still posted.
			try
			{
				sobj.put("mobile", phoneNumber);
			}
			catch (Exception e)
			{
			}
			
		    // Posts {"mobile": phoneNumber}. A reply goes to readerListener, and a request failure
		    // goes to the error listener.
		    PostRequestHelper.postJsonInfo(1, "retakePwd/mobile/verifyCode", readerListener, sobj,
		    		new RegisterFragment.PostCheckedCodeRequestErrorListener(context));
		}
		
		protected void getCheckCodeByEmail(String email, GetCheckCodeReaderListener readerListener)
		{
			JSONObject sobj = new JSONObject();
			try
			{
				sobj.put("email", email);
			}
			catch (Exception e)
			{
			}
			
		    PostRequestHelper.postJsonInfo(1, "retakePwd/email/verifyCode", readerListener, sobj,
		    		new RegisterFragment.PostCheckedCodeRequestErrorListener(context));
		}
    }
	
	/**
	 * Static, so it holds no fragment. It looks the fragment up in GetPasswordBackDataCache when
	 * the reply arrives, and every exception is only printed.
	 */
	public static class GetCheckCodeReaderListener implements Response.Listener<JSONObject>
    {
		 public void onResponse(JSONObject response) 
	     {
			 try
			 {
				 // Dismissed before the fragment lookup, so the loading state clears even when no
				 // fragment is cached or a later step throws.
				 dismissLoadingButton();
				
				 Debuger.printfLog("GetCheckCodeReaderListener::onResponse");
				 GetPasswordBackFragment getPasswordBackFragment = (GetPasswordBackFragment)GetPasswordBackDataCache.getInstance().getFragment();
				 
				 if (getPasswordBackFragment != null)
				 {
					 BaseCommDataParser baseCommDataParser = new BaseCommDataParser();
					 // A nonzero parse result counts as failure: the server message is shown and
					 // the screen stays. On zero the message is also shown, and then the next
					 // screen opens.
					 if (baseCommDataParser.parse(response) != 0)
					 {
						baseCommDataParser.getErrorCode();
						InformationBox.getInstance().Toast(getPasswordBackFragment.getActivity(), baseCommDataParser.getMessage());
					 }
					 else
					 {
						baseCommDataParser.getErrorCode();
						InformationBox.getInstance().Toast(getPasswordBackFragment.getActivity(), baseCommDataParser.getMessage());

						GetPasswordBackVerificationFragment getPasswordBackVerificationFragment = new GetPasswordBackVerificationFragment();

						// Passes on the name stored by the click, so the next screen shows it and
						// sends the same value again.
						getPasswordBackVerificationFragment.setUserName(getPasswordBackFragment.mUserName);
				    	
				    	FragmentSwitcher.getInstance().pushFragmentInNewActivity(getPasswordBackFragment.getActivity(), getPasswordBackVerificationFragment);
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
	 * Not static, so it reads the enclosing fragment's mRootView, mUserName and activity.
	 */
	public class GetCheckCodeOnClickListener extends GetCheckCodeHelper implements View.OnClickListener
	{
		public GetCheckCodeOnClickListener(Context context) {
			super(context);
		}

		@Override
		public void onClick(View v) 
		{
			EditText userName = (EditText)mRootView.findViewById(R.id.et_userName);
			// The field is assigned before the empty check. Blank input overwrites the old value,
			// then only shows a prompt, with no loading state and no request.
			mUserName = userName.getText().toString();
			
			if (mUserName.length() == 0)
			{
				String prompt =  v.getContext().getString(R.string.get_password_back_phone_prompt);
				InformationBox.getInstance().Toast(v.getContext(), prompt);
			}
			else 
			{
				boolean emailUserName = isEmail(mUserName);
				
				GetCheckCodeReaderListener getCheckedCodeReaderListener = new GetCheckCodeReaderListener();
				
				// 输入后隐藏键盘
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getView().getWindowToken(),0);
				
				// The loading state set here is cleared by GetCheckCodeReaderListener when a reply
				// arrives.
				showLoadingButton();
				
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
	}
}
