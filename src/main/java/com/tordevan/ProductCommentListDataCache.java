/*
 * Keeps one comment-list cache per comment level, created on first request and held in a static
 * map. Each cache keeps the product, page and level that make up its request path. initUpdaters
 * wires the comment fragment's reader and error listeners into a single InfoItemUpdater.
 * setCurrentPage and updateProductId push a rebuilt path into that updater once it exists.
 */
package com.tordevan;

import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataCache;
import com.tordevan.base.network.InfoItemUpdater;
import com.tordevan.base.network.PageInfoReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductCommentListDataCache extends DataCache {

	public static final String COMMENT_LEVEL_PERFECT = "perfect";
	public static final String COMMENT_LEVEL_GOOD = "good";
	public static final String COMMENT_LEVEL_DISLIKE = "unlike";
	

	private static Map<String, ProductCommentListDataCache> mInstanceMap = new HashMap<String, ProductCommentListDataCache>();
	
	/**
	 * Class-wide and shared by all levels, unlike mProductId, which belongs to one instance.
	 */
	private static int mSpecifiedProductId = 2758;	//default value
	
	private List<InfoItemUpdater> mUpdaterList = null;
	private InfoItemUpdater mUpdater = null;
	
	private int mProductId = 2758;
	private int mCurrentPage = 1;
	
	private String mCommentLevel = "";
	private ProductCommentListDataCache(String commentLevel) {
		setCommentLevel(commentLevel);
	}

	public static ProductCommentListDataCache getInstance(String commentLevel) {
		ProductCommentListDataCache cache = mInstanceMap.get(commentLevel);
		if(cache == null) {
			cache = new ProductCommentListDataCache(commentLevel);
			mInstanceMap.put(commentLevel, cache);
		}

		return cache;
	}

	@Override
	protected int initUpdaters() {
		mUpdaterList = new ArrayList<InfoItemUpdater>();
		//页面更新器
		PageInfoReader pageInfoReader = new PageInfoReader(getFragment().getActivity(), null);
		BaseCommDataParser dataParser = new BaseCommDataParser(
				new ProductCommentListFragment.ProductCommentListErrorListener(getFragment().getActivity(), mCommentLevel));
		ProductCommentListFragment.ProductCommentListReaderListener dataReader = new ProductCommentListFragment.ProductCommentListReaderListener(pageInfoReader,
				dataParser, mCommentLevel);
		
		InfoItemUpdater updater = new InfoItemUpdater(pageInfoReader,dataParser, dataReader,getUrlParam());
		
		appendUpdater(updater);
		mUpdater = updater;
		return 0;
	}

	
	public void setProductId(int productId) {
		// Writes only the shared value; the request path still uses this instance's mProductId.
		mSpecifiedProductId = productId;
	}
	
	public void updateProductId(int productId) {
		
		// The reload is requested before the id and page change. The page goes back to 1 for the
		// new product.
		forceReload();
		mProductId = productId;
		mCurrentPage = 1;
		if(mUpdater != null) {
			mUpdater.setUrlParams(
					getUrlParam());
		}
	}
	
	public int getSpecifiedProductId() {
		return mSpecifiedProductId;
	}
	
	/**
	 * With product 2758, page 1 and level "good", this gives
	 * /product/2758/comments?pageSize=10&page=1&commentLevel=good.
	 */
	private String getUrlParam() {
		String param = "/product/"
				+ mProductId
				+ "/comments"
				+ "?pageSize="
				+ 10
				+ "&page="
				+ mCurrentPage
				+ getCommentLevel();
		return param;
	}
	
	public int getCurrentPage() {
		return mCurrentPage;
	}
	
	public void setCurrentPage(int currentPage) {
		this.mCurrentPage = currentPage;
		if(mUpdater != null) {
			mUpdater.setUrlParams(
					getUrlParam());
		}
	}

	
	private String getCommentLevel() {
		// An empty level adds no commentLevel parameter, giving the unfiltered list.
		return this.mCommentLevel.length() == 0 ? "" : "&commentLevel="
				+ this.mCommentLevel;
	}
	
	public void setCommentLevel(String level) {
		// Only stores the level. An updater that already exists keeps its old path until the page
		// or product changes.
		this.mCommentLevel = level;
	}

}
