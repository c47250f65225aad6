/*
 * Shows one consultation: a product header with name, image and an optional price, then the thread
 * of questions and answers. The item arrives as a Serializable argument under "detail", which
 * newInstance sets and onCreateView reads. In contentList, index 0 is treated as the latest entry;
 * if it has no answer, a placeholder answer with the ask time is inserted in front of it. The
 * thread is then drawn from the last index to the first, with each entry adding an ask view and
 * then an answer view when present. Tapping the product opens either the live product detail or
 * the regular product detail.
 */
package com.tordevan;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordevan.base.DataUtils;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.UIHelper;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.ImageLoaderUtils;

import java.util.List;

public class MyConsulationDetailFragment extends BaseFragment implements View.OnClickListener{
	private LinearLayout mCommentLayout;
	private MyConsultItemViewTypeHelper.MyConsultationItem mDetailInfo;

	/**
	 * Use this factory; onCreateView calls getArguments() and casts the "detail" entry, which only
	 * this sets.
	 */
	public static MyConsulationDetailFragment newInstance(MyConsultItemViewTypeHelper.MyConsultationItem detail){
		MyConsulationDetailFragment fragment= new MyConsulationDetailFragment();
		Bundle bundle=new Bundle();
		bundle.putSerializable("detail", detail);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_my_consultion_detail, container, false);
		setRootView(view);		
		mDetailInfo=(MyConsultItemViewTypeHelper.MyConsultationItem)getArguments().getSerializable("detail");
		initUI();
		FooterBar.hideFooterBar(getActivity());
		return view;
	}
	
	private void initUI() {
		TextView title=(TextView)mRootView.findViewById(R.id.textView1);
		// Both the title and the product name row show mProductName.
		title.setText(mDetailInfo.mProductName);
		mRootView.findViewById(R.id.layout_product).setOnClickListener(this);
		ImageView productImage=(ImageView) mRootView.findViewById(R.id.image_product);
		ImageLoaderUtils.loadImage(
				productImage,
				MyConsultItemViewTypeHelper.MyConsultationItem.domainProductImg + "/" + mDetailInfo.mProductImgUrl,
				R.drawable.default_product_image_small,
				new Point(GlobalInfo.getInstance().dip2px(50) , GlobalInfo.getInstance().dip2px(50)));
		TextView productNameText=(TextView) mRootView.findViewById(R.id.text_product_name);
		productNameText.setText(mDetailInfo.mProductName);
		TextView priceText=(TextView)mRootView.findViewById(R.id.text_price);
		// A zero price leaves the price view as the layout defines it.
		if(mDetailInfo.mPrice!= 0){	
			String price=getString(R.string.product_prize)+"%s";
			price=String.format(price, Utility.getInstance().getMoneyFormatText(getActivity(), mDetailInfo.mPrice));
			priceText.setText(price);
		}
		mCommentLayout=(LinearLayout) mRootView.findViewById(R.id.layout_comment);
		updateCommentUI();
	}
	
	private void updateCommentUI(){
		// contentList must not be empty, since get(0) is called. The placeholder is inserted into
		// this same list, so a later call finds an answer at index 0 and adds no second
		// placeholder.
		List<MyConsultItemViewTypeHelper.MyContent> myContents=mDetailInfo.contentList;
		MyConsultItemViewTypeHelper.MyContent lastContent = myContents.get(0);
		if (lastContent.answerContent == null){
			MyConsultItemViewTypeHelper.MyContent answerContent = new MyConsultItemViewTypeHelper.MyContent();
			answerContent.answerTime = lastContent.askTime;
			answerContent.answerContent = getString(R.string.consult_default_answer);
			myContents.add(0, answerContent);
		}

		mCommentLayout.removeAllViews();
		LayoutInflater inflater=LayoutInflater.from(getActivity());
		int count=myContents.size();
		// Walks from the end toward index 0. Example: [c0, c1, c2] draws c2's ask and answer, then
		// c1's, then c0's. Entries with empty ask or answer text add no view for that part.
		for (int i = count - 1; i >= 0; i--) {
			MyConsultItemViewTypeHelper.MyContent myContent=myContents.get(i);
			if (!TextUtils.isEmpty(myContent.askContent)){
				View askLayout=inflater.inflate(R.layout.my_consult_detail_ask, mCommentLayout, false);
				TextView askTime = (TextView) askLayout.findViewById(R.id.text_ask_time);
				TextView askContent=(TextView)askLayout.findViewById(R.id.text_ask_content);
				ImageView askHead = (ImageView) askLayout.findViewById(R.id.image_ask);
				// Every ask row loads the same head picture from static fields on
				// MyConsultationItem, with a round default image.
				ImageLoaderUtils.loadImage(MyConsultItemViewTypeHelper.MyConsultationItem.domainUploadImg + "/" + MyConsultItemViewTypeHelper.MyConsultationItem.headPicUrl, askHead, new Point(GlobalInfo.getInstance().dip2px(38), GlobalInfo.getInstance().dip2px(38)), ImageLoaderUtils.initRoundOptions(R.drawable.sd_mrtx));
				askContent.setText(myContent.askContent);
				String time = DataUtils.getDetailData(myContent.askTime);
				// An empty formatted time hides the time view instead of showing blank text.
				if (!TextUtils.isEmpty(time)){
					askTime.setVisibility(View.VISIBLE);
					askTime.setText(time);
				}else{
					askTime.setVisibility(View.GONE);
				}

				mCommentLayout.addView(askLayout);
			}

			if (!TextUtils.isEmpty(myContent.answerContent)) {
				View answerLayout = inflater.inflate(R.layout.my_consult_detail_answer, mCommentLayout, false);
				TextView answerTime = (TextView) answerLayout.findViewById(R.id.text_answer_time);
				TextView answerContent=(TextView)answerLayout.findViewById(R.id.text_answer_content);
				answerContent.setText(myContent.answerContent);
				String time = DataUtils.getDetailData(myContent.answerTime);
				if (!TextUtils.isEmpty(time)){
					answerTime.setVisibility(View.VISIBLE);
					answerTime.setText(time);
				}else{
					answerTime.setVisibility(View.GONE);
				}

				mCommentLayout.addView(answerLayout);
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == v.getId()) {
			// Live-show items go to the live product detail with the full image URL. Others go to
			// the regular product detail with the id as a string, and exceptions on that path are
			// printed and swallowed.
			if (mDetailInfo.mIsLiveShow){
				FragmentActivity activity = getActivity();
				ProductDetailRelateLiveShowBlockViewTypeHelper.goLiveProductDetailFragment(activity, mDetailInfo.mProductId,
						MyConsultItemViewTypeHelper.MyConsultationItem.domainProductImg + "/" + mDetailInfo.mProductImgUrl,
						mDetailInfo.mProductName);
			}else {
				try {
					UIHelper.goToProductDetail(getActivity(), String.valueOf(mDetailInfo.mProductId));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}
}
