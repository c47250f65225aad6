/*
 * Shows one show-me (poster header and pictures, then comments with replies) in a single
 * multi-type list and lets the user add a comment or a reply. onCreateView builds the adapter and
 * forces a load through CommentDetailDataCache; CommentDetailReaderListener receives the reply and
 * calls updateDetail, which rebuilds every row and may jump to one comment. Writing goes through
 * CommentEditFragment: CommentDetailReplyLandlord uploads pictures first and
 * ReplyLandlordUploadCallBack then posts the comment, while CommentDetailReplyPedestrians posts a
 * reply directly. CommitReplyCompleteListener reports the result and reloads the page through the
 * fragment bound to the cache.
 */
package com.tordevan;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataParser;
import com.tordevan.base.network.InfoReaderListener;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.network.UploadRequest;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.VarietyTypeAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The show-me (product show order) detail: the poster's text and pictures, then its comments with
 * their replies. The bottom bar writes a comment (with pictures and products) to the show-me.
 * Loads "showme/{id}" through CommentDetailDataCache.
 */
public class CommentDetailFragment extends BaseFragment {
	/**
	 * Image host prefixes from the last reply; updateDetail overwrites both before it builds any
	 * row.
	 */
	private String mProductImagePath = "";
	private String mUploadImagePath = "";
	/**
	 * Author of the show-me, sent as notifyUserId when a new comment is posted; 0 when the reply
	 * has no userId.
	 */
	private int mPosterId = 0;
	private ListView mList;
	private VarietyTypeAdapter mAdapter;
	private ItemViewTypeHelperManager mTypeHelperManager;
	/**
	 * One helper per row kind; the same instances are passed to
	 * PostDetailFragment.updateCommentsNews so comment rows use them too.
	 */
	private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfContentHead;
	private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfImage;
	private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfContent;
	private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfInfo;
	private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfVideo;
	private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfPoll;
	private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfProduct;
	private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfReplyContent;
	private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfHeadInfo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_comment_detail, container, false);
		setRootView(view);
		FooterBar.hideFooterBar(getActivity());
		mList = (ListView) view.findViewById(R.id.list_content);
		// Starts empty; rows arrive only when the reader listener calls updateDetail.
		mAdapter = new VarietyTypeAdapter(getActivity(), getItemViewTypeHelperManager(), new ArrayList<ItemViewTypeHelperManager.ItemViewData>());
		mList.setAdapter(mAdapter);
		view.findViewById(R.id.tv_reply_landlord).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommentEditFragment editFragment = new CommentEditFragment();
				// CommentDetailReplyLandlord is an inner class, so at commit time it reads
				// mPosterId from this fragment as it is after the last load.
				editFragment.setmTargetContentOfReply(new CommentDetailReplyLandlord());
				FragmentSwitcher.getInstance().pushFragmentInNewActivity(getActivity(), editFragment);
			}
		});
		// CommentDetailReaderListener.updateUIInfo dismisses this dialog first, whatever the
		// result.
		InformationBox.getInstance().showLoadingDialog(getActivity());
		CommentDetailDataCache cache = CommentDetailDataCache.getInstance();
		// Binds this fragment so the reader listener and the static reload can find it through
		// getFragment().
		cache.initWithFragment(this);
		cache.forceReload();
		cache.updateUIInfo(getActivity());
		return view;
	}

	private ItemViewTypeHelperManager getItemViewTypeHelperManager() {
		// Built once and reused; the adapter constructor calls this, so every helper exists before
		// updateDetail refers to it.
		if (mTypeHelperManager == null) {
			CommentDetailDataCache cache = CommentDetailDataCache.getInstance();
			mTypeHelperManager = new ItemViewTypeHelperManager();
			mViewTypeOfContentHead = new CommentDetailContentHeadItemViewTypeHelper(getActivity(), cache, R.layout.comment_detail_content_head, false, true);
			mTypeHelperManager.addType(mViewTypeOfContentHead);
			mViewTypeOfImage = new CommentDetailImageItemViewTypeHelper.CommentDetailImage618ItemViewTypeHelper(getActivity(), R.layout.comment_detail_image_item, cache, new Point(16, 9));
			mTypeHelperManager.addType(mViewTypeOfImage);
			mViewTypeOfContent = new PostDetailContentViewTypeHelper(getActivity(), R.layout.post_detail_content);
			mTypeHelperManager.addType(mViewTypeOfContent);
			mViewTypeOfInfo = new PostDetailCiteViewTypeHelper(getActivity(), R.layout.post_info_item, true);
			mTypeHelperManager.addType(mViewTypeOfInfo);
			mViewTypeOfVideo = new PostDetailVideoViewTypeHelper(getActivity(), R.layout.post_detail_video_item);
			mTypeHelperManager.addType(mViewTypeOfVideo);
			mViewTypeOfPoll = new PostDetailPollViewTypeHelper(getActivity(), R.layout.post_poll_item);
			mTypeHelperManager.addType(mViewTypeOfPoll);
			mViewTypeOfProduct = new CommentDetailProductItemViewTypeHelper(getActivity(), R.layout.comment_detail_product_item, cache);
			mTypeHelperManager.addType(mViewTypeOfProduct);
			mViewTypeOfReplyContent = new CommentDetailReplyContentItemViewTypeHelper(getActivity(), R.layout.comment_detail_reply_content, 0, false, null, null);
			mTypeHelperManager.addType(mViewTypeOfReplyContent);
			mViewTypeOfHeadInfo = new CommentDetailHeadInfoItemViewTypeHelper(getActivity(), R.layout.comment_detail_head_info);
		}
		return mTypeHelperManager;
	}

	/** Builds the rows from a "showme/{id}" reply: the show-me itself, then its comments. */
	private void updateDetail(JSONObject jsonData) throws Exception {
		// getString throws when either domain key is missing; the exception reaches the reader
		// listener, which returns 2 and leaves the old rows shown.
		mProductImagePath = jsonData.getString("domain.product.img");
		mUploadImagePath = jsonData.getString("domain.upload.img");
		JSONObject showme = jsonData.getJSONObject("showme");
		int showmeId = showme.getInt("id");
		// optInt keeps a missing author id at 0 instead of failing the whole page.
		mPosterId = showme.optInt("userId", 0);
		List<ItemViewTypeHelperManager.ItemViewData> list = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();

		CommentDetailContentHeadItemViewTypeHelper.CommentDetailContentHeadItem head = new CommentDetailContentHeadItemViewTypeHelper.CommentDetailContentHeadItem();
		head.mItemViewTypeHelper = mViewTypeOfContentHead;
		head.ownerJsonObject = showme;
		head.id = showmeId;
		head.content = showme.optString("content", "");
		JSONObject user = showme.optJSONObject("postUser");
		if (user != null) {
			head.userName = user.optString("userName", "");
			head.gradeDesc = user.optString("gradeDesc", "");
			String headUrl = user.optString("headPicUrl", "");
			// Empty values and values starting with "http" are kept as they are; others get the
			// upload host, e.g. "a/b.jpg" with host "H" becomes "H/a/b.jpg".
			head.imgPath = (TextUtils.isEmpty(headUrl) || headUrl.startsWith("http")) ? headUrl : mUploadImagePath + "/" + headUrl;
		}
		// The head row is always the first row, even without postUser, in which case its name,
		// grade and picture stay at their defaults.
		list.add(head);

		JSONArray pictures = showme.optJSONArray("pictures");
		if (pictures != null) {
			for (int i = 0; i < pictures.length(); i++) {
				JSONObject picture = pictures.getJSONObject(i);
				CommentDetailImageItemViewTypeHelper.CommentDetailImageItem image = new CommentDetailImageItemViewTypeHelper.CommentDetailImageItem();
				image.mItemViewTypeHelper = mViewTypeOfImage;
				// pictureUrl is required (getString throws when it is missing), while width,
				// height and content fall back to 0 and "".
				image.imgPath = mUploadImagePath + "/" + picture.getString("pictureUrl");
				image.width = picture.optInt("width", 0);
				image.height = picture.optInt("height", 0);
				image.content = picture.optString("content", "");
				list.add(image);
			}
		}

		JSONArray comments = jsonData.optJSONArray("comments");
		if (comments != null) {
			// Comment and reply rows are appended after the show-me rows by the builder shared
			// with PostDetailFragment, using this page's helpers and host prefixes.
			PostDetailFragment.updateCommentsNews(list, mProductImagePath, mUploadImagePath, comments, mViewTypeOfContentHead,
					mViewTypeOfContent, mViewTypeOfImage, mViewTypeOfInfo, mViewTypeOfVideo, mViewTypeOfPoll, mViewTypeOfProduct,
					mViewTypeOfReplyContent, showmeId);
		}
		// The whole list is replaced on each load, so a reload after a post does not duplicate
		// rows.
		mAdapter.setListData(list);
		mAdapter.notifyDataSetChanged();
		// Runs after the adapter holds the new rows, so the index found here matches the list
		// position passed to setSelection.
		scrollToPositionComment(list);
	}

	/** When the page was opened for one reply (notifications), scrolls to its comment once. */
	private void scrollToPositionComment(List<ItemViewTypeHelperManager.ItemViewData> list) {
		CommentDetailDataCache cache = CommentDetailDataCache.getInstance();
		if (!cache.isNeedPosition()) {
			return;
		}
		// The flag is cleared before searching, so later reloads (such as after a post) do not
		// jump again, even when no row matched.
		cache.setIsNeedPosition(false);
		for (int i = 0; i < list.size(); i++) {
			ItemViewTypeHelperManager.ItemViewData item = list.get(i);
			// Only head rows are compared, and the first match wins; row 0 is the show-me's own
			// head, so a position id equal to the show-me id selects the top.
			if (item instanceof CommentDetailContentHeadItemViewTypeHelper.CommentDetailContentHeadItem
					&& ((CommentDetailContentHeadItemViewTypeHelper.CommentDetailContentHeadItem) item).id == cache.getPositionCommentId()) {
				mList.setSelection(i);
				break;
			}
		}
	}

	private static void reload(Context context) {
		CommentDetailDataCache cache = CommentDetailDataCache.getInstance();
		// Does nothing when the cache has no bound fragment.
		if (cache.getFragment() != null) {
			cache.forceReload();
			cache.updateUIInfo(context);
		}
	}

	public static class CommentDetailReaderListener extends InfoReaderListener {
		public CommentDetailReaderListener(PageInfoReader reader, DataParser parser) {
			super(reader, parser);
		}

		@Override
		public int updateUIInfo(DataParser parser) {
			InformationBox.getInstance().dismissLoadingDialog();
			CommentDetailFragment fragment = (CommentDetailFragment) CommentDetailDataCache.getInstance().getFragment();
			if (fragment == null) {
				return 1;
			}
			BaseCommDataParser commonParser = (BaseCommDataParser) parser;
			if (!commonParser.isSuccessed()) {
				return 2;
			}
			try {
				fragment.updateDetail(commonParser.getJsonData());
			} catch (Exception e) {
				e.printStackTrace();
				return 2;
			}
			return 0;
		}
	}

	/** Reply of a comment post: closes the editor on success and reloads the detail. */
	public static class CommitReplyCompleteListener implements Response.Listener<JSONObject> {
		private Context mContext;
		private CommentEditFragment.CommitListener mCommitListener;

		public CommitReplyCompleteListener(Context context, CommentEditFragment.CommitListener commitListener) {
			mContext = context;
			mCommitListener = commitListener;
		}

		@Override
		public void onResponse(JSONObject response) {
			InformationBox.getInstance().dismissLoadingDialog();
			BaseCommDataParser parser = new BaseCommDataParser();
			// Any non-zero parse result counts as a failure: the editor's onError is called and
			// the page is not reloaded.
			if (parser.parse(response) != 0) {
				InformationBox.getInstance().Toast(mContext, mContext.getString(R.string.commit_data_fail));
				if (mCommitListener != null) {
					mCommitListener.onError();
				}
			} else {
				InformationBox.getInstance().Toast(mContext, mContext.getString(R.string.comment_edit_commit_successfully));
				if (mCommitListener != null) {
					mCommitListener.onSuccess();
				}
				// reload goes through the cache's bound fragment rather than mContext, so the
				// detail page refreshes even though the editor was opened in a new activity.
				reload(mContext);
			}
		}
	}

	/**
	 * A reply to a comment (or to a reply under it). The reply helpers fill the fields before the
	 * editor opens; onCommit posts the text.
	 */
	public static class CommentDetailReplyPedestrians extends CommentEditFragment.TargetContentOfReply {
		public Context activity;
		public int id;
		public int postId;
		public int rootId;
		public int parentId;
		public int notifyUserId;
		public String replyName = "";
		public String replyHead = "";
		public JSONObject jsonObject;
		public String productImagePath;
		public String uploadImagePath;
		protected CommentEditFragment mEditFragment;

		public CommentDetailReplyPedestrians(CommentEditFragment editFragment) {
			mEditFragment = editFragment;
		}

		@Override
		public List<ItemViewTypeHelperManager.ItemViewData> getContent() {
			List<ItemViewTypeHelperManager.ItemViewData> list = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
			CommentDetailHeadInfoItemViewTypeHelper.CommentDetailHeadInfo info = new CommentDetailHeadInfoItemViewTypeHelper.CommentDetailHeadInfo();
			// A new helper is built on each call from activity, so activity must be set before the
			// editor asks for content.
			info.mItemViewTypeHelper = new CommentDetailHeadInfoItemViewTypeHelper(activity, R.layout.comment_detail_head_info);
			// Shows the text of the item replied to; "" when no JSON object was set.
			info.content = (jsonObject == null) ? "" : jsonObject.optString("content", "");
			list.add(info);
			return list;
		}

		@Override
		public String getEditHintText() {
			// replyName fills the placeholder of the hint string; activity must already be set.
			return activity.getString(R.string.comment_reply_to, replyName);
		}

		@Override
		public int getEditType() {
			// 1 marks a reply; CommentDetailReplyLandlord returns 0 for a new comment on the
			// show-me.
			return 1;
		}

		@Override
		public void onCommit(String content, List<CommentEditImageItemViewTypeHelper.CommentEditImageItemInfo> imageItems,
				List<CommentEditProductItemViewTypeHelper.CommentEditProductInfoItemData> productItems, Context context) {
			try {
				// CommitReplyCompleteListener dismisses this dialog, or the catch below does when
				// building or sending the request throws.
				InformationBox.getInstance().showLoadingDialog(context);
				JSONObject json = new JSONObject();
				json.put("postId", id);
				json.put("rootId", rootId);
				json.put("parentId", parentId);
				json.put("content", content);
				json.put("replyName", replyName);
				json.put("replyHead", replyHead);
				json.put("notifyUserId", notifyUserId);
				PostRequestHelper.postJsonInfo(Request.Method.POST, "showme/comment/second/add", new CommitReplyCompleteListener(context, getCommitListener()), json);
			} catch (Exception e) {
				e.printStackTrace();
				InformationBox.getInstance().dismissLoadingDialog();
			}
		}
	}

	/**
	 * After the pictures of a new comment are uploaded, posts the comment with them to
	 * "showme/comment/add" (the video page posts elsewhere by overriding onSuccess).
	 */
	public static class ReplyLandlordUploadCallBack implements UploadRequest.IUploadImagesCallback {
		protected String mContent;
		protected List<CommentEditProductItemViewTypeHelper.CommentEditProductInfoItemData> mProductItems;
		protected int mId;
		protected int mNotifyUserId;
		protected Context mContext;

		public ReplyLandlordUploadCallBack(String content, List<CommentEditProductItemViewTypeHelper.CommentEditProductInfoItemData> productItems,
				int id, int notifyUserId, Context context) {
			mContent = content;
			mProductItems = productItems;
			mId = id;
			mNotifyUserId = notifyUserId;
			mContext = context;
		}

		/** {parentId, notifyUserId, content, imageJson (array as a string), productIds ("1,2")}. */
		protected JSONObject combineJsonData(List<UploadRequest.UploadImage> images) {
			JSONObject json = new JSONObject();
			try {
				JSONArray imageArray = new JSONArray();
				// Each uploaded image becomes {img, width, height}, plus content when its extras
				// are a CommentEditImageItemInfo; an empty list gives "[]".
				for (int i = 0; i < images.size(); i++) {
					UploadRequest.UploadImage image = images.get(i);
					JSONObject imageJson = new JSONObject();
					imageJson.put("img", image.imgPath);
					imageJson.put("width", image.width);
					imageJson.put("height", image.height);
					if (image.extras instanceof CommentEditImageItemViewTypeHelper.CommentEditImageItemInfo) {
						imageJson.put("content", ((CommentEditImageItemViewTypeHelper.CommentEditImageItemInfo) image.extras).mCommentText);
					}
					imageArray.put(imageJson);
				}
				// Ids are joined with commas and no trailing comma: ids 3, 7 and 9 give "3,7,9",
				// and a null or empty list gives "".
				StringBuilder productIds = new StringBuilder();
				if (mProductItems != null) {
					for (int i = 0; i < mProductItems.size(); i++) {
						if (i > 0) {
							productIds.append(',');
						}
						productIds.append(mProductItems.get(i).mProductId);
					}
				}
				json.put("parentId", mId);
				json.put("notifyUserId", mNotifyUserId);
				json.put("content", TextUtils.isEmpty(mContent) ? "" : mContent);
				// The image array is sent as a JSON string, not as a nested array.
				json.put("imageJson", imageArray.toString());
				json.put("productIds", productIds.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return json;
		}

		@Override
		public void onSuccess(List<UploadRequest.UploadImage> images) {
			try {
				InformationBox.getInstance().showLoadingDialog(mContext, mContext.getString(R.string.committing_data));
				// The editor is found through CommentEditDataCache; when it or its target is
				// missing the comment is still posted, with a null listener that
				// CommitReplyCompleteListener skips.
				CommentEditFragment editFragment = (CommentEditFragment) CommentEditDataCache.getInstance().getFragment();
				CommentEditFragment.CommitListener listener = (editFragment == null || editFragment.getTargetContentOfReply() == null)
						? null : editFragment.getTargetContentOfReply().getCommitListener();
				PostRequestHelper.postJsonInfo(Request.Method.POST, "showme/comment/add", new CommitReplyCompleteListener(mContext, listener), combineJsonData(images));
			} catch (Exception e) {
				e.printStackTrace();
				InformationBox.getInstance().dismissLoadingDialog();
			}
		}

		@Override
		public void onFail() {
			// The upload failed, so the dialog is closed and nothing is posted.
			InformationBox.getInstance().dismissLoadingDialog();
		}
	}

	/** A new comment on the show-me itself, written in CommentEditFragment. */
	private class CommentDetailReplyLandlord extends CommentEditFragment.TargetContentOfReply {
		@Override
		public List<ItemViewTypeHelperManager.ItemViewData> getContent() {
			// A new comment on the show-me shows no quoted content above the editor.
			return new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
		}

		@Override
		public String getEditHintText() {
			return getString(R.string.comment_reply_Landlord);
		}

		@Override
		public int getEditType() {
			return 0;
		}

		@Override
		public void onCommit(String content, List<CommentEditImageItemViewTypeHelper.CommentEditImageItemInfo> imageItems,
				List<CommentEditProductItemViewTypeHelper.CommentEditProductInfoItemData> productItems, Context context) {
			InformationBox.getInstance().showLoadingDialog(context, context.getString(R.string.uploading_comment_iamge));
			// The cache's comment id becomes parentId and the author becomes notifyUserId; the
			// pictures go to "image/upload" first, and the callback posts the comment once they
			// are uploaded.
			ReplyLandlordUploadCallBack callBack = new ReplyLandlordUploadCallBack(content, productItems,
					CommentDetailDataCache.getInstance().getCommentId(), mPosterId, context);
			new UploadRequest().uploadImageByMultiThread(imageItems, callBack, "image/upload");
		}
	}
}
