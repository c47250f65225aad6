/*
 * Shows and sends consultations for the product held in LiveShowConsultDataCache. onCreateView
 * draws the product from the cache's stored name and picture, binds itself to the cache and forces
 * a reload. The cache's updater calls ConsultReaderListener.updateUIInfo, which finds the fragment
 * through the cache and rebuilds the list in updateConsultData. sendConsult posts a question and,
 * on success, clears the field and forces the same reload so the new question appears. onDetach
 * unbinds the fragment so that late replies are ignored.
 */
package com.tordevan;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataParser;
import com.tordevan.base.network.InfoReaderListener;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.InformationBox;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Consultation of a live-show product: the product (picture and name), the questions asked with
 * their answers, and a field to ask a new one (POST product/consult {productId, content}).
 */
public class LiveShowConsultFragment extends BaseFragment {
	/**
	 * Rows are added by hand rather than through an adapter, so updateConsultData clears this
	 * layout first.
	 */
	private LinearLayout mConsultList;
	private EditText mInput;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_liveshow_consult, container, false);
		setRootView(v);
		FooterBar.hideFooterBar(getActivity());

		LiveShowConsultDataCache dataCache = LiveShowConsultDataCache.getInstance();
		ImageView image = (ImageView) v.findViewById(R.id.iv_product_image);
		TextView name = (TextView) v.findViewById(R.id.tv_product_name);
		name.setText(dataCache.getProductName());
		// The picture path comes from whoever opened the screen (gotoConsultFragment), not from
		// this screen's request.
		ImageLoaderUtils.loadImage(dataCache.getFirstImagePath(), image,
				ImageLoaderUtils.initOptions(R.drawable.default_product_image_small));

		mConsultList = (LinearLayout) v.findViewById(R.id.layout_consult_list);
		mInput = (EditText) v.findViewById(R.id.et_consult);
		v.findViewById(R.id.btn_send_consult).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendConsult();
			}
		});

		// Must come before forceReload, because the cache's initUpdaters reads the bound
		// fragment's activity.
		dataCache.initWithFragment(this);
		dataCache.forceReload();
		dataCache.updateUIInfo(getActivity());
		return v;
	}

	@Override
	public void onDetach() {
		LiveShowConsultDataCache.getInstance().setFragment(null);
		super.onDetach();
	}

	private void sendConsult() {
		// Trimmed, so input of only spaces counts as empty and is refused with a toast.
		String content = mInput.getText().toString().trim();
		if (TextUtils.isEmpty(content)) {
			InformationBox.getInstance().Toast(getActivity(), getString(R.string.liveshow_consult_empty));
			return;
		}
		JSONObject params = new JSONObject();
		try {
			params.put("productId", LiveShowConsultDataCache.getInstance().getProductId());
			params.put("content", content);
		} catch (Exception e) {
			e.printStackTrace();
		}
		PostRequestHelper.postJsonInfo(Request.Method.POST, "product/consult", new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// Guards against a reply arriving after detach; getString and the toast both need
				// the activity.
				if (getActivity() == null)
					return;
				BaseCommDataParser parser = new BaseCommDataParser();
				if (parser.parse(response) != 0) {
					InformationBox.getInstance().Toast(getActivity(), parser.getMessage());
					return;
				}
				// The field is cleared only on success, so a failed send keeps the typed text for
				// another try.
				mInput.setText("");
				InformationBox.getInstance().Toast(getActivity(), getString(R.string.liveshow_consult_sent));
				LiveShowConsultDataCache dataCache = LiveShowConsultDataCache.getInstance();
				// The reload fetches product/consult/{id} again, so the list shows the new
				// question once the server has stored it.
				dataCache.forceReload();
				dataCache.updateUIInfo(getActivity());
			}
		}, params);
	}

	/**
	 * data.consults: [{content, reply}]; an unanswered question shows without answer.
	 */
	private void updateConsultData(JSONObject jsonData) throws Exception {
		// Clearing first keeps a reload from appending duplicate rows.
		mConsultList.removeAllViews();
		JSONArray array = jsonData.getJSONArray("consults");
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			View row = inflater.inflate(R.layout.live_consult_text, mConsultList, false);
			((TextView) row.findViewById(R.id.tv_consult_question)).setText(item.getString("content"));
			TextView answer = (TextView) row.findViewById(R.id.tv_consult_answer);
			// isNull is true for both a missing key and a JSON null, so either gives an empty
			// answer that is hidden; e.g. {content:"Size?", reply:null} shows the question alone.
			String reply = item.isNull("reply") ? "" : item.getString("reply");
			answer.setText(reply);
			answer.setVisibility(TextUtils.isEmpty(reply) ? View.GONE : View.VISIBLE);
			mConsultList.addView(row);
		}
	}

	public static class ConsultReaderListener extends InfoReaderListener {
		public ConsultReaderListener(PageInfoReader reader, DataParser parser) {
			super(reader, parser);
		}

		@Override
		public int updateUIInfo(DataParser parser) {
			// Returns 1 when the screen is gone, 2 on a server failure and 0 once shown; a parse
			// exception is printed and still returns 0.
			LiveShowConsultFragment fragment = (LiveShowConsultFragment) LiveShowConsultDataCache.getInstance().getFragment();
			if (fragment == null) {
				return 1;
			}
			BaseCommDataParser commParser = (BaseCommDataParser) parser;
			if (!commParser.isSuccessed()) {
				return 2;
			}
			try {
				fragment.updateConsultData(commParser.getJsonData());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}
	}
}
