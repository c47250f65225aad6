/*
 * Singleton paging cache for the "showme/list" comment-image feed. initUpdaters builds a reader, a
 * parser with an empty-list message and a listener into one InfoItemUpdater and keeps it, so
 * setUrlParam and setNextPageUrlParam can later push a new URL to it. getFragment must return a
 * fragment attached to an activity before initUpdaters runs.
 */
package com.tordevan;

import com.tordevan.base.Debuger;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataCache;
import com.tordevan.base.network.InfoItemUpdater;
import com.tordevan.base.network.PageInfoReader;

import java.util.Locale;

public class CommentImageDataCache extends DataCache {

	  private static CommentImageDataCache mInstance = null;
	  
	  public static CommentImageDataCache getInstance() {
		if (mInstance == null) {
			mInstance = new CommentImageDataCache();
		}
		
		return mInstance;
	  }
	  
	  private int mPageSize = 10;
	  private InfoItemUpdater mUpdater = null;
	  private int mIndexOfPage = 1;
	  private String mUrlParam = "";

	  public CommentImageDataCache() {

	  }

	  @Override
	  protected int initUpdaters() {

	    PageInfoReader reader =new PageInfoReader(
	            this.getFragment().getActivity(), null);

	    String text = this.getFragment().getActivity().getString(R.string.comment_no_item);
	    FavouriteDataCache.NoItemsListener noneViewTypeHelper = new FavouriteDataCache.NoItemsListener(this.getFragment().getActivity(), text);
	    BaseCommDataParser parser = new BaseCommDataParser(noneViewTypeHelper);

	    CommentImageFragment.CommentImageReaderListener listener = new CommentImageFragment.CommentImageReaderListener(reader, parser);
	    InfoItemUpdater itemUpdater = new InfoItemUpdater(reader, parser, listener, this.getUrlParam());
	    this.appendUpdater(itemUpdater);
	    
	    mUpdater = itemUpdater;

	    return 0;
	  }
	  
	  /**
	   * Can be called before initUpdaters; the values are then used when the updater is built.
	   */
	  public void setUrlParam(String param, int startPage) {
		  mUrlParam = param;
		  mIndexOfPage = startPage;
		  if (mUpdater != null) {
			  mUpdater.setUrlParams(getUrlParam());
		  }
	  }
	  
	  /**
	   * Requires initUpdaters to have run, as mUpdater is dereferenced without a check.
	   */
	  public void setNextPageUrlParam() {
		  mIndexOfPage++;
		  mUpdater.setUrlParams(getUrlParam());
	  }
	  
	  public String getUrlParam() {
		  // A null mUrlParam gives a fixed first-page URL and ignores mIndexOfPage.
		  if (mUrlParam == null) {
		      return "showme/list?pageSize=" + mPageSize + "&page=1";  
		  }
		  
		  // mUrlParam is appended raw after the page, e.g. "&type=2" on page 3 gives
		  // "showme/list?pageSize=10&page=3&type=2"; Locale.US keeps the digits ASCII.
		  String strParam = String.format(Locale.US, "?pageSize=" + mPageSize + "&page=%d", mIndexOfPage);
		  String result = getDefaultUrlParam() + strParam + mUrlParam;
          Debuger.printfLog("+++++++++++++++++++++++ get the url param +++++++++++++++++++++++");
          Debuger.printfLog(result);
		  return result;
	  }
	  
	    public String getDefaultUrlParam() {
	    	return "showme/list";
	    }
	  
	  
}
