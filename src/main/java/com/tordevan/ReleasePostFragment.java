/*
 * Runs the post editor screen. onCreate reads the arguments, and onCreateView hides the title
 * field for replies, prefills title and text when editing, and wires the add-module, text, vote
 * and commit controls. Products, vote and video are held in fields that callbacks or
 * onActivityResult from the pushed screens fill in; each is followed by its update method, which
 * redraws its section when the view exists. commit checks the fields, builds the post JSON and
 * either hands it to the CommitPostCallback or sends it itself, closing the activity on success.
 */
package com.tordevan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request;
import com.android.volley.Response;
import com.tordevan.base.UIHelper;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.InformationBox;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The post editor. Arguments: "status" (1, the default: a new post, sent to "beauty/post/add";
 * 2: a reply to a post; 3: editing a post), "title" (the screen title) and "data" (the post detail
 * JSON for 2 and 3). For 2 and 3 the written post goes to the CommitPostCallback, which sends it.
 * A post has a title (not for replies), text (written in ReleasePostEditCommentFragment), up to
 * MAX_PRODUCT_COUNT products, one vote and one third-party video, each added through
 * ChooseReleasePostModuleFragment.
 */
public class ReleasePostFragment extends BaseFragment {
	/**
	 * Values of the "status" argument. Only STATUS_REPLY (no title) and STATUS_EDIT (prefill) are
	 * tested, so any other value behaves like a new post.
	 */
	public static final int STATUS_NEW_POST = 1;
	public static final int STATUS_REPLY = 2;
	public static final int STATUS_EDIT = 3;
	/**
	 * Passed to the product chooser as "max_count"; this class does not check the count itself.
	 */
	private static final int MAX_PRODUCT_COUNT = 5;
	/**
	 * Request code of the video chooser, matched in onActivityResult.
	 */
	private static final int REQUEST_VIDEO = 1;
	/** Where the video chooser starts browsing. */
	private static final String VIDEO_SITE_URL = "http://www.youku.com/";

	/**
	 * Receives the built post JSON and this fragment. When a callback is set, commit sends nothing
	 * itself.
	 */
	public interface CommitPostCallback {
		void commit(JSONObject jsonObject, BaseFragment baseFragment);
	}

	/** Receives the products picked in ChooseFilterProductFragment. */
	public interface ChooseReleasePostDataCallback {
		void selectDatas(List<ProductItemBaseViewTypeHelper.ProductInfoItemData> datas);
	}

	/** The product search keywords ("a,b") that the product rows show in red. */
	public static class SearchSpannableKeyword {
		/**
		 * Static, so the value lasts beyond any one screen until it is set again; null or empty
		 * means no highlighting.
		 */
		private static String mKeyword = null;

		public static void setKeyword(String keyword) {
			mKeyword = keyword;
		}

		public static String getKeyword() {
			return mKeyword;
		}
	}

	private int mStatus = STATUS_NEW_POST;
	private String mTitle = null;
	/**
	 * Parsed from "data"; it stays null when the argument is missing, empty or not valid JSON.
	 */
	private JSONObject mPostData = null;
	private CommitPostCallback mCommitPostCallback = null;
	/**
	 * Replaced as a whole by a copy of the chooser's list on each pick, so earlier picks are not
	 * merged in.
	 */
	private List<ProductItemBaseViewTypeHelper.ProductInfoItemData> mProducts = new ArrayList<ProductItemBaseViewTypeHelper.ProductInfoItemData>();
	/**
	 * Null until the vote editor returns a vote; only then is the vote label shown and the vote
	 * sent.
	 */
	private JSONObject mVote = null;
	/**
	 * Null until a video is picked, which keeps the video block hidden and leaves "video" out of
	 * the post.
	 */
	private ChooseVideoFragment.ThirdPartyVideo mVideo = null;

	public void setCommitPostCallback(CommitPostCallback callback) {
		mCommitPostCallback = callback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			mStatus = bundle.getInt("status", STATUS_NEW_POST);
			mTitle = bundle.getString("title");
			String data = bundle.getString("data");
			if (!TextUtils.isEmpty(data)) {
				try {
					mPostData = new JSONObject(data);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_release_post, container, false);
		setRootView(view);
		FooterBar.hideFooterBar(getActivity());
		TextView title = (TextView) view.findViewById(R.id.tv_title);
		// A missing or empty title argument shows the default new-post title.
		title.setText(TextUtils.isEmpty(mTitle) ? getString(R.string.release_new_post) : mTitle);
		// Replies have no title field, and commit neither requires nor sends a title for them.
		view.findViewById(R.id.et_post_title).setVisibility(mStatus == STATUS_REPLY ? View.GONE : View.VISIBLE);
		// Only editing prefills. The post sits under the "post" key of the detail JSON, and a
		// reply's data is parsed but not shown here.
		if (mStatus == STATUS_EDIT && mPostData != null) {
			JSONObject post = mPostData.optJSONObject("post");
			if (post != null) {
				((EditText) view.findViewById(R.id.et_post_title)).setText(post.optString("title", ""));
				((EditText) view.findViewById(R.id.et_post_content)).setText(post.optString("content", ""));
			}
		}
		view.findViewById(R.id.tv_add_module).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseModule();
			}
		});
		view.findViewById(R.id.et_post_content).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editContent();
			}
		});
		view.findViewById(R.id.tv_vote).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows the current vote, which may still be null if none has been added.
				ReleasePostShowVoteFragment fragment = new ReleasePostShowVoteFragment();
				fragment.setVote(mVote);
				FragmentSwitcher.getInstance().pushFragmentInNewActivity(getActivity(), fragment);
			}
		});
		view.findViewById(R.id.tv_commit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commit();
			}
		});
		// Draws the three sections from the held fields, so a recreated view shows what was
		// already chosen.
		updateProducts();
		updateVote();
		updateVideo();
		return view;
	}

	private void chooseModule() {
		ChooseReleasePostModuleFragment fragment = new ChooseReleasePostModuleFragment();
		fragment.setOnModuleChosenListener(new ChooseReleasePostModuleFragment.OnModuleChosenListener() {
			@Override
			public void onModuleChosen(int module) {
				// The chosen module code picks the next screen; any value other than vote or video
				// opens the product chooser.
				if (module == ChooseReleasePostModuleFragment.MODULE_VOTE) {
					editVote();
				} else if (module == ChooseReleasePostModuleFragment.MODULE_VIDEO) {
					UIHelper.goToChooseVideoFragment(ReleasePostFragment.this, VIDEO_SITE_URL, REQUEST_VIDEO);
				} else {
					chooseProducts();
				}
			}
		});
		FragmentSwitcher.getInstance().pushFragmentInNewActivity(getActivity(), fragment);
	}

	private void editContent() {
		// Final so the listener can write the edited text back into this same field when the
		// editor returns.
		final EditText content = (EditText) mRootView.findViewById(R.id.et_post_content);
		ReleasePostEditCommentFragment fragment = new ReleasePostEditCommentFragment();
		Bundle bundle = new Bundle();
		bundle.putString("content", content.getText().toString());
		fragment.setArguments(bundle);
		fragment.setOnCommentEditedListener(new ReleasePostEditCommentFragment.OnCommentEditedListener() {
			@Override
			public void onCommentEdited(String text) {
				content.setText(text);
			}
		});
		FragmentSwitcher.getInstance().pushFragmentInNewActivity(getActivity(), fragment);
	}

	/** The video picked in ChooseVideoFragment; none (null) when its page could not be read. */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result without a "video" extra keeps the earlier video.
		if (requestCode == REQUEST_VIDEO && resultCode == Activity.RESULT_OK && data.getSerializableExtra("video") != null) {
			mVideo = (ChooseVideoFragment.ThirdPartyVideo) data.getSerializableExtra("video");
			// The result can arrive while no view exists; the video is then drawn by the next
			// onCreateView.
			if (mRootView != null) {
				updateVideo();
			}
		}
	}

	private void updateVideo() {
		// The whole video block stays hidden until a video is set.
		mRootView.findViewById(R.id.layout_video).setVisibility(mVideo == null ? View.GONE : View.VISIBLE);
		if (mVideo != null) {
			((TextView) mRootView.findViewById(R.id.tv_video_title)).setText(mVideo.getTitle());
			ImageLoaderUtils.loadImage((ImageView) mRootView.findViewById(R.id.iv_video), mVideo.getPicUrl(), R.drawable.default_product_image_middle, new Point(0, 0));
		}
	}

	private void chooseProducts() {
		ChooseFilterProductFragment fragment = new ChooseFilterProductFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("max_count", MAX_PRODUCT_COUNT);
		// Select mode in the chooser; the picked list comes back through the callback below.
		bundle.putBoolean("isSelect", true);
		fragment.setArguments(bundle);
		fragment.setChooseProductCallback(new ChooseReleasePostDataCallback() {
			@Override
			public void selectDatas(List<ProductItemBaseViewTypeHelper.ProductInfoItemData> datas) {
				// The copy keeps later changes the chooser makes to its own list out of the post's
				// products.
				mProducts = new ArrayList<ProductItemBaseViewTypeHelper.ProductInfoItemData>(datas);
				// The callback can run while this view is gone; the list is still kept for the
				// next onCreateView.
				if (mRootView != null) {
					updateProducts();
				}
			}
		});
		FragmentSwitcher.getInstance().pushFragmentInNewActivity(getActivity(), fragment);
	}

	private void editVote() {
		ReleasePostEditVoteFragment fragment = new ReleasePostEditVoteFragment();
		// The current vote, or null for a new one, prefills the vote editor.
		fragment.setVote(mVote);
		fragment.setOnVoteEditedListener(new ReleasePostEditVoteFragment.OnVoteEditedListener() {
			@Override
			public void onVoteEdited(JSONObject vote) {
				mVote = vote;
				if (mRootView != null) {
					updateVote();
				}
			}
		});
		FragmentSwitcher.getInstance().pushFragmentInNewActivity(getActivity(), fragment);
	}

	private void updateProducts() {
		LinearLayout layout = (LinearLayout) mRootView.findViewById(R.id.layout_products);
		// Rebuilt from scratch on each call, so removed products disappear and nothing is doubled.
		layout.removeAllViews();
		for (int i = 0; i < mProducts.size(); i++) {
			final ProductItemBaseViewTypeHelper.ProductInfoItemData product = mProducts.get(i);
			TextView text = new TextView(getActivity());
			text.setText(product.mBrief);
			// The padding values are in pixels, not density-independent units.
			text.setPadding(0, 8, 0, 8);
			// A long press removes the first list entry equal to this product and redraws the
			// whole list.
			text.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					mProducts.remove(product);
					updateProducts();
					return true;
				}
			});
			layout.addView(text);
		}
	}

	private void updateVote() {
		TextView voteText = (TextView) mRootView.findViewById(R.id.tv_vote);
		if (mVote == null) {
			voteText.setVisibility(View.GONE);
		} else {
			voteText.setVisibility(View.VISIBLE);
			// The label is the vote template filled with the vote's title, or with empty text when
			// it has none.
			voteText.setText(getString(R.string.release_post_vote_title, mVote.optString("title", "")));
		}
	}

	/** Gathers the post into {title, content, productIds, vote, video {id, title, picUrl, url}} and sends or hands it on. */
	private void commit() {
		String title = ((EditText) mRootView.findViewById(R.id.et_post_title)).getText().toString().trim();
		String content = ((EditText) mRootView.findViewById(R.id.et_post_content)).getText().toString().trim();
		// Text is required for every status; the title is required only outside replies.
		if (content.length() == 0) {
			InformationBox.getInstance().Toast(getActivity(), getString(R.string.post_detail_replay_not_null));
			return;
		}
		if (mStatus != STATUS_REPLY && title.length() == 0) {
			InformationBox.getInstance().Toast(getActivity(), getString(R.string.release_post_title_empty));
			return;
		}
		JSONObject json = new JSONObject();
		try {
			if (mStatus != STATUS_REPLY) {
				json.put("title", title);
			}
			json.put("content", content);
			JSONArray productIds = new JSONArray();
			for (int i = 0; i < mProducts.size(); i++) {
				// Only product ids are sent, in list order, so three picks give an array of their
				// three ids.
				productIds.put(mProducts.get(i).mProductId);
			}
			json.put("productIds", productIds);
			if (mVote != null) {
				json.put("vote", mVote);
			}
			if (mVideo != null) {
				// The video object is serialised with fastjson and parsed again so it can nest
				// inside the org.json body; its keys come from the object's getters.
				json.put("video", new JSONObject(JSON.toJSONString(mVideo)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// With a callback the body goes to the owner, and nothing is sent, shown or closed here.
		if (mCommitPostCallback != null) {
			mCommitPostCallback.commit(json, this);
		} else {
			InformationBox.getInstance().showLoadingDialog(getActivity());
			PostRequestHelper.postJsonInfo(Request.Method.POST, "beauty/post/add", new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					InformationBox.getInstance().dismissLoadingDialog();
					if (getActivity() == null) {
						return;
					}
					BaseCommDataParser parser = new BaseCommDataParser();
					if (parser.parse(response) != 0) {
						InformationBox.getInstance().Toast(getActivity(), parser.getMessage());
					} else {
						InformationBox.getInstance().Toast(getActivity(), getString(R.string.release_post_success));
						// A true "addPayPoint" in the reply's data plays the points animation
						// before the screen closes.
						if (parser.getJsonData().optBoolean("addPayPoint", false)) {
							PostDetailFragment.showPointAnimation("CREATE_POST", getString(R.string.release_new_post), getActivity().getApplicationContext());
						}
						getActivity().finish();
					}
				}
			}, json);
		}
	}

	/** Returns text with every keyword of the comma-separated list coloured. */
	public static SpannableString createSpannableText(String text, String keywords, int color) {
		SpannableString spannable = new SpannableString(text);
		// Nothing is coloured for an empty text or an empty keyword list.
		if (TextUtils.isEmpty(keywords) || TextUtils.isEmpty(text)) {
			return spannable;
		}
		String[] words = keywords.split(",");
		for (int i = 0; i < words.length; i++) {
			String word = words[i].trim();
			// Blank entries, for example from ",," or spaces alone, are skipped, and matching is
			// case-sensitive.
			if (word.length() == 0) {
				continue;
			}
			// Every occurrence is coloured, and the search resumes after the end of each match, so
			// for "aa" in "aaa" only the match at position 0 is marked.
			int start = text.indexOf(word);
			while (start != -1) {
				spannable.setSpan(new ForegroundColorSpan(color), start, start + word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				start = text.indexOf(word, start + word.length());
			}
		}
		return spannable;
	}

	/** Shows "+points" with the action's name for a moment (points earned by posting, commenting ...). */
	public static void showPointAnimation(Context context, int points, String name) {
		// Inflated without a parent, since the Toast takes the view as its whole content.
		View view = LayoutInflater.from(context).inflate(R.layout.view_pay_point_animation, null);
		((TextView) view.findViewById(R.id.tv_point_name)).setText(name);
		((TextView) view.findViewById(R.id.tv_point_value)).setText("+" + points);
		// Built on the application context, so the toast is tied to no activity.
		Toast toast = new Toast(context.getApplicationContext());
		toast.setView(view);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Tells the user that at most maxCount items can be picked, with the number filled into the
	 * message; the OK button only dismisses the dialog.
	 */
	public static void showMaxSelectCountDialog(FragmentActivity activity, int maxCount) {
		new AlertDialog.Builder(activity)
				.setMessage(activity.getString(R.string.release_post_max_select_count, maxCount))
				.setPositiveButton(activity.getString(R.string.app_ok), null)
				.show();
	}
}
