package com.tordevan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordevan.base.ui.BaseFragment;

/**
 * Lets the writer of a post pick what to add: products, a vote or a video. The choice
 * (one of the MODULE_ values) goes to the OnModuleChosenListener and the screen closes.
 */
public class ChooseReleasePostModuleFragment extends BaseFragment implements View.OnClickListener {
	public static final int MODULE_PRODUCT = 0;
	public static final int MODULE_VOTE = 1;
	public static final int MODULE_VIDEO = 3;

	public interface OnModuleChosenListener {
		void onModuleChosen(int module);
	}

	private OnModuleChosenListener mListener = null;

	public void setOnModuleChosenListener(OnModuleChosenListener listener) {
		mListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_choose_release_post_module, container, false);
		setRootView(view);
		FooterBar.hideFooterBar(getActivity());
		view.findViewById(R.id.tv_module_product).setOnClickListener(this);
		view.findViewById(R.id.tv_module_vote).setOnClickListener(this);
		view.findViewById(R.id.tv_module_video).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		int module;
		switch (v.getId()) {
		case R.id.tv_module_vote:
			module = MODULE_VOTE;
			break;
		case R.id.tv_module_video:
			module = MODULE_VIDEO;
			break;
		default:
			module = MODULE_PRODUCT;
			break;
		}
		if (mListener != null) {
			mListener.onModuleChosen(module);
		}
		getActivity().finish();
	}
}
