/*
 * Singleton data cache that loads the order confirmation page through a single InfoItemUpdater,
 * which is also the main updater. The request path is either the cart confirmation path, with any
 * selected sample SKUs added, or the buy-now path for one SKU. The setUrlParam methods both return
 * the path and push it into the updater once it exists.
 */
package com.tordevan;

import com.tordevan.base.Debuger;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataCache;
import com.tordevan.base.network.InfoItemUpdater;
import com.tordevan.base.network.PageInfoReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OrderFillingDataCache extends DataCache {

	private List<InfoItemUpdater> mUpdaterList = null;	
	private InfoItemUpdater mUpdater = null;

	private static OrderFillingDataCache mInstance = null;
	
	private OrderFillingDataCache(){
	}
	
	static OrderFillingDataCache getInstance(){
		if(mInstance == null){
			mInstance = new OrderFillingDataCache();
		}
		return mInstance;
	}
	

	
	/**
	 * getFragment must already return a fragment with an activity here. mUpdater is still null
	 * when setUrlParam runs inside this method, so only its return value feeds the updater.
	 */
	@Override
	protected int initUpdaters() {
		mUpdaterList = new ArrayList<InfoItemUpdater>();
		PageInfoReader reader = new PageInfoReader(getFragment().getActivity(), null);
		BaseCommDataParser parser = new BaseCommDataParser(new OrderFillingFragment.OrderFillingErrorListener(getFragment().getActivity()));
		OrderFillingFragment.OrderFillingReaderListener readerListener =  new OrderFillingFragment.OrderFillingReaderListener(reader, parser);
		
		InfoItemUpdater updater = new InfoItemUpdater(reader, parser, readerListener, setUrlParam());
		appendUpdater(updater);
		mUpdater = updater;
		

		mMainUpdater = updater;
		return 0;
	}
	/**
	 * With no sample data the path stays "order/confirm". Otherwise selected samples' SKU ids are
	 * joined with commas, so ids 101 and 205 give "order/confirm?skuIds=101,205"; if none is
	 * selected, no query is added.
	 */
	public String setUrlParam(){
		String s = "order/confirm";
        ShoppingcartSampleBlockViewTypeHelper.AvailableSampleData sampleData = (ShoppingcartSampleBlockViewTypeHelper.AvailableSampleData)ShoppingcartFragment.getSampleData();
        if(sampleData == null){
            if(mUpdater != null){
                mUpdater.setUrlParams(s);
            }
        }else{
            String strSkuId = "";
            for(int i = 0; i < sampleData.mSampleList.size(); i++){
            	ShoppingcartAvailableSample.SampleItem sample = (ShoppingcartAvailableSample.SampleItem)sampleData.mSampleList.get(i);
				if(sample.mIsSelected){
					if(strSkuId.length() > 0){
						strSkuId += ",";
					}
                    strSkuId += String.format(Locale.US, "%d", sample.mSkuId);
                }
            }
			if (strSkuId.length() > 0) {
				s += String.format("?skuIds=%s", strSkuId);
			}

            if(mUpdater != null){
                mUpdater.setUrlParams(s);
            }
			Debuger.printfLog(s);
        }
		return s;
	}

	/**
	 * The SKU string is never empty, so both parameters are always added. SKU 88, two units and
	 * bonded true give "order/buyNow?skuId=88&buyNum=2&bonded=true".
	 */
	public String setUrlParam(long SkuId, int buyNum, boolean isbonded) {
		// 立即购买: 单个SKU的确认订单地址
		String s = "order/buyNow";
		String strSkuId = "";
		strSkuId += String.format(Locale.US, "%d", SkuId);
		if (strSkuId.length() > 0) {
			s += String.format("?skuId=%s", strSkuId);
		}
		String strbuyNum = "";
		strbuyNum += String.format(Locale.US, "%d", buyNum);
		if (strSkuId.length() > 0) {
			s += String.format("&buyNum=%s", strbuyNum);
		}
		s += String.format("&bonded=%s", isbonded);
		if (mUpdater != null) {
			mUpdater.setUrlParams(s);
		}
		Debuger.printfLog(s);
		return s;
	}
	/**
	 * 保税商品使用立即购买地址, 否则使用购物车确认地址
	 */
	public String setLoadUrlParam(boolean bonded , long SkuId, int buyNum){
		// In the cart branch SkuId and buyNum are not used.
		String param;
		if (bonded){
			param = setUrlParam(SkuId, buyNum, bonded);
		}else{
			param = setUrlParam();
		}
		return param;
	}
}
