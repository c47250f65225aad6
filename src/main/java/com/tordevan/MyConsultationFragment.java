/*
 * Requests the first page of consultations on creation and again on onReload, and fills a one-type
 * list adapter with a row per product that has at least one thread entry. The image domains and
 * head picture go into static fields of MyConsultationItem, shared by every row and overwritten on
 * each load. The type helper manager is built lazily once, and its single helper is assigned to
 * every row.
 */
package com.tordevan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.VarietyTypeAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * My product consultations: one row per product (MyConsultItemViewTypeHelper), which opens the
 * ask/answer thread (MyConsulationDetailFragment).
 */
public class MyConsultationFragment extends BaseFragment {

	private ListView mListView;
	private VarietyTypeAdapter mAdapter;
	private ItemViewTypeHelperManager mTypeHelperManager = null;
	/**
	 * Set on every row; created in getItemViewTypeHelperManager, which onCreateView calls before
	 * the first load so it is non-null when rows are built.
	 */
	private MyConsultItemViewTypeHelper mViewTypeOfConsult = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_my_consulation, container, false);
		setRootView(v);
		FooterBar.hideFooterBar(getActivity());

		mListView = (ListView) v.findViewById(R.id.list_consult);
		// The adapter starts empty; rows appear only when the response is handled.
		mAdapter = new VarietyTypeAdapter(getActivity(), getItemViewTypeHelperManager(),
				new ArrayList<ItemViewTypeHelperManager.ItemViewData>());
		mListView.setAdapter(mAdapter);
		loadConsultations();
		return v;
	}

	@Override
	protected void onReload() {
		loadConsultations();
	}

	private ItemViewTypeHelperManager getItemViewTypeHelperManager() {
		if (mTypeHelperManager == null) {
			mTypeHelperManager = new ItemViewTypeHelperManager();
			mViewTypeOfConsult = new MyConsultItemViewTypeHelper(getActivity(), R.layout.my_consult_list_item);
			mTypeHelperManager.addType(mViewTypeOfConsult);
		}
		return mTypeHelperManager;
	}

	private void loadConsultations() {
		// Fixed query: page 1 with 50 per page; no further pages are fetched here.
		PostRequestHelper.postJsonInfo(Method.GET, "my/consultations?pageSize=50&page=1",
				new ConsultationsResponseListener(), null, mLoadingDataView);
	}

	private class ConsultationsResponseListener implements Response.Listener<JSONObject> {
		@Override
		public void onResponse(JSONObject response) {
			// A response arriving after detach is dropped.
			if (getActivity() == null) {
				return;
			}
			BaseCommDataParser baseParser = new BaseCommDataParser();
			// A failed parse is ignored without a message, and the list keeps its previous rows.
			if (baseParser.parse(response) != 0) {
				return;
			}
			updateConsultations(baseParser.getJsonData());
		}
	}

	/**
	 * data: the image domains, the user's head picture, and "consultations", each a product with
	 * its thread under "contents" (askContent/askTime, answerContent/answerTime).
	 */
	private void updateConsultations(JSONObject data) {
		// optString gives "" when a key is missing; these statics are set before the rows are
		// built because they apply to all of them.
		MyConsultItemViewTypeHelper.MyConsultationItem.domainProductImg = data.optString("domain.product.img");
		MyConsultItemViewTypeHelper.MyConsultationItem.domainUploadImg = data.optString("domain.upload.img");
		MyConsultItemViewTypeHelper.MyConsultationItem.headPicUrl = data.optString("headPicUrl");

		List<ItemViewTypeHelperManager.ItemViewData> datas = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
		JSONArray consultations = data.optJSONArray("consultations");
		if (consultations != null) {
			for (int i = 0; i < consultations.length(); i++) {
				JSONObject object = consultations.optJSONObject(i);
				MyConsultItemViewTypeHelper.MyConsultationItem item = new MyConsultItemViewTypeHelper.MyConsultationItem();
				item.mProductId = object.optInt("productId");
				item.mProductName = object.optString("productName");
				item.mProductImgUrl = object.optString("productImgUrl");
				// optInt gives 0 when price is missing.
				item.mPrice = object.optInt("price");
				item.mIsLiveShow = object.optBoolean("isLiveShow");
				item.mConsultationType = object.optString("consultationType");
				JSONArray contents = object.optJSONArray("contents");
				if (contents != null) {
					for (int j = 0; j < contents.length(); j++) {
						JSONObject contentObject = contents.optJSONObject(j);
						MyConsultItemViewTypeHelper.MyContent content = new MyConsultItemViewTypeHelper.MyContent();
						content.askContent = contentObject.optString("askContent");
						content.askTime = contentObject.optLong("askTime");
						// isNull is true for a missing key as well as JSON null, so an unanswered
						// question keeps MyContent's default answer fields.
						if (!contentObject.isNull("answerContent")) {
							content.answerContent = contentObject.optString("answerContent");
							content.answerTime = contentObject.optLong("answerTime");
						}
						item.contentList.add(content);
					}
				}
				// A row shows the first entry of its thread, so an empty thread is left out.
				if (item.contentList.size() > 0) {
					item.mItemViewTypeHelper = mViewTypeOfConsult;
					datas.add(item);
				}
			}
		}
		// The whole list is replaced, not appended to.
		mAdapter.setListData(datas);
		mAdapter.notifyDataSetChanged();
	}
}
