/*
 * Shows a paged, pull-to-refresh, single-column list of comments for one topic, with a comment
 * input bar under it. onCreateView restores the topic, user and start-row values, builds the views
 * and the row-type helpers, then requests the first page. Each page response is parsed into rows
 * that are appended to mAllCommentsData and pushed to the adapter, and CommentPage advances while
 * the server reports more pages. A posted comment, whether from the image composer or from the
 * reply handler, ends either in reloadCommentsData, which resets paging and refetches from page
 * one, or in replacing one reply row in place. CommentPage, hasNext and mAllCommentsData are the
 * paging state shared by these paths.
 */
package com.tordevan;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tordevan.PostDetailFragment.ReplyCommentOnClick;
import com.tordevan.PostDetailFragment.ReplyHostCallback;
import com.tordevan.PostDetailFragment.SecondeReplyData;
import com.tordevan.ReleasePostFragment.CommitPostCallback;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.network.VolleyResponseErrorListener;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewData;
import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewTypeHelper;
import com.tordevan.base.ui.VarietyTypeAdapter;
import com.solrebex.pull.lib.PullToRefreshBase.OnRefreshListener;
import com.solrebex.pull.lib.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.tordevan.video.VideoDetailDataCache;

public class PostDetailCommentListFragment extends BaseFragment {

	private PullToRefreshGridView mPullRefreshGridView;
	/**
	 * Set from each page response; once false, extractCommentsData returns an empty list, so
	 * further pulls only show the "no more data" toast until reloadCommentsData sets it back to
	 * true.
	 */
	private boolean hasNext = true;
	private View Commitview;
	private EditText mCommentEdit;
	private String productImagePath = null;
	private int mTopicId;
	private int UserId;
	private String uploadImagePath = null;
	private PushCommitCallBack commitCallBack = new PushCommitCallBack();
	private GridView mGrid = null;
	private Button btnToTop;
	private VarietyTypeAdapter mGridAdapter = null;
	private boolean mIsLoadDataByPullRefresh = false;
	/**
	 * Rows accumulated across all loaded pages; it is given to the adapter as a whole, and
	 * PostDetailListCallback indexes into it by row position.
	 */
	private List<ItemViewData> mAllCommentsData = new ArrayList<ItemViewData>();
	/**
	 * 1-based page number sent as pageNo; it advances only when a response reports hasNext.
	 */
	private int CommentPage = 1;
	/**
	 * Sent to the server as startRow and also shown as the number at the start of the title.
	 */
	private int startRow;
	private ReplyCommentOnClick mReplyCommentOnClick;

	private ItemViewTypeHelper mViewTypeOfContent = null, mViewTypeOfImage = null, mViewTypeOfInfo = null, mViewTypeOfVideo = null,
			mCommentDetailPraiseProduct = null;
	private ItemViewTypeHelper mViewTypeOfPoll = null,mCommentDetailContentHead = null, mCommentDetailImageItem = null;
	private ItemViewTypeHelper mCommentDetailImage618Item = null,mCommentDetailReplyContent = null,mCommentDetailProduct=null;
	private ItemViewTypeHelperManager mTypeHelperManager = null;

	/**
	 * The no-argument constructor leaves these fields at their defaults, so after the system
	 * recreates the fragment they come back only through the saved-state bundle read in
	 * onCreateView.
	 */
	public PostDetailCommentListFragment(int startRow, int TopicId, int UserId, String productImagePath, String uploadImagePath) {
		mTopicId = TopicId;
		this.UserId = UserId;
		this.startRow = startRow;
		this.productImagePath = productImagePath;
		this.uploadImagePath = uploadImagePath;

	}

	public PostDetailCommentListFragment() {
	}

	/**
	 * Saves the five constructor values under the keys that onCreateView checks for on recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("startRow", startRow);
		outState.putInt("topicId", mTopicId);
		outState.putInt("userId", UserId);
		outState.putString("productImagePath", productImagePath);
		outState.putString("uploadImagePath", uploadImagePath);
	}

	/**
	 * Receives the post body built by ReleasePostFragment, adds the topic as parentId and the user
	 * as notifyUserId, and submits it as a new comment.
	 */
	private class PushCommitCallBack implements CommitPostCallback {

		@Override
		public void commit(JSONObject jsonObject, final BaseFragment baseFragment) {
			try {
				jsonObject.put("parentId", mTopicId);
				jsonObject.put("notifyUserId", UserId);
				PostRequestHelper.postJsonInfo(1, "/beauty/comment/add",
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								try {
									BaseCommDataParser baseParser = new BaseCommDataParser();
									int result = baseParser.parse(response);
									// A non-zero parser result shows the parser's message;
									// otherwise apiCode 1200 counts as success, and any other code
									// shows the server's msg text.
									if (result != 0) {
										baseParser.getErrorCode();
										InformationBox.getInstance().Toast(getActivity(), baseParser.getMessage());
									} else {
										int apiCode = response.getInt("apiCode");
										if (apiCode == 1200) {
											InformationBox.getInstance().Toast(getActivity(),
													getString(R.string.post_detail_push_comments_success));
											// The dialog shown here is dismissed one second after
											// the reloaded first page arrives.
											InformationBox.getInstance().showLoadingDialog(getActivity());
											reloadCommentsData();
											// Closes the activity holding the composing fragment
											// that was passed in, not the activity of this list.
											baseFragment.getActivity().finish();
										} else {
											String errormsg = response.getString("msg");
											InformationBox.getInstance().Toast(getActivity(), errormsg);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}, jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Values are restored only when the topic key is present; on a first creation the
		// constructor values stay as they are.
		if (savedInstanceState != null && savedInstanceState.containsKey("topicId")) {
			startRow = savedInstanceState.getInt("startRow");
			mTopicId = savedInstanceState.getInt("topicId");
			UserId = savedInstanceState.getInt("userId");
			productImagePath = savedInstanceState.getString("productImagePath");
			uploadImagePath = savedInstanceState.getString("uploadImagePath");
		}
		View v = inflater.inflate(R.layout.fragment_post_comment_list, container, false);
		setRootView(v);
		// Dismissed after a page response: immediately on a parser error, or one second after a
		// successful parse.
		InformationBox.getInstance().showLoadingDialog(getActivity());
		initUI();
		loadNextPage();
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

	private void initUI() {
		Commitview = mRootView.findViewById(R.id.btn_commit);
		mCommentEdit = (EditText) mRootView.findViewById(R.id.et_commentText);
		SecondeReplyData data = new SecondeReplyData();
		data.flag = 0;
		mReplyCommentOnClick = new ReplyCommentOnClick(mCommentEdit);
		Commitview.setTag(data);
		Commitview.setOnClickListener(mReplyCommentOnClick);
		// Replies sent from the input bar report back through PostDetailListCallback, which either
		// reloads the list or replaces one row.
		mReplyCommentOnClick.setPraData(mTopicId, UserId, new PostDetailListCallback());
		View mview = mRootView.findViewById(R.id.iv_pickedImage);
		mview.setOnClickListener(new PickImageButtonOnClickListener());
		initGridView();
		TextView view = (TextView) mRootView.findViewById(R.id.count);
		// For example, a startRow of 35 gives "35" followed by the title string.
		view.setText(startRow + getString(R.string.post_detail_comment_list_title));
		FooterBar.hideFooterBar(getActivity());
	}

	/**
	 * Builds the manager and every row-type helper only once. The helper fields must exist before
	 * the first response is parsed, because extractCommentsData passes them on; initGridView calls
	 * this before onCreateView sends the first request.
	 */
	private ItemViewTypeHelperManager getItemViewTypeHelperManager() {
		if (mTypeHelperManager == null) {
			mTypeHelperManager = new ItemViewTypeHelperManager();
			mViewTypeOfContent = new PostDetailContentViewTypeHelper(getActivity(), R.layout.post_detail_content);
			mTypeHelperManager.addType(mViewTypeOfContent);
			mViewTypeOfImage = new CommentDetailImageItemViewTypeHelper(getActivity(), R.layout.comment_detail_image_item,
					CommentDetailDataCache.getInstance(), null);
			mTypeHelperManager.addType(mViewTypeOfImage);
			mViewTypeOfInfo = new PostDetailCiteViewTypeHelper(getActivity(), R.layout.post_info_item, true);
			mTypeHelperManager.addType(mViewTypeOfInfo);
			mViewTypeOfVideo = new PostDetailVideoViewTypeHelper(getActivity(), R.layout.post_detail_video_item);
			mTypeHelperManager.addType(mViewTypeOfVideo);
			mCommentDetailPraiseProduct = new CommentDetailPraiseItemViewTypeHelper(getActivity(), R.layout.comment_detail_praise_product,2);
			mTypeHelperManager.addType(mCommentDetailPraiseProduct);
			mViewTypeOfPoll = new PostDetailPollViewTypeHelper(getActivity(), R.layout.post_poll_item);
			mTypeHelperManager.addType(mViewTypeOfPoll);
			
			mCommentDetailContentHead = new CommentDetailContentHeadItemViewTypeHelper(getActivity(),VideoDetailDataCache.getInstance(),
					R.layout.comment_detail_content_head, false, false);
			mTypeHelperManager.addType(mCommentDetailContentHead);
			mCommentDetailImageItem = new CommentDetailImageItemViewTypeHelper(getActivity(),R.layout.comment_detail_image_item,VideoDetailDataCache.getInstance(),new Point(16,9));
			mTypeHelperManager.addType(mCommentDetailImageItem);
			mCommentDetailImage618Item = new CommentDetailImageItemViewTypeHelper.CommentDetailImage618ItemViewTypeHelper(getActivity(),R.layout.comment_detail_image_item,VideoDetailDataCache.getInstance(),new Point(16,9));
			mTypeHelperManager.addType(mCommentDetailImage618Item);
			
			mCommentDetailReplyContent = new CommentDetailReplyContentItemViewTypeHelper(getActivity(),R.layout.comment_detail_reply_content,2,false,mCommentEdit,Commitview);
			mTypeHelperManager.addType(mCommentDetailReplyContent);
			
			mCommentDetailProduct = new CommentDetailProductItemViewTypeHelper(getActivity(),R.layout.comment_detail_product_item,VideoDetailDataCache.getInstance());
			mTypeHelperManager.addType(mCommentDetailProduct);
		}
		return mTypeHelperManager;
	}

	private void initGridView() {
		mPullRefreshGridView = (PullToRefreshGridView) mRootView.findViewById(R.id.gv_content);
		mGrid = mPullRefreshGridView.getRefreshableView();
		btnToTop = (Button) mRootView.findViewById(R.id.ToTop);
		// A pull appends the next page rather than reloading from page one.
		mPullRefreshGridView.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadNextPage();
				mIsLoadDataByPullRefresh = true;
			}
		});
		// Tapping any row switches the reply target back to the topic host (a flag 0 tag on the
		// commit button) and hides the keyboard.
		mGrid.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				mCommentEdit.setHint(GlobalInfo.getInstance().getApplicationContext()
						.getString(R.string.post_detail_replay_host));
				SecondeReplyData data = new SecondeReplyData();
				data.flag = 0;
				data.flag = 0;
				Commitview.setTag(data);
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(),
						0);
			}
		});
		mGrid.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_IDLE:
					if (mGrid.getFirstVisiblePosition() == 0) {
						btnToTop.setVisibility(View.INVISIBLE);
					} else {
						btnToTop.setVisibility(View.VISIBLE);
					}
					break;
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					mCommentEdit.setHint(GlobalInfo.getInstance().getApplicationContext()
							.getString(R.string.post_detail_replay_host));
					SecondeReplyData data = new SecondeReplyData();
					data.flag = 0;
					Commitview.setTag(data);
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(),
							0);
					break;

				}
			}
		});

		btnToTop.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mGrid.setSelection(0);
				btnToTop.setVisibility(View.INVISIBLE);

			}
		});
		mGrid.setSelector(new ColorDrawable(0)); // 去掉gridview点击时出现的黄色背景
		// With one column the grid lays out like a vertical list.
		mGrid.setNumColumns(1);
		// The adapter starts with an empty list; rows appear only after the first page response.
		mGridAdapter = new VarietyTypeAdapter(getActivity(), getItemViewTypeHelperManager(), getGridData());
		mGrid.setAdapter(mGridAdapter);
	}

	private List<ItemViewData> getGridData() {
		List<ItemViewData> data = new ArrayList<ItemViewData>();

		return data;
	}

	/**
	 * The whole accumulated list is handed to the adapter each time, not just the new page.
	 */
	private void updateCompositeData() {
		mGridAdapter.setListData(mAllCommentsData);

		mGridAdapter.notifyDataSetChanged();
	}

	/**
	 * An empty page leaves the rows unchanged and only shows a toast.
	 */
	private void updateCommentOnly(JSONObject jsonData) {
		List<ItemViewData> list = extractCommentsData(jsonData, mTopicId);
		if (list.size() == 0) {
			String text = getActivity().getString(R.string.orders_list_no_more_data);
			InformationBox.getInstance().Toast(getActivity(), text);
		} else {
			mAllCommentsData.addAll(list);
			updateCompositeData();
		}

	}

	/**
	 * Returns an empty list when hasNext is already false, or when reading or converting the
	 * "comments" array throws. PostDetailFragment.updateCommentsNews fills the list, with the
	 * helpers passed in to tag each row with its view type.
	 */
	private List<ItemViewData> extractCommentsData(JSONObject jsonData, int topicId) {
		List<ItemViewData> list = new ArrayList<ItemViewData>();

		if (hasNext) {
			try {
				JSONArray array = jsonData.getJSONArray("comments");
				PostDetailFragment.updateCommentsNews(list, productImagePath, uploadImagePath, array,mCommentDetailContentHead,
						mViewTypeOfContent, mCommentDetailImage618Item, mViewTypeOfInfo, mViewTypeOfVideo,mViewTypeOfPoll,
						mCommentDetailProduct,mCommentDetailReplyContent, topicId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	public class CommentDetailCommentsReaderListener implements Response.Listener<JSONObject> {

		@Override
		public void onResponse(JSONObject response) {
			BaseCommDataParser baseParser = new BaseCommDataParser();
			int result = baseParser.parse(response);
			if (result != 0) {
				InformationBox.getInstance().dismissLoadingDialog();
				baseParser.getErrorCode();

				InformationBox.getInstance().Toast(getActivity(), baseParser.getMessage());
				mPullRefreshGridView.onRefreshComplete();
			} else {
				try {
					JSONObject jsonObject = response.getJSONObject("data");
					mIsLoadDataByPullRefresh = false;
					mPullRefreshGridView.onRefreshComplete();
					updateCommentOnly(jsonObject);
					hasNext = jsonObject.getBoolean("hasNext");
					if (hasNext)
						CommentPage++;
					// Delays dismissal of the loading dialog by 1000 ms.
					Handler handle = new Handler();
					handle.postDelayed(new Runnable() {
						public void run() {

							InformationBox.getInstance().dismissLoadingDialog();
						}
					}, 1000);
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Leaves error reporting to the base listener and stops the pull spinner if the grid view has
	 * been created.
	 */
	public class CommentsListErrorListener extends VolleyResponseErrorListener {

		public CommentsListErrorListener(Context cont) {
			super(cont);
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			super.onErrorResponse(error);
			if (mPullRefreshGridView != null) {
				mIsLoadDataByPullRefresh = false;
				mPullRefreshGridView.onRefreshComplete();
			}
		}

	}

	private void loadNextPage() {

		// For example, topic 42, page 1 and startRow 35 give
		// "beauty/comments/jump/42?pageNo=1&pageSize=20&startRow=35"; the page size is fixed at
		// 20.
		String urlParam = "beauty/comments/jump/" + mTopicId + "?pageNo=" + CommentPage + "&pageSize=20&startRow=" + startRow;
		PostRequestHelper.postJsonInfo(0, urlParam,
				new CommentDetailCommentsReaderListener(), null, new CommentsListErrorListener(GlobalInfo.getInstance()
						.getApplicationContext()));
		mIsLoadDataByPullRefresh = true;

	}

	/**
	 * Clears the accumulated rows and resets paging before the request, so the response refills
	 * the list from page one; it also empties the input field.
	 */
	public void reloadCommentsData() {
		CommentPage = 1;
		hasNext = true;
		mAllCommentsData.clear();
		loadNextPage();
		EditText edit = (EditText) mRootView.findViewById(R.id.et_commentText);
		edit.setText("");
	}

	/**
	 * Any type other than -1 reloads the whole list. For -1, the row at position is rebuilt from
	 * the returned JSON, so position must be a valid index into mAllCommentsData, or set throws.
	 */
	public class PostDetailListCallback implements ReplyHostCallback {
		@Override
		public void commit(int type, int position, JSONObject jsonObject) {
			if (type != -1)
				reloadCommentsData();
			else {
				ItemViewData mCommentDetailReplyContentData = (CommentDetailReplyContentItemViewTypeHelper.CommentDetailReplyContentItem) PostDetailFragment.updateOneContentReplyItem(jsonObject, productImagePath,uploadImagePath, mCommentDetailReplyContent,
								mTopicId);
				mAllCommentsData.set(position, mCommentDetailReplyContentData);
				mGridAdapter.notifyDataSetChanged();	
				EditText edit = (EditText) mRootView.findViewById(R.id.et_commentText);
				edit.setText("");
				InformationBox.getInstance().dismissLoadingDialog();
				
			}

		}
	}
	/**
	 * Opens ReleasePostFragment in a new activity with status 2 and the reply-to-host title; the
	 * post it submits goes through commitCallBack.
	 */
	public class PickImageButtonOnClickListener implements OnClickListener {

		@Override
		public void onClick(View clickedView) {

			ReleasePostFragment fragment = new ReleasePostFragment();
			fragment.setCommitPostCallback(commitCallBack);

			Bundle bundle = new Bundle();
			bundle.putInt("status", 2);
			bundle.putString("title", clickedView.getResources().getString(R.string.post_detail_replay_host));
			fragment.setArguments(bundle);
			FragmentSwitcher.getInstance().pushFragmentInNewActivity(getActivity(), fragment);
		}
	}

}
