/*
 * Draws the main comment row: an EditText bound to an EditCommentItemInfo, plus buttons to pick
 * images and products. Typing is copied into the bound item through the text field's tag, which
 * updateData sets. The image button opens PhotoChooseDialogFragment with the editor fragment as
 * its callback. The product button starts ModuleActivity with PickProductFragment queued, so its
 * result returns under RESULT_PICK_PRODUCT. mType decides which extras are visible.
 */
package com.tordevan;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.ModuleActivity;

public class CommentEditMainItemViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper
{
	/**
	 * Request code that CommentEditFragment.onActivityResult matches to read the picked products.
	 */
	public static final  int RESULT_PICK_PRODUCT = 101;
	
	private class ViewHolder
	{
		public EditText mEditText;
		public View mPickImage;
		public View mPickProduct;
		public View addExtras;
	}
	
	public static class EditCommentItemInfo extends ItemViewTypeHelperManager.ItemViewData
	{
		/**
		 * Starts as an empty string, so the commit check works even before anything is typed.
		 */
		public String   mEditContent = "";
		public String   mHintText		= "";
	}

	/**
	 * Edit type from the target: 0 shows the extras area, 1 hides it, and 2 shows it with only the
	 * image picker.
	 */
	private int mType;
	
	public CommentEditMainItemViewTypeHelper(Context context, int layoutResourceId,int type)
	{
		super(context,layoutResourceId);
		mType = type;
		
	}

	public View createItemView()
	{
		View view =  super.createItemView();
		final ViewHolder viewHolder = new ViewHolder();	
		viewHolder.mEditText = (EditText) view.findViewById(R.id.et_commentText);
		viewHolder.mEditText.addTextChangedListener( new TextWatcher() 
		{
			public void afterTextChanged(Editable s) 
			{				
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) 
			{				
			}
			public void onTextChanged(CharSequence s, int start,
					int before, int count) 
			{
				// The null check covers text changes that arrive before updateData has tagged the
				// field.
				EditCommentItemInfo commentItem = (EditCommentItemInfo) viewHolder.mEditText.getTag();
				if ( commentItem != null )
				{
					commentItem.mEditContent = s.toString();
				}
			}
		});
		
		viewHolder.mPickImage = view.findViewById(R.id.layout_pickImage);
		viewHolder.mPickImage.setOnClickListener(new PickImageOnClickListener());
		
		viewHolder.mPickProduct = view.findViewById(R.id.layout_pickProduct);
		viewHolder.mPickProduct.setOnClickListener(new PickProductOnClickListener());
		viewHolder.addExtras=view.findViewById(R.id.layout_add_extras_data);
		view.setTag(viewHolder);
		return view;
	}

	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData data, int position)
	{
		ViewHolder viewHolder 	= (ViewHolder)view.getTag();
		EditCommentItemInfo dataInfo = (EditCommentItemInfo)data;
		// Tagging before setText makes the watcher fired by setText update this item.
		viewHolder.mEditText.setTag(dataInfo);
		
		viewHolder.mEditText.setHint(dataInfo.mHintText);
		// Empty content skips setText, so the hint is shown.
		if ( !TextUtils.isEmpty( dataInfo.mEditContent ) )
		{
			viewHolder.mEditText.setText(dataInfo.mEditContent);
		}
		// Any type other than 0, 1 or 2 leaves all visibility as the layout defines it.
		if(mType==0){
			viewHolder.addExtras.setVisibility(View.VISIBLE);
		}else if(1==mType){
			viewHolder.addExtras.setVisibility(View.GONE);
		}else if(2==mType){
			viewHolder.addExtras.setVisibility(View.VISIBLE);
			viewHolder.mPickImage.setVisibility(View.VISIBLE);
			viewHolder.mPickProduct.setVisibility(View.GONE);
		}
		
	}
	
	public static class PickImageOnClickListener implements View.OnClickListener
	{
		public void onClick(View view)
		{
	        PhotoChooseDialogFragment dialogFragment = new PhotoChooseDialogFragment();
	        BaseFragment commentEditFragment = CommentEditDataCache.getInstance().getFragment();
	        if ( commentEditFragment != null )
	        {       
	        	// Picked images come back to the editor fragment through onTuSdkCommonpentResult.
	        	dialogFragment.setPictureCallBack((CommentEditFragment) commentEditFragment);
	        	
	        	// The dialog is shown with the editor fragment's child fragment manager.
	        	FragmentManager ft = commentEditFragment.getChildFragmentManager();
	        	dialogFragment.show(ft, "PictureChooseDialog");
	        }
		}
	}
	
	public static class PickProductOnClickListener implements View.OnClickListener
	{
		public void onClick(View view)
		{
		    BaseFragment commentEditFragment = CommentEditDataCache.getInstance().getFragment();
		    if ( commentEditFragment != null )
		    {
		    	Context cont = view.getContext();
		        PickProductFragment pickProductFragment = new PickProductFragment();        
				Intent intent = new Intent(cont, ModuleActivity.class);    		
				// The pick fragment is queued on FragmentSwitcher before the activity is started.
				FragmentSwitcher.getInstance().setNextFragment(pickProductFragment);
				
				// Started from the fragment, so the result arrives in
				// CommentEditFragment.onActivityResult.
				commentEditFragment.startActivityForResult(intent, RESULT_PICK_PRODUCT);
		    }
		}
	}
}
