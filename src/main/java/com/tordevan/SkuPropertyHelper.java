/*
 * Parses a product's SKU JSON into a list of properties, each holding its selectable values, and
 * maps one chosen value per property to a combined SKU record. The constructor reads "PVS", and
 * the selectValue methods set each property's selected index. getSelectedSkuString joins the
 * choices as sorted "propertyId:valueId" pairs, getCombinedId looks that string up in "pvSkuJson",
 * and the resulting id is matched in "product.skuList". Price lookups read "primarySkuCurrency" or
 * "compareSkuCurrency", keyed by combined SKU id. Most JSON failures are caught and become null,
 * an empty list or an error code.
 */
package com.tordevan;

import com.tordevan.base.Debuger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SkuPropertyHelper {

	private JSONObject mJsonProperty = null;
	private List<SkuProperty> mSkuPropertyList = new ArrayList<SkuProperty>();
	public  JSONObject mJsonDetail;
	/**
	 * Stored and returned as given; clone copies this reference.
	 */
	private CombinedSkuValue mDefaultSkuValue = null;	// 含有默认属性的组合sku

	/**
	 * 构造函数
	 * @param jsonProperty 存放sku属性的json结构
	 */
	public SkuPropertyHelper(JSONObject jsonProperty, String imgDomain) {
		// Any parse failure is swallowed, leaving the property list empty or partly filled; the
		// error code of initPropertyName is not checked here.
		try {
			mJsonDetail = jsonProperty;
			mJsonProperty = mJsonDetail.getJSONObject("PVS");
			// Static, so each new helper overwrites the image domain seen by every SkuProperty.
			SkuProperty.mImageDomain = imgDomain;
			initPropertyName();
		}
		catch (Exception e) {

		}
	}

	/**
	 * 初始化所有属性及值
	 * @return 返回成功或者是失败的错误码
	 */
	private int initPropertyName() {
		int error = 0;
		mSkuPropertyList.clear();

		try {
			// Each key of "PVS" is a property id in decimal text, and its array holds that
			// property's values.
			Iterator<?> it = this.mJsonProperty.keys();

			Debuger.printfLog("============ sku parse... ============");
			while (it.hasNext())// 依次遍历sku中的json对象的每个属性
			{
				String skuName = null;
				String key = it.next().toString();

				JSONArray array = this.mJsonProperty.getJSONArray(key);

				Debuger.printfLog(String.format("property key = %s", key));

				SkuProperty skuProperty = new SkuProperty();

				for (int i = 0; i < array.length(); i++) {
					JSONObject obj;
					obj = array.getJSONObject(i);

					// The property's name and id come from the first value object only; an empty
					// array leaves a property with a null name and id 0.
					if (skuName == null) {
						skuName = obj.getString("propertyname");
						Debuger.printfLog(String.format("sku = %s", skuName));
						skuProperty.mName = skuName;
						skuProperty.mId = Long.valueOf((key));

					}

					String value = obj.getString("name");
					Debuger.printfLog(String.format("value: %s", value));

					SkuProperty skuValue = new SkuProperty();

					skuValue.mName = value;
					// alias is optional; when it is absent or JSON null, mNickName stays null.
					if(!obj.isNull("alias"))
					{
						skuValue.mNickName = obj.getString("alias");
					}
					skuValue.mId = obj.getLong("id");					
					skuValue.mBigImageUrl = obj.getString("bigPicture");
					skuValue.mSmallImageUrl = obj.getString("picture");

					skuProperty.mValueList.add(skuValue);
				}

				mSkuPropertyList.add(skuProperty);
			}
		} catch (Exception e) {
			// Properties added before the failure stay in the list; the code only reports it.
			error = 1;
		}

		return error;
	}

	public CombinedSkuValue getDefaultSkuValue()
	{
		return mDefaultSkuValue;
	}
	
	public void setDefaultSkuValue(CombinedSkuValue skuValue)
	{
		mDefaultSkuValue = skuValue;
	}

	@Override
	public SkuPropertyHelper clone()
	{
		// Reparses the same JSON, so every selected index in the copy starts at -1; only the
		// default combined value reference is carried over.
		SkuPropertyHelper newObject = new SkuPropertyHelper(this.mJsonDetail, SkuProperty.mImageDomain);
		newObject.mDefaultSkuValue = this.mDefaultSkuValue;

		return newObject;
	}
	
	public SkuProperty getProperty(int index) {
		// Out-of-range indexes give null instead of throwing.
		return (index >= 0) && (index < mSkuPropertyList.size()) ? mSkuPropertyList.get(index) : null;
	}

	public int getPropertyCount() {
		return mSkuPropertyList.size();
	}

	public int getValueCount(SkuProperty skuProperty) {
		return skuProperty.mValueList.size();
	}

	public SkuProperty getValue(SkuProperty skuProperty, int index) {
		return skuProperty.mValueList.get(index);
	}

	public SkuProperty findPropertyValue(int pvValueId) {
		for (int i = 0; i < mSkuPropertyList.size(); i++) {
			SkuProperty property = mSkuPropertyList.get(i);
			for (int j = 0; j < property.mValueList.size(); j++) {
				SkuProperty value = property.mValueList.get(j);
				if (pvValueId == value.mId) {
					return value;
				}
			}
		}

		return null;
	}

	public void selectValue(SkuProperty skuValue) {
		// Narrows the long id to int before searching.
		selectValue((int) skuValue.mId);
	}

	public void selectValue(int propertyValueId) {
		for (int i = 0; i < mSkuPropertyList.size(); i++) {
			SkuProperty property = mSkuPropertyList.get(i);
			for (int j = 0; j < property.mValueList.size(); j++) {
				SkuProperty skuValue = property.mValueList.get(j);

				if (skuValue.mId == propertyValueId) {
					property.mSelectedValueIndex = j;
					// break leaves only the inner loop, so each property selects its first value
					// with a matching id. A property without that id keeps its current selection.
					break;
				}
			}
		}
	}

	/**
	 * 函数描述：通过传过来的组合值将组合的属性选中
	 */
	public void selectSkuValue(CombinedSkuValue skuValue) {
		List<String> selectedValueList = getValuesOfCombinedValue(skuValue);

		for (int i = 0; i < selectedValueList.size(); i++) {
			String strValue = selectedValueList.get(i);
			// The value ids come back as strings and are parsed back to ints.
			selectValue(Integer.valueOf(strValue));
		}
	}

	public List<String> getValuesOfCombinedValue(CombinedSkuValue gVmeiSku) {
		List<String> list = new ArrayList<String>();
		try {
			// 取得json对象
			JSONObject json = mJsonDetail.getJSONObject("pvSkuJson");
			Iterator<String> iterator = json.keys();
			String key;
			Debuger.printfLog("============ get combined value ============");
			while (iterator.hasNext()) {
				key = iterator.next();
				String comValue = json.getString(key);
				// "pvSkuJson" maps selection keys to combined SKU ids. The key whose value equals
				// the SKU id as text is used, and if several match, the last one iterated wins.
				if (comValue.compareTo("" + gVmeiSku.mId) == 0) {
					list = extractValues(key);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	private List<String> extractValues(String values)
	{
		List<String> pvListOfSku = new ArrayList<String>();

		String[] valueCount = values.split(",");
		for (int i = 0; i < valueCount.length; i++)
		{
			// Keeps the part after the colon of each pair: "12:34,56:78" gives ["34", "78"].
			pvListOfSku.add(valueCount[i].split(":")[1]);
		}
		
		return pvListOfSku;
	}
	
	private String getCombinedId(String pvValueIdstring) {
		try {
			JSONObject json = mJsonDetail.getJSONObject("pvSkuJson");
			Iterator<String> iterator = json.keys();
			String key;
			Debuger.printfLog("============ get combined value ============");
			while (iterator.hasNext()) {
				key = iterator.next();
				// Exact string match, so the key must use the same pair order and format that
				// getSelectedSkuString produces.
				if (pvValueIdstring.compareTo(key) == 0) {
					String comValue = json.getString(key);
					return comValue;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private String combineAllPropertyIdAndValueId(List<String> list)
	{
		String pvId = "";		
		for (int i = 0 ; i < list.size() ; i ++)
		{
			if (pvId.length() > 0)
				pvId += ",";
			pvId += list.get(i);
		}
		
		return pvId;
	}
	
	private String getSelectedSkuString()
	{
		String pvValueIdString = null;
		
		// 先按PID:PVID串组合当前选中的值
		List<String> selectPVIDList = new ArrayList<String>();
		for(int i=0; i<mSkuPropertyList.size(); i++)
		{
			SkuProperty property = mSkuPropertyList.get(i);
			if (-1 == property.mSelectedValueIndex)
			{
				// A property with no selection (-1) makes the whole result null.
				return pvValueIdString;	// 当有任一属性未选择时, 整个待返回串为空
			}
			SkuProperty selectedValue = getValue(property, property.mSelectedValueIndex);
			
			// Locale.US keeps the digits ASCII so the string can match the JSON keys.
			String propertyValue = String.format(Locale.US, "%d:%d", property.mId, selectedValue.mId);
			selectPVIDList.add(propertyValue);
		}
		
		// 按每个op串排序
	    Collections.sort(selectPVIDList);

	    // The pairs were sorted as strings, which is lexicographic ("10:5" sorts before "9:3"), so
	    // the JSON keys must follow that order. They are then joined with commas.
	    pvValueIdString = combineAllPropertyIdAndValueId(selectPVIDList);
	    
		return pvValueIdString;
	}

	public CombinedSkuValue getSkuValueFromJson(JSONObject sku)
	{
		CombinedSkuValue skuValue = new CombinedSkuValue();
		try 
		{
			skuValue.mId = sku.getLong("id");
			skuValue.mStorageNums = sku.getInt("storageNums");
			skuValue.mTradeMaxNums  = sku.getInt("tradeMaxNums");
			// Prices arrive in hundredths: 1999 becomes 19.99.
			skuValue.mPrice = sku.getInt("price") / 100.0;
			skuValue.mOriginPrice = sku.getInt("marketPrice") / 100.0;
		} catch (Exception e)
		{
			// Any missing or mistyped field yields null instead of a partial record.
			skuValue = null;
		}
		return skuValue;
	}
	
	public CombinedSkuValue getSelectedSkuValue()
	{
		CombinedSkuValue skuValue = null;
		String ids = getSelectedSkuString();

		if (null != ids)
		{
			// A null or unparsable id throws inside the try, so the method returns null.
			String SkuValueId = getCombinedId(ids);
			try
			{
				// 取得json对象
				JSONObject jProduct = this.mJsonDetail.getJSONObject("product");	
				JSONArray jSkuList = jProduct.getJSONArray("skuList");

				for (int i = 0; i < jSkuList.length(); i++)
				{
					JSONObject obj = jSkuList.getJSONObject(i);
					CombinedSkuValue tmpSkuValue = getSkuValueFromJson(obj);
					if (tmpSkuValue.mId == Integer.valueOf(SkuValueId))
					{
						return tmpSkuValue;
					}
				}
			} catch (Exception e)
			{
			}
		}
		
		return skuValue;
	}

	public CombinedSkuValue selectCertainSkuValue()
	{
		int i = 0;
		
		// 1. 检查每个属性的每个值是否唯一可选
		for (i = 0; i < mSkuPropertyList.size(); i++)
		{
			// This first pass only checks; if any property lacks a single visible value, nothing
			// is selected at all.
			SkuProperty skuProperty = mSkuPropertyList.get(i);
			SkuProperty value = getCertainValue(skuProperty);
			if (null == value)
				return null;
		}

		// 2. 选择每个属性的每个值
		for (i = 0; i < mSkuPropertyList.size(); i++)
		{
			SkuProperty skuProperty = mSkuPropertyList.get(i);
			SkuProperty value = getCertainValue(skuProperty);
			if (null == value)
			{
				return null;
			}

			// Each property now has exactly one visible value, and that value becomes its
			// selection.
			selectValue(value);
		}
		
		// 3. 根据属性选择情况找到组合的实际ID
		return getSelectedSkuValue();
	}

	/**
	 * Returns the sole visible value, or null when none is visible or as soon as a second visible
	 * value is seen.
	 */
	public SkuProperty getCertainValue(SkuProperty skuProperty)
	{
		int count = 0;
		SkuProperty onlyValue = null;
		
		for (int i = 0; i < skuProperty.mValueList.size(); i++)
		{
			SkuProperty value = skuProperty.mValueList.get(i);
			if (value.mIsVisible)
			{
				count ++;
				if (count > 1)
				{
					return null;
				}
				onlyValue = skuProperty.mValueList.get(i);
			}
		}
		
		return onlyValue;
	}
	
	/**
	 * 函数描述 ：对json数据进行解析并返回VMEI价格
	 * @return ：刷新界面所需的VMEI价格对象
	 */
	public ProductItemBaseViewTypeHelper.ProductPrice getVmeiProductPrice(String comlbinedValue) {
		ProductItemBaseViewTypeHelper.ProductPrice vmeiProductPrice = null;
		try {
			// 取得json对象
			JSONObject json = this.mJsonDetail.getJSONObject("primarySkuCurrency");
			// The combined SKU id is the key into "primarySkuCurrency".
			vmeiProductPrice = VarietyHomeFragment.updatePriceInfo(json.getJSONObject(comlbinedValue), true);
		} catch (Exception e)
		{

		}
		return vmeiProductPrice;
	}
	
	public CombinedSkuValue getSkuValueById(int skuId)
	{
		try
		{
			// 取得json对象
			JSONObject jProduct = this.mJsonDetail.getJSONObject("product");	
			JSONArray jList = jProduct.getJSONArray("skuList");

			for(int i=0;i<jList.length();i++)
			{
				JSONObject obj = jList.getJSONObject(i);
				CombinedSkuValue skuValue = getSkuValueFromJson(obj);				
				
				// Linear scan of "product.skuList". A malformed entry makes getSkuValueFromJson
				// return null, the mId access then throws, and the method returns null.
				if ( skuValue.mId == skuId)
				{
					return skuValue;
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}
	
	public ProductItemBaseViewTypeHelper.ProductPrice getProductPriceRangeInfo(int currencyType)
	{
		int maxPrice = -1;
		int minPrice = 9999999;
		
		try {
			// 取得json对象
			JSONObject jCurrencyList = this.mJsonDetail.getJSONObject("primarySkuCurrency");
			// Type 2 reads "compareSkuCurrency"; any other value keeps "primarySkuCurrency".
			if(2 == currencyType)
			{
				jCurrencyList = this.mJsonDetail.getJSONObject("compareSkuCurrency");
			}
			
			
			ProductItemBaseViewTypeHelper.ProductPrice price = null;
			Iterator<String> iterator = jCurrencyList.keys();
			String key;
			Debuger.printfLog("============ get vmei price value ============");
			while (iterator.hasNext()) {
				key = iterator.next();
				
				CombinedSkuValue skuValue = getSkuValueById(Integer.valueOf(key));
				// Keys are combined SKU ids, and entries with zero stock are left out of the
				// range. An id missing from skuList gives null here, which throws and makes the
				// whole method return null.
				if (0 == skuValue.mStorageNums) // 去除库存为0的项
					continue;

				JSONObject temp = jCurrencyList.getJSONObject(key);
				
				// The flag passed is false for type 2 and true otherwise.
				price = VarietyHomeFragment.updatePriceInfo(temp, 2 == currencyType? false : true);
				if (minPrice > price.mAmount)
				{
					minPrice = price.mAmount;
				}

				if (maxPrice < price.mAmount)
				{
					maxPrice = price.mAmount;
				}
			}
			
			// The last price object processed is reused as the result, with mAmount set to the
			// minimum and mMaximumAmount to the maximum: amounts 500, 300, 800 give 300 and 800.
			// If every entry was skipped, the result is null.
			if (null != price)
			{
				price.mAmount = minPrice;
				price.mMaximumAmount = maxPrice;
				
				return price;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}

	/*
	 * 函数描述：对json数据进行解析并返回指定商家的价格
	 * 返回值：指定商家的商品价格信息对象
	 */
	public ProductItemBaseViewTypeHelper.ProductPrice getDesignatedShopProductPrice(String combinedValue) {
		ProductItemBaseViewTypeHelper.ProductPrice price = null;
		try {
			// 取得json对象
			JSONObject json = this.mJsonDetail.getJSONObject("compareSkuCurrency");
			price = VarietyHomeFragment.updatePriceInfo(json.getJSONObject(combinedValue),false);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return price;
	}

	/**
	 * SKU 属性名称及取值数据结构
	 */
	public static class SkuProperty {
		/**
		 * Used for both levels: a property uses its name, id, mValueList and selected index, while
		 * a value uses its id, name, alias, image URLs and visibility.
		 */
		public long mId;
		public String mName;
		public String mNickName;
		public String mBigImageUrl;
		public String mSmallImageUrl;

		public List<SkuProperty> mValueList = new ArrayList<SkuProperty>();	// 仅对找名称结构有效

		// 相对于父节点的值的当前选中的值索引
		public int mSelectedValueIndex = -1;
		/**
		 * Hidden values are skipped when drawing and by getCertainValue.
		 */
		public boolean mIsVisible = true;
		public static String mImageDomain = "";
	}

	/**
	 * 存放组合sku的详细信息
	 */
	public static class CombinedSkuValue {
		/**
		 * Combined SKU record: the id from skuList, stock, purchase limit, and prices already
		 * divided by 100.
		 */
		public long mId;
		public int mStorageNums;
		public int mTradeMaxNums;
		public double mPrice;
		public double mOriginPrice;
	}
}
