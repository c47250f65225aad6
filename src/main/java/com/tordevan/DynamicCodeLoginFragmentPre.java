/*
 * Runs the first step of verification-code login, where the user enters a phone number and picks a
 * country, then asks the server to send a code. initUI loads the country list from
 * "register/countries" and selects its first entry once it arrives. The next control and doNext
 * both call GoNext, which validates the input and posts "login/checkcode". On success, the
 * listener opens DynamicCodeLoginFragment in a new activity with the phone and country code, and
 * passes it a close listener that finishes this fragment's activity once login succeeds.
 */
package com.tordevan;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.tordevan.base.Debuger;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataParser;
import com.tordevan.base.network.InfoReaderListener;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.RegisterInterfaceFragment;

import java.util.List;

import org.json.JSONObject;

public class DynamicCodeLoginFragmentPre extends RegisterInterfaceFragment implements RegisterInterfaceFragment.DoComplete{

	private View mGetCheckedCodeText = null;
	private String mPhoneNum = "";
	
	private SelectCountry mSelectCountry = null;				//选择国家
	/**
	 * Null until the country list loads or the user picks an entry; GoNext refuses to send while
	 * it is null.
	 */
	private SelectCountry.RegisterCountryModel mCurrSelectCountry = null;	//当前选中国家
	/**
	 * Set only at the end of onCreateView, so the close listener does nothing if it runs before
	 * the view exists.
	 */
	private Fragment mFragment = null;
	
	public interface closeListener{
		public void close();
	}
	/**
	 * Handed to the second step; calling it finishes the activity hosting this fragment, not the
	 * second step's own activity.
	 */
	private closeListener mCloseListener = new closeListener(){
		@Override
		public void close() {
			if(DynamicCodeLoginFragmentPre.this.mFragment != null) {
				DynamicCodeLoginFragmentPre.this.mFragment.getActivity().finish();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			// getString returns null for a missing key, which is why initUI checks mPhoneNum for
			// null before filling the field.
			mPhoneNum = bundle.getString("phone");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_dynamic_code_login_per, container, false);
		setRootView(v);
		// initUI is called here, after setRootView, because it looks up every view through
		// mRootView.
		initUI();
		mFragment = this;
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
	
	/**
	 * Returns 2 when the parsed reply reports failure and 0 otherwise; the JSON data is read and
	 * discarded.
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
					baseDataParser.getJsonData();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return 0;
		}
	}

	@Override
	protected void initUI(){
		super.initUI();
		
		FooterBar.hideFooterBar(getActivity());

		mGetCheckedCodeText = mRootView.findViewById(R.id.layout_next);
		mGetCheckedCodeText.setOnClickListener(new GetCheckedCodeOnClickListener());
		TextView textView = (TextView)mRootView.findViewById(R.id.et_userName);
		if( null != mPhoneNum ){
			textView.setText(mPhoneNum);
		}
		textView.setOnEditorActionListener(new EditActionEnterListener(this));
		
		View selectCountryView = mRootView.findViewById(R.id.layout_selectCountry);
		selectCountryView.setOnClickListener(new SelectCountryOnClickListener());
		View showCountryView = mRootView.findViewById(R.id.layout_showCountry);

		//国家列表
		mSelectCountry = new SelectCountry(getActivity(), "register/countries", showCountryView, new SelectCountryItemOnClickListener());
		// The first country in the loaded list becomes the default, so the user can go on without
		// opening the picker.
		mSelectCountry.setMdataLoadComplete(new LoadCountryDataListener());
		mSelectCountry.requestData();
	}
	
	/**
	 * Takes the same validate-and-request path as tapping the next control.
	 */
	@Override
	public void doNext() {
		GoNext();
	}
	
	@Override
	public void doDone() {
	}
	
	//选择国家：点击事件
	private class SelectCountryOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View arg0) {
			mSelectCountry.show();
		}
	}
	
	//加载国家数据完成事件
	private class LoadCountryDataListener implements SelectCountry.OnCountryDataLoadComplete{
		@Override
		public void onComplete(List<SelectCountry.RegisterCountryModel> country) {
			// An empty or null list leaves no country selected, and GoNext will then show the
			// select-country prompt.
			if(null != country && country.size()>0){
				//默认第一个
				updateCountry(country.get(0) );
			}
		}
	}
	//选择国家完成事件
	private class SelectCountryItemOnClickListener implements SelectCountry.OnSelectCountryItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, Object obj) {
			SelectCountry.RegisterCountryModel selectItem = (SelectCountry.RegisterCountryModel)obj;
			updateCountry(selectItem );
			// Hides the country list once a choice is made; SelectCountryOnClickListener shows it
			// again.
			mRootView.findViewById(R.id.layout_showCountry ).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Keeps the chosen model and shows its name and its area code with a leading "+", for example
	 * areaCode "44" is shown as "+44".
	 */
	public void updateCountry( SelectCountry.RegisterCountryModel selectItem ){
		mCurrSelectCountry = selectItem;
		TextView tv = (TextView)mRootView.findViewById(R.id.tv_selectCountry );
		TextView tvCode = (TextView)mRootView.findViewById(R.id.tv_country_code);
		tv.setText(selectItem.name);
		tvCode.setText("+"+selectItem.areaCode);
	}
	
	/**
	 * If no LoginFragment instance exists, opens one in a new activity before finishing; otherwise
	 * it only finishes this activity.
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
	
	private class GetCheckedCodeOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			GoNext();
		}
	}
	
	/**
	 * Phone problems are reported before a missing country. Each failure shows a toast and sends
	 * nothing.
	 */
	private void GoNext(){
		TextView textView = (TextView)mRootView.findViewById(R.id.et_userName);
		String phoneNumber = textView.getText().toString();
		if( false == RegisterFragment.isAvailablePhoneNumber(getActivity(), phoneNumber) ){
			String errorMessage = getActivity().getString(R.string.register_register_prompt_input_phone);
			InformationBox.getInstance().Toast( getActivity(), errorMessage );
			return;
		}
		if (mCurrSelectCountry == null) {
			String errorMessage = getActivity().getString(R.string.register_register_prompt_select_country);
			InformationBox.getInstance().Toast( getActivity(), errorMessage );
			return;
		}
		
		// The area code comes from the selected model, while the success listener later reads it
		// back from the displayed text; updateCountry keeps the two the same.
		String areaCode = mCurrSelectCountry.areaCode;
		getRegisterCode( phoneNumber, areaCode );
	}
	
	//发送验证码请求
	public int getRegisterCode( String phoneNum, String countryCode ){
		Debuger.printfLog(">>> getRegisterCode");
		JSONObject jsonData = new JSONObject();
		try{
			jsonData.put("username", phoneNum);
			jsonData.put("areaCode", countryCode);
		}catch(Exception ex) {
	
		}
		// Cleared by dismissLoadingButton at the start of
		// PostCheckedCodeRequestListener.onResponse.
		showLoadingButton();
		PostRequestHelper.postJsonInfo( Method.POST, "login/checkcode", new PostCheckedCodeRequestListener(this), jsonData, new RegisterFragment.PostCheckedCodeRequestErrorListener(getActivity()) ,
				false, null);
		return 0;
	}
	
	/**
	 * A non-zero parse result shows the server message and stays on this screen. Zero toasts the
	 * message and opens the code-entry step.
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
				
				dismissLoadingButton();

				BaseCommDataParser baseDataParser = new BaseCommDataParser();
				if( 0 !=(baseDataParser.parse(response)) ){
					int errorCode = baseDataParser.getErrorCode();

					InformationBox.getInstance().Toast(mFragment.getActivity(), baseDataParser.getMessage() );
					return;
				}
				
				InformationBox.getInstance().Toast(mFragment.getActivity(), baseDataParser.getMessage() );
				
				//进入第二步，拿用户名和国家码
				TextView textView = (TextView)mRootView.findViewById(R.id.et_userName);

				String phoneNumber = textView.getText().toString();
				TextView tv = (TextView)mRootView.findViewById(R.id.tv_country_code);
				// Strips the "+" that updateCountry added, so "+44" is passed on as "44".
				String CountryCode = tv.getText().toString().replace("+","");
				DynamicCodeLoginFragment fragment = new DynamicCodeLoginFragment();
				Bundle bundle = new Bundle();
				bundle.putString("phone", phoneNumber);
				bundle.putString("CountryCode", CountryCode);
				fragment.setArguments(bundle);
				// Must be set before the push, so the code-entry step can finish this activity
				// after a successful login.
				fragment.setCloseListener(mCloseListener);
				FragmentSwitcher.getInstance().pushFragmentInNewActivity(getActivity(), fragment);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
}
