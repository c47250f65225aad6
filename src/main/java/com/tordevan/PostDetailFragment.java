/*
 * Shows one post as a single-column grid of typed rows: the post text, its images, videos, cited
 * posts, products and polls, a praise row, then paged comments with their replies.
 * PostDetailReaderListener finds this fragment through PostDetailDataCache and hands the post JSON
 * to parseData. parseData fills per-kind lists, builds the rows once, then calls loadNextPage,
 * whose responses reach updateCommentOnly through CommentDetailCommentsReaderListener. Each
 * rebuild goes through updateCompositeData, which appends post rows, praise, newly posted comments
 * and paged comments into mCompositeData, the adapter's list. The commit button's SecondeReplyData
 * tag decides whether ReplyCommentOnClick posts a top-level comment or a nested reply, and results
 * come back through ReplyHostCallback.commit.
 */
package com.tordevan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ParseException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tordevan.CommentDetailContentHeadItemViewTypeHelper.CommentDetailContentHeadItem;
import com.tordevan.CommentDetailImageItemViewTypeHelper.CommentDetailImageItem;
import com.tordevan.CommentDetailPraiseItemViewTypeHelper.CommentDetailPraiseItem;
import com.tordevan.CommentDetailProductItemViewTypeHelper.CPSInfo;
import com.tordevan.CommentDetailProductItemViewTypeHelper.CommentDetailProductItem;
import com.tordevan.CommentDetailReplyContentItemViewTypeHelper.CommentDetailReplyContentItem;
import com.tordevan.CommentDetailReplyContentItemViewTypeHelper.CommentReplyItem;
import com.tordevan.CompositeSearchFriendViewTypeHelper.FriendContentOnFollowedStatusChangeListener;
import com.tordevan.PostDetailCiteViewTypeHelper.PostDetailCiteInfo;
import com.tordevan.PostDetailCiteViewTypeHelper.PostDetailInfo;
import com.tordevan.PostDetailContentViewTypeHelper.PostDetailContentInfo;
import com.tordevan.PostDetailPollViewTypeHelper.PostDetailPollInfo;
import com.tordevan.PostDetailPollViewTypeHelper.PostDetailPollItem;
import com.tordevan.PostDetailVideoViewTypeHelper.PostDetailVideoInfo;
import com.tordevan.ReleasePostFragment.CommitPostCallback;
import com.tordevan.StatisticsDataHelper.BusinessReportData;
import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ShareSDKUtils;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataParser;
import com.tordevan.base.network.InfoReaderListener;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.network.VolleyResponseErrorListener;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewData;
import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewTypeHelper;
import com.tordevan.base.ui.VarietyTypeAdapter;
import com.solrebex.pull.lib.PullToRefreshBase.OnRefreshListener;
import com.solrebex.pull.lib.PullToRefreshGridView;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.tordevan.video.VideoDetailDataCache;

/**
 * Nearly all state lives in instance fields declared at the end of the class. The row lists are
 * cleared and refilled, not replaced, because the adapter is handed mCompositeData itself.
 */
public class PostDetailFragment extends BaseFragment {
	/**
	 * When the "show_point" argument is true, the post-creation points animation runs as soon as
	 * the fragment is created. This is the only argument read here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bd = getArguments();
		boolean showPoint = false;
		if (null != bd) {
			showPoint = bd.getBoolean("show_point", false);
			if (showPoint) {
				showPointAnimation("CREATE_POST",  getString(R.string.release_new_post), getActivity());
			}
		}
	}

	/**
	 * Static, so every instance shares it; it holds the last post JSON delivered to
	 * PostDetailReaderListener. The pick-image and edit listeners send it to ReleasePostFragment,
	 * and it stays null until the first post has loaded.
	 */
	private static JSONObject EditJSONObject = null;
	/**
	 * initUI must run before the cache calls below, because parsing writes into objects that
	 * initUI creates: blvadapter, mGridAdapter and mReplyCommentOnClick.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_post_detail, container, false);
		setRootView(v);
		initUI();
		// 加载数据
		InformationBox.getInstance().showLoadingDialog(mRootView.getContext());

		// initWithFragment registers this instance so the static listeners can reach it through
		// getFragment. forceReload followed by updateUIInfo fetches the post again, even when a
		// copy is already cached.
		PostDetailDataCache dataCache = PostDetailDataCache.getInstance();
		dataCache.initWithFragment(this);
		dataCache.forceReload();
		dataCache.updateUIInfo(getActivity());

		// Reports a view of this post, identified by the cache's post id, to the statistics
		// helper.
		BusinessReportData bizData = new BusinessReportData();
		bizData.appendParam("act", "/post")
				.appendParam("bussiness_id", ""+ dataCache.getPostId())
				.appendParam("type", "normal_post");
		StatisticsDataHelper.getInstance().report(bizData);

		return v;
	}

	/**
	 * Poster header values parsed by updatePosterInfoData; they are shown in the header views and
	 * kept in mPoster.
	 */
	private static class PosterInfo extends ItemViewData {
		public int mId;
		public String mUserName;
		public String mImageUrl;
		public String mGrade;
		public int mfollowNum;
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
	 * True until the first comment page response has been handled. While true, an empty page gives
	 * no "no more data" toast, and a pending commentId triggers the jump to the new-comment
	 * section.
	 */
	private boolean FirstIn = true;
	/**
	 * -1 means plain paging. Any other value is sent as commentId with the next page request, and
	 * that response's "topComment" is parsed ahead of the page.
	 */
	private int commentId = -1;
	/**
	 * Poster's user id from updatePosterInfoData. It is used as notifyUserId for new comments, for
	 * follow requests and for CPSInfo.
	 */
	private int UserId;
	/**
	 * Wires the header, input bar and menu popup. It must run after setRootView, since every
	 * lookup goes through mRootView.
	 */
	private void initUI() {
		View view = mRootView.findViewById(R.id.iv_pickedImage);
		view.setOnClickListener(new PickImageButtonOnClickListener());
		
		Commitview = mRootView.findViewById(R.id.btn_commit);
		mCommentEdit = (EditText) mRootView.findViewById(R.id.et_commentText);

		// Flag 0 on this tag makes ReplyCommentOnClick post a top-level comment on the post.
		// Scrolling, grid item clicks, ReplyOnClick and ReplyOnListClick all rewrite the tag.
		SecondeReplyData Secondedata = new SecondeReplyData();
		Secondedata.flag = 0;
		mReplyCommentOnClick = new ReplyCommentOnClick(mCommentEdit);
		Commitview.setTag(Secondedata);
		Commitview.setOnClickListener(mReplyCommentOnClick);
		view = mRootView.findViewById(R.id.layout_share);

		view = mRootView.findViewById(R.id.layout_follow);
		view.setOnClickListener(new FollowOnClickListener());

		view = mRootView.findViewById(R.id.layout_more);
		view.setOnClickListener(new MoreOnClickListener());
		Titleview = mRootView.findViewById(R.id.title);

		mUserLayout = mRootView.findViewById(R.id.user_layout);
		mUserLayout.setOnClickListener(new PersonOnClickListener());

		// Runs after mCommentEdit and Commitview are set, because the reply-content row helper
		// built inside getItemViewTypeHelperManager receives both.
		initGridView();

		// "更多"中的popupwindow
		LayoutInflater infalter = LayoutInflater.from(getActivity());
		View blvView = infalter.inflate(R.layout.post_more_blv, null);
		// The popup gets a background drawable so that, together with the focusable and
		// outside-touch settings in MoreOnClickListener, a tap outside it dismisses it.
		blv = new PopupWindow(blvView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		blv.setBackgroundDrawable(new BitmapDrawable());
		ListView list = (ListView) blvView.findViewById(R.id.blv_list);

		// blvadapter.flag chooses between the two text and icon sets for each menu row; parseData
		// and the menu listeners update it.
		blvadapter = new BlvAdapter(blvView.getContext());
		list.setAdapter(blvadapter);
		list.setOnItemClickListener(new MoreItemOnClickListener());
		FooterBar.hideFooterBar(getActivity());
	}

	/**
	 * Jump-to-floor dialog. A number from 1 to commentNum opens PostDetailCommentListFragment at
	 * that floor in a new activity. For example, with commentNum 25, entering 30 toasts the
	 * out-of-range text followed by "1~25", and the dialog stays open.
	 */
	private void showDialog() {
		final AlertDialog dlg = new AlertDialog.Builder(getActivity()).create();
		dlg.setCanceledOnTouchOutside(false);
		dlg.setView(LayoutInflater.from(mRootView.getContext()).inflate(R.layout.alertdialog_edittext, null));
		dlg.show();
		Window window = dlg.getWindow();// 设置layout
		// The content view is set again after show() and the views are looked up through the
		// window, so the edit text and buttons belong to the layout actually on screen.
		window.setContentView(R.layout.alertdialog_edittext);
		final EditText view = (EditText) window.findViewById(R.id.editText);
		View goButton = window.findViewById(R.id.tv_update);
		goButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String str = view.getText().toString();
				if (!("".equals(str)) && str != null) {
					int num = Integer.parseInt(view.getText().toString());
					// A successful jump dismisses the dialog. When commentNum is 0, every number
					// fails, and the toast shows "0" as the range.
					if (num > 0 && num <= commentNum) {
						PostDetailCommentListFragment detailFragment = new PostDetailCommentListFragment(
								num, mTopicId, UserId, productImagePath, uploadImagePath);
						FragmentSwitcher.getInstance().pushFragmentInNewActivity(getActivity(), detailFragment);
						dlg.dismiss();
					} else if (commentNum == 0)
						InformationBox.getInstance().Toast(
								getActivity(),
								getString(R.string.post_detail_jumpNum_out) + "0");
					else
						InformationBox.getInstance().Toast(
								getActivity(),
								getString(R.string.post_detail_jumpNum_out) + "1~" + commentNum);
				} else
					InformationBox.getInstance().Toast(
							getActivity(),
							getString(R.string.post_detail_jumpNum_could_not_null));
			}

		});
		View cancelButton = window.findViewById(R.id.tv_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyboard is hidden before dismissing, so it does not stay open over the
				// post.
				InputMethodManager m = (InputMethodManager) getActivity().getSystemService(
						Activity.INPUT_METHOD_SERVICE);
				m.hideSoftInputFromWindow(view.getWindowToken(), 0);
				dlg.dismiss();
			}
		});
	}

	//init ViewTypehelper
	private ItemViewTypeHelperManager getItemViewTypeHelperManager() {
		// Created once; later calls return the same manager, so these fields stay the same helper
		// instances that the row data point to through setItemViewType and mItemViewTypeHelper.
		if (null == mTypeHelperManager) {
			mTypeHelperManager = new ItemViewTypeHelperManager();
			mViewTypeOfContent = new PostDetailContentViewTypeHelper(getActivity(), R.layout.post_detail_content);
			mTypeHelperManager.addType(mViewTypeOfContent);

			// Post images use this helper, which is tied to CommentDetailDataCache and has no
			// aspect point. Comment images use mCommentDetailImage618Item, which has a 16:9 point
			// and VideoDetailDataCache.
			mViewTypeOfImage = new CommentDetailImageItemViewTypeHelper(getActivity(), R.layout.comment_detail_image_item, CommentDetailDataCache.getInstance(), null);
			mTypeHelperManager.addType(mViewTypeOfImage);

			mViewTypeOfInfo = new PostDetailCiteViewTypeHelper(getActivity(), R.layout.post_info_item, true);
			mTypeHelperManager.addType(mViewTypeOfInfo);

			mViewTypeOfVideo = new PostDetailVideoViewTypeHelper(getActivity(), R.layout.post_detail_video_item);
			mTypeHelperManager.addType(mViewTypeOfVideo);

			mCommentDetailPraiseProduct = new CommentDetailPraiseItemViewTypeHelper(getActivity(), R.layout.comment_detail_praise_product, 2);
			mTypeHelperManager.addType(mCommentDetailPraiseProduct);

			mViewTypeOfPoll = new PostDetailPollViewTypeHelper(getActivity(), R.layout.post_poll_item);
			mTypeHelperManager.addType(mViewTypeOfPoll);

			mCommentDetailContentHead =new CommentDetailContentHeadItemViewTypeHelper(getActivity(), VideoDetailDataCache.getInstance(), R.layout.comment_detail_content_head, false, false);
			mTypeHelperManager.addType(mCommentDetailContentHead);

			mCommentDetailImageItem = new CommentDetailImageItemViewTypeHelper(getActivity(), R.layout.comment_detail_image_item, VideoDetailDataCache.getInstance(), new Point(16,9));
			mTypeHelperManager.addType(mCommentDetailImageItem);

			mCommentDetailImage618Item = new CommentDetailImageItemViewTypeHelper.CommentDetailImage618ItemViewTypeHelper(getActivity(), R.layout.comment_detail_image_item, VideoDetailDataCache.getInstance(), new Point(16,9));
			mTypeHelperManager.addType(mCommentDetailImage618Item);

			// This helper receives the edit text and commit view, which is why initUI sets them
			// before initGridView.
			mCommentDetailReplyContent = new CommentDetailReplyContentItemViewTypeHelper(getActivity(), R.layout.comment_detail_reply_content, 2, false,mCommentEdit,Commitview);
			mTypeHelperManager.addType(mCommentDetailReplyContent);

			mCommentDetailProduct = new CommentDetailProductItemViewTypeHelper(getActivity(), R.layout.comment_detail_product_item, VideoDetailDataCache.getInstance());
			mTypeHelperManager.addType(mCommentDetailProduct);

			mViewTypeOfTopCommentTitle = new PostDetailCommentTitleTypeHelper(getActivity(), R.layout.post_detail_topcomment_title);
			mTypeHelperManager.addType(mViewTypeOfTopCommentTitle);

			mViewTypeOfBottomCommentTitle = new PostDetailCommentBottomTypeHelper(getActivity(),R.layout.post_detail_topcomment_bottom);
			mTypeHelperManager.addType(mViewTypeOfBottomCommentTitle);

		}
		return mTypeHelperManager;
	}

	/**
	 * Builds the pull-to-refresh grid. Pulling loads the next comment page rather than reloading
	 * the post.
	 */
	private void initGridView() {
		mPullRefreshGridView = (PullToRefreshGridView) mRootView.findViewById(R.id.gv_content);
		mGrid = mPullRefreshGridView.getRefreshableView();
		btnToTop = (Button)mRootView.findViewById(R.id.ToTop);
		// Each refresh asks for CommentPage, which only advances when the previous response
		// reported hasNext.
		mPullRefreshGridView.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadNextPage();
			}

		});
		mGrid.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
					// When scrolling stops, the back-to-top button is shown only if the first
					// visible row is not row 0.
					case OnScrollListener.SCROLL_STATE_IDLE:
						if(mGrid.getFirstVisiblePosition() == 0){
							btnToTop.setVisibility(View.INVISIBLE);
						}
						else{
							btnToTop.setVisibility(View.VISIBLE);
						}
						break;
					case OnScrollListener.SCROLL_STATE_FLING:
					break;

					case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: // 拖动

						// Starting a drag resets the reply target to the post itself (flag 0, host
						// hint) and hides the keyboard, dropping any nested-reply target chosen
						// earlier.
						mCommentEdit.setHint(GlobalInfo.getInstance().getApplicationContext().getString(R.string.post_detail_replay_host));
						SecondeReplyData Secondedata = new SecondeReplyData();
						Secondedata.flag = 0;
						Commitview.setTag(Secondedata);
						InputMethodManager m = (InputMethodManager) getActivity().getSystemService(
								Activity.INPUT_METHOD_SERVICE);
						m.hideSoftInputFromWindow(view.getWindowToken(), 0);
						break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
								 int totalItemCount) {
			}
		});

		// Tapping any row resets the reply target and hides the keyboard, the same as starting a
		// drag.
		mGrid.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mCommentEdit.setHint(GlobalInfo.getInstance().getApplicationContext().getString(R.string.post_detail_replay_host));
				SecondeReplyData Secondedata = new SecondeReplyData();
				Secondedata.flag = 0;
				Commitview.setTag(Secondedata);
				InputMethodManager m = (InputMethodManager) getActivity().getSystemService(
						Activity.INPUT_METHOD_SERVICE);
				m.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		});

		btnToTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mGrid.setSelection(0);
				btnToTop.setVisibility(View.INVISIBLE);
			}
		});
		mGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// One column makes the grid behave as a vertical list of mixed row types.
		mGrid.setNumColumns(1);
		// The adapter starts with an empty list; updateCompositeData later hands it
		// mCompositeData.
		mGridAdapter = new VarietyTypeAdapter(getActivity(), getItemViewTypeHelperManager(), getGridData());
		// Pull-to-refresh stays off until CommentDetailCommentsReaderListener or PostErrorListener
		// turns it on after the first page request ends.
		mPullRefreshGridView.setPullToRefreshEnabled(false);
		mGrid.setAdapter(mGridAdapter);
	}

	private void loadNextPage() {
		String path;
		// With mTopicId 42, CommentPage 1, isHost false and compositor "ASC", the path is
		// "beauty/comments/42?pageNo=1&pageSize=20&isHost=false&compositor=ASC". When commentId is
		// set, "&commentId=" and its value are appended. The page size is fixed at 20.
		if (commentId == -1) {
			path = "beauty/comments/" + mTopicId + "?pageNo="
					+ this.CommentPage + "&pageSize=20&isHost=" + this.isHost
					+ "&compositor=" + this.compositor;
		} else {
			path = "beauty/comments/" + mTopicId + "?pageNo="
					+ this.CommentPage + "&pageSize=20&isHost=" + this.isHost
					+ "&compositor=" + this.compositor
					+ "&commentId=" + this.commentId;
		}
		PostRequestHelper.postJsonInfo(Request.Method.GET,
				path, new CommentDetailCommentsReaderListener(),
				null, new PostErrorListener(GlobalInfo.getInstance()
						.getApplicationContext()));

		// Set after queuing the request; the success and error listeners clear it.
		mIsLoadDataByPullRefresh = true;
	}

	/**
	 * Merges a comment page into the shown rows. Once the first page has been handled, an empty
	 * result only shows the "no more data" toast and leaves the rows untouched.
	 */
	private void updateCommentOnly(JSONObject jsonData) {
		List<ItemViewData> list = extractCommentsData(jsonData, mTopicId);
		if(list.size() == 0 && FirstIn == false) {
			String strNoMoreTips = getActivity().getString(R.string.orders_list_no_more_data);
			if (!FirstIn)
				InformationBox.getInstance().Toast(getActivity(), strNoMoreTips);
		}else{
			// Both lists are cleared before updateCompositeData because it only appends. Parsed
			// comments accumulate in mAllCommentsData across pages.
			mCompositeData.clear();
			mUnSortContentData.clear();
			mAllCommentsData.addAll(list);
			updateCompositeData();
		}
	}

	/**
	 * Picks its mode from hasNext as left by the previous response. The caller updates hasNext
	 * only after this returns. Any exception is printed, and the rows parsed so far are returned.
	 */
	private List<ItemViewData> extractCommentsData(JSONObject jsonData, int topicId){
		List<ItemViewData> list = new ArrayList<ItemViewData>();
		try {
                // hasNext false means the last page was already loaded. CommentPage did not
                // advance, so the same page is fetched again, and only entries beyond mAllCount
                // are parsed.
                if(hasNext == false){
					int count = mAllCount;
					int totalCount = jsonData.getInt("totalCount");
					if (count < totalCount){
						int Differ = totalCount -count;
						JSONArray jsonCommentsList = jsonData.getJSONArray("comments");
						// Example: mAllCount 45, totalCount 47, and the last page holds 7
						// comments. Differ is 2 and startPosition is 5, so entries 5 and 6 are
						// parsed and mAllCount becomes 47. When totalCount is not above mAllCount,
						// nothing is parsed and the list stays empty.
						int startPosition = jsonCommentsList.length() - Differ;
						updateOnlyCountCommentsNews(list, productImagePath, uploadImagePath, jsonCommentsList, mCommentDetailContentHead, mViewTypeOfContent, mCommentDetailImage618Item, mViewTypeOfInfo, mViewTypeOfVideo, mViewTypeOfPoll, mCommentDetailProduct, mCommentDetailReplyContent, topicId, startPosition);
						mAllCount += Differ;}

                }else{
					JSONArray jsonCommentsList = jsonData.getJSONArray("comments");
					// The highlighted "topComment" rows go into the same list ahead of the page's
					// comments, so they end up in mAllCommentsData.
					if (commentId != -1 )
						updateFirstCommentsNews(list, productImagePath, uploadImagePath, jsonData, mCommentDetailContentHead, mViewTypeOfContent, mCommentDetailImage618Item, mViewTypeOfInfo, mViewTypeOfVideo, mViewTypeOfPoll, mCommentDetailProduct, mCommentDetailReplyContent, topicId);
					int count = mAllCount;
					// updateCommentsNews returns the page's comment count. Adding the previous
					// count keeps mAllCount as the running total of comments consumed, e.g. 20 +
					// 20 = 40 after two full pages.
					mAllCount = updateCommentsNews(list, productImagePath, uploadImagePath, jsonCommentsList, mCommentDetailContentHead, mViewTypeOfContent, mCommentDetailImage618Item, mViewTypeOfInfo, mViewTypeOfVideo, mViewTypeOfPoll, mCommentDetailProduct, mCommentDetailReplyContent, topicId);
					mAllCount += count;
					// The server's totalCount replaces commentNum, which bounds the jump-to-floor
					// dialog.
					commentNum = jsonData.getInt("totalCount");
				}
				} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}


	/**
	 * Builds rows for comments from index count to the end of the array, in the same per-comment
	 * order as updateCommentsNews. ViewTypeOfPoll is accepted but not used.
	 */
	public static void updateOnlyCountCommentsNews(List<ItemViewData> list,
											String productImagePath, String uploadImagePath,
											JSONArray jsonArray,
											ItemViewTypeHelper CommentDetailContentHead,
											ItemViewTypeHelper ViewTypeOfContent,
											ItemViewTypeHelper CommentDetailImage618Item,
											ItemViewTypeHelper ViewTypeOfInfo,
											ItemViewTypeHelper ViewTypeOfVideo,
											ItemViewTypeHelper ViewTypeOfPoll,
											ItemViewTypeHelper CommentDetailProduct,
											ItemViewTypeHelper CommentDetailReplyContent
			, int topicId,int count) throws JSONException {
		// Per comment: head row, content row, attachments sorted by location, then one reply row.
		// A JSONException from updateNotifyUsers, such as a missing "notifyUsers" array, is not
		// caught inside and ends the whole loop.
		for (int i = count; i < jsonArray.length(); i++) {
			JSONObject jsonCommentObject = jsonArray.getJSONObject(i);
			updateContentHeadItem(list, jsonCommentObject, uploadImagePath, CommentDetailContentHead, i);
			try {
				List<ItemViewData> UnSort = new ArrayList<ItemViewData>();
				List<ItemViewData> data = new ArrayList<ItemViewData>();
				List<ItemViewData> notifyUserslist;
				// android.net.ParseException is unchecked, so the catch below handles only it.
				// JSON failures propagate to the caller.
				notifyUserslist = updateNotifyUsers(jsonCommentObject);
				ItemViewData tmpdata = updateContentData(jsonCommentObject, notifyUserslist, ViewTypeOfContent);
				data.add(tmpdata);
				List<ItemViewData> tmplist2 = updateImageData(jsonCommentObject, uploadImagePath, CommentDetailImage618Item);
				if (tmplist2 != null)
					UnSort.addAll(tmplist2);

				List<ItemViewData> tmplist = updatePostData(jsonCommentObject, uploadImagePath, ViewTypeOfInfo);
				if (tmplist != null)
					UnSort.addAll(tmplist);

				List<ItemViewData> tmplist3 = updateVideoData(jsonCommentObject, uploadImagePath, ViewTypeOfVideo);
				if (tmplist3 != null)
					UnSort.addAll(tmplist3);

				List<ItemViewData> tmplist4 = updateProduct(jsonCommentObject, productImagePath, CommentDetailProduct);
				if (tmplist4 != null)
					UnSort.addAll(tmplist4);

				// Collections.sort is stable, so attachments with equal locations keep the order
				// images, cited posts, videos, products. For example, image at 2, video at 1 and
				// product at 0 end up as product, video, image.
				if(UnSort.size() > 0){
					DataComparator Sort = new DataComparator ();
					Collections.sort(UnSort, Sort);
					data.addAll(UnSort);
				}
				list.addAll(data);

			} catch (ParseException e) {
				e.printStackTrace();
			}

			updateContentReplyItem(list, jsonCommentObject, productImagePath, uploadImagePath,CommentDetailReplyContent, topicId);

		}
	}

	/**
	 * Parses every comment in the array into rows and returns the array length. That length counts
	 * an entry even when its head or reply row failed, because those builders swallow their own
	 * errors. It is used for normal pages and, through a one-element array, for a newly posted
	 * comment.
	 */
	public static int updateCommentsNews(List<ItemViewData> list,
			String productImagePath, String uploadImagePath,
			JSONArray jsonArray,
			ItemViewTypeHelper CommentDetailContentHead,
			ItemViewTypeHelper ViewTypeOfContent,
			ItemViewTypeHelper CommentDetailImage618Item,
			ItemViewTypeHelper ViewTypeOfInfo,
			ItemViewTypeHelper ViewTypeOfVideo,
			ItemViewTypeHelper ViewTypeOfPoll,
			ItemViewTypeHelper CommentDetailProduct,
			ItemViewTypeHelper CommentDetailReplyContent
			, int topicId) throws JSONException {
		// Read before the loop, so the returned count does not depend on how many entries parsed
		// cleanly.
		int count = jsonArray.length();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonCommentObject = jsonArray.getJSONObject(i);
			updateContentHeadItem(list, jsonCommentObject, uploadImagePath, CommentDetailContentHead, i);
			try {
				List<ItemViewData> UnSort = new ArrayList<ItemViewData>();
				List<ItemViewData> data = new ArrayList<ItemViewData>();
				List<ItemViewData> notifyUserslist;
				notifyUserslist = updateNotifyUsers(jsonCommentObject);
				ItemViewData tmpdata = updateContentData(jsonCommentObject, notifyUserslist, ViewTypeOfContent);
				data.add(tmpdata);
				List<ItemViewData> tmplist2 = updateImageData(jsonCommentObject, uploadImagePath, CommentDetailImage618Item);
				if (tmplist2 != null)
					UnSort.addAll(tmplist2);

				List<ItemViewData> tmplist = updatePostData(jsonCommentObject, uploadImagePath, ViewTypeOfInfo);
				if (tmplist != null)
					UnSort.addAll(tmplist);

				List<ItemViewData> tmplist3 = updateVideoData(jsonCommentObject, uploadImagePath, ViewTypeOfVideo);
				if (tmplist3 != null)
					UnSort.addAll(tmplist3);

				List<ItemViewData> tmplist4 = updateProduct(jsonCommentObject, productImagePath, CommentDetailProduct);
				if (tmplist4 != null)
					UnSort.addAll(tmplist4);

				if(UnSort.size() > 0){
					DataComparator Sort = new DataComparator ();
					Collections.sort(UnSort, Sort);
					data.addAll(UnSort);
				}
				list.addAll(data);

			} catch (ParseException e) {
				e.printStackTrace();
			}

			updateContentReplyItem(list, jsonCommentObject, productImagePath, uploadImagePath,CommentDetailReplyContent, topicId);

		}

		return count;
	}
	
	/**
	 * Adds rows for the response's "topComment" object, the comment requested through commentId,
	 * using the same row layout as a page entry.
	 */
	public static void updateFirstCommentsNews(List<ItemViewData> list,
			String productImagePath, String uploadImagePath,
			JSONObject jsonObject,
			ItemViewTypeHelper CommentDetailContentHead,
			ItemViewTypeHelper ViewTypeOfContent,
			ItemViewTypeHelper CommentDetailImage618Item,
			ItemViewTypeHelper ViewTypeOfInfo,
			ItemViewTypeHelper ViewTypeOfVideo,
			ItemViewTypeHelper ViewTypeOfPoll,
			ItemViewTypeHelper CommentDetailProduct,
			ItemViewTypeHelper CommentDetailReplyContent
			, int topicId) throws JSONException {
		// Skipped when the key is absent, JSON null, or its text is at most one character, such as
		// an empty string.
		if (!jsonObject.isNull("topComment")
				&& jsonObject.get("topComment").toString().length() > 1) {
			JSONObject jsonCommentObject = jsonObject.getJSONObject("topComment");		
				updateContentHeadItem(list, jsonCommentObject, uploadImagePath, CommentDetailContentHead, 0);
				try {
					List<ItemViewData> UnSort = new ArrayList<ItemViewData>();
					List<ItemViewData> data = new ArrayList<ItemViewData>();
					List<ItemViewData> notifyUserslist = new ArrayList<ItemViewData>();
					notifyUserslist = updateNotifyUsers(jsonCommentObject);
					ItemViewData tmpdata = updateContentData(jsonCommentObject, notifyUserslist, ViewTypeOfContent);
					data.add(tmpdata);

					List<ItemViewData> tmplist2 = updateImageData(jsonCommentObject, uploadImagePath, CommentDetailImage618Item);
					if (tmplist2 != null)
						UnSort.addAll(tmplist2);

					List<ItemViewData> tmplist = updatePostData(jsonCommentObject, uploadImagePath, ViewTypeOfInfo);
					if (tmplist != null)
						UnSort.addAll(tmplist);

					List<ItemViewData> tmplist3 = updateVideoData(jsonCommentObject, uploadImagePath, ViewTypeOfVideo);
					if (tmplist3 != null)
						UnSort.addAll(tmplist3);

					List<ItemViewData> tmplist4 = updateProduct(jsonCommentObject, productImagePath, CommentDetailProduct);
					if (tmplist4 != null)
						UnSort.addAll(tmplist4);

					if(UnSort.size() > 0){
						DataComparator Sort = new DataComparator ();
						Collections.sort(UnSort, Sort);
						data.addAll(UnSort);
					}
					list.addAll(data);

				} catch (ParseException e) {
					e.printStackTrace();
				}

			updateContentReplyItem(list, jsonCommentObject, productImagePath, uploadImagePath,CommentDetailReplyContent, topicId);
		}
	}

	/**
	 * Builds a comment's head row with floor number, user name, grade and user id. Every caller
	 * passes uploadImagePath into the third parameter, so head pictures resolve under the upload
	 * root. Any missing key drops this row only.
	 */
	private static void updateContentHeadItem(List<ItemViewData> list,
			JSONObject obj, String productImagePath,
			ItemViewTypeHelper CommentDetailContentHead,int i){
			try {
			 
			CommentDetailContentHeadItem item = new CommentDetailContentHeadItem();
			item.mItemViewTypeHelper = CommentDetailContentHead;
			item.floor = obj.getInt("floor");
			item.ownerJsonObject = obj;
			
			JSONObject jsonPostUser = obj.getJSONObject("postUser");
			//处理用户信息
			item.userName = jsonPostUser.getString("userName");
			item.imgPath = productImagePath + "/"+ jsonPostUser.getString("headPicUrl");
			item.gradeDesc = jsonPostUser.getString("gradeDesc");
			item.id       = obj.getInt("userId");

			list.add(item);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the single row that holds a comment's likes, time and nested replies. A missing
	 * "postComments" array or any missing field drops the row, and the exception is only printed.
	 */
	private static void updateContentReplyItem(List<ItemViewData> list,
			JSONObject obj, String productImagePath,
			String uploadImagePath,
			ItemViewTypeHelper CommentContentReplyItem,int topicId) {
	
		try {
			// "postComments" must be present even when empty; its length becomes mReplyCount.
			JSONArray CommentsReplyList = obj
					.getJSONArray("postComments");

			 CommentDetailReplyContentItem Replyitem = new CommentDetailReplyContentItem();

			 Replyitem.mItemViewTypeHelper = CommentContentReplyItem;
			 Replyitem.mOwnerJsonObject = obj;

			 Replyitem.mUploadImagePath = uploadImagePath;
			 Replyitem.mProductImagePath = productImagePath;

			 List<CommentReplyItem> clist = new ArrayList <CommentReplyItem>();
			for (int j = 0; j < CommentsReplyList.length(); j++) {
				CommentReplyItem SubReplyitem = new CommentReplyItem();
				JSONObject jsonReplycommentJSONObject = CommentsReplyList.getJSONObject(j);
				//处理二级回复帖子信息
				SubReplyitem.mContent = jsonReplycommentJSONObject.getString("content");
				SubReplyitem.mParentId = jsonReplycommentJSONObject.getInt("parentId");
				SubReplyitem.mUserNameOfReplyto = jsonReplycommentJSONObject.getString("replyName");
				SubReplyitem.mPosterName = jsonReplycommentJSONObject.getString("userNick");
				SubReplyitem.mPosterId = jsonReplycommentJSONObject.getInt("userId");

				SubReplyitem.mId = jsonReplycommentJSONObject
						.getInt("id");
				clist.add(SubReplyitem);

			}
			//处理一级回复帖子信息
			Replyitem.mCommentId = obj.getInt("id");
			Replyitem.mIsLike = obj.getBoolean("click");
			Replyitem.mPraiseCount = obj.getInt("like");
			Replyitem.mReplyCount = CommentsReplyList.length();
			Replyitem.mCreateTime = obj.getLong("createTime");

			Replyitem.mSubReplyItems = clist;
			Replyitem.mTopicId = topicId;
			Replyitem.mUserId = obj.getInt("userId");
			// The comment's "parentId" is stored as mPostId, while the topicId argument fills
			// mTopicId.
			Replyitem.mPostId = obj.getInt("parentId");
			
			list.add(Replyitem);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a nested reply. A parentId of 0 addresses the top-level comment's author, read from
	 * the owner JSON; any other value addresses the chosen sub-reply's poster. Empty text shows a
	 * toast and returns before any request.
	 */
	public static void ReplySecondComments(final EditText mCommentEdit
			, final Context context, CommentDetailReplyContentItem item, int parentId,
			CommentReplyItem subReplyItem,
			ReplyHostCallback callback, int position) {
		InformationBox.getInstance().showLoadingDialog(context);
		JSONObject jsonObject = new JSONObject();
		
		try {
			
			jsonObject.put("postId", item.mTopicId);
			// postId is the post, rootId is the top-level comment being replied under, and
			// parentId is the reply being answered, or 0.
			jsonObject.put("rootId", item.mCommentId);
			jsonObject.put("parentId", parentId);
		
			String content = mCommentEdit.getText().toString();
			if (!("".equals(content)) && content != null) {
				jsonObject.put("content", content);
			} else {
				InformationBox.getInstance().Toast(
						context, GlobalInfo.getInstance().getApplicationContext()
						.getString(R.string.post_detail_replay_not_null)
				);
				InformationBox.getInstance().dismissLoadingDialog();
				return;
			}
			
			String replyName;
			int notifyUserId;
			String replyHead;
			// Only the top-level comment's author has a head picture available. For a sub-reply
			// target, replyHead is sent as an empty string.
			if (parentId == 0) {
				 notifyUserId = item.mOwnerJsonObject.getInt(("userId"));
				JSONObject Object = item.mOwnerJsonObject
						.getJSONObject("postUser");
				replyName = Object.getString("userName");
				replyHead = Object.getString("headPicUrl");
			} else {
				 notifyUserId = subReplyItem.mPosterId;
				replyName = subReplyItem.mPosterName;
				replyHead = "";
			}
			
			// 回复用户
			jsonObject.put("replyName", replyName);

			// 回复头像地址
			jsonObject.put("replyHead", replyHead);

			// 接收通知用户ID
			jsonObject.put("notifyUserId", notifyUserId);		
		}catch (JSONException e) {
			e.printStackTrace();
		}

		// A JSONException while filling the body is printed, and the request is still sent with
		// the fields set so far.
		PostRequestHelper.postJsonInfo(Request.Method.POST,
				"beauty/comment/second/add", new CommitReplyCompleteListener(
				context, callback, position), jsonObject, new ReplyErrorListener(context));

	}
	
	/**
	 * Handles the nested-reply result. On success it passes id -1 and the row position to the
	 * callback, which tells PostDetailCallback to replace that reply row instead of reloading
	 * comments.
	 */
	private static class CommitReplyCompleteListener implements Response.Listener<JSONObject> {

		private Context mContext;
		private ReplyHostCallback callback;
		private int position = -1;

		public CommitReplyCompleteListener(Context context, ReplyHostCallback callback, int position) {
			mContext = context;
			this.callback = callback;
			this.position = position;
		}

		@Override
		public void onResponse(JSONObject response) {

			try  {
					// The loading dialog shown here stays up on success until the callback
					// dismisses it. On a failure code it is dismissed after the toast.
					InformationBox.getInstance().showLoadingDialog(mContext);
					BaseCommDataParser commDataParser = new BaseCommDataParser();
					if (commDataParser.parse(response) != 0) {
						InformationBox.getInstance().Toast(
								mContext,
								mContext.getResources().getString(
										R.string.commit_data_fail)
								+ response.getString("msg"));
						InformationBox.getInstance().dismissLoadingDialog();
					} else {
						JSONObject jsonObject = response.getJSONObject("data");
						jsonObject = jsonObject.getJSONObject("comment");
						int Commentid = jsonObject.getInt("id");
						InformationBox.getInstance().Toast(
								mContext,
								mContext.getString(
										R.string.comment_edit_commit_successfully));
						// Passes the returned comment object, which updateOneContentReplyItem
						// rebuilds into a reply row for the row at position.
						callback.commit(-1, position, response.getJSONObject("data")
								.getJSONObject("comment"));
					}
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}


	}

	/**
	 * Records the follow state and sets the label. The label is hidden whenever canEdit is true,
	 * so it must run after parseData sets canEdit.
	 */
	private void changeFollow(boolean s) {
		isFollow = s;
		ImageView v = (ImageView) mRootView.findViewById(R.id.follow);
		TextView vt = (TextView) mRootView.findViewById(R.id.followText);
		if (s == true)
			vt.setText(getString(R.string.post_detail_followed));
		else
			vt.setText(getString(R.string.post_detail_follow));
		// Visibility is only ever set to INVISIBLE here, so a label hidden once stays hidden for
		// this view.
		if(canEdit == true)
			vt.setVisibility(View.INVISIBLE);
	}

	/**
	 * Fills the poster header. Any missing field stops the remaining header updates, and the
	 * exception is printed.
	 */
	private void updatePosterInfoData(JSONObject jsonData) {
		try {
			JSONObject jsonPost = jsonData.getJSONObject("post");

			JSONObject jsonPoster = jsonPost.getJSONObject("user");
			PosterInfo posterInfo = new PosterInfo();
			posterInfo.mImageUrl = jsonPoster.getString("headPicUrl");
			posterInfo.mUserName = jsonPoster.getString("nickname");
			posterInfo.mId = jsonPoster.getInt("id");
			UserId = posterInfo.mId;
			// The id is stored as the view's tag because PersonOnClickListener is static and reads
			// the user id from the clicked view.
			mUserLayout.setTag(Integer.valueOf(UserId));
			posterInfo.mGrade = jsonPoster.getString("gradeDesc");
			posterInfo.mfollowNum = jsonData.getInt("followNum");
			String imagePath = uploadImagePath +"/"+ posterInfo.mImageUrl;
			
			// showType is later sent as postType when collecting the post.
			showType = jsonPost.getString("showType");
			ImageView v = (ImageView) mRootView
					.findViewById(R.id.img_comment_item_user_icon);
			// The head image is loaded at 45 dp square, converted to pixels, with a default avatar
			// as the placeholder.
			int headIcon = GlobalInfo.getInstance().dip2px(45);
			ImageLoaderUtils.loadImage(v, imagePath, R.drawable.sd_mrtx, new Point(
					headIcon,headIcon ));

			mPoster = posterInfo;

			TextView tv = (TextView) mRootView.findViewById(R.id.tv_posterName);
			tv.setText(posterInfo.mUserName);
			tv = (TextView) mRootView.findViewById(R.id.level);
			tv.setText(posterInfo.mGrade);
			tv = (TextView) mRootView.findViewById(R.id.count);
			tv.setText("" + posterInfo.mfollowNum);
			 
			changeFollow(isFollow);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	private static ItemViewData updateContentData(JSONObject jsonData, List<ItemViewData> notifyUserslist,
			ItemViewTypeHelper mViewTypeOfValue) {
		PostDetailContentInfo postContentInfo = new PostDetailContentInfo();

		try {
				if (!jsonData.isNull("title"))
				postContentInfo.TextTitle = jsonData.getString("title");
				if (!jsonData.isNull("content"))
				postContentInfo.TextContent = jsonData.getString("content");
				// A null list means no mentions, and the style is a plain copy of the text.
				// updateNotifyUsers returns null rather than an empty list.
				if (notifyUserslist != null){
					if (notifyUserslist.size() > 0){
						for(int i = 0; i < notifyUserslist.size(); i++){
							NotifyUserInfo user = (NotifyUserInfo) notifyUserslist.get(i);					
							// Example: content "hi [12]" with user 12 named "amy" becomes "hi
							// @amy "; the span later covers "@amy" at 4 to 8.
							postContentInfo.TextContent = postContentInfo.TextContent.replace("[" + user.userId + "]", " @" + user.userNick + " ");
						}

							SpannableStringBuilder style = new SpannableStringBuilder(postContentInfo.TextContent);

							// highlight every occurrence of each mentioned nickname
							for (int i = 0; i < notifyUserslist.size(); i++) {
								NotifyUserInfo user = (NotifyUserInfo) notifyUserslist.get(i);
								String nickName = "@" + user.userNick;
								int positon = 0;
								int start = 0;
								// Searching resumes one past each match, so repeated mentions are
								// each coloured. The loop ends when indexOf returns -1.
								while (start != -1) {
									start = postContentInfo.TextContent.indexOf(nickName, positon);
									if (start != -1)
										style.setSpan(new
														ForegroundColorSpan(GlobalInfo.getInstance().getApplicationContext().getResources().getColor(R.color.text_color_purple)),
												start, start + nickName.length(),
												Spannable.SPAN_INCLUSIVE_INCLUSIVE);
									positon = start + 1;
								}
							}
							postContentInfo.style = style;
					}
				}else
					postContentInfo.style = new SpannableStringBuilder(postContentInfo.TextContent);

			// Set last, so an exception earlier in the block leaves the item without its view
			// type.
			postContentInfo.setItemViewType(mViewTypeOfValue);

		} catch (Exception e) {
			e.printStackTrace();
		}
         return postContentInfo;
	}

	/**
	 * Builds image rows from "pictures". It returns null instead of an empty list, and a failing
	 * entry stops the loop but keeps the entries before it.
	 */
	private static List<ItemViewData> updateImageData(JSONObject jsonData, String uploadImagePath,
			ItemViewTypeHelper mViewTypeOfValue) {
		List<ItemViewData> list = new ArrayList<ItemViewData>();
		try {
			JSONArray jsonPic = jsonData.getJSONArray("pictures");
			for (int i = 0; i < jsonPic.length(); i++) {
				JSONObject obj = jsonPic.getJSONObject(i);
				CommentDetailImageItem postImageInfo = new CommentDetailImageItem();
				if (!obj.isNull("description"))
				postImageInfo.content = obj.getString("description");
				
				// Picture URLs are relative and are joined under the upload root with a "/".
				postImageInfo.imgPath = uploadImagePath + "/" + obj.getString("pictureUrl");

				postImageInfo.height = obj.getInt("height");
				postImageInfo.width  = obj.getInt("width");
				postImageInfo.location = obj.getInt("location");
				postImageInfo.setItemViewType(mViewTypeOfValue);
				list.add(postImageInfo);
 			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returning null lets callers skip the list with a null check; updateCompositeData and the
		// comment builders rely on that.
		if (list.size() == 0)
			list = null;
		return list;
	}

	/**
	 * Builds rows for posts cited inside this post or comment. Every field except "like" is
	 * required, so one missing key ends the loop with the earlier entries kept.
	 */
	private static List<ItemViewData> updatePostData(JSONObject jsonData, String uploadImagePath,
			ItemViewTypeHelper mViewTypeOfValue) {
		List<ItemViewData> list = new ArrayList<ItemViewData>();

		try {
			JSONArray jsonPostInfo = jsonData.getJSONArray("postSubs");
			for (int i = 0; i < jsonPostInfo.length(); i++) {
				JSONObject jsonPostobj = jsonPostInfo.getJSONObject(i);
				PostDetailCiteInfo postInfodata = new PostDetailCiteInfo();
				postInfodata.setItemViewType(mViewTypeOfValue);

				postInfodata.location = jsonPostobj.getInt("location");
				postInfodata.DecContent = jsonPostobj.getString("description");

				postInfodata.postId = jsonPostobj.getInt("subPostId");
				postInfodata.title = jsonPostobj.getString("title");
				postInfodata.content = jsonPostobj.getString("content");
				postInfodata.createTime = jsonPostobj.getInt("createTime");
				postInfodata.userId = jsonPostobj.getInt("userId");
				postInfodata.userNick = jsonPostobj.getString("userNick");
				postInfodata.browseCount = jsonPostobj.getInt("browse");
				// optInt gives 0 when "like" is missing instead of throwing.
				postInfodata.likeCount = jsonPostobj.optInt("like");
				postInfodata.commentNum = jsonPostobj.getInt("commentNum");

				postInfodata.parentCategory = jsonPostobj.getJSONObject("category").getString("name");
				postInfodata.childCategory = jsonPostobj.getJSONObject("category").getJSONObject("parent").getString("name");

				postInfodata.userHeadUrl = jsonPostobj.getString("userHeadUrl");
				// Head URLs that already contain "http:" or "https:" are used as given. Others are relative to
				// the upload image root.
				if (!postInfodata.userHeadUrl.contains("http:") && !postInfodata.userHeadUrl.contains("https:"))
					postInfodata.userHeadUrl =  uploadImagePath + "/" + jsonPostobj.getString("userHeadUrl");
				postInfodata.isSelect = false;
				list.add(postInfodata);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (list.size() == 0)
			list = null;	
		return list;
	}

	/**
	 * Builds poll rows into the Polllist field. It is not static because it uses getString and
	 * mViewTypeOfPoll, so it only runs while the fragment is attached.
	 */
	private void updatePollData(JSONObject jsonData){
		List<ItemViewData> list = new ArrayList<ItemViewData>();
		String titlePoll = GlobalInfo.getInstance().getApplicationContext().getString(R.string.post_detail_poll_poll_title);
		String single = GlobalInfo.getInstance().getApplicationContext().getString(R.string.post_detail_poll_single);
		String checkmore = GlobalInfo.getInstance().getApplicationContext().getString(R.string.post_detail_poll_checkmore);
		try {
			JSONArray jsonPollInfo = jsonData.getJSONArray("votes");	
			for (int i = 0; i < jsonPollInfo.length(); i++) {
			  JSONObject jsonPolLobj = jsonPollInfo.getJSONObject(i);
				  PostDetailPollInfo postPolldata = new PostDetailPollInfo();
				  String selectType = jsonPolLobj.getString("selectType");
				  // "RADIO" selects the single-choice title and style false. Any other selectType
				  // is treated as multiple choice.
				  if ("RADIO".equals(selectType)) {				
					  postPolldata.style = false;
					  postPolldata.TitleString = String.format(titlePoll, single);
				  }else {	
					  postPolldata.style = true;
					  postPolldata.TitleString = String.format(titlePoll, checkmore);
				  }
				  postPolldata.PollTitle = jsonPolLobj.getString("title");
				  postPolldata.location = jsonPolLobj.getInt("location");
				  postPolldata.mItemViewTypeHelper = mViewTypeOfPoll;
				  postPolldata.Count = jsonPolLobj.getInt("voteTotal");
				  postPolldata.isPolled = jsonPolLobj.getBoolean("selected");
				  postPolldata.content = " ";
				  postPolldata.postId = jsonPolLobj.getInt("postId");
				  JSONArray ItemArray = jsonPolLobj.getJSONArray("postVoteOptions");
				  for (int j = 0; j < ItemArray.length(); j++) {
					  PostDetailPollItem PolldataItem = new PostDetailPollItem();
					  JSONObject itemObject = ItemArray.getJSONObject(j);
					  PolldataItem.name = itemObject.getInt("number") + "、" + itemObject.getString("name");
					  PolldataItem.subjectId = itemObject.getInt("subjectId");
					  PolldataItem.optionId = itemObject.getInt("id");
					  PolldataItem.optionNum = itemObject.getInt("number");
					  PolldataItem.num = itemObject.getInt("selectTotal");
					  // Share is a truncated percentage; e.g. 3 of 8 votes gives 37, not 38. A
					  // poll with zero votes gives 0 for every option, which avoids dividing by
					  // zero.
					  if (postPolldata.Count != 0)
						  PolldataItem.numofpeople = (int)((float)PolldataItem.num / (float)postPolldata.Count * 100);
					  else
						  PolldataItem.numofpeople = 0;		  
					  postPolldata.list.add(PolldataItem);
				  }
				  // selectedOptions is only set when the response has a non-null value, and it is
				  // prefixed with the localized label.
				  if(!jsonPolLobj.isNull("selectedOptions")){
					  String options = jsonPolLobj.getString("selectedOptions");
					  String person = getString(R.string.post_detail_poll_selected_person);
					  postPolldata.selectedOptions = person + options;
				  }
				  list.add(postPolldata);	
			}
			// Assigned only after every poll has parsed. An exception leaves Polllist with
			// whatever value it had before.
			if (list.size() == 0)
				Polllist = null;
			else
				Polllist = list;
		   }catch (Exception e) {
			e.printStackTrace();
		   }
	}

	/**
	 * Builds video rows from "videos"; a null return means none.
	 */
	private static List<ItemViewData> updateVideoData(JSONObject jsonData, String uploadImagePath,
			ItemViewTypeHelper mViewTypeOfValue) {
		List<ItemViewData> list = new ArrayList<ItemViewData>();
		try {
			JSONArray jsonVideo = jsonData.getJSONArray("videos");
			// A static field shared by all video items, so the root from the most recent call
			// applies to every video row.
			PostDetailVideoInfo.uploadImagePath = uploadImagePath;
			for (int i = 0; i < jsonVideo.length(); i++) {
			JSONObject obj = jsonVideo.getJSONObject(i);
			PostDetailVideoInfo postVideodata = new PostDetailVideoInfo();

			postVideodata.location = obj.getInt("location"); 
			if (!obj.isNull("description"))
			postVideodata.content = obj.getString("description");		
			// Unlike images, the cover URL is stored relative; the upload root is supplied through
			// the static field above.
			postVideodata.imgUrl = obj.getString("pictureUrl");
			postVideodata.type = obj.getString("videoType");
			postVideodata.playKey = obj.getString("playKey");
			postVideodata.postId = obj.getInt("sourcePostId");
			postVideodata.setItemViewType(mViewTypeOfValue);
			
			list.add(postVideodata);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (list.size() == 0)
			list = null;

		return list;
	}

	/**
	 * One mentioned user. userId is the number that appears between brackets in the raw content.
	 */
	public static class NotifyUserInfo extends ItemViewData {
		public int id;
		public int userId;
		public String userNick;
	}

	/**
	 * Product rows without CPS info, used for products inside comments.
	 */
	public static List<ItemViewData> updateProduct(JSONObject JsonObject, String productImagePath,
												   ItemViewTypeHelper mViewTypeOfValue) {
		return updateProduct(JsonObject, productImagePath, mViewTypeOfValue, null);
	}

	/**
	 * Builds product rows from "products". Unlike the other builders, any failure discards the
	 * whole list and returns null.
	 */
	public static List<ItemViewData> updateProduct(JSONObject JsonObject, String productImagePath,
										ItemViewTypeHelper mViewTypeOfValue, CPSInfo cpsInfo) {
		List<ItemViewData> list = null;

		try {
			JSONArray jsonProduct = null;
			jsonProduct = JsonObject.getJSONArray("products");
			
			list = new ArrayList<ItemViewData>();
		for (int i = 0; i < jsonProduct.length(); i++) {
				CommentDetailProductItem product = new CommentDetailProductItem();					
		    	JSONObject jsonsku = jsonProduct.getJSONObject(i);
				JSONObject jsonProductOBJ = jsonsku.getJSONObject("product");
			    product.location = jsonsku.getInt("location");
				if (!jsonsku.isNull("description"))
			    product.desc = jsonsku.getString("description");
				if (!jsonProductOBJ.isNull("defaultMainPic"))
			    product.imgPath = productImagePath +"/"+  jsonProductOBJ.getString("defaultMainPic");
			    // The price is an integer in cents; e.g. 12990 becomes 129.9.
			    product.price = jsonProductOBJ.getJSONObject("defaultSku").getInt("price")* 1.0f/100;
			    
			    // A missing product name is ignored, and the row is kept without one.
			    try {
			       product.productName = jsonProductOBJ.getString("name");
				}catch (Exception e) {
					}
			       product.productId = jsonProductOBJ.getInt("productId");
			       product.showType = 2;
			       //liveShow
			       product.liveShow = jsonProductOBJ.getBoolean("liveShow");
			       // Only the post's own products carry CPS info; parseData passes a new CPSInfo
			       // with the poster and topic ids.
			       product.mCPSInfo = cpsInfo;
			        
			       product.setItemViewType(mViewTypeOfValue);
			       list.add(product);	
	   }
	   if (list.size() == 0)
		   list = null;
	} catch (Exception e) {
			e.printStackTrace();
			// Ensures a partly filled list is never returned after an error.
			list = null;
		}
		return list;
	}

	/**
	 * Reads mentioned users. It throws when "notifyUsers" is missing, so callers without their own
	 * catch stop at that point.
	 */
	private static List<ItemViewData> updateNotifyUsers(JSONObject JsonObject)
			throws JSONException, ParseException {
		JSONArray jsonNo = JsonObject.getJSONArray("notifyUsers");
		List<ItemViewData> list = new ArrayList<ItemViewData>();

		for (int i = 0; i < jsonNo.length(); i++) {
			NotifyUserInfo product = new NotifyUserInfo();
			JSONObject jsonsku = jsonNo.getJSONObject(i);
			product.id = jsonsku.getInt("id");
			product.userId = jsonsku.getInt("userId");
			product.userNick = jsonsku.getString("userNick");
			list.add(product);
		}
		// Null for no mentions; updateContentData depends on this to fall back to plain text.
		if (list.size() == 0)
			list = null;
		return list;
	}

	/**
	 * Total comment count; parseData sets it from the post, then each full comment page sets it
	 * from "totalCount".
	 */
	private int commentNum;

	/**
	 * Must be called before the comment page is requested, so the request includes the comment id
	 * and its topComment is parsed.
	 */
	public void setCommentsShowTopData(int Topid) {
		commentId = Topid;
	}

	/**
	 * With id -1, resets paging and reloads comments from page 1, as the menu's sort and isHost
	 * toggles do. With any other id, the new comment in jsonObject is added to the section shown
	 * right after the post.
	 */
	public void reloadCommentsData(int id, JSONObject jsonObject) {

		// ValueOfPraiseItem and the post rows are kept; only comment data and paging counters are
		// reset before loadNextPage.
		if (id == -1) {
			FirstIn = true;
			CommentPage = 1;
			hasNext = true;
			mAllCommentsData.clear();
			mTopCommentsData.clear();
			commentId = id;
			FirstIn = true;
			mAllCount = 0;
			loadNextPage();
		} else {
			List<ItemViewData> list = new ArrayList<ItemViewData>();

			try {
				// The single new comment is wrapped in an array so updateCommentsNews can build
				// its rows.
				JSONArray jsonCommentsList = new JSONArray();
				JSONObject OBJ = jsonObject.getJSONObject("comment");
				jsonCommentsList.put(OBJ);
				updateCommentsNews(list, productImagePath,
						uploadImagePath, jsonCommentsList,
						mCommentDetailContentHead, mViewTypeOfContent, mCommentDetailImage618Item,
						mViewTypeOfInfo, mViewTypeOfVideo,mViewTypeOfPoll,
						mCommentDetailProduct, mCommentDetailReplyContent, mTopicId);

				InformationBox.getInstance().dismissLoadingDialog();

				mCompositeData.clear();
				mUnSortContentData.clear();
				// the new comment goes in front of the existing top comments
				if (mTopCommentsData.size() > 0){
					// Example: the section holds rows of comment A, and new comment B arrives; it
					// becomes B's rows followed by A's rows.
					List<ItemViewData> tmp = new ArrayList<ItemViewData>();
					for(int i = 0; i < mTopCommentsData.size(); i++){
						tmp.add(mTopCommentsData.get(i));
					}
					mTopCommentsData.clear();
					mTopCommentsData.addAll(list);
					mTopCommentsData.addAll(tmp);}
				else
					mTopCommentsData.addAll(list);
				updateCompositeData();
				// The handler re-sets the adapter and scrolls to TopCommentPositon so the new
				// comment comes into view.
				handle.sendEmptyMessage(0);

			} catch (JSONException e) {

				e.printStackTrace();
			}
		}

		// Clears the input in both branches, after a reload request as well as after a new
		// comment.
		EditText edit = (EditText) mRootView.findViewById(R.id.et_commentText);
		edit.setText("");
	}

	/**
	 * Empty starting list for the adapter until the post is parsed.
	 */
	private List<ItemViewData> getGridData() {
		List<ItemViewData> data = new ArrayList<ItemViewData>();

		return data;
	}

	/**
	 * Resets paging and all row lists before a post parse. The per-kind post lists are reassigned
	 * by parseData right after.
	 */
	private void ClearAllData() {
		hasNext = true;
		CommentPage = 1;
		mAllCount = 0;
		mCompositeData.clear();
		mUnSortContentData.clear();
		mAllCommentsData.clear();
		mTopCommentsData.clear();
	}

	/**
	 * Appends rows in this order: content row, post blocks sorted by location, praise row, then a
	 * title row, new comments and a bottom row, then paged comments. Callers clear mCompositeData
	 * and mUnSortContentData first. For example, content plus three blocks plus praise makes
	 * TopCommentPositon 5.
	 */
	private void updateCompositeData() {
		if (postContentInfo != null)
			mCompositeData.add(postContentInfo);
		if (Imagelist != null)
			mUnSortContentData.addAll(Imagelist);
		if (Videolist != null)
			mUnSortContentData.addAll(Videolist);
		if (Postlist != null)
			mUnSortContentData.addAll(Postlist);
		if (Productlist != null)
			mUnSortContentData.addAll(Productlist);
		if (Notifylist != null)
			mUnSortContentData.addAll(Notifylist);
		if (Polllist != null)
			mUnSortContentData.addAll(Polllist);
		// Blocks of every kind are sorted together, so an image at location 1 comes after a
		// product at location 0.
		if (mUnSortContentData.size() > 0) {
			DataComparator Sort = new DataComparator();
			Collections.sort(mUnSortContentData, Sort);
			mCompositeData.addAll(mUnSortContentData);
		}
		if (ValueOfPraiseItem != null)
			mCompositeData.add(ValueOfPraiseItem);

		// top comments start right after the post content
		TopCommentPositon = mCompositeData.size();
		if (mTopCommentsData.size() > 0) {
			// Title and bottom rows are plain ItemViewData instances whose helper alone decides
			// how they are drawn.
			ItemViewData title = new ItemViewData();
			ItemViewData bottom = new ItemViewData();
			title.mItemViewTypeHelper = mViewTypeOfTopCommentTitle;
			bottom.mItemViewTypeHelper = mViewTypeOfBottomCommentTitle;
			mCompositeData.add(title);
			mCompositeData.addAll(mTopCommentsData);
			mCompositeData.add(bottom);
		}
		if (mAllCommentsData.size() > 0)
			mCompositeData.addAll(mAllCommentsData);

		// The adapter gets the same list instance on every rebuild, then redraws.
		mGridAdapter.setListData(mCompositeData);
		mGridAdapter.notifyDataSetChanged();
	}

	/**
	 * "A" and any unrecognized grade, including null, give 1; "B" to "E" give 2 to 5.
	 */
	private int GradetoLv(String Grade) {
		int level = 1;
		if (!"A".equals(Grade)) {
			if ("B".equals(Grade))
				level = 2;
			else if ("C".equals(Grade))
				level = 3;
			else if ("D".equals(Grade))
				level = 4;
			else if ("E".equals(Grade))
				level = 5;
		}
		return level;
	}

	/**
	 * Builds the praise row from response-level counts and post fields. Like-avatar paths are
	 * joined under the upload root, so it must run after uploadImagePath is read.
	 */
	private void updatePraise(JSONObject jsonObject) throws JSONException, ParseException {
		CommentDetailPraiseItem praiseItem = new CommentDetailPraiseItem();
		praiseItem.mItemViewTypeHelper = mCommentDetailPraiseProduct;
		praiseItem.browse = jsonObject.getInt("browse");
		praiseItem.mReplyNumber = jsonObject.getInt("commentNum");
		praiseItem.praise = jsonObject.getJSONObject("post").getInt("like");
		List<String> likeHeadPic = new ArrayList<String>();
		if (!jsonObject.isNull("userHeadList")) {
			JSONArray jsonLikeList = jsonObject.getJSONArray("userHeadList");
			for (int i = 0; i < jsonLikeList.length(); i++) {
				likeHeadPic.add(uploadImagePath + "/" + jsonLikeList.getJSONObject(i).getString("userHeadUrl"));
			}
		}
		praiseItem.isLike = jsonObject.getBoolean("isLike");
		praiseItem.likeUserHeadPics = likeHeadPic;
		praiseItem.time = jsonObject.getJSONObject("post").getString("publishTime");
		praiseItem.commentId = jsonObject.getJSONObject("post").getInt("id");
		praiseItem.mUserId = jsonObject.getJSONObject("post").getInt("userId");
		// Copies canEdit, which parseData sets earlier in the same pass.
		praiseItem.editEnable = canEdit;
		ValueOfPraiseItem = praiseItem;
	}

	/**
	 * Parses one post response into every row list. The step order matters, and any exception
	 * stops the remaining steps; for example, a missing "domain.upload.img" means no rows are
	 * built and no comments are requested.
	 */
	private void parseData(JSONObject jsonObject) throws JSONException, ParseException {
		try {
			// Starts from empty comment lists and page 1, so a reload does not mix in the previous
			// load's rows.
			ClearAllData();
			JSONObject jsonPost = jsonObject.getJSONObject("post");
			int topicId = jsonPost.getInt("id");
			mTopicId = topicId;
			isFollow = jsonObject.getBoolean("isFollow");
			commentNum = jsonObject.getInt("commentNum");
			isCollect = jsonObject.getBoolean("isCollect");
			canEdit = jsonObject.getBoolean("canEdit");
			blvadapter.flag[0] = isCollect;
			categoryId = jsonPost.getInt("categoryId");
			// Both image roots are read before any row builder, because the builders prefix paths
			// with them.
			productImagePath = jsonObject.getString("domain.product.img");
			uploadImagePath = jsonObject.getString("domain.upload.img");
			mIsRealBuy = jsonPost.getBoolean("realBuy");
			// Sets UserId, which CPSInfo below and setPraData both use.
			updatePosterInfoData(jsonObject);
			notifyUserslist = updateNotifyUsers(jsonPost);
			postContentInfo = updateContentData(jsonPost, notifyUserslist, mViewTypeOfContent);
			Imagelist = updateImageData(jsonPost, uploadImagePath, mViewTypeOfImage);
			Videolist = updateVideoData(jsonPost, uploadImagePath, mViewTypeOfVideo);
			// Only post products get CPSInfo, built from the poster's id and this topic id.
			Productlist = updateProduct(jsonPost, productImagePath, mCommentDetailProduct,
					new CPSInfo(true, UserId, topicId));
			Postlist = updatePostData(jsonPost, uploadImagePath, mViewTypeOfInfo);
			updatePollData(jsonPost);
			updatePraise(jsonObject);
			updateCompositeData();
			// Until this runs, ReplyCommentOnClick has no topic, poster or callback.
			mReplyCommentOnClick.setPraData(mTopicId, UserId, new PostDetailCallback());
			// Requests the first comment page once the post rows are in place.
			loadNextPage();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the reply target from a row click. An empty name targets the post itself (flag 0)
	 * without showing the keyboard. Any other name targets that person (flag 1), changes the hint
	 * and opens the keyboard.
	 */
	public static class ReplyOnClick implements OnClickListener {
		private String name;
		private SecondeReplyData data = new SecondeReplyData();
		private EditText mEditText;
		private View mView;

		public ReplyOnClick(String UserNameOfReplyto, CommentDetailReplyContentItem item,
				int id,   CommentReplyItem reply,
				EditText mCommentEdit, View commitview, int position){
			name = UserNameOfReplyto;
			data.item = item;
			data.parentId = id;
			data.subReplyItem = reply;
			mEditText = mCommentEdit;
			mView = commitview;
			data.position = position;
		}
		@Override
		public void onClick(View v) {
			// The same SecondeReplyData object is reused as the tag on every click of this
			// listener.
			if ("".equals(name)) {
				mEditText.setHint(GlobalInfo.getInstance().getApplicationContext()
						.getString(R.string.post_detail_replay_host));
				data.flag = 0;
				mView.setTag(data);
			} else {
				mEditText.setHint(GlobalInfo.getInstance().getApplicationContext()
						.getString(R.string.post_detail_replay)
						+ " " + name);
				data.flag = 1;
				mView.setTag(data);
				InputMethodManager inputManager =
						(InputMethodManager) mEditText.getContext().
								getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(mEditText, 0);
			}

		}
	}

// 点击评论列表中的第二级评论的监听事件
	public static class ReplyOnListClick implements OnItemClickListener {
		/**
		 * Targets the sub-reply at the clicked list position. The row position in data comes from
		 * the constructor and is unrelated to the position argument of onItemClick.
		 */
		private SecondeReplyData data = new SecondeReplyData();
		private EditText mEditText;
		private View mView;

		public ReplyOnListClick(CommentDetailReplyContentItem item, EditText mCommentEdit, View commitview, int positon) {
			data.item = item;
			mEditText = mCommentEdit;
			mView = commitview;
			data.position = positon;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The clicked sub-reply's id becomes parentId, so the new reply is threaded under it.
			String UserNameOfReplyto = data.item.mSubReplyItems.get(position).mPosterName;
			data.parentId = data.item.mSubReplyItems.get(position).mId;
			data.subReplyItem = data.item.mSubReplyItems.get(position);

			mEditText.setHint(GlobalInfo.getInstance().getApplicationContext()
					.getString(R.string.post_detail_replay)
					+ " " + UserNameOfReplyto);
			data.flag = 1;
			mView.setTag(data);
			InputMethodManager inputManager =
					(InputMethodManager) mEditText.getContext().
							getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.showSoftInput(mEditText, 0);
		}
	}

	/**
	 * Reply target stored as the commit view's tag.
	 */
	public static class SecondeReplyData {
		public CommentDetailReplyContentItem item;
		public int parentId;
		/**
		 * 0 posts a top-level comment on the post; 1 sends a nested reply through
		 * ReplySecondComments.
		 */
		public int flag = 0;
		public CommentReplyItem subReplyItem;
		/**
		 * Row index in mCompositeData that PostDetailCallback replaces after a nested reply; -1
		 * when no row is set.
		 */
		public int position = -1;
	}

	/**
	 * Created with the default constructor, so it runs on the thread that constructs the fragment.
	 * Re-setting the adapter before setSelection makes the jump to TopCommentPositon take effect.
	 */
	private Handler handle = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			mGrid.setAdapter(mGridAdapter);
			mGrid.setSelection(TopCommentPositon);
		}
	};

	/**
	 * Menu for the "more" popup with six fixed entries. flag[position] switches that row to its
	 * alternate text and icon.
	 */
	public static class BlvAdapter extends BaseAdapter {
		public String[] Category = {
				GlobalInfo.getInstance().getApplicationContext().getString(R.string.post_detail_more_item1),
				GlobalInfo.getInstance().getApplicationContext().getString(R.string.post_detail_more_item2),
				GlobalInfo.getInstance().getApplicationContext().getString(R.string.post_detail_more_item3),
				GlobalInfo.getInstance().getApplicationContext().getString(R.string.post_detail_more_item4),
				GlobalInfo.getInstance().getApplicationContext().getString(R.string.post_detail_more_item5),
				GlobalInfo.getInstance().getApplicationContext().getString(R.string.post_detail_more_item6) };
		public String[] Category_2 = {
				GlobalInfo.getInstance().getApplicationContext().getString(R.string.post_detail_more_item1),
				GlobalInfo.getInstance().getApplicationContext().getString(R.string.post_detail_more_item2),
				GlobalInfo.getInstance().getApplicationContext().getString(R.string.post_detail_more_item3_2),
				GlobalInfo.getInstance().getApplicationContext().getString(R.string.post_detail_more_item4),
				GlobalInfo.getInstance().getApplicationContext().getString(R.string.post_detail_more_item5_2),
				GlobalInfo.getInstance().getApplicationContext().getString(R.string.post_detail_more_item6) };
		public int[] CategoryIcon = { R.drawable.shouchang, R.drawable.fengxiang,
				R.drawable.louzhu, R.drawable.zhida, R.drawable.daonxu, R.drawable.jubao };
		public int[] CategoryIcon_2 = { R.drawable.yishouchang, R.drawable.fengxiang,
				R.drawable.quanbu, R.drawable.zhida, R.drawable.sunxu, R.drawable.jubao };
		/**
		 * flag[0] mirrors isCollect, flag[2] mirrors isHost, and flag[4] is true when compositor
		 * is "DESC". The other entries stay false.
		 */
		public boolean[] flag = { false, false, false, false, false, false };
		private LayoutInflater mInflater;

		public BlvAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return Category.length;
		}

		@Override
		public Object getItem(int arg0) {
			return 0;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.post_more_blv_item, null);
				holder = new ViewHolder();
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.text = (TextView) convertView.findViewById(R.id.text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Both text and icon are reset on every call, so recycled rows never keep another
			// position's set.
			if (flag[position] == true) {
				holder.img.setBackgroundResource(CategoryIcon_2[position]);
				holder.text.setText(Category_2[position]);
			} else {
				holder.img.setBackgroundResource(CategoryIcon[position]);
				holder.text.setText(Category[position]);
			}
			return convertView;
		}

		public final class ViewHolder {
			public ImageView img;
			public TextView text;
		}
	}

	/**
	 * Submits a comment composed in ReleasePostFragment, opened through
	 * PickImageButtonOnClickListener. On success the comment is added to the section right after
	 * the post, and the composer's activity is finished.
	 */
	private class PushCommitCallBack implements CommitPostCallback {

		@Override
		public void commit(JSONObject jsonObject, final BaseFragment baseFragment) {
			try {
				jsonObject.put("parentId", mTopicId);
				jsonObject.put("notifyUserId", UserId);	
				// parentId is the topic and notifyUserId is the poster, as in the plain comment
				// path.
				PostRequestHelper.postJsonInfo(Request.Method.POST, "/beauty/comment/add",
					new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject json) {
						try {
							BaseCommDataParser commDataParser = new BaseCommDataParser();
							if (commDataParser.parse(json) != 0) {
								commDataParser.getErrorCode();
								InformationBox.getInstance().Toast(getActivity(), commDataParser.getMessage());
							} else {
								// Success needs both a zero parse result and apiCode 1200;
								// otherwise the server's message is shown.
								if (json.getInt("apiCode") == 1200) {
									InformationBox.getInstance().Toast(
											getActivity(),getString(R.string.post_detail_push_comments_success));
									InformationBox.getInstance().showLoadingDialog(getActivity());
									int Commentid = json.getJSONObject("data").getJSONObject("comment").getInt("id");
									// Shows the new comment here before the composer closes.
									reloadCommentsData(Commentid, json.getJSONObject("data"));
									// Runs before the optional animation, whose failure is
									// reported separately and does not undo the finish.
									baseFragment.getActivity().finish();
									try{
										boolean isShowAnim = json.getJSONObject("data").getBoolean("addPayPoint");
										if(isShowAnim){
											showPointAnimation("CREATE_COMMENT", getString(R.string.post_detail_reply_post), getActivity());
										}
									}catch (Exception e){
										e.printStackTrace();
										CrashReport.postCatchedException(e);
									}
								}else {
									InformationBox.getInstance().Toast(getActivity(), json.getString("msg"));
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, jsonObject);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}
	/**
	 * Loads the points table asynchronously; the animation plays only when the given type is worth
	 * more than zero points.
	 */
	public static void showPointAnimation(final String type, final String name, final Context context){
		final PayPointsDataCache pointsCache = PayPointsDataCache.getInstance();
		pointsCache.getPayPoints(new PayPointsDataCache.LoadPayPointsDataCallback() {
			@Override
			public void loadSuccess(List<PayPointsDataCache.PayPointItemData> pointList) {
				// Looked up inside the callback, after the points table has loaded.
				int points = pointsCache.getPayPointByType(type);
				if(points > 0)
					ReleasePostFragment.showPointAnimation(context, points, name);
			}
		}, context);
	}

	/**
	 * id is a new top-level comment's id. When id is -1, position names the reply row to rebuild
	 * from obj.
	 */
	public interface ReplyHostCallback {
		void commit(int id, int position, JSONObject obj);
	}

	/**
	 * Plays the points animation when the result says points were added, then applies the result
	 * to the rows.
	 */
	public class PostDetailCallback implements ReplyHostCallback {

		@Override
		public void commit(int id, int position, JSONObject obj) {
			try {
				boolean isShowAnim = obj.getBoolean("addPayPoint");
				if(isShowAnim){
					showPointAnimation("CREATE_COMMENT", getString(R.string.post_detail_reply_post), getActivity());
				}
			} catch (Exception e){
				e.printStackTrace();
			}
			// A real id means a new top-level comment, handled by reloadCommentsData. -1 means a
			// nested reply changed an existing row.
			if(id != -1){
				reloadCommentsData(id, obj);
			}
			else{
			CommentDetailReplyContentItem newItem = (CommentDetailReplyContentItem) updateOneContentReplyItem(obj, productImagePath, uploadImagePath, mCommentDetailReplyContent, mTopicId);
			// position must be a valid index in mCompositeData, as set in the row's
			// SecondeReplyData.
			ItemViewData oldItem = mCompositeData.get(position);
			// The new row also replaces the old one in the source lists, so the next
			// updateCompositeData rebuild keeps it.
			replaceItem(mAllCommentsData, oldItem, newItem);
			replaceItem(mTopCommentsData, oldItem, newItem);
			mCompositeData.set(position, newItem);
			mGridAdapter.notifyDataSetChanged();
			EditText Edit = (EditText) mRootView.findViewById(R.id.et_commentText);
			Edit.setText("");
			InformationBox.getInstance().dismissLoadingDialog();}
		}
	}

	/**
	 * Puts newItem in oldItem's place in a list that the shown rows are rebuilt from, where the list
	 * holds it.
	 */
	public static void replaceItem(List<ItemViewData> list, ItemViewData oldItem, ItemViewData newItem) {
		int index = list.indexOf(oldItem);
		// When oldItem is not in the list, for example a reply row that exists in only one of the
		// two lists, nothing changes.
		if (index >= 0)
			list.set(index, newItem);
	}

	/**
	 * Same parsing as updateContentReplyItem but returns the row. On failure it returns the partly
	 * filled item instead of nothing.
	 */
	public static ItemViewData updateOneContentReplyItem(JSONObject obj, String productImagePath,
														  String uploadImagePath,
														  ItemViewTypeHelper CommentContentReplyItem,int topicId) {
		CommentDetailReplyContentItem Replyitem = new CommentDetailReplyContentItem();
		try {
			JSONArray CommentsReplyList = obj
					.getJSONArray("postComments");

			Replyitem.mItemViewTypeHelper = CommentContentReplyItem;
			Replyitem.mOwnerJsonObject = obj;

			Replyitem.mUploadImagePath = uploadImagePath;
			Replyitem.mProductImagePath = productImagePath;

			List<CommentReplyItem> clist = new ArrayList<CommentReplyItem>();
			for (int j = 0; j < CommentsReplyList.length(); j++) {
				CommentReplyItem SubReplyitem = new CommentReplyItem();
				JSONObject jsonReplycommentJSONObject = CommentsReplyList.getJSONObject(j);
				//处理二级回复帖子信息
				SubReplyitem.mContent = jsonReplycommentJSONObject.getString("content");
				SubReplyitem.mParentId = jsonReplycommentJSONObject.getInt("parentId");
				SubReplyitem.mUserNameOfReplyto = jsonReplycommentJSONObject.getString("replyName");
				SubReplyitem.mPosterName = jsonReplycommentJSONObject.getString("userNick");
				SubReplyitem.mPosterId = jsonReplycommentJSONObject.getInt("userId");

				SubReplyitem.mId = jsonReplycommentJSONObject
				.getInt("id");
				clist.add(SubReplyitem);
			}
			//处理一级回复帖子信息
			Replyitem.mCommentId = obj.getInt("id");
			Replyitem.mIsLike = obj.getBoolean("click");
			Replyitem.mPraiseCount = obj.getInt("like");
			Replyitem.mReplyCount = CommentsReplyList.length();
			Replyitem.mCreateTime = obj.getLong("createTime");

			Replyitem.mSubReplyItems = clist;
			Replyitem.mTopicId = topicId;
			Replyitem.mUserId = obj.getInt("userId");
			Replyitem.mPostId = obj.getInt("parentId");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Never null; fields missing from obj keep their defaults.
		return Replyitem;
	}

	/**
	 * Commit button handler. It dispatches on the SecondeReplyData tag; parseData must have called
	 * setPraData first so the topic, poster and callback are set.
	 */
	public static class ReplyCommentOnClick implements OnClickListener {

		private EditText mCommentEdit = null;
		private int mTopicId;
		private int mUserId;
		private  ReplyHostCallback callback;

		public ReplyCommentOnClick(EditText CommentEdit) {
			this.mCommentEdit = CommentEdit;
		}

		/**
		 * Called once per post parse with the current topic and poster ids and the callback that
		 * applies results.
		 */
		public void setPraData(int TopicId, int UserId, ReplyHostCallback replyHostCallback) {
			callback = replyHostCallback;
			mTopicId = TopicId;
			mUserId = UserId;
		}

		@Override
		public void onClick(View v) {
			SecondeReplyData data = (SecondeReplyData) v.getTag();
			if (data != null) {
				// Flag 1 delegates to ReplySecondComments with the stored target and row position;
				// flag 0 posts a top-level comment.
				if (data.flag == 1) {
					ReplySecondComments(mCommentEdit, v.getContext(), data.item,
							data.parentId, data.subReplyItem, callback, data.position);
				} else {
					final Context context = v.getContext();
					JSONObject jsonObject = new JSONObject();
					try {
						String content = mCommentEdit.getText().toString();
						if (!("".equals(content)) && content != null) {
							jsonObject.put("content", content);
						} else {
							InformationBox.getInstance().
									Toast(v.getContext(),
										GlobalInfo.getInstance().getApplicationContext()
									.getString(R.string.post_detail_replay_not_null));
							// Empty text returns before the loading dialog is shown, so there is
							// nothing to dismiss.
							return;
						}

						jsonObject.put("parentId", mTopicId);
						jsonObject.put("notifyUserId", mUserId);
						InformationBox.getInstance().showLoadingDialog(context);
						PostRequestHelper.postJsonInfo(Request.Method.POST, "/beauty/comment/add",
								new Response.Listener<JSONObject>() {

									@Override
									public void onResponse(JSONObject json) {
										try {
											BaseCommDataParser commDataParser = new BaseCommDataParser();
											if (commDataParser.parse(json) != 0) {
												// 解析出现异常，显示提示信息
												commDataParser.getErrorCode();
												InformationBox.getInstance().Toast( context, commDataParser.getMessage());
											} else {
												// Success needs apiCode 1200 as well as a zero parse
												// result.
												if (json.getInt("apiCode") == 1200) {
													InformationBox.getInstance().Toast(
														context,context.getString(R.string.post_detail_push_comments_success));
													InformationBox.getInstance().showLoadingDialog(context);
													int Commentid = json.getJSONObject("data")
															.getJSONObject("comment").getInt("id");
													// Passes the new comment id with position -1, so the
													// callback adds the comment instead of replacing a
													// row.
													callback.commit(Commentid, -1, json.getJSONObject("data"));
												} else {
													InformationBox.getInstance().Toast(context, json.getString("msg"));
												}
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}, jsonObject, new ReplyErrorListener(
										context));

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

	}
	/**
	 * Both are sent as query parameters on every comment page request; the menu toggles them and
	 * then reloads from page 1.
	 */
	private boolean isHost = false;
	/**
	 * "ASC" or "DESC"; menu item 4 switches between them.
	 */
	private String compositor = "ASC";

	/**
	 * Handles each comment page. Every outcome ends the refresh state and re-enables
	 * pull-to-refresh.
	 */
	public class CommentDetailCommentsReaderListener implements
			Response.Listener<JSONObject> {

		@Override
		public void onResponse(JSONObject response) {
			BaseCommDataParser bcdp = new BaseCommDataParser();
			if (bcdp.parse(response) != 0) {
				InformationBox.getInstance().Toast(getActivity(), bcdp.getMessage());
				mIsLoadDataByPullRefresh = false;
				mPullRefreshGridView.onRefreshComplete();
				InformationBox.getInstance().dismissLoadingDialog();
				mPullRefreshGridView.setPullToRefreshEnabled(true);
			} else {
				JSONObject json;
				try {
					json = response.getJSONObject("data");
					// Must run before hasNext is overwritten, because extractCommentsData picks
					// its mode from the previous value.
					updateCommentOnly(json);
					hasNext = json.getBoolean("hasNext");
					InformationBox.getInstance().dismissLoadingDialog();
					// The page number advances only while more pages remain; otherwise the next
					// pull asks for the same last page.
					if (hasNext == true)
						CommentPage += 1;

					if (FirstIn == true)
					{
						// The highlighted comment is requested once: commentId returns to -1 and
						// the grid scrolls to the new-comment section.
						if (commentId != -1) {
							commentId = -1;
							handle.sendEmptyMessage(0);
						}
					}
					mIsLoadDataByPullRefresh = false;
					mPullRefreshGridView.onRefreshComplete();
					// FirstIn is cleared only after a successful parse, so an exception keeps
					// first-load behaviour for the next page.
					mPullRefreshGridView.setPullToRefreshEnabled(true);
					FirstIn = false;

				} catch (Exception e) {
					e.printStackTrace();
					mIsLoadDataByPullRefresh = false;
					mPullRefreshGridView.onRefreshComplete();
					mPullRefreshGridView.setPullToRefreshEnabled(true);
					InformationBox.getInstance().dismissLoadingDialog();
				}
			}
		}
	}

	/**
	 * Static so the static ReplySecondComments and ReplyCommentOnClick can use it; it adds closing
	 * the loading dialog to the base handling.
	 */
	public static class ReplyErrorListener extends VolleyResponseErrorListener {

		public ReplyErrorListener(Context cont) {
			super(cont);
		}

		@Override
		public void onErrorResponse(VolleyError arg0) {
			super.onErrorResponse(arg0);
			InformationBox.getInstance().dismissLoadingDialog();
		}
	}

	/**
	 * Also ends the pull-to-refresh state, so a failed page request does not leave the grid stuck
	 * refreshing.
	 */
	public class PostErrorListener extends VolleyResponseErrorListener {

		public PostErrorListener(Context cont) {
			super(cont);
		}

		@Override
		public void onErrorResponse(VolleyError arg0) {
			super.onErrorResponse(arg0);
			// Guarded because the grid may not exist yet when the error arrives.
			if (mPullRefreshGridView != null) {
				mIsLoadDataByPullRefresh = false;
				mPullRefreshGridView.onRefreshComplete();
				mPullRefreshGridView.setPullToRefreshEnabled(true);
			}
			InformationBox.getInstance().dismissLoadingDialog();
		}
	}

	/**
	 * Submits an edited post. It finds the live fragment through the cache and sends nothing when
	 * none is registered.
	 */
	public static class EditCallBack implements CommitPostCallback {
		private Context context;

		public EditCallBack(Context context) {
			this.context = context;
		}

		@Override
		public void commit(JSONObject jsonObject, final BaseFragment baseFragment) {
			try {
				final PostDetailDataCache cache = PostDetailDataCache.getInstance();
				PostDetailFragment thiz = (PostDetailFragment) cache.getFragment();
				// The post id and poster id come from the registered fragment, not from this
				// callback.
				if (null != thiz) {
					jsonObject.put("id", thiz.mTopicId);
					jsonObject.put("notifyUserId", thiz.UserId);
					PostRequestHelper.postJsonInfo(Request.Method.POST,
							"beauty/post/edit",
							new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject json) {
									try {
										// Only apiCode is checked here; BaseCommDataParser is not
										// used.
										int reply = json.getInt("apiCode");
										if (reply == 1200) {
											InformationBox.getInstance().Toast(context,
													context.getString(R.string.post_detail_push_edit_success));
											InformationBox.getInstance().showLoadingDialog(context);
											// A forced reload re-runs parseData through
											// PostDetailReaderListener, so the edited content
											// replaces every row.
											cache.forceReload();
											cache.updateUIInfo(context);
											baseFragment.getActivity().finish();
										} else {
											InformationBox.getInstance().Toast(context, json.getString("msg"));
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}, jsonObject);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Handles a poll vote result. On success it reloads the whole post so the vote counts refresh.
	 */
	public static  class PollInfoReaderListener implements  Response.Listener<JSONObject> {
		@Override
		public void onResponse(JSONObject response) {
			Debuger.printfLog("PollInfoReaderListener::onResponse");
			PostDetailFragment thiz = (PostDetailFragment) PostDetailDataCache.getInstance().getFragment();
			PostDetailDataCache cache = PostDetailDataCache.getInstance();
			// Returns silently when no fragment is registered.
			if(null == thiz)
				return;
		    BaseCommDataParser bcdp = new BaseCommDataParser();
		    if(bcdp.parse(response) != 0){
		     	int code = bcdp.getErrorCode();
				InformationBox.getInstance().Toast(thiz.getActivity(), bcdp.getMessage());
		    } else {
       			// Setting FirstIn makes the reload behave like a first load, so the comment page
       			// after it gives no "no more data" toast.
       			thiz.FirstIn = true;
		   		cache.forceReload();
                cache.updateUIInfo(thiz.getActivity());
		    }
		}
	}
	
	/**
	 * Receives the parsed post from the page reader and passes it to the registered fragment.
	 */
	public static class PostDetailReaderListener extends
		InfoReaderListener {
		public PostDetailReaderListener(PageInfoReader reader,
				DataParser dataParser) {
			super(reader, dataParser);
		}

		@Override
		public int updateUIInfo(DataParser parser) {
			// 1 when no fragment is registered, 2 when the response failed, 0 on success even if
			// parseData threw.
			int result = 1;
			Debuger.Assert(parser.mInfoStaus == DataParser.INFO_STATUS_PARSED);
			Debuger.printfLog("OrderFillingReaderListener::updateUIInfo");
			PostDetailFragment thiz = (PostDetailFragment) PostDetailDataCache
					.getInstance().getFragment();
			if (null != thiz) {
				BaseCommDataParser bcdp = (BaseCommDataParser) parser;
				if (!bcdp.isSuccessed()) {
					InformationBox.getInstance().dismissLoadingDialog();
					result = 2;
				} else {
					try {
						JSONObject json = bcdp.getJsonData();
						// Stored before parsing, so the edit and pick-image buttons get the raw
						// post even if parseData fails.
						EditJSONObject = json;
						thiz.parseData(json);
						InformationBox.getInstance().dismissLoadingDialog();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Reached after the catch, so a parse exception still reports 0.
					result = 0;
				}
			}
			return result;
		}

	}

	/**
	 * Opens the "more" popup under the title view.
	 */
	public class MoreOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			blv.showAsDropDown(Titleview ,0,0);
			// Focusable and outside-touchable let a tap outside or the back key dismiss the popup.
			blv.setFocusable(true);
			blv.setOutsideTouchable(true);
			blv.update();
		}
	}

	/**
	 * Follows or unfollows the poster based on isFollow. The JSON object built here is not sent;
	 * the user id goes in the query string.
	 */
	public class FollowOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			JSONObject object = new JSONObject();
			try {
				object.put("userId", UserId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The request only flips the state. changeFollow runs in the response listeners after
			// the server confirms.
			if (isFollow == false)
				PostRequestHelper.postJsonInfo(Request.Method.GET,
					"beauty/user/follow/add" + "?userId=" + UserId, new AddFollowListener(), null);
			else
				PostRequestHelper.postJsonInfo(Request.Method.GET,
					"beauty/user/follow/cancel" + "?userId=" + UserId, new CancelFollowListener(), null);

		}

	}

	/**
	 * On success the label switches to the unfollowed text and isFollow becomes false.
	 */
	public class CancelFollowListener implements Response.Listener<JSONObject> {
		@Override
		public void onResponse(JSONObject response) {
			BaseCommDataParser commentDataParser = new BaseCommDataParser();
			if (commentDataParser.parse(response) != 0) {
				int code = commentDataParser.getErrorCode();
				InformationBox.getInstance().Toast(getActivity(), commentDataParser.getMessage());
			} else {
				InformationBox.getInstance().Toast(getActivity(),
						getString(R.string.post_detail_follow_cancel));
				changeFollow(false);
			}
		}

	}

	/**
	 * On success the label switches to the followed text and isFollow becomes true.
	 */
	public class AddFollowListener implements Response.Listener<JSONObject> {
		@Override
		public void onResponse(JSONObject response) {
			BaseCommDataParser commentDataParser = new BaseCommDataParser();
			if (commentDataParser.parse(response) != 0) {
				int code = commentDataParser.getErrorCode();
				InformationBox.getInstance().Toast(getActivity(), commentDataParser.getMessage());
			} else {
				InformationBox.getInstance().Toast(getActivity(),
						getString(R.string.post_detail_follow_success));
				changeFollow(true);
			}
		}

	}

	/**
	 * Menu rows by position: 0 collect toggle, 1 share, 2 isHost toggle, 3 jump dialog, 4 sort
	 * toggle, 5 report. The popup is dismissed after any choice.
	 */
	public class MoreItemOnClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			TextView tv = (TextView) view.findViewById(R.id.text);
			switch (position) {
			// isCollect picks cancel or add; CollectSuccessListener flips it only after success,
			// so a failed request leaves the state as it was.
			case 0:
				if (isCollect == true) {
					InformationBox.getInstance().showLoadingDialog(mRootView.getContext());
					PostRequestHelper.postJsonInfo(Request.Method.GET,
							"beauty/post/collect/cancel" + "?postId=" + mTopicId,
							new CollectSuccessListener(false), null,
							new PostErrorListener(mRootView.getContext()));
				} else {
					InformationBox.getInstance().showLoadingDialog(mRootView.getContext());
					PostRequestHelper.postJsonInfo(Request.Method.GET,
							"beauty/post/collect/add" + "?postId=" + mTopicId + "&postType=" + showType,
							new CollectSuccessListener(true), null,
							new PostErrorListener(mRootView.getContext()));
				}
				break;
			// The share data comes from the server; ShareSuccessListener builds and opens the
			// share.
			case 1:
				InformationBox.getInstance().showLoadingDialog(mRootView.getContext());
				PostRequestHelper.postJsonInfo(Request.Method.GET, "/beauty/post/share/" + mTopicId,
						new ShareSuccessListener(), null,
						new PostErrorListener(mRootView.getContext()));
				break;
			// The tapped row's text is changed directly; flag[2] keeps redrawn rows consistent.
			case 2:
				if (isHost == true) {
					InformationBox.getInstance().showLoadingDialog(mRootView.getContext());
					isHost = false;
					tv.setText(getString(R.string.post_detail_more_item3));
				}
				else {
					InformationBox.getInstance().showLoadingDialog(mRootView.getContext());
					isHost = true;
					tv.setText(getString(R.string.post_detail_more_item3_2));
				}
				blvadapter.flag[2] = isHost;
				// The loading dialog shown above is dismissed when the first reloaded comment page
				// arrives or fails.
				reloadCommentsData(-1, null);
				break;
			case 3:
				showDialog();
				break;
			// Switches the comment order and reloads from page 1 with the new compositor.
			case 4:
				InformationBox.getInstance().showLoadingDialog(mRootView.getContext());
				if ("ASC".equals(compositor)) {
					compositor = "DESC";
					tv.setText(getString(R.string.post_detail_more_item5));
					blvadapter.flag[4] = true;
				}
				else {
					compositor = "ASC";
					tv.setText(getString(R.string.post_detail_more_item5_2));
					blvadapter.flag[4] = false;
				}
				reloadCommentsData(-1, null);
				break;
			// Fetches the report categories first; ReportListener lets the user pick one.
			case 5:
				InformationBox.getInstance().showLoadingDialog(mRootView.getContext());
				PostRequestHelper.postJsonInfo(Request.Method.GET,
						"beauty/listReportType",
						new ReportListener(), null,
						new PostErrorListener(mRootView.getContext()));
				break;
			}
			blv.dismiss();
		}
	}

	/**
	 * Builds a dialog from the report types. The index picked selects both the label and the
	 * matching reportTypeId.
	 */
	public class ReportListener implements Response.Listener<JSONObject> {
		@Override
		public void onResponse(JSONObject response) {
			InformationBox.getInstance().dismissLoadingDialog();
			BaseCommDataParser commentDataParser = new BaseCommDataParser();
			if (commentDataParser.parse(response) != 0) {
				int code = commentDataParser.getErrorCode();
				InformationBox.getInstance().Toast(getActivity(), commentDataParser.getMessage());
			} else {
				try {
					JSONObject json = commentDataParser.getJsonData();
					JSONArray Array = json.getJSONArray("types");
					final CharSequence[] items = new CharSequence[Array.length()];
					final int[] reportTypeId = new int[Array.length()];
					// items and reportTypeId are filled in parallel, so index i in one matches
					// index i in the other.
					for (int i = 0; i < items.length; i++) {
						JSONObject object = Array.getJSONObject(i);
						items[i] = object.getString("name");
						reportTypeId[i] = object.getInt("id");
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(getString(R.string.post_detail_more_item6));
					builder.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							items[which].toString();
							JSONObject object = new JSONObject();
							try {
								object.put("postId", mTopicId);
								object.put("reportTypeId", reportTypeId[which]);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							InformationBox.getInstance().showLoadingDialog(getActivity());
							PostRequestHelper.postJsonInfo(Request.Method.POST,
									"beauty/postReport",
									new ReportSuccessListener(), object,
									new PostErrorListener(mRootView.getContext()));
						}
					});
					builder.setNegativeButton(getString(R.string.app_cancel), null);
					builder.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Collect is the requested state; it is written to isCollect and flag[0] only on success.
	 */
	public class CollectSuccessListener implements Response.Listener<JSONObject> {
		private boolean Collect;

		public CollectSuccessListener(boolean b) {
			Collect = b;
		}

		@Override
		public void onResponse(JSONObject response) {
			InformationBox.getInstance().dismissLoadingDialog();
			BaseCommDataParser commentDataParser = new BaseCommDataParser();
			if (commentDataParser.parse(response) != 0) {
				int code = commentDataParser.getErrorCode();
				InformationBox.getInstance().Toast(getActivity(), commentDataParser.getMessage());
			} else {
				if (Collect == true) {
					InformationBox.getInstance().Toast(getActivity(),
							getString(R.string.post_detail_collected_success));
					// Keeping isCollect in step makes the next tap of row 0 send the opposite
					// request.
					isCollect = Collect;
					blvadapter.flag[0] = Collect;
				}
				else {
					InformationBox.getInstance().Toast(getActivity(),
							getString(R.string.post_detail_collected_cancel));
					isCollect = Collect;
					blvadapter.flag[0] = Collect;
				}				
			}
		}
	}

	/**
	 * Builds share content from the server's share data and opens the share UI.
	 */
	public class ShareSuccessListener implements Response.Listener<JSONObject> {
		@Override
		public void onResponse(JSONObject response) {
			InformationBox.getInstance().dismissLoadingDialog();
			BaseCommDataParser commentDataParser = new BaseCommDataParser();
			if (commentDataParser.parse(response) != 0) {
				InformationBox.getInstance().Toast(getActivity(), commentDataParser.getMessage());
			} else {
				try {
					JSONObject json = response.getJSONObject("data");
					String pictureUrl;
					// A non-empty cover is joined under the upload root; otherwise defaultCover is
					// used as given.
					if (!json.isNull("coverPicUrl") && !"".equals(json.getString("coverPicUrl")))
						pictureUrl = json.getString("domain.upload.img") + "/" + json.getString("coverPicUrl");
					else
						pictureUrl = json.getString("defaultCover");
					String shareUrl = json.getString("shareUrl");
					if("".equals(shareUrl))
						shareUrl = "www.shop.example";
					String title = json.getString("title");
					String content = json.getString("content");

					JSONArray array = json.getJSONArray("notifyUsers");
					List<ItemViewData> list = new ArrayList<ItemViewData>();
					for (int i = 0; i < array.length(); i++) {
						NotifyUserInfo user = new NotifyUserInfo();
						JSONObject object = array.getJSONObject(i);
						user.id = object.getInt("id");
						user.userId = object.getInt("userId");
						user.userNick = object.getString("userNick");
						list.add(user);
					}

					if(list.size() != 0){
						for(int i = 0; i < list.size(); i++){
							NotifyUserInfo user = (NotifyUserInfo)list.get(i);
							// Unlike updateContentData, no spaces are added around the mention;
							// e.g. "[7] nice" with nick "bo" becomes "@bo nice".
							content = content.replace("[" + user.userId + "]", "@" + user.userNick);
						}
					}

					String awardText = "";
					// mIsRealBuy from parseData chooses which share layout is used.
					if(mIsRealBuy)
						ShareSDKUtils.shareCommentDetail(getActivity(), title, pictureUrl, content, shareUrl, awardText);
					else
						ShareSDKUtils.sharePostDetail(getActivity(), title, pictureUrl, content, shareUrl, awardText);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Dismisses the loading dialog and shows success or the server's message for a report.
	 */
	public class ReportSuccessListener implements Response.Listener<JSONObject> {
		@Override
		public void onResponse(JSONObject response) {
			InformationBox.getInstance().dismissLoadingDialog();
			BaseCommDataParser commentDataParser = new BaseCommDataParser();
			if (commentDataParser.parse(response) != 0) {
				int code = commentDataParser.getErrorCode();
				InformationBox.getInstance().Toast(getActivity(), commentDataParser.getMessage());
			} else {
				InformationBox.getInstance().Toast(getActivity(),
						getString(R.string.post_detail_report_success));
			}
		}

	}

	/**
	 * Opens ReleasePostFragment with status 2, the post JSON and PushCommitCallBack to compose a
	 * comment.
	 */
	public class PickImageButtonOnClickListener implements OnClickListener {
		public PickImageButtonOnClickListener() {
		}

		@Override
		public void onClick(View arg0) {
			ReleasePostFragment releasePostFragment = new ReleasePostFragment();
			releasePostFragment.setCommitPostCallback(commitCallBack);
			Bundle bundle = new Bundle();
			// Does nothing until a post has loaded and EditJSONObject is set.
			if (EditJSONObject == null)
				return;
			bundle.putInt("status", 2);
			bundle.putString("data", EditJSONObject.toString());
			bundle.putString("title",arg0.getResources().getString(R.string.post_detail_replay_host));
			releasePostFragment.setArguments(bundle);
			FragmentSwitcher.getInstance()
					.pushFragmentInNewActivity(getActivity(), releasePostFragment);
		}
	}

	/**
	 * Opens ReleasePostFragment with status 3, the post JSON and an EditCallBack.
	 */
	public static class EditButtonOnClickListener implements OnClickListener {

		public EditButtonOnClickListener() {
		}

		@Override
		public void onClick(View arg0) {
			ReleasePostFragment releasePostFragment = new ReleasePostFragment();
			EditCallBack edit = new EditCallBack(arg0.getContext());
			Bundle bundle = new Bundle();
			bundle.putInt("status", 3);
			// Reads EditJSONObject without a null check, so this listener must only be used after
			// a post has loaded.
			bundle.putString("data", EditJSONObject.toString());
			bundle.putString("title",arg0.getResources()
					.getString(R.string.post_detail_edit_post));
			releasePostFragment.setArguments(bundle);
			releasePostFragment.setCommitPostCallback(edit);
			FragmentSwitcher.getInstance()
					.pushFragmentInNewActivity(arg0.getContext(), releasePostFragment);

		}
	}

	/**
	 * Opens the clicked user's profile using the id stored as the view's tag.
	 */
	public static class PersonOnClickListener implements OnClickListener {

		@Override
		public void onClick(View arg0) {
				Object tag = arg0.getTag();
				// A missing tag counts as 0, and 0 opens nothing.
				int mUserId = tag == null ? 0 : (Integer)tag;
				if(mUserId != 0) {
					UserInfoDataCache infoDataCache = UserInfoDataCache.getInstance();
					infoDataCache.setUserId(mUserId);
					UserInfoFragment userInfoFragment = new UserInfoFragment();
					userInfoFragment.setFollowedStatusChangeListener(new FriendContentOnFollowedStatusChangeListener());
					FragmentSwitcher.getInstance().pushFragmentInNewActivity(arg0.getContext(), userInfoFragment);
				}
		}

	}

	private PosterInfo mPoster = null;

	private PullToRefreshGridView mPullRefreshGridView;
	private GridView mGrid = null;
	private Button btnToTop;

	private ItemViewTypeHelper mViewTypeOfContent = null;
	private ItemViewTypeHelper mViewTypeOfImage = null;
	private ItemViewTypeHelper mViewTypeOfInfo = null;
	private ItemViewTypeHelper mViewTypeOfVideo = null;
	private ItemViewTypeHelper mCommentDetailPraiseProduct = null;
	private ItemViewTypeHelper mViewTypeOfPoll = null;
	private ItemViewTypeHelper mCommentDetailContentHead = null;
	private ItemViewTypeHelper mCommentDetailImageItem = null;
	private ItemViewTypeHelper mCommentDetailImage618Item = null;
	private ItemViewTypeHelper mCommentDetailReplyContent = null;
	private ItemViewTypeHelper mCommentDetailProduct = null;
	private ItemViewTypeHelper mViewTypeOfTopCommentTitle = null;
	private ItemViewTypeHelper mViewTypeOfBottomCommentTitle = null;

	private VarietyTypeAdapter mGridAdapter = null;
	private ItemViewTypeHelperManager mTypeHelperManager = null;
	/**
	 * True from loadNextPage until the page's success or error listener runs.
	 */
	private boolean mIsLoadDataByPullRefresh = false;
	/**
	 * Next comment page to request; it starts at 1 and advances only when a response reports
	 * hasNext.
	 */
	private int CommentPage = 1;
	private ReplyCommentOnClick mReplyCommentOnClick;
	private boolean isFollow, isCollect;
	private int categoryId;
	private CommentDetailReplyContentItem item;
	private int parentId;
	private CommentReplyItem subReplyItem;
	private String productImagePath = null;
    private String uploadImagePath = null;
	private String showType;
    private int mTopicId = -1;
    private BlvAdapter  blvadapter;
    private boolean canEdit = false;
    
    /**
     * hasNext from the last comment response; true before the first page. It selects
     * extractCommentsData's mode.
     */
    private boolean hasNext = true;
    /**
     * Number of comments consumed into rows so far, compared with totalCount when the last page is
     * fetched again.
     */
    private int mAllCount = 0;
    
    /**
     * Scratch list for the post's content blocks before sorting; cleared before each rebuild.
     */
    private List<ItemViewData> mUnSortContentData = new ArrayList<ItemViewData>();
    /**
     * The adapter's list, rebuilt in place by updateCompositeData.
     */
    private List<ItemViewData> mCompositeData = new ArrayList<ItemViewData>();
    /**
     * Rows from comment pages, accumulated across pages until a reset.
     */
    private List<ItemViewData> mAllCommentsData = new ArrayList<ItemViewData>();
    /**
     * Rows of comments added through reloadCommentsData, newest first, shown between the title and
     * bottom rows.
     */
    private List<ItemViewData> mTopCommentsData = new ArrayList<ItemViewData>();

    private List<ItemViewData> Imagelist = null;
    private List<ItemViewData> Videolist = null;
    private List<ItemViewData> Productlist = null;
    private List<ItemViewData> notifyUserslist = null;
    private List<ItemViewData> Postlist = null;
    private List<ItemViewData> Notifylist = null;
    private List<ItemViewData> Polllist = null;
    private List<ItemViewData> BrowseList = null;
    /**
     * Index of the section after the post rows, where the grid scrolls after a new comment.
     */
    private int TopCommentPositon;
    /**
     * Praise row from updatePraise, placed after the sorted post blocks.
     */
    private ItemViewData ValueOfPraiseItem = null;
    private ItemViewData postContentInfo = null;
    private EditText mCommentEdit;
    private View mUserLayout;
    private View Commitview;
    private PopupWindow blv;
    private View Titleview;
    private PushCommitCallBack commitCallBack = new PushCommitCallBack();
    private boolean mIsRealBuy = false;

	/**
	 * Orders blocks by location, ascending. Every element must be a PostDetailInfo, or the cast
	 * throws ClassCastException.
	 */
	public static class DataComparator implements Comparator {
		@Override
		public int compare(Object obj1, Object obj2) {
			PostDetailInfo instance1 = (PostDetailInfo)obj1;
			PostDetailInfo instance2 = (PostDetailInfo)obj2;
			int value1 = instance1.location;
			int value2 = instance2.location;
			// The three checks cover every int pair, so the final return is never reached.
			if(value1 < value2)
				return -1;
			if(value1 == value2)
				return 0;
			if(value1 > value2)
				return 1;
			return 0;
		}
	}
}
