/*
 * Shows a feedback form with a type combo box and text fields for content, user name and contact,
 * then posts the entries as JSON. The commit click handler checks the fields in a fixed order:
 * type, content, name, contact. It stops at the first empty one and shows its prompt in an info
 * box. The server reply goes to the static CommitResponseListener, which reaches the fragment only
 * through the static mFragment. mFragment is set in onCreateView and cleared in onDetach, so a
 * reply that arrives after detach does nothing. On success the listener shows a toast and sends a
 * back key through FooterBar.
 */
package com.tordevan;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.tordevan.base.Debuger;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataParser;
import com.tordevan.base.network.InfoReaderListener;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.ComboBox;
import com.tordevan.base.ui.InformationBox;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UserSuggestionFragment extends BaseFragment {
	/**
	 * Static so the static response listener can reach the live fragment; null whenever no view
	 * has been created or after detach.
	 */
	private static UserSuggestionFragment mFragment = null;
	public static class OrderFillingReaderListener extends InfoReaderListener {
		public OrderFillingReaderListener(PageInfoReader reader, DataParser parser) {
			super(reader, parser);
		}
		/**
		 * 处理解析的数据结果
		 */
		@Override
		public int updateUIInfo(DataParser parser) {
			// Callers must hand over a parser that has already finished parsing.
			Debuger.Assert(parser.mInfoStaus == DataParser.INFO_STATUS_PARSED);
			Debuger.printfLog("OrderFillingReaderListener::updateUIInfo");
			BaseCommDataParser oParser = (BaseCommDataParser)parser;
			// Returns 2 when the parsed reply reports failure and 0 otherwise; an exception from
			// getJsonData is only printed and still yields 0.
			if(!oParser.isSuccessed()) {
				return 2;
			}
			try {
				oParser.getJsonData();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}
	};
	public static class CommitResponseListener implements Response.Listener<JSONObject> {
		@Override
		public void onResponse(JSONObject jObject) {
			try {
				// A reply that arrives after onDetach finds null here and is dropped without any
				// UI work.
				if (UserSuggestionFragment.mFragment != null) {
					BaseCommDataParser oParser = new BaseCommDataParser();
					// A nonzero parse result counts as failure, and the message from the reply is
					// shown in an info box.
					if(oParser.parse(jObject) != 0) {
						oParser.getErrorCode();
						InformationBox.getInstance().showBox(UserSuggestionFragment.mFragment.getActivity(), oParser.getMessage());
					} else {
						String sSuccessText = UserSuggestionFragment.mFragment.getActivity().getString(R.string.user_suggestion_commit_success);
						InformationBox.getInstance().Toast(UserSuggestionFragment.mFragment.getActivity(), sSuccessText);
						// Sends a back key to leave the form once the submission succeeds.
						FooterBar.actionKey(KeyEvent.KEYCODE_BACK);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	private ComboBox mComboBox = null;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_suggestion, container, false);
        setRootView(rootView);
		mFragment = this;
		initUI();
        return rootView;
    }

	@Override
	public void onStart() {
		super.onStart();
	}
    @Override
    public void onDetach() {
		// Cleared before the superclass detaches, so pending network replies can no longer touch
		// this fragment's activity.
		mFragment = null;
        super.onDetach();
    }
	private void initUI() {
		FooterBar.hideFooterBar(getActivity());
		View view = mRootView.findViewById(R.id.btn_commit);
		view.setOnClickListener(new CommitOnClickListener());
		initComboBoxData();
	}
	/**
	 * The order of this list sets the combo box order, and the chosen display text itself is what
	 * gets posted as feedbackType.
	 */
	private void initComboBoxData() {
		List<String> list = new ArrayList<>();
		String s = getActivity().getString(R.string.user_suggestion_type_function);
		list.add(s);
		s = getActivity().getString(R.string.user_suggestion_type_question);
		list.add(s);
		s = getActivity().getString(R.string.user_suggestion_type_new_function);
		list.add(s);
		mComboBox = (ComboBox)mRootView.findViewById(R.id.comboBox_type);
		mComboBox.setTextList(list);
	}
	/**
	 * 提交点击处理
	 */
	public class CommitOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// An empty selected text means no type was chosen.
			String sType = mComboBox.getSelectedText();
			if (sType.length() == 0) {
				sType = getActivity().getString(R.string.user_suggestion_type_select_prompt);
				InformationBox.getInstance().showBox(getActivity(), sType);
				return;
			}
			TextView editText = (TextView)mRootView.findViewById(R.id.et_questionText);
			String sContent = editText.getText().toString();
			if (sContent.length() == 0) {
				sContent = getActivity().getString(R.string.user_suggestion_type_no_content_prompt);
				InformationBox.getInstance().showBox(getActivity(), sContent);
				return;
			}
			// The same TextView variable is reused for each following field.
			editText = (TextView)mRootView.findViewById(R.id.et_userName);
			String sUserName = editText.getText().toString();
			if (sUserName.length() == 0) {
				sUserName = getActivity().getString(R.string.user_suggestion_name);
				InformationBox.getInstance().showBox(getActivity(), sUserName);
				return;
			}
			editText = (TextView)mRootView.findViewById(R.id.et_contact);
			String sContact = editText.getText().toString();
			if (sContact.length() == 0) {
				sContact = getActivity().getString(R.string.user_suggestion_contact_prompt);
				InformationBox.getInstance().showBox(getActivity(), sContact);
				return;
			}
			JSONObject oSendData = new JSONObject();
			try {
				oSendData.put("feedbackType", sType);
				oSendData.put("feedbackContent", sContent);
				oSendData.put("userName", sUserName);
				oSendData.put("contact", sContact);
			} catch(Exception e) {
			}
			// Sends the request asynchronously; the outcome is handled only in
			// CommitResponseListener.onResponse.
			PostRequestHelper.postJsonInfo(1, "feedback", new CommitResponseListener(), oSendData);
		}
	};
}
