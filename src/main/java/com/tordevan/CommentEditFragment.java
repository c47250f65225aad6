/*
 * Builds a comment editor as one GridView. A VarietyTypeAdapter draws each row through the
 * view-type helper stored in that row's data. Rows always appear in this order: the replied-to
 * content, one editable comment row, the attached images, then the attached products. Images come
 * from the TuSdk callback or from activity results, and products come from the pick-product
 * result. Each source appends to its own list, and updateCompositeContent then rebuilds the grid.
 * Static listeners reach this fragment through the CommentEditDataCache singleton, which
 * onCreateView registers. The commit button hands the text and both lists to the
 * TargetContentOfReply.
 */
package com.tordevan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.TuSdkUtils;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataParser;
import com.tordevan.base.network.InfoReaderListener;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.VarietyTypeAdapter;
import com.tordevan.base.CompressImage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.lasque.tusdk.core.TuSdkResult;

/**
 * Implements TuSdkCallBack so that PickImageOnClickListener can register this fragment as the
 * photo dialog's picture callback.
 */
public class CommentEditFragment extends BaseFragment implements TuSdkUtils.TuSdkCallBack
{	
	/**
	 * Read only once, in initUI, so it must be set before the view is created.
	 */
	public String mTitle =  null;
	private TargetContentOfReply mTargetContentOfReply = null;
	/**
	 * Attached images in the order they were added. Removing an image only drops its row; the file
	 * is deleted only after a successful commit.
	 */
	private List<CommentEditImageItemViewTypeHelper.CommentEditImageItemInfo> mImageItemDataList = new ArrayList<CommentEditImageItemViewTypeHelper.CommentEditImageItemInfo>();
	/**
	 * A single list instance that is cleared and refilled on every refresh and is the list the
	 * adapter holds after the first refresh.
	 */
	private List<ItemViewTypeHelperManager.ItemViewData> mCompositeData = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
	private GridView mGrid 					= null;
	private VarietyTypeAdapter mGridAdapter	= null;
	private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfContent;
	private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfImageItem;
	private ItemViewTypeHelperManager mTypeHelperManager 	= null;
	/**
	 * Created lazily and then kept, so the typed text and the hint survive every grid rebuild.
	 */
	private CommentEditMainItemViewTypeHelper.EditCommentItemInfo mEditCommentItemData = null;
	private ShoppingcartGridItemViewTypeHelper.ShopcartProductItem mProductCommentData = null;
	
	/**
	 * Default commit result handler that TargetContentOfReply hands out. Success deletes the
	 * attached image files and closes the host activity; an error does nothing.
	 */
	public static class CommitListener
	{
		public void onSuccess()
		{
			// deleteImageFile returns null when no fragment is registered in the cache, and then
			// the activity is left open.
			CommentEditFragment fragment = CommentEditFragment.deleteImageFile();
			if ( fragment != null )
			{
				fragment.getActivity().finish();
			}
		}
		
		public void onError()
		{
		}
	}
	
	/**
	 * Supplies what is being replied to: the rows shown above the editor, the hint text, the edit
	 * type that controls the extras area, and the commit action itself.
	 */
	public static abstract class TargetContentOfReply
	{
		protected CommitListener mCommitListener = new CommitListener();
		
		public CommitListener getCommitListener()
		{
			return mCommitListener;
		}
		
		public abstract List<ItemViewTypeHelperManager.ItemViewData> getContent();
		public abstract String getEditHintText();
		/**
		 * Passed to CommentEditMainItemViewTypeHelper: 0 shows the extras area, 1 hides it, and 2
		 * shows it with the image picker only.
		 */
		public abstract int getEditType();
		public abstract void onCommit(String editContent, List<CommentEditImageItemViewTypeHelper.CommentEditImageItemInfo> imageItemDataList,
				List<CommentEditProductItemViewTypeHelper.CommentEditProductInfoItemData> productItemDataList, Context context);
	}
	
	/**
	 * One listener class serves both kinds of attachment row: isImageItem true removes the row
	 * from the image list, false removes it from the product list.
	 */
	public static class RemoveImageItemOnClickListener implements View.OnClickListener
	{
		private ItemViewTypeHelperManager.ItemViewData mRemoveImageItemData = null;
		private boolean mIsImageItem = false;
		
		public RemoveImageItemOnClickListener(boolean isImageItem)
		{
			mIsImageItem = isImageItem;
		}
		
		public void onClick(View view)
		{
			// The tag is the row data bound in updateData. It is kept in a field so the dialog's
			// confirm button can read it later; each new click overwrites it.
			mRemoveImageItemData = (ItemViewTypeHelperManager.ItemViewData) view.getTag();
			if ( mRemoveImageItemData != null )
			{
				// An inner instance, so it reads this listener's mIsImageItem and
				// mRemoveImageItemData when the user confirms.
				final OnConfirmBottonListener btnListener = new OnConfirmBottonListener();
				
				Context context = view.getContext();
				String showText = context.getString(R.string.address_manager_delete_confirm_prompt);
				new AlertDialog.Builder(context)
			    .setTitle(GlobalInfo.getInstance().getAppName())
			    .setMessage(showText)
			    .setNegativeButton(context.getString(R.string.app_cancel), null)
			    .setPositiveButton(context.getString(R.string.app_ok), btnListener )
			    .show();
			}
		}
		
		public class OnConfirmBottonListener implements DialogInterface.OnClickListener
		{

			public void onClick(DialogInterface dialog, int which)
			{
				// The fragment is looked up through the cache because view-type helpers create
				// this listener without a reference to the fragment.
				CommentEditFragment fragment = (CommentEditFragment) CommentEditDataCache.getInstance().getFragment();
				if ( fragment != null )
				{
					if ( mIsImageItem )
					{
						fragment.mImageItemDataList.remove(mRemoveImageItemData);
					}
					else
					{
						fragment.mProductItemDataList.remove(mRemoveImageItemData);
					}
					// Only this call makes the removal visible; the list change alone does not
					// redraw the grid.
					fragment.updateCompositeContent();
				}
			}
		}
		
	}
	
	/**
	 * Returns status 0 when the server reports success and 2 when it reports failure. On failure
	 * nothing else is done.
	 */
	public static class OrderFillingReaderListener extends InfoReaderListener
	{       
		public OrderFillingReaderListener(PageInfoReader pageInfoReader,
				DataParser dataParser)
		{
			super(pageInfoReader, dataParser);
		}
		
        public int updateUIInfo(DataParser dataParser)
        {
        	int retStatus = 0;
        	// The parser must already have finished parsing before the UI is updated.
        	Debuger.Assert(dataParser.mInfoStaus == DataParser.INFO_STATUS_PARSED);
        	Debuger.printfLog("OrderFillingReaderListener::updateUIInfo");
        	
        	BaseCommDataParser realDataParser = (BaseCommDataParser) dataParser;
        	//do nothing when fail!
        	if( !realDataParser.isSuccessed() )
        	{
        		retStatus = 2;
        	}
        	else
        	{
            	try
    			{
        			// Any exception while reading the JSON is only printed, and the returned
        			// status stays 0.
        			realDataParser.getJsonData();
    			}
    			catch (Exception e)
    			{
    				e.printStackTrace();
    			}							
        	}	
        	return retStatus;
        }        	        
	}

	/**
	 * The root view must be set before initUI, which looks up views through mRootView. The cache
	 * registration follows, after which the static listeners can find this fragment.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_comment_edit, container, false);
        setRootView(rootView);
        	        
        initUI();	
        FooterBar.hideFooterBar(getActivity());
        
        CommentEditDataCache dataCache = CommentEditDataCache.getInstance();
        // Makes this instance the one that the static click listeners and CommitListener act on.
        dataCache.initWithFragment(this);
        dataCache.updateUIInfo(getActivity());
        
        return rootView;
    }
	
	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}
	
	public class CommitCommentOnClickListener implements View.OnClickListener
	{
		public void onClick(View view)
		{
			// Uses the fragment's activity from the cache rather than the clicked view's context
			// as the context for the commit.
			Context context = CommentEditDataCache.getInstance().getFragment().getActivity();
    		CommentEditMainItemViewTypeHelper.EditCommentItemInfo data = getEditCommentItemData();
    		// Only an empty string is rejected. A single space has length 1, so it is committed.
    		if ( data.mEditContent.length() == 0 )
    		{
    			String text = view.getContext().getString(R.string.video_detail_prompt_no_comment_text);
    			InformationBox.getInstance().Toast(view.getContext(), text);
    		}
    		else
    		{
    			// The live image and product lists are passed, so any per-image comment text
    			// already typed travels with them.
    			mTargetContentOfReply.onCommit(data.mEditContent, mImageItemDataList, mProductItemDataList, context);
    		}	
		}
	}
	
	private void initUI()
    {
    	initGridView();
    	
    	View commitBtn = mRootView.findViewById(R.id.tv_commit);
    	commitBtn.setOnClickListener(new CommitCommentOnClickListener());
    	
    	// A null or empty title leaves the layout's own title text unchanged.
    	if ( mTitle != null && mTitle.length() > 0  )
    	{
	    	TextView titleText = (TextView) mRootView.findViewById(R.id.tv_title);
	    	titleText.setText(mTitle);
    	}
    }

	/**
	 * The picked image is compressed within 1000x1000 into a freshly generated path, so the source
	 * file is left untouched and only the copy is attached.
	 */
	@Override
	public void onTuSdkCommonpentResult(TuSdkResult result, Error e) 
	{
		// A null result, or a result without image info, is ignored and nothing is attached.
		if ( result != null && result.imageSqlInfo != null ) 
		{
			String picPath = PhotoChooseDialogFragment.generateImagePath();
			CompressImage compress = new CompressImage(result.imageSqlInfo.path);
			int width  = 1000;
			int height = 1000;
			compress.compressImage(picPath, width, height);
			
			// appendImage only records the path; the following refresh is what shows the new row.
			appendImage(picPath);
			updateCompositeContent();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Debuger.printfLog("----------- onActivityResult -----------");
		// Cancelled results skip every case, but super is still called for them.
		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
            {
            case 9:
            {
            	// Request 9 expects the returned intent to carry an image URI.
            	Uri originalUri = data.getData(); 
            	String scheme = originalUri.getScheme();
            	String selectPicturePath = String.valueOf(originalUri);
            	// For a file URI the path is used directly. For a content URI, the data column of
            	// the first row, if any, is read as the path. Any other scheme keeps the URI string.
            	if(scheme.equalsIgnoreCase("file"))
            		selectPicturePath = originalUri.getPath();
    			else if(scheme.equalsIgnoreCase("content"))
    			{
    				// Asks the content resolver for the media data column. A null cursor or an
    				// empty cursor leaves selectPicturePath as the URI string.
    				Cursor cursor = getActivity().getContentResolver().query(originalUri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
    				if ( cursor != null )
    				{
    					if ( cursor.moveToFirst() )
    						selectPicturePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
    					cursor.close();
    				}
    			}
    			// As in the TuSdk path, the image is compressed within 1000x1000 into a newly
    			// generated file, so the picked source file is not changed.
    			String picPath = PhotoChooseDialogFragment.generateImagePath();
    			CompressImage compress = new CompressImage(selectPicturePath);
    			int width  = 1000;
    			int height = 1000;
    			compress.compressImage(picPath, width, height);
            	
            	appendImage(picPath);
            	updateCompositeContent();
            }
           	break;
           	
            // Request 10 reads the image already stored at PhotoChooseDialogFragment's path and
            // compresses it within 800x1000 in place. It records that path with
            // TakePhotoPathRecoder, then attaches it.
            case 10:
			{			
				String picPath = PhotoChooseDialogFragment.getImagePath();
			
				CompressImage compress = new CompressImage(picPath);
				int width  = 800;
				int height = 1000;
				compress.compressImage(picPath, width, height);
				Debuger.printfLog(String.format("-------- the image path: %s", picPath));
				
				PhotoChooseDialogFragment.TakePhotoPathRecoder.getInstance().addImagePath(picPath);
				appendImage(picPath);
				updateCompositeContent();
			}
			break;
			
            // The chosen products are read from the SelectedProduct singleton rather than from the
            // intent; appendProductItem refreshes the grid itself.
            case CommentEditMainItemViewTypeHelper.RESULT_PICK_PRODUCT:
            {
            	List<ItemViewTypeHelperManager.ItemViewData> productList = PickProductContentFragment.SelectedProduct.getInstance().getProductList();
				appendProductItem(productList);
            }
            break;
            
            default:
            	break;
            }
        }
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Creating the row reads the hint from mTargetContentOfReply, so the target must be set before
	 * the first call.
	 */
	private CommentEditMainItemViewTypeHelper.EditCommentItemInfo getEditCommentItemData()
	{
		if ( mEditCommentItemData == null )
		{
			mEditCommentItemData = new CommentEditMainItemViewTypeHelper.EditCommentItemInfo();
			mEditCommentItemData.mItemViewTypeHelper = mViewTypeOfContent;
			mEditCommentItemData.mHintText = mTargetContentOfReply.getEditHintText();
		}
		return mEditCommentItemData;
	}
	
	/**
	 * Returns the first content row of the target, cast to ShopcartProductItem and cached. The
	 * target's content must therefore be non-empty, with that type first.
	 */
	private ShoppingcartGridItemViewTypeHelper.ShopcartProductItem getProductCommentData()
	{
		if ( mProductCommentData == null )
		{
			mProductCommentData = new ShoppingcartGridItemViewTypeHelper.ShopcartProductItem();
			mProductCommentData = (ShoppingcartGridItemViewTypeHelper.ShopcartProductItem) mTargetContentOfReply.getContent().get(0);
		}
		return mProductCommentData;
	}
	
	/**
	 * All helpers are registered before the adapter is built, and getGridData may register one
	 * more for the content rows.
	 */
	private void initGridView()
    {
    	mGrid = (GridView) mRootView.findViewById(R.id.gv_content);
    	appendSomeItemViewTypeHelperManager();	
    	mGridAdapter = new VarietyTypeAdapter(getActivity(),getItemViewTypeHelperManager(), getGridData() );
    	mGrid.setAdapter(mGridAdapter);
    }

	/**
	 * Registers four helpers in a fixed order. With no target, the edit row uses type 0, which
	 * shows the extras area.
	 */
	private void appendSomeItemViewTypeHelperManager()
	{
		if ( mTargetContentOfReply != null )
		{
			mViewTypeOfContent = new CommentEditMainItemViewTypeHelper(getActivity(),R.layout.comment_edit_main_item, mTargetContentOfReply.getEditType());
			appendViewTypeHelper(mViewTypeOfContent);
		}
		else
		{
			mViewTypeOfContent = new CommentEditMainItemViewTypeHelper(getActivity(),R.layout.comment_edit_main_item, 0);
			appendViewTypeHelper(mViewTypeOfContent);
		}
		
		mViewTypeOfImageItem = new CommentEditImageItemViewTypeHelper(getActivity(),R.layout.comment_edit_image_item);
		appendViewTypeHelper(mViewTypeOfImageItem);
		
		// The product row helper is handed the data cache.
		mViewTypeOfProductItem = new CommentEditProductItemViewTypeHelper(getActivity(), R.layout.comment_edit_product_item, CommentEditDataCache.getInstance() );
		appendViewTypeHelper(mViewTypeOfProductItem);
		
		mViewTypeOfProduct = new CommentEditProductViewTypeHelper(getActivity(), R.layout.orders_product_item );
		appendViewTypeHelper(mViewTypeOfProduct);
	}
	
	
	public void setTitle(String title)  
	{
		this.mTitle = title;
	}
	
	/**
	 * Must be called before onCreateView, because building the grid reads this target.
	 */
	public void setmTargetContentOfReply(TargetContentOfReply targetContentOfReply)
	{
		this.mTargetContentOfReply = targetContentOfReply;
	}

	public TargetContentOfReply getTargetContentOfReply()
	{
		return this.mTargetContentOfReply;
	}

	private ItemViewTypeHelperManager getItemViewTypeHelperManager()
	{
		if ( mTypeHelperManager == null )
		{
			mTypeHelperManager =  new ItemViewTypeHelperManager();
		}
		return mTypeHelperManager;
	}
	
	public void appendViewTypeHelper(ItemViewTypeHelperManager.ItemViewTypeHelper viewTypeHelper)
	{
		ItemViewTypeHelperManager typeManager = getItemViewTypeHelperManager();
		typeManager.addType(viewTypeHelper);
	}
	
	/**
	 * Builds the first grid: the target's content followed by the edit row. Images and products
	 * appear only after the first updateCompositeContent call replaces this list.
	 */
	private List<ItemViewTypeHelperManager.ItemViewData> getGridData()
	{
		List<ItemViewTypeHelperManager.ItemViewData> gridData = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
		if ( mTargetContentOfReply != null )
		{
			List<ItemViewTypeHelperManager.ItemViewData> content = mTargetContentOfReply.getContent();
			
			// register the view type of the replied content if it is not known yet
			if ( content != null && content.size() > 0 )
			{
				// Only the first content row's helper is checked and registered, so any later
				// content rows rely on that same type.
				ItemViewTypeHelperManager.ItemViewTypeHelper itemViewTypeHelper =  content.get(0).mItemViewTypeHelper;
				ItemViewTypeHelperManager typeManager = getItemViewTypeHelperManager();
				if ( !typeManager.hasType(itemViewTypeHelper) )
				{
					appendViewTypeHelper(itemViewTypeHelper);
				}
			}
			
			gridData.addAll(content);
		}
		
		gridData.add(getEditCommentItemData());
		return gridData;
	}

	/**
	 * Rebuilds the rows in a fixed order. For example, one content row, two images and one product
	 * give five rows: content, edit, image, image, product.
	 */
	private void updateCompositeContent()
	{
		mCompositeData.clear();
		if ( mTargetContentOfReply != null )
		{
			List<ItemViewTypeHelperManager.ItemViewData> targetContent = mTargetContentOfReply.getContent();
			mCompositeData.addAll(targetContent);
		}
		
		mCompositeData.add(getEditCommentItemData());
		if ( mImageItemDataList != null && mImageItemDataList.size() > 0 )
		{
			mCompositeData.addAll(mImageItemDataList);
		}
		
		if ( mProductItemDataList != null && mProductItemDataList.size() > 0 )
		{
			mCompositeData.addAll(mProductItemDataList);
		}
		
		// The adapter is handed the same reused list each time, and notifyDataSetChanged redraws
		// it.
		mGridAdapter.setListData(mCompositeData);
		mGridAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Products in the order they were appended. Nothing is de-duplicated, so picking the same
	 * product twice gives two rows.
	 */
	private List<CommentEditProductItemViewTypeHelper.CommentEditProductInfoItemData> mProductItemDataList = new ArrayList<CommentEditProductItemViewTypeHelper.CommentEditProductInfoItemData>();
	private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfProductItem;
	private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfProduct;
	/**
	 * Deletes every attached image file and returns the registered fragment, or null when none is
	 * registered.
	 */
	private static CommentEditFragment deleteImageFile()
	{
		CommentEditFragment fragment = (CommentEditFragment) CommentEditDataCache.getInstance().getFragment();
		if ( fragment == null )
		{
			return null;
		}
		else
		{
			if ( fragment.mImageItemDataList != null && fragment.mImageItemDataList.size() > 0 )
			{
				for (int i = 0; i < fragment.mImageItemDataList.size(); i++)
				{
					CommentEditImageItemViewTypeHelper.CommentEditImageItemInfo imageItem = fragment.mImageItemDataList.get(i);
					File file = new File(imageItem.mImagePath);
					// Paths that name a directory are skipped, and a failed delete is ignored.
					if( !file.isDirectory() )
					{
						file.delete();
					}
				}
			}
			return fragment;
		}
	}
	
	/**
	 * Only adds the data row; the caller must call updateCompositeContent to show it.
	 */
	private void appendImage(String picPath)
	{
		CommentEditImageItemViewTypeHelper.CommentEditImageItemInfo data = new CommentEditImageItemViewTypeHelper.CommentEditImageItemInfo();
		data.mItemViewTypeHelper = mViewTypeOfImageItem;
		data.mImagePath = picPath;
		mImageItemDataList.add(data);
	}
	
	private void appendProductItem(List<ItemViewTypeHelperManager.ItemViewData> viewDataList)
	{
		// An empty selection returns early without refreshing the grid.
		if ( viewDataList.size() == 0 )
		{
			return;
		}
		for (int i = 0; i < viewDataList.size(); i++)
		{
			CommentEditProductItemViewTypeHelper.CommentEditProductInfoItemData data = new CommentEditProductItemViewTypeHelper.CommentEditProductInfoItemData();
			// Each picked entry must be a ProductInfoItemData, or the cast fails.
			ProductItemBaseViewTypeHelper.ProductInfoItemData viewData = (ProductItemBaseViewTypeHelper.ProductInfoItemData)viewDataList.get(i);
			data.copy(viewData);
			
			// The helper is assigned after copy, so the new item is always drawn as a comment
			// product row.
			data.mItemViewTypeHelper = mViewTypeOfProductItem;
			mProductItemDataList.add(data);
		}
		updateCompositeContent();
	}
	
}
