/*
 * Screen for entering a new receiver address or editing an existing one, then posting it to the
 * server. The form's values live in the shared PackageReceiverInfo singleton:
 * initReceiverInfoEditText copies them into the fields in edit mode, storeReceiverInfo copies them
 * back on save, and checkInfo must pass before saveAddress posts to "address" or "address/update".
 * A three-wheel province/city/area picker is built from ProvinceData, with each wheel tagged with
 * the JSONArray behind it so a selected index maps back to an entry with a name and id; those ids
 * can also be filled from the device location through a server lookup. The setters for edit mode,
 * speed-buy mode and delete position must be called before onCreateView, because initUI reads
 * those fields once. Save responses reach the fragment through the static mFragment, which is set
 * in onCreateView and cleared in onDetach.
 */
package com.tordevan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.tordevan.base.DataUtils;
import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ItemViewTypeHelperManager;

import java.io.File;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddAddressFragment extends BaseFragment {
    /**
     * Set through setDeletePosition before the view is created; in edit mode initUI stores it as
     * the delete button's tag.
     */
    private int mPosition;
    /**
     * True when editing an existing address: the form is prefilled from PackageReceiverInfo, the
     * delete row is shown, and saving posts to "address/update" with the receiver id.
     */
    private boolean mModifiedTag = false;
    /**
     * Speed-buy mode: initUI shows the id-code hint, and checkInfo rejects an empty id code.
     */
    private boolean mIsSpeed = false;
    /**
     * Default-address flag that storeReceiverInfo writes into the singleton on save. It is loaded
     * from the singleton only in edit mode and flipped by DefaultAddressOnClick, so in add mode it
     * starts false.
     */
    private boolean mIsDefault = false;
    /**
     * Null until initUI runs initProvinceData; getAreaDataVersion and every picker method
     * dereference it.
     */
    private ProvinceData mProvinceData = null;
    private ImageView mDefaultAddressImage;
    private View mDefaultAddressView;
    private TextView mPidNeed;
    /**
     * Used instead of the address-updated listener after a successful save whenever mIsAutoSelect
     * is true.
     */
    private OnAutoSelectListener mOnAutoSelectListener;
    /**
     * Receives the device location from DataUtils.getLocationData. A latitude or longitude of
     * exactly 0 is taken as failure; otherwise the coordinates go to the /location service and
     * GetLocalAddressReaderListener fills the picked area from the reply.
     */
    private OnLocatonUpdatedListener mLocationlistener = new OnLocatonUpdatedListener() {
        @Override
        public void onUpdated(Location data,Context context) {
            if(data.getLatitude() == 0 || data.getLongitude() == 0) {  //fail get location,display prompt
                InformationBox.getInstance().dismissLoadingDialog();
                InformationBox.getInstance().Toast(context,getString(R.string.address_get_location_address_fail));
            }else{
                InformationBox.getInstance().showLoadingDialog(context);
                // For latitude 31.2 and longitude 121.5 the path is
                // "/location?location=31.2,121.5&spi=baidu". The loading dialog is closed again in
                // GetLocalAddressReaderListener.
                PostRequestHelper.postJsonInfo(0,String.format("/location?location=%s,%s&spi=baidu",data.getLatitude(),data.getLongitude()),
                    new GetLocalAddressReaderListener(),null);
            }
        }
    };
    private boolean mIsAutoSelect = false;
    /**
     * Overlay that holds the three wheels and their cancel and confirm buttons;
     * switchAreaPickerViewStatus shows and hides it.
     */
    private View mPickerView = null;
    /**
     * Static reference to the current instance. SaveNewAddressReaderListener is static and uses it
     * to reach the fragment, dropping the response when it is null.
     */
    static public  AddAddressFragment mFragment = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_add_address,
                container, false);
        setRootView(v);
        mFragment = this;
        initUI();
       
        // Registers this fragment with the data cache; AddAddressReaderListener later gets the
        // fragment back from it to install newly received area data.
        AddAddressDataCache dataCache = AddAddressDataCache.getInstance();
        dataCache.initWithFragment(this);
        dataCache.updateUIInfo(getActivity());
        return v;
    }
    
    @Override
    public void onDetach() {
    	// Clearing the static reference makes SaveNewAddressReaderListener ignore any save reply
    	// that arrives after detach.
    	mFragment = null;
    	super.onDetach();
    }
    
    public void setDeletePosition(int position){
        mPosition = position;
    }
    
    public void setIsSpeedBuy(boolean isSpeed){
        mIsSpeed = isSpeed; 
    }
    
    /**
     * Valid only after initUI has set mProvinceData; before that it throws NullPointerException.
     */
    public long getAreaDataVersion() {
        return mProvinceData.getAreaVersion();
    }
    
    /**
     * Called with false while building the UI, and with true after updatePickAddressData has
     * written downloaded area JSON to the cache file.
     */
    private void initProvinceData(boolean isCacheFile) {
        mProvinceData = ProvinceData.getInstance(getActivity());
        mProvinceData.initProvinceData(isCacheFile);
    }
    
    private void initUI(){
    	FooterBar.hideFooterBar(getActivity());
        View saveButton = mRootView.findViewById(R.id.btn_save);
        saveButton.setOnClickListener(new SaveButtonOnClick());
        
        View selectButton = mRootView.findViewById(R.id.tv_selectArea);
        selectButton.setOnClickListener(new SelectAreaOnClick());
        
        View backMenu = mRootView.findViewById(R.id.layout_back);
        backMenu.setOnClickListener(new FooterBar.BackMenuListener());
        
        View localbtn = mRootView.findViewById(R.id.btn_location);
        localbtn.setOnClickListener(new LocalButtonOnClick());
        
        mDefaultAddressView = mRootView.findViewById(R.id.layout_default_address);
        mDefaultAddressImage = (ImageView)mRootView.findViewById(R.id.iv_defaultAddressMark);
        mPidNeed = (TextView)mRootView.findViewById(R.id.pid_need);
        // This must come after the mDefaultAddressImage lookup above, because
        // initReceiverInfoEditText sets that image from the stored default flag.
        if (mModifiedTag) {
            initReceiverInfoEditText();
        }
        mDefaultAddressView.setOnClickListener(new DefaultAddressOnClick());
        if(mModifiedTag){
            View deleteButton = mRootView.findViewById(R.id.detele);
            deleteButton.setTag(mPosition);
            deleteButton.setOnClickListener(new DeleteAddressOnClick());
        }else{
            // In add mode the whole delete row is hidden, and the delete button gets no listener.
            mRootView.findViewById(R.id.layout_delete).setVisibility(View.GONE);
        }
        
        if(mIsSpeed){
            mPidNeed.setVisibility(View.VISIBLE);
        }else{
            // INVISIBLE rather than GONE keeps the hint's space in the layout, so the form does
            // not shift between modes.
            mPidNeed.setVisibility(View.INVISIBLE);
        }

        // Province data must be loaded first, since initAreaPicker reads the province array from
        // it.
        initProvinceData(false);
        initAreaPicker();
    }
    
    /**
     * When isAutoSelect is true, a successful save reports the receiver to this listener instead
     * of the one set by setOnAddressUpdatedListener.
     */
    public void setAutoSelectListener(OnAutoSelectListener listener,boolean isAutoSelect) {
        mOnAutoSelectListener = listener;
        mIsAutoSelect = isAutoSelect;
    }
    
    /**
     * Asks for confirmation in a dialog. Only the OK button leads to onComfirmDeleteAddressItem;
     * Cancel just closes the dialog. Always returns 0.
     */
    public int deleteAddressItem(){
        OnConfirmBottonListener btnListener = new  OnConfirmBottonListener();
        Context context = getActivity();
        String showText = context.getString(R.string.address_manager_delete_confirm_prompt);
        new AlertDialog.Builder(getActivity())
        .setTitle(GlobalInfo.getInstance().getAppName())
        .setMessage(showText)
        .setNegativeButton(context.getString(R.string.app_cancel), null)
        .setPositiveButton(context.getString(R.string.app_ok), btnListener)
        .show();
        
        return 0;
    }
    public class OnConfirmBottonListener implements DialogInterface.OnClickListener{
        @Override
        public void onClick(DialogInterface dialog, int which) {
            onComfirmDeleteAddressItem();
        }
        
    }
    
    /**
     * Posts the singleton's current receiver id to "address/delete". The reply is handled by
     * AddressListFragment.DeleteAddressReaderListener, not by this fragment.
     */
    public int onComfirmDeleteAddressItem(){
        JSONObject object = new JSONObject();
        try {
            object.put("id", PackageReceiverInfo.getInstance().mReceiverId);
        }catch (Exception e){
            
        }
        PostRequestHelper.postJsonInfo(1,"address/delete",
                new AddressListFragment.DeleteAddressReaderListener(),object);
        
        return 0;
    }
    
    //call this function first to set modified tag,then init ui 
    public void setModifiedTag(boolean isModify) {
        mModifiedTag = isModify;
    }
    
    private boolean getModifiedTag() {
        return mModifiedTag;
    }
    
    /**
     * Toggles the picker between VISIBLE and INVISIBLE; a GONE picker becomes VISIBLE. The area
     * text, the cancel button and the confirm button all go through this method.
     */
    private void switchAreaPickerViewStatus() {
        int visibility = mPickerView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;
        mPickerView.setVisibility(visibility);
    }
    
    /**
     * Each wheel is filled with index 0 selected, so the city wheel shows the first province's
     * cities and the area wheel shows the first city's areas. The province and city wheels get
     * scroll listeners that refill the wheels below them. After new area data arrives,
     * updatePickAddressData runs this again and all three wheels are rebuilt.
     */
    public void initAreaPicker() {
        mPickerView = mRootView.findViewById(R.id.layout_selectArea);
        mPickerView.setOnClickListener(new ConsumeClickOnClick());
        
        View cancelBtn = mRootView.findViewById(R.id.tv_pickerCancel);
        cancelBtn.setOnClickListener(new SelectAreaOnClick());
        
        mPickerViewBtn = mRootView.findViewById(R.id.tv_pickerConfirm);
        mPickerViewBtn.setOnClickListener(new AreaPickerComfirmOnClick());
        
        WheelView provinceView = (WheelView)mRootView.findViewById(R.id.wheel_province);
        
        JSONArray provinceArray = mProvinceData.getProvinceArray();
        JSONArray cityArray = null;
        JSONArray areaArray = null;
        String province = "";
        String city = "";
        WheelView wheelView = null;
        WheelView wheelView2 = null;
        
        wheelView = updateWheelViewData(R.id.wheel_province,provinceArray);
        wheelView.addScrollingListener(new AreaPickerOnWheelScrollListener(UPDATE_CITY));
        
        // The array is read back from the tag, which updateWheelViewData has just set to the same
        // array.
        provinceArray = (JSONArray)wheelView.getTag();
        province = getName(provinceArray,0);
        cityArray = mProvinceData.getSubAreaArray(province, provinceArray, "city");
        
        wheelView2 = updateWheelViewData(R.id.wheel_city,cityArray);
        wheelView2.addScrollingListener(new AreaPickerOnWheelScrollListener(UPDATE_AREA));
        
        cityArray = (JSONArray)wheelView2.getTag();
        city = getName(cityArray,0);
        areaArray = mProvinceData.getSubAreaArray(city, cityArray, "area");
        updateWheelViewData(R.id.wheel_area,areaArray);
    
    }
    
    /**
     * Returns the "name" of the entry at position. It returns "" if the array is null, the index
     * is out of range or the entry has no name; the exception is printed, not thrown.
     */
    private String getName(JSONArray array,int position) {
        String name = "";
        try {
            JSONObject object = array.getJSONObject(position); 
            name = object.getString("name");
        }catch(Exception e) {
            e.printStackTrace();
        }
        return name;
    }
    

    /**
     * Picker confirm button. It is disabled while a wheel scrolls, so confirming cannot read a
     * wheel whose lower wheels have not been refilled yet.
     */
    private View mPickerViewBtn = null;
    /**
     * Modes for AreaPickerOnWheelScrollListener, telling it which wheel's change it is handling.
     */
    public static final int UPDATE_CITY = 0;
    public static final int UPDATE_AREA = 1;
    
    /**
     * Looks the province up by name in the full province array and refills the city wheel, reset
     * to index 0 with its tag replaced.
     */
    private void updateCityView(String provinceName) {
        JSONArray provinceArray = mProvinceData.getProvinceArray();
        JSONArray cityArray = mProvinceData.getSubAreaArray(provinceName, provinceArray, "city");
        
        updateWheelViewData(R.id.wheel_city,cityArray);
    }
    
    /**
     * searchName is a city name looked up in cityArray; the area wheel is refilled and reset to
     * index 0.
     */
    private void updateAreaView(String searchName, JSONArray cityArray) {
        JSONArray areaArray = mProvinceData.getSubAreaArray(searchName, cityArray, "area"); 
        updateWheelViewData(R.id.wheel_area,areaArray);
    }
    
    /**
     * Fills the wheel with the entries' names, selects index 0 and stores the array as the tag.
     * Every later read of a wheel maps its current index back to an entry through this tag, so the
     * adapter and the tag must always be set together.
     */
    private WheelView updateWheelViewData(int viewId,JSONArray array) {
        WheelView wheelView = (WheelView)mRootView.findViewById(viewId);
        
        String data[] = jsonArrayToStringArray(array);
        
        setWheelViewData(wheelView,data,0);
        wheelView.setTag(array);
        
        return wheelView;
    }
    
    /**
     * Writes "province,city,area" from the picked area into the area text; province P, city C and
     * area A give "P,C,A". storeReceiverInfo later reads this text back as mSelectedArea.
     */
    private void updateSelectedArea() {
        TextView selectedAreaView = (TextView)mRootView.findViewById(R.id.tv_selectArea);
        PickedArea selectedArea = PackageReceiverInfo.getInstance().mPickedArea;
        
        String text = selectedArea.mProvince + "," + selectedArea.mCity + "," + selectedArea.mArea;
        selectedAreaView.setText(text);
    }

    /**
     * Resolves the wheel's current index through its tagged array; if the index has no named
     * entry, the result is "".
     */
    private String getWheelViewCurrentText(int viewId) {
        WheelView wheelView = (WheelView)mRootView.findViewById(viewId);
        int index = wheelView.getCurrentItem();
        JSONArray array = (JSONArray)wheelView.getTag();
        String name = getName(array,index); 
        return name;
    }
    
    class AreaPickerOnWheelScrollListener implements OnWheelScrollListener {
        private int mUpdateWhichView = UPDATE_CITY;
        
        public AreaPickerOnWheelScrollListener(int updateWhich){
            mUpdateWhichView = updateWhich;
        }

        @Override
        public void onScrollingStarted(WheelView wheel) {
            mPickerViewBtn.setEnabled(false);
        }

        /**
         * For the province wheel (UPDATE_CITY), the city wheel is refilled from the chosen
         * province, then the area wheel from that province's first city. For the city wheel
         * (UPDATE_AREA), only the area wheel is refilled, using the city wheel's own array.
         * Example: stopping the province wheel at index 2 reads entry 2's name, loads its cities,
         * takes city 0's name and loads its areas.
         */
        @Override
        public void onScrollingFinished(WheelView wheel) {
            int index = wheel.getCurrentItem();
            JSONArray array = (JSONArray)wheel.getTag();
            String name = getName(array,index);
            if(mUpdateWhichView == UPDATE_CITY){
                updateCityView(name);   //when update city view,area view also should be update.
                try {
                    // array is still the province array here, so this yields the same city list
                    // the city wheel was just given.
                    array = mProvinceData.getSubAreaArray(name, array, "city");
                    name = getName(array,0);
                    updateAreaView(name,array);
                }catch(Exception e) {
                    e.printStackTrace();
                }
            }else{
                updateAreaView(name,array);
            }
            
            mPickerViewBtn.setEnabled(true);
            Debuger.printfLog("data scrolled...");
        }
        
    }
    
    /**
     * A new adapter with a fixed text size and color is built on every call, then indexSelected is
     * made current. Always returns 0.
     */
    private int setWheelViewData(WheelView view, String data[], int indexSelected) {
        ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(mRootView.getContext(),data);

        adapter.setTextSize(16);
        adapter.setTextColor(0xFF3D3437);
        
        view.setViewAdapter(adapter);
        view.setCurrentItem(indexSelected);
        
        return 0;
    }
    
    /**
     * A null array gives an empty array. If an entry has no name, the loop stops at that entry and
     * the later slots stay null.
     */
    private String[] jsonArrayToStringArray(JSONArray jsonArray) {
        String[] dataArray = new String[0];
        if(jsonArray != null) {
            dataArray = new String[jsonArray.length()];
            try {
                for(int i = 0; i < jsonArray.length(); i++) {
                    dataArray[i] = jsonArray.getJSONObject(i).getString("name");
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
        
        return dataArray;
    }
    
    /**
     * Empty on purpose: giving the picker overlay a click listener makes it clickable, so taps on
     * it are consumed instead of reaching the form beneath.
     */
    class ConsumeClickOnClick implements View.OnClickListener{
        @Override
        public void onClick(View view) {
        }
    }
    
    /**
     * Confirms the picker selection. The while(true) runs only once; it lets a failure in the area
     * lookups break out early and skip the country lookup. In either case the area text is
     * refreshed and the picker is toggled.
     */
    class AreaPickerComfirmOnClick implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            while(true){
                try {
                    //retrive province
                    PickedArea pickedArea = PackageReceiverInfo.getInstance().mPickedArea;
                    String selectedProvince = getWheelViewCurrentText(R.id.wheel_province);
                    pickedArea.mProvince = selectedProvince;
                
                    JSONArray provinceArray = mProvinceData.getProvinceArray();
                    // Fields are written one at a time. If a later lookup throws, the earlier
                    // fields keep the new selection and the later ones keep their previous values.
                    JSONObject obj = mProvinceData.getAreaJsonDataFormArray(selectedProvince,provinceArray);
                    pickedArea.mProvinceId = obj.getInt("id");
                
                    //retrive city
                    String selectedCity = getWheelViewCurrentText(R.id.wheel_city);
                    pickedArea.mCity = selectedCity;
                    // The city array is computed again from the province name here, not read from
                    // the city wheel's tag.
                    JSONArray cityArray = mProvinceData.getSubAreaArray(pickedArea.mProvince, provinceArray, "city");
                    obj = mProvinceData.getAreaJsonDataFormArray(selectedCity,cityArray);
                    pickedArea.mCityId = obj.getInt("id");

                
                    //retrive area
                    String selectedArea = getWheelViewCurrentText(R.id.wheel_area);
                    pickedArea.mArea = selectedArea;
                    JSONArray areaArray = mProvinceData.getSubAreaArray(pickedArea.mCity,cityArray,"area");
                    obj = mProvinceData.getAreaJsonDataFormArray(selectedArea,areaArray);
                    pickedArea.mAreaId = obj.getInt("id");
                
                }catch(Exception e) {
                    e.printStackTrace();
                    break;
                }
                
                try {
                    // The country id is always looked up by the name "China". A failure is ignored
                    // and leaves mCountryId as it was.
                    JSONObject Country = mProvinceData.getCountry("China");
                    PickedArea pickedArea = PackageReceiverInfo.getInstance().mPickedArea;
                    pickedArea.mCountryId = Country.getInt("id");
                }catch (Exception e) { 
                    
                }

                break;
            }
            
            updateSelectedArea();
            switchAreaPickerViewStatus();
        }
    }
    
    class SelectAreaOnClick implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            Debuger.printfLog("on select area click.");
            // Hides the soft keyboard, then toggles the picker. The same listener serves the area
            // text and the picker's cancel button, so Cancel closes the picker without writing a
            // selection.
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);  
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            
            switchAreaPickerViewStatus();
        }
    }
    
    /**
     * Copies the form into the singleton first, because checkInfo and saveAddress both read the
     * singleton. Nothing is sent unless checkInfo returns 0.
     */
    private class SaveButtonOnClick implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            Debuger.printfLog("on save click.");
            storeReceiverInfo();
            PackageReceiverInfo receiverInfo = PackageReceiverInfo.getInstance();
            int errCode = checkInfo(receiverInfo);
            if (errCode == 0) {
                saveAddress(mModifiedTag);
            } 
        }
    }
    
    private class DefaultAddressOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            
            PackageReceiverInfo receiverInfo = PackageReceiverInfo.getInstance();
            // Flips the singleton's flag and mirrors it into mIsDefault, because storeReceiverInfo
            // overwrites the singleton's flag with mIsDefault on save.
            receiverInfo.mIsDefaultAddress = receiverInfo.mIsDefaultAddress == true ? false:true;
            Debuger.printfLog("============ %s =======" + receiverInfo.mIsDefaultAddress);
            int idRes = receiverInfo.mIsDefaultAddress ? R.drawable.dagou_60x60_3x : R.drawable.dagou1_60x60_3x;
            mDefaultAddressImage.setImageResource(idRes);
            mIsDefault = receiverInfo.mIsDefaultAddress;
        }
    }
    
    private class LocalButtonOnClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            InformationBox.getInstance().showLoadingDialog(view.getContext());
            // The result arrives through mLocationlistener, which either shows a failure message
            // or starts the server address lookup.
            DataUtils.getLocationData(view.getContext(), mLocationlistener);
        }
    }

    /**
     * Overwrites the singleton's text fields with the current form values. mTelephone and
     * mPickedArea are not read from the form; the picker and the location reply set the picked
     * area. The area text is stored as mSelectedArea, so checkInfo sees it as blank only when the
     * text view is empty.
     */
    private void storeReceiverInfo() {
        View rootView = getRootView();
        PackageReceiverInfo receiverInfo = PackageReceiverInfo.getInstance();
        
        EditText nameEdit = (EditText)rootView.findViewById(R.id.et_receiverName);
        receiverInfo.mName = nameEdit.getText().toString();
        
        EditText mobileEdit = (EditText)rootView.findViewById(R.id.et_mobile);
        receiverInfo.mMobilePhone = mobileEdit.getText().toString();
        
        EditText zipEdit = (EditText)rootView.findViewById(R.id.et_zip);
        receiverInfo.mZip = zipEdit.getText().toString();
    
        EditText detailEdit = (EditText)rootView.findViewById(R.id.et_detail);
        receiverInfo.mAddressDetail = detailEdit.getText().toString();
        
        TextView view = (TextView)rootView.findViewById(R.id.tv_selectArea);
        receiverInfo.mSelectedArea = view.getText().toString();
        
        EditText pidEdit = (EditText)rootView.findViewById(R.id.et_pid);
        receiverInfo.mIdCode = pidEdit.getText().toString();
        receiverInfo.mIsDefaultAddress = mIsDefault;
        
        Debuger.printfLog("===========================" + receiverInfo.mIsDefaultAddress);
    }
    
    /**
     * The reverse of storeReceiverInfo, used only in edit mode. It needs mDefaultAddressImage to
     * be found already, because it sets that image from the stored default flag.
     */
    private void initReceiverInfoEditText() {
        View rootView = getRootView();
        PackageReceiverInfo receiverInfo = PackageReceiverInfo.getInstance();

        EditText nameEdit = (EditText)rootView.findViewById(R.id.et_receiverName);
        nameEdit.setText(receiverInfo.mName);
        
        EditText mobileEdit = (EditText)rootView.findViewById(R.id.et_mobile);
        mobileEdit.setText(receiverInfo.mMobilePhone);
        
        EditText zipEdit = (EditText)rootView.findViewById(R.id.et_zip);
        zipEdit.setText(receiverInfo.mZip);
    
        EditText detailEdit = (EditText)rootView.findViewById(R.id.et_detail);
        detailEdit.setText(receiverInfo.mAddressDetail);
        
        EditText pidEdit = (EditText)rootView.findViewById(R.id.et_pid);
        pidEdit.setText(receiverInfo.mIdCode);
        
        // The stored area text replaces the layout's text only when it is non-empty and all four
        // picked ids are set; otherwise the layout's own text stays.
        if(receiverInfo.mSelectedArea.compareTo("") != 0 && receiverInfo.mPickedArea.isValid()) {
            TextView view = (TextView)rootView.findViewById(R.id.tv_selectArea);
            view.setText(receiverInfo.mSelectedArea);
        }
        
        mIsDefault = receiverInfo.mIsDefaultAddress;
        int idRes = receiverInfo.mIsDefaultAddress ? R.drawable.dagou_60x60_3x : R.drawable.dagou1_60x60_3x;
        mDefaultAddressImage.setImageResource(idRes);
        
    }
    
    /**
     * Checks fields in a fixed order and stops at the first failure, showing its prompt and
     * returning its code: area 3, detail 5, name 1, mobile 2, and id code 6 (in speed-buy mode
     * only). It returns 0 when all checks pass. Because of trim, whitespace-only input counts as
     * blank. Example: a blank area and a blank name return 3, and only the area prompt is shown.
     */
    private int checkInfo(PackageReceiverInfo receiverInfo) {
        int errCode = 0;
        String tip = "";
        // Runs at most once; it only gives the branches a single place to show the prompt and
        // break.
        while(true) {
            if(receiverInfo.mSelectedArea.trim().compareTo("") == 0) {
                tip = getString(R.string.address_add_prompt_input_select_address);
                errCode = 3;
            }else if(receiverInfo.mAddressDetail.trim().compareTo("") == 0) {
                tip = getString(R.string.address_add_prompt_input_detail);
                errCode = 5;
            }else if(receiverInfo.mName.trim().compareTo("") == 0) {
                tip = getString(R.string.address_add_prompt_input_name);
                errCode = 1;
            }else if(receiverInfo.mMobilePhone.trim().compareTo("") == 0) {
                tip = getString(R.string.address_add_prompt_input_mobile);
                errCode = 2;
            }else if(mIsSpeed && receiverInfo.mIdCode.trim().compareTo("") == 0){
                tip = getString(R.string.address_add_prompt_input_pid);
                errCode = 6;
            }else {
                break;
            }

            InformationBox.getInstance().Toast(getActivity(), tip);
            break;
        }
        
        return errCode;
    }
    
    
    /**
     * Builds the request from the singleton; the ids come from mPickedArea, not from the area
     * text. idCode is sent only when non-null and non-empty, and "id" only when editing. An
     * exception while building is swallowed, and whatever was already put is still posted. Returns
     * 0.
     */
    public int saveAddress(boolean isModifiedAddress) {
        PackageReceiverInfo receiverInfo = PackageReceiverInfo.getInstance();
        JSONObject object =  new JSONObject();
        try {
            PickedArea address = receiverInfo.mPickedArea;
            object.put("countryId",address.mCountryId);
            object.put("provinceId",address.mProvinceId);
            object.put("cityId",address.mCityId);
            object.put("districtId",address.mAreaId);
            
            Debuger.Verifier.getInstance().verify(address.isValid());
            object.put("consignee", receiverInfo.mName);
            object.put("countrieAddress", receiverInfo.mSelectedArea);
            object.put("location", receiverInfo.mAddressDetail);
            // The telephone area code is always sent as an empty string.
            object.put("telephoneAreaCode", "");
            object.put("mobile", receiverInfo.mMobilePhone);
            object.put("telephone",receiverInfo.mTelephone);
            object.put("zipCode", receiverInfo.mZip);
            object.put("defaultAddress", receiverInfo.mIsDefaultAddress);
            if(receiverInfo.mIdCode!= null && !"".equals(receiverInfo.mIdCode))
                object.put("idCode", receiverInfo.mIdCode);
            if(isModifiedAddress){
                object.put("id",receiverInfo.mReceiverId);

            }
            Debuger.printfLog("========== saveAddress ==========");
            Debuger.printfLog(object.toString());
        } catch (Exception e) {}
        if(isModifiedAddress){
            Debuger.printfLog(String.format("modify the address, id = %d",receiverInfo.mReceiverId));
            PostRequestHelper.postJsonInfo(1,"address/update",
                new SaveNewAddressReaderListener(false,receiverInfo),object);
        }else{
            PostRequestHelper.postJsonInfo(1,"address",
                     new SaveNewAddressReaderListener(true,receiverInfo),object);
        }
        return 0;
    }
    
    /**
     * Handles the save reply through the static mFragment; when that is null, the reply is
     * ignored. After a successful new-address save, the receiver is built from data.newAddress;
     * after an edit, the singleton given at construction is reported. Exceptions are swallowed.
     */
    public static class SaveNewAddressReaderListener implements  Response.Listener<JSONObject>{
        private boolean mNewAddress = false;
        private PackageReceiverInfo data;
        
        public SaveNewAddressReaderListener(boolean newAddress,PackageReceiverInfo data) {
            super();
            mNewAddress = newAddress;
            this.data = data;
        }

        @Override
        public void onResponse(JSONObject response) {
            try{
            	if(mFragment != null){
	                BaseCommDataParser parser = new BaseCommDataParser();
	                // A non-zero parse result means failure, and the server's message is shown.
	                if(parser.parse(response) != 0) {
	                    parser.getErrorCode();
	                    InformationBox.getInstance().Toast(mFragment.getActivity(),
	                            parser.getMessage());
	                }else{
	                    
	                    PackageReceiver receiver = null;
	                    if(mFragment.mIsSpeed){
	                        
	                    }
	                    try {
	                        if(mNewAddress){
	                            // If this lookup fails, receiver stays null. The success callbacks
	                            // then skip their listener but still show the toast and go back.
	                            JSONObject newAddress = response.getJSONObject("data").getJSONObject("newAddress");
	                            receiver = AddressListFragment.fillReceiverAddress(newAddress);
	                        }else{
	                            receiver = data;
	                        }
	                    }catch (Exception e){
	                        e.printStackTrace();
	                    }
	                    if(mFragment.mIsAutoSelect) {
	                        mFragment.onSaveAddressSuccessAutoSelect(receiver);
	                    }else{
	                        mFragment.onSaveAddressSuccess(receiver);
	                    }
	                }
            	}
            }catch(Exception e){}
        }
    }
    
    /**
     * Notifies the address-updated listener only when both it and the receiver are non-null, then
     * shows a toast and calls onBackPressed to leave the screen.
     */
    public void onSaveAddressSuccess(PackageReceiver receiver){
        if(listener != null && receiver != null) {
            listener.onUpdated(receiver);
        }
        InformationBox.getInstance().Toast(getActivity(), "保存成功！");
        getActivity().onBackPressed();
    }
    
    /**
     * Same as onSaveAddressSuccess, but reports the receiver to the auto-select listener.
     */
    public void onSaveAddressSuccessAutoSelect(PackageReceiver receiver){
        if(mOnAutoSelectListener != null && receiver != null) {
            mOnAutoSelectListener.onUpdated(receiver);
        }
        InformationBox.getInstance().Toast(getActivity(), "保存成功！");
        getActivity().onBackPressed();
    }
    
    /**
     * Handles the area-data reply, finding the fragment through AddAddressDataCache instead of
     * mFragment. On success, the "data" object is handed to updatePickAddressData; a server error
     * is shown as a toast, and parse exceptions are printed.
     */
    public static class AddAddressReaderListener implements  Response.Listener<JSONObject> {

        @Override
        public void onResponse(JSONObject response) {
            Debuger.printfLog("Add --- AddressReaderListener::onResponse");
            AddAddressFragment fragment = (AddAddressFragment) AddAddressDataCache.getInstance().getFragment();
            
            if(fragment != null){
                BaseCommDataParser parser = new BaseCommDataParser();
                if(parser.parse(response) != 0) {
                    parser.getErrorCode();
                    InformationBox.getInstance().Toast(fragment.getActivity(),
                            parser.getMessage());
                }else{
                    try{
                        JSONObject data = response.getJSONObject("data");
                        fragment.updatePickAddressData(data);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    
                }
            } 
        }
    }
    
    /**
     * Builds the path of "AreaJson.txt" inside the disk cache directory given by GlobalInfo;
     * updatePickAddressData writes area data to this path.
     */
    public String getAreaJsonFilePath() {
        String cacheDir = GlobalInfo.getInstance().getDiskCacheDir(getActivity());
        String path = cacheDir + File.separator + "AreaJson.txt";
        return path;
    }
    
    /**
     * Writes the JSON's string form as bytes to the cache file, reloads province data with
     * isCacheFile true, and rebuilds the picker so the wheels show the new data. Returns 0.
     */
    public int updatePickAddressData(JSONObject areaJson) {
        String areaFilePath = getAreaJsonFilePath(); 
        GlobalInfo.getInstance().writeFileData(areaFilePath, areaJson.toString().getBytes());
        initProvinceData(true);
        initAreaPicker();
        return 0;
    }
    
    @Override
    public void onStart() {
        super.onStart();

    }
    
    /**
     * An id of -1 means not chosen yet. isValid holds only when all four ids are set, either by
     * the picker confirm plus the country lookup, or by the location reply. The names stay null
     * until set.
     */
    public static class PickedArea {
        public String  mProvince;
        public String mCity;
        public String mArea;
        public int mCountryId = -1;
        public int mProvinceId = -1;
        public int mCityId = -1;
        public int mAreaId = -1;
        
        public boolean isValid(){
            return (mCountryId != -1 && mProvinceId != -1 && mCityId != -1 && mAreaId != -1);
        }
    }
    
    /**
     * One address record. Strings default to empty, mIdCode and mEnIdCode to null, and mReceiverId
     * to -1 when no id is set.
     */
    public static class PackageReceiver extends ItemViewTypeHelperManager.ItemViewData{
        public String mName = "";
        public String mMobilePhone = "";
        public String mTelephone = "";
        public String mZip = "";
        public PickedArea mPickedArea = new PickedArea();
        public String mSelectedArea = "";
        public String mAddressDetail = "";
        public int    mReceiverId = -1;
        public boolean mIsDefaultAddress = false;
        public String mWarehouse = "";
        public String mIdCode = null;
        public String mEnIdCode = null;
        public boolean mIsSelect = false;
    }
    
    /**
     * A single shared instance, created on the first getInstance call, holds the form's working
     * copy for the fragment and its listeners. The private constructor makes getInstance the only
     * way to obtain it.
     */
    public static class PackageReceiverInfo extends PackageReceiver {
        private static PackageReceiverInfo mInstance = null;
        
        private PackageReceiverInfo() {
        }
        
        public static PackageReceiverInfo getInstance() {
            if(mInstance == null) {
                mInstance = new PackageReceiverInfo();
            }
            
            return mInstance;
        }
        
        /**
         * Loads another receiver's values into the singleton, field by field.
         */
        public void copy(PackageReceiver receiver) {
            mName = receiver.mName;
            mMobilePhone = receiver.mMobilePhone;
            mTelephone = receiver.mTelephone;
            mZip = receiver.mZip;
            // The area's fields are copied into a new PickedArea, so later picker or location edits
            // do not change the source receiver's area; mWarehouse and mIsSelect are not copied
            // and keep their old values.
            PickedArea area = receiver.mPickedArea;
            mPickedArea = new PickedArea();
            mPickedArea.mProvince = area.mProvince;
            mPickedArea.mCity = area.mCity;
            mPickedArea.mArea = area.mArea;
            mPickedArea.mCountryId = area.mCountryId;
            mPickedArea.mProvinceId = area.mProvinceId;
            mPickedArea.mCityId = area.mCityId;
            mPickedArea.mAreaId = area.mAreaId;
            mSelectedArea = receiver.mSelectedArea;
            mAddressDetail = receiver.mAddressDetail;
            mReceiverId = receiver.mReceiverId;
            mIdCode = receiver.mIdCode;
            mIsDefaultAddress =receiver.mIsDefaultAddress;
            mEnIdCode = receiver.mEnIdCode;
        }
    }

    public class DeleteAddressOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            deleteAddressItem();
        }
    }
    
    /**
     * Dismisses the loading dialog first. On success it splits fullAddress on commas and needs at
     * least four parts: parts 1 to 3 become province, city and area, and part 0 is not used.
     * Example: "W,X,Y,Z" gives province X, city Y and area Z, with ids from provinceId, cityId,
     * districtId and countryId. With fewer than four parts nothing changes and no message is
     * shown. Only the area text is refreshed; the wheels are not moved.
     */
    public class GetLocalAddressReaderListener implements Response.Listener<JSONObject>{
        public GetLocalAddressReaderListener(){
        }
        @Override
        public void onResponse(JSONObject response) {
            try{
            	Debuger.printfLog("================ " + response +" ===================");
	            Debuger.printfLog("GetLocalAddressReaderListener::onResponse");
	            InformationBox.getInstance().dismissLoadingDialog();
	            BaseCommDataParser parser = new BaseCommDataParser();
	            if(parser.parse(response) != 0) {
	                parser.getErrorCode();
	                InformationBox.getInstance().Toast(getActivity(),
	                        parser.getMessage());
	            }else{
	                JSONObject data = response.getJSONObject("data").getJSONObject("address");
	                String[] Address = data.getString("fullAddress").split(",");
	                if(Address.length >= 4){
	                    PickedArea pickedArea = PackageReceiverInfo.getInstance().mPickedArea;
	                    pickedArea.mProvince = Address[1];
	                    pickedArea.mProvinceId = data.getInt("provinceId");
	                    pickedArea.mCity = Address[2];
	                    pickedArea.mCityId = data.getInt("cityId");
	                    pickedArea.mArea = Address[3];
	                    pickedArea.mAreaId = data.getInt("districtId");
	                    pickedArea.mCountryId = data.getInt("countryId"); 
	                    updateSelectedArea();
	                }  
	            }
            }catch(Exception e){}
        }
    
    }
    
    /**
     * Receives the saved address when auto-select is off; it is skipped when unset.
     */
    private AddressListFragment.OnAddressUpdatedListener listener;
    public void setOnAddressUpdatedListener(AddressListFragment.OnAddressUpdatedListener listener) {
        this.listener = listener;
    }
    
    /**
     * Callback for DataUtils.getLocationData, passing the fix and a context for showing dialogs
     * and toasts.
     */
    public interface OnLocatonUpdatedListener{
        void onUpdated(Location data, Context context);
    }
    
    /**
     * Callback that receives the saved receiver when the fragment was set up for auto-select.
     */
    public interface OnAutoSelectListener {
        void onUpdated(PackageReceiver data);
    }
}
