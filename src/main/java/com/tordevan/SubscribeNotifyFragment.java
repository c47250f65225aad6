/*
 * Drives a screen that subscribes a phone number to notifications for the product held in
 * SubscribeNotifyDataCache. On creation it builds the views, starts loading the country list,
 * registers itself with the data cache and calls check(); CheckDataReaderListener, which finds the
 * fragment through that cache, passes the check reply to updateUI. updateUI shows either the
 * bound-phone panel or the entry form. On the form the user picks a country, asks for a check code
 * and confirms; a bound phone confirms with no code. The fields phoneBound, areaCode and
 * currSelectCountry are shared by these callbacks and decide what the subscribe request carries.
 */
package com.tordevan;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ItemViewTypeHelperManager;

import java.util.List;

import org.json.JSONObject;

public class SubscribeNotifyFragment extends BaseFragment{
	
	private TextView verifyPhoneText;
	private TextView modifyPhoneText;
	private EditText phoneEdit;
	private TextView getCheckedCodeText;
	private EditText checkedCodeEdit;
	private Button confirmBtn;
	private TextView selectCountryText;
	private TextView countryCodeText;
	private LinearLayout layoutSelectCountry;
	private LinearLayout layoutHasBound;
	private LinearLayout layoutNotBound;
	
	private ProgressDialog progressDialog;
	/**
	 * True after a check reply reports a bound phone. Confirm then sends the shown number with an
	 * empty check code, and updateCountry leaves areaCode alone.
	 */
	private boolean phoneBound;
	private SelectCountry selectCountry = null;
	private List<SelectCountry.RegisterCountryModel> countryDatas = null;
	private SelectCountry.RegisterCountryModel currSelectCountry = null;
	private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfContent=null;
	private ItemViewTypeHelperManager mTypeHelperManager=null;
	/**
	 * Country calling code sent in both requests. It comes from a bound-phone reply or from the
	 * selected country, and is null until one of them arrives.
	 */
	private String areaCode;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initUI finds each view through mRootView, so the root is set first.
        View v = inflater.inflate(R.layout.fragment_subscribe_notify, container, false);
        setRootView(v);
        initUI();
        
        // The cache is given this fragment before check() so that CheckDataReaderListener can
        // reach it, and initUI has already bound the layouts that updateUI changes.
        SubscribeNotifyDataCache dataCache = SubscribeNotifyDataCache.getInstance();
        dataCache.initWithFragment(this);
        dataCache.check();
        
        return v;
    }
    
    private void initUI(){
    	FooterBar.hideFooterBar(getActivity());
    	
    	layoutHasBound = (LinearLayout)mRootView.findViewById(R.id.layout_has_bound);
    	layoutNotBound = (LinearLayout)mRootView.findViewById(R.id.layout_not_bound);
    	
    	verifyPhoneText = (TextView)mRootView.findViewById(R.id.text_verify_phone);
    	modifyPhoneText = (TextView)mRootView.findViewById(R.id.text_modify_phone);
    	modifyPhoneText.setOnClickListener(new ModifyPhoneOnClickListener());
    	
    	layoutSelectCountry = (LinearLayout)mRootView.findViewById(R.id.layout_selectCountry);
    	selectCountryText = (TextView)mRootView.findViewById(R.id.tv_selectCountry);
    	countryCodeText = (TextView)mRootView.findViewById(R.id.tv_country_code);
    	phoneEdit = (EditText)mRootView.findViewById(R.id.et_phone);
    	getCheckedCodeText = (TextView)mRootView.findViewById(R.id.tv_getCheckedCode);
    	getCheckedCodeText.setOnClickListener(new GetCheckedCodeOnClickListener());
    	checkedCodeEdit = (EditText)mRootView.findViewById(R.id.et_checkedCode);
    	confirmBtn = (Button)mRootView.findViewById(R.id.btn_subscribe_confirm);
    	confirmBtn.setOnClickListener(new ConfirmOnClickListener());
    	layoutSelectCountry.setOnClickListener(new SelectCountryOnClickListener());
    	
    	View showCountryView=mRootView.findViewById(R.id.layout_showCountry);
		// The country list is built on layout_showCountry. A tapped item goes to
		// SelectCountryItemOnClickListener, and a finished load goes to LoadCountryDataListener.
		selectCountry = new SelectCountry(getActivity(), "register/countries", showCountryView,
				new SelectCountryItemOnClickListener());
		selectCountry.setMdataLoadComplete(new LoadCountryDataListener());
		// When the list loads, LoadCountryDataListener picks the first country, which sets
		// areaCode before the user touches the form, unless a bound phone's areaCode came first.
		selectCountry.requestData();
    }
    
    /**
     * Acts only when subscribed is false; a subscribed reply leaves the screen as it is.
     * phoneBound is stored first, so later updateCountry calls know whether to overwrite areaCode.
     * A bound phone shows the bound panel with its number and takes the server's areaCode.
     * Otherwise the entry form shows and areaCode keeps its value. Either way Confirm becomes
     * visible.
     */
    public void updateUI(String phoneNumber, boolean subscribed, String areaCode, boolean phoneBound){
    	if(!subscribed){
    		this.phoneBound = phoneBound;
    		if(phoneBound){
    			layoutHasBound.setVisibility(View.VISIBLE);
    			layoutNotBound.setVisibility(View.GONE);
    			verifyPhoneText.setText(phoneNumber);
    			this.areaCode = areaCode;
    		}else{
    			layoutHasBound.setVisibility(View.GONE);
    			layoutNotBound.setVisibility(View.VISIBLE);
    		}
    		confirmBtn.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Shows the country as "name(enName)" and its code with a leading plus. For a model whose
     * areaCode is 44, the code label reads +44.
     */
    public void updateCountry(SelectCountry.RegisterCountryModel model) {
    	currSelectCountry = model;
    	// This is the areaCode sent with both the check-code request and the subscribe request. A
    	// bound phone keeps its own, whichever of the check reply and the country list came last.
    	if(!phoneBound){
    		areaCode = currSelectCountry.areaCode;
    	}
    	selectCountryText.setText(model.name + "(" + model.enName + ")");
    	countryCodeText.setText("+"+model.areaCode);
	}
    
    private ItemViewTypeHelperManager getItemViewTypeHelperManager() {
		if (mTypeHelperManager == null) {
			mTypeHelperManager = new ItemViewTypeHelperManager();
			mViewTypeOfContent = new CommonTextItemViewTypeHelper(getActivity(), R.layout.select_country_item);
			mTypeHelperManager.addType(mViewTypeOfContent);
		}
		return mTypeHelperManager;
	}
    
    /**
     * The format check is delegated to RegisterFragment. On failure it shows a prompt box titled
     * with the app name and returns false, so the caller sends nothing.
     */
    private boolean isAvailablePhoneNumber(String phoneNumber){
    	boolean ret =true;
    	if(!RegisterFragment.isAvailablePhoneNumber(getActivity(), phoneNumber)){
    		String msg = getActivity().getString(R.string.register_register_prompt_input_phone);
			InformationBox.getInstance().showBox(getActivity(), msg, GlobalInfo.getInstance().getAppName());
			ret = false;
    	}
    	return ret;
    }
    
    /**
     * Posts the subscribe request with the product name and id from the data cache, the check
     * code, the areaCode field and the number. The progress dialog opened first is closed by
     * GroupByProductReaderListener, or here if building the request throws.
     */
    private void groupByProductAction(String phoneNumber, String checkedCode){
    	try {
    		showProgress(getString(R.string.subscribe_notify_loading));
			SubscribeNotifyDataCache dataCache = SubscribeNotifyDataCache.getInstance();
			JSONObject jsonData = new JSONObject();
			jsonData.put("subjectDesc", dataCache.getProductName());
			jsonData.put("subjectId", dataCache.getProductId());
			jsonData.put("checkCode", checkedCode);
			jsonData.put("areaCode", areaCode);
			jsonData.put("mobile", phoneNumber);
			
			PostRequestHelper.postJsonInfo(1, "subscribeNotify/groupByProduct", new GroupByProductReaderListener(), jsonData);
		} catch (Exception e) {
			e.printStackTrace();
			dismissDialog();
		}
    }
    
    /**
     * The areaCode parameter shadows the field. The click handler passes the field's current
     * value.
     */
    private void getCheckedCodeAction(String phone, String areaCode){
    	try {
    		showProgress(getString(R.string.loading_get_checked_code));
			JSONObject jsonData = new JSONObject();
			jsonData.put("mobile", phone);
			jsonData.put("areaCode", areaCode);
			PostRequestHelper.postJsonInfo(1, "subscribeNotify/checkcode", new GetCheckedCodeReaderListener(), jsonData);
		} catch (Exception e) {
			e.printStackTrace();
			dismissDialog();
		}
    }
    
    /**
     * Closes the progress dialog. Only a nonzero parser result shows anything: a toast with the
     * server's message. A successful code request is silent.
     */
    private class GetCheckedCodeReaderListener implements Response.Listener<JSONObject>{
		public void onResponse(JSONObject response) {
			dismissDialog();
			
			BaseCommDataParser baseParser = new BaseCommDataParser();
			if (baseParser.parse(response) != 0) {
				InformationBox.getInstance().Toast(getActivity(),baseParser.getMessage()); 
			}
		}
    }
    
    /**
     * On a zero result it toasts success and marks the product detail fragment held by
     * ProductDetailDataCache as subscribed. It then finishes the activity one second later.
     */
    private class GroupByProductReaderListener implements Response.Listener<JSONObject>{
		public void onResponse(JSONObject response) {
			dismissDialog();
			
			BaseCommDataParser baseParser = new BaseCommDataParser();
			if (baseParser.parse(response) != 0) {
				InformationBox.getInstance().Toast(getActivity(),baseParser.getMessage()); 
			} else {
				InformationBox.getInstance().Toast(getActivity(), getString(R.string.subscribe_notify_success));
				((ProductDetailFragment) ProductDetailDataCache.getInstance().getFragment()).updateSubscribeStatus(true);
				Handler handler = new Handler();
				handler.postDelayed(new Runnable(){

					@Override
					public void run() {
						// The fragment may lose its activity within that second, so getActivity()
						// is checked before finishing.
						if (getActivity() != null) {
							getActivity().finish();
						}
					}
					
				}, 1000);
			}
		}
    }
    
    /**
     * Static, so it needs no fragment instance. It reaches the live fragment through
     * SubscribeNotifyDataCache and returns quietly if none is registered. A zero result passes the
     * data fields phone, subscribe, areaCode and phoneBound to updateUI. A missing or mistyped
     * field is caught and logged, and the screen stays unchanged.
     */
    public static class CheckDataReaderListener implements Response.Listener<JSONObject>{
		public void onResponse(JSONObject response) {
			SubscribeNotifyFragment fragment = (SubscribeNotifyFragment) SubscribeNotifyDataCache.getInstance().getFragment();
			if (fragment == null)
				return;
			BaseCommDataParser baseParser = new BaseCommDataParser();
			if (baseParser.parse(response) == 0) {
				try {
					JSONObject datas = response.getJSONObject("data");
					String verifiedPhone = datas.getString("phone");
					boolean subscribed = datas.getBoolean("subscribe");
					String areaCode = datas.getString("areaCode");
					boolean phoneBound = datas.getBoolean("phoneBound");
					fragment.updateUI(verifiedPhone, subscribed, areaCode, phoneBound);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
    }
    
    private class SelectCountryItemOnClickListener implements SelectCountry.OnSelectCountryItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				Object arg3) {
			// arg3 is the tapped list item. After applying it, the list panel is hidden again.
			SelectCountry.RegisterCountryModel item =(SelectCountry.RegisterCountryModel) arg3;
			updateCountry(item);
			mRootView.findViewById(R.id.layout_showCountry).setVisibility(View.GONE);
		}
    	
    }
    private class LoadCountryDataListener implements SelectCountry.OnCountryDataLoadComplete{

		@Override
		public void onComplete(List<SelectCountry.RegisterCountryModel> datas) {
			// A null or empty list selects no country, so areaCode keeps whatever it held.
			if(datas!=null && datas.size()>0){
				updateCountry(datas.get(0));
			}
		}
    	
    }
    
    
    private class SelectCountryOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View arg0) {
			selectCountry.show();
		}
    	
    }
    
    private class GetCheckedCodeOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// areaCode is whatever the last country selection or bound-phone reply set.
			String mobile = phoneEdit.getText().toString().trim();
			if(isAvailablePhoneNumber(mobile)){
				getCheckedCodeAction(mobile, areaCode);
				
			}
		}
    }
    
    private class ModifyPhoneOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// Switches to the entry form and clears phoneBound, so Confirm then requires a check
			// code. areaCode follows the selected country shown on the form.
			updateUI("", false, "", false);
			// currSelectCountry is null if the country list never loaded. areaCode then keeps the
			// bound phone's value, because updateCountry was skipped while phoneBound was true.
			if(currSelectCountry != null){
				areaCode = currSelectCountry.areaCode;
			}
		}
    	
    }
    
    private class ConfirmOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// A bound phone subscribes the number shown in the bound panel with an empty code.
			// Otherwise the typed number must pass the format check, and a nonempty check code is
			// required before the request is sent.
			if(phoneBound){
				groupByProductAction(verifyPhoneText.getText().toString(), "");
			}else{
				String mobile = phoneEdit.getText().toString().trim();
				if(isAvailablePhoneNumber(mobile)){
					String checkedCode = checkedCodeEdit.getText().toString().trim();
					if(TextUtils.isEmpty(checkedCode)){
						String msg = getString(R.string.register_register_prompt_no_checked_code);
						InformationBox.getInstance().showBox(getActivity(), msg, GlobalInfo.getInstance().getAppName());
					}else{
						groupByProductAction(mobile, checkedCode);
					}
				}
			}
		}
    	
    }
    
    /**
     * Each call creates a new dialog that back and outside touches cannot cancel, and replaces the
     * stored reference. dismissDialog closes only the latest one.
     */
    private void showProgress(String msg) {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage(msg);
		progressDialog.setTitle("");
		progressDialog.show();
	}

	private void dismissDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
}
