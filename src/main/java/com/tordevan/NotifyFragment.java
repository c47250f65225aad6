package com.tordevan;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.android.volley.Response;
import com.tordevan.base.BadgeUtil;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataParser;
import com.tordevan.base.network.InfoReaderListener;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.VarietyTypeAdapter;
import com.tordevan.video.PersonalCenterFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notification list screen. Pages of 10 load one after another when the list comes to rest on its
 * last row.
 */
public class NotifyFragment extends BaseFragment implements AbsListView.OnScrollListener {
	private ItemViewTypeHelperManager mTypeHelperManager = null;
	private NotifyReplyItemViewTypeHelper mViewTypeOfReplyItem = null;
	private NotifyNewVideoItemViewTypeHelper mViewTypeOfNewVideo = null;
	private NotifyPraiseOrFollowItemViewTypeHelper mViewTypeOfPraiseOrFollow = null;
	private ListView mNotifyListView;
	private VarietyTypeAdapter mAdapter;
	private int totalCount = 0;
	private boolean isLoading = false;
	private int page = 1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_notify, container, false);
		
		setRootView(v);
		
		initUI();
		
		// The fragment is registered first, because NotifyReaderListener finds this fragment
		// through the cache when the response arrives.
		NotifyDataCache dataCache = NotifyDataCache.getInstance();
		dataCache.initWithFragment(this);
		dataCache.forceReload();
		dataCache.updateUIInfo(this.getActivity());
		
		// Blocks scroll-triggered loads until the first page has been parsed in
		// updateNotifyListData.
		isLoading = true;
		
		return v;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Paging restarts at 1 for a recreated view, and the shared cache is dropped so the next
		// view builds a new one.
		page = 1;
		isLoading = false;
		NotifyDataCache.getInstance().destory();
	}
	
	private void initUI() {
		FooterBar.hideFooterBar(getActivity());
		mNotifyListView = (ListView)mRootView.findViewById(R.id.list_nofity);
		mNotifyListView.setOnScrollListener(this);
		mAdapter = new VarietyTypeAdapter(getActivity(), getItemViewTypeHelperManager(), 
				getData());
		mNotifyListView.setAdapter(mAdapter);
	}
	
	public ListView getListView() {
		return mNotifyListView;
	}
	
	private ItemViewTypeHelperManager getItemViewTypeHelperManager() {
		if (null == mTypeHelperManager) {
			mTypeHelperManager = new ItemViewTypeHelperManager();
			
			mViewTypeOfReplyItem = new NotifyReplyItemViewTypeHelper(
					getActivity(), R.layout.notify_reply_item);
			mTypeHelperManager.addType(mViewTypeOfReplyItem);
			
			mViewTypeOfNewVideo = new NotifyNewVideoItemViewTypeHelper(getActivity(), R.layout.notify_new_video);
			mTypeHelperManager.addType(mViewTypeOfNewVideo);
			
			mViewTypeOfPraiseOrFollow = new NotifyPraiseOrFollowItemViewTypeHelper(getActivity(), R.layout.notify_praise_or_follow);
			mTypeHelperManager.addType(mViewTypeOfPraiseOrFollow);
		}
		
		return mTypeHelperManager;
	}
	
	private List<ItemViewTypeHelperManager.ItemViewData> getData() {
		List<ItemViewTypeHelperManager.ItemViewData> items = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
		
		return items;
	}
	
	/**
	 * Parses one page of the response into rows. Any missing key throws before the adapter
	 * changes, so page and isLoading keep their values. Only VIDEO, SHOW, POST and NONE posts
	 * become rows, so a page can add fewer than 10.
	 */
	public void updateNotifyListData(JSONObject jsonData) throws Exception {
		List<ItemViewTypeHelperManager.ItemViewData> notifyItems = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
		
		// Server-side total. Scrolling asks for more only while the adapter holds fewer rows than
		// this.
		totalCount = jsonData.getInt("total");
		
		//数据图片前缀
		String productImgDomain = jsonData.getString("domain.product.img");
		String uploadImgDomain = jsonData.getString("domain.upload.img");
		
		JSONArray array = jsonData.getJSONArray("notifys");
		for (int i = 0; i < array.length(); i++) {
			JSONObject jsonObject = array.getJSONObject(i);
			NotifyReplyItemViewTypeHelper.NotifyItem notifyItem = new NotifyReplyItemViewTypeHelper.NotifyItem();

			notifyItem.id = jsonObject.getInt("id");
			notifyItem.postId = jsonObject.getInt("postId");
			notifyItem.commentId = jsonObject.getInt("commentId");
			notifyItem.replyUserId = jsonObject.getInt("replyUserId");
			notifyItem.replyUserName = jsonObject.getString("replyUserName");
            String headUrl = jsonObject.getString("replyUserHeadurl");
            // An empty head URL stays empty so the row falls back to the default avatar instead of
            // loading a bare domain.
            if (TextUtils.isEmpty(headUrl)) {
                notifyItem.replyUserHeadurl = "";
            } else {
                notifyItem.replyUserHeadurl = uploadImgDomain + "/" + jsonObject.getString("replyUserHeadurl");
            }
			notifyItem.title = jsonObject.getString("title");
			notifyItem.content = jsonObject.getString("content");
			notifyItem.createTime = jsonObject.getLong("createTime");
			notifyItem.timeTemplate = jsonObject.getString("timeTemplate");
			notifyItem.notifyType = jsonObject.getString("notifyType");
			notifyItem.postType = jsonObject.getString("postType");
			
			//只处理VIDEO，SHOW，POST和NONE类型
			if (notifyItem.postType.equals("VIDEO") || notifyItem.postType.equals("SHOW") 
					|| notifyItem.postType.equals("POST") || notifyItem.postType.equals("NONE")) {
				//不同的消息类型显示的样式不同
				if (notifyItem.notifyType.equals("NEW_VIDEO")) {
					notifyItem.mItemViewTypeHelper = mViewTypeOfNewVideo;
				} else if (notifyItem.notifyType.equals("REPLY")) {
					notifyItem.mItemViewTypeHelper = mViewTypeOfReplyItem;
				} else if (notifyItem.notifyType.equals("LIKE") || notifyItem.notifyType.equals("FOLLOW") || notifyItem.notifyType.equals("AT")) {
					notifyItem.mItemViewTypeHelper = mViewTypeOfPraiseOrFollow;
				}
				
				//回复的图片
				JSONArray pictures = jsonObject.getJSONArray("pictures");
				for (int j = 0; j < pictures.length(); j++) {
					// Reply pictures are relative to the upload domain, while product pictures use
					// the product domain.
					String picture = uploadImgDomain + "/" + pictures.getString(j);
					notifyItem.replyImgs.add(picture);
				}
				
				//回复的商品
				JSONArray products = jsonObject.getJSONArray("products");
				for(int j = 0; j < products.length(); j++) {
					JSONObject product = products.getJSONObject(j);
					BrandStreetProductItemViewTypeHelper.ProductItem productItem = new BrandStreetProductItemViewTypeHelper.ProductItem();
					productItem.productId = product.getInt("productId");
					productItem.productName = product.getString("productTitle");
					productItem.productImgUrl = productImgDomain + "/" + product.getString("productPic");
					// The price arrives as a string of an integer. A non-integer value throws and
					// loses the whole page. ReplyProductAdapter divides it by 100 for display.
					productItem.productPrice = Integer.parseInt(product.getString("productPrice"));
					productItem.liveShow = product.getBoolean("liveShow");
					
					notifyItem.replyProducts.add(productItem);
				}
				
				notifyItems.add(notifyItem);
			}
			
		}
		
		// Page 1 replaces the list; later pages are appended to it.
		if (page == 1) {
			mAdapter.setListData(notifyItems);
			mAdapter.notifyDataSetChanged();
		} else {
			mAdapter.addListData(notifyItems);
		}

		// The page advances only after a full parse. The next scroll request asks for this number.
		page++;
		isLoading = false;
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A request goes out only when scrolling stops with the last row visible, no load is in
		// flight, and fewer rows than total are shown.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			if (view.getLastVisiblePosition() == view.getCount() - 1) {
				if (!isLoading && mAdapter != null && mAdapter.getCount() < totalCount) {
					NotifyDataCache dataCache = NotifyDataCache.getInstance();
					dataCache.setNotifyUrlParam(page);
					dataCache.forceReload();
					dataCache.updateUIInfo(this.getActivity());
					// Set before the response returns, so further idle events do not send the same
					// page again.
					isLoading = true;
				}
			}
		}
	}
	
	/**
	 * Handles each page response. It returns 1 when no fragment is attached and 2 when the server
	 * reports failure. Parse exceptions are printed and still return 0.
	 */
	public static class NotifyReaderListener extends InfoReaderListener {

		public NotifyReaderListener(PageInfoReader reader, DataParser parser) {
			super(reader, parser);
		}

		@Override
		public int updateUIInfo(DataParser parser) {
			int result = 0;
			NotifyFragment fragment = (NotifyFragment)NotifyDataCache
					.getInstance().getFragment();
			if (null == fragment) {
				result = 1;
				return result;
			}
			
			BaseCommDataParser commonParser = (BaseCommDataParser)parser;
			if (commonParser.isSuccessed()) {
				try {
					JSONObject jsonObject = commonParser.getJsonData();
					fragment.updateNotifyListData(jsonObject);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				result = 2;
			}
			
			return result;
		}
		
	}
	
	/**
	 * Handles the unread count response. It stores the count globally, then updates the personal
	 * centre number, the launcher badges and the footer dot.
	 */
	public static class NotifyUnReadCountReaderListener implements Response.Listener<JSONObject> {

		@Override
		public void onResponse(JSONObject response) {
			try {
				BaseCommDataParser baseParser = new BaseCommDataParser();
				int res = baseParser.parse(response);
				if (res != 0) {
					baseParser.getErrorCode();
				} else {
					JSONObject jsonData = response.getJSONObject("data");
					int unreadCount = jsonData.getInt("unreadCount");
					
					GlobalInfo.getInstance().saveNotifyUnReadCount(TordevanApp.getAppContext(), 
							unreadCount);
					PersonalCenterFragment fragment = (PersonalCenterFragment) PersonalCenterDataCache
							.getInstance().getFragment();
					if (null != fragment)
					{
						fragment.updateNotifyNum();
						BadgeUtil.sendBadgeNumber(fragment.getActivity(), unreadCount);
					}
					
					//在这里更新消息数角标
					VarietyHomePreviousDataCache dataCache = VarietyHomePreviousDataCache
							.getInstance();
					BaseFragment fragment1 = dataCache.getFragment();
					if (fragment1 != null)
					{
						// A count of zero resets the badge instead of sending 0.
						if (unreadCount == 0)
						{
							BadgeUtil.resetBadgeNumber(fragment1.getActivity());
						}
						else
						{
							BadgeUtil.sendBadgeNumber(fragment1.getActivity(), unreadCount);
						}
					}
					
					// Runs whether or not either fragment is attached.
					FooterBar.updateNewDot();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
}
