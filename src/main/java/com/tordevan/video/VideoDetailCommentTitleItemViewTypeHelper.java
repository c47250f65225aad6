/*
 * Builds a list row with two tabs, comments and video detail. Each created row gets its own
 * TableProperty manager holding the two tabs, with a shared click listener that switches between
 * them. updateData stores the row's data as the tag of mLayoutOfItem. When a tab becomes active,
 * it writes its flag into that data and notifies the listener set through setTitleItemListener.
 */
package com.tordevan.video;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.tordevan.TableProperty;
import com.tordevan.base.ui.ItemViewTypeHelperManager;

public class VideoDetailCommentTitleItemViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper {
	public static class VideoDetailCommentTitleData extends ItemViewTypeHelperManager.ItemViewData {
		/**
		 * false means the comments tab is active, true the detail tab; DefaultProperty.onActive
		 * sets it.
		 */
		public Boolean mShowVideoDetail = false;
	}
	
	public interface CommentTitleItemOnClickListener {
		public int onClick(VideoDetailCommentTitleData itemData);
	}
	
	/**
	 * Index 0 is the comments tab (flag false) and index 1 the detail tab (flag true), as
	 * initProperties wires them.
	 */
	private static final int[] PROPERTY_IDS = {R.id.layout_property_comments, R.id.layout_property_detail};
	/**
	 * Replaced on every createItemView call, so the field holds the manager of the last row
	 * created.
	 */
	private TableProperty.PropertiesManager mPropertyManager = null;
	private CommentTitleItemOnClickListener mTitleItemListener = null;

	private class DefaultProperty extends TableProperty {
		private Boolean mVideoDetailView = false;
		private View mParentView = null;
		public DefaultProperty(View view, int clickResourceID, View parentView, Boolean isVideoDetailView) {
			super(view, clickResourceID);
			mVideoDetailView = isVideoDetailView;
			mParentView = parentView;
		}

		@Override
		public void onActive(boolean active, int previous) {
			if (active) {
				// Reads the data that updateData stored on the parent layout. Before the first
				// bind the tag is null and activation is ignored.
				VideoDetailCommentTitleData itemData = (VideoDetailCommentTitleData)mParentView.getTag();
				if (itemData != null) {
					itemData.mShowVideoDetail = mVideoDetailView;
					if(mTitleItemListener != null) {
						mTitleItemListener.onClick(itemData);
					}
				}
			}
		}
	}

	public VideoDetailCommentTitleItemViewTypeHelper(Context context, int viewType) {
		super(context, viewType);
	}

	public View createItemView() {
		View view = super.createItemView();

		ViewHolder viewHolder = new ViewHolder();

        viewHolder.mLayoutOfItem = (ViewGroup)view.findViewById(R.id.layoutOfItem);

		initProperties(viewHolder.mLayoutOfItem);

		view.setTag(viewHolder);

		return view;
	}

    @Override
    public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position) {
        ViewHolder viewHolder = (ViewHolder)view.getTag();
        VideoDetailCommentTitleData dataInfo = (VideoDetailCommentTitleData)itemData;
        // The tag is set on mLayoutOfItem, the same view that each DefaultProperty holds as
        // mParentView.
        viewHolder.mLayoutOfItem.setTag(dataInfo);
    }

	public void setTitleItemListener(CommentTitleItemOnClickListener itemListener) {
		mTitleItemListener = itemListener;
	}

	private void initProperties(View rootView) {
		mPropertyManager = new TableProperty.PropertiesManager();

		// One listener per row, shared by both tabs, switches the active property within this
		// row's manager.
		TableProperty.SwitchPropertysOnClickListener propertysOnClickListener = new TableProperty.SwitchPropertysOnClickListener(mPropertyManager);

		View property = rootView.findViewById(PROPERTY_IDS[0]);
		DefaultProperty propertyDefault = null;
		property.setOnClickListener(propertysOnClickListener);
		propertyDefault = new DefaultProperty(property, PROPERTY_IDS[0], rootView, false);
		mPropertyManager.add(propertyDefault);

		property = rootView.findViewById(PROPERTY_IDS[1]);
		property.setOnClickListener(propertysOnClickListener);
		propertyDefault = new DefaultProperty(property, PROPERTY_IDS[1], rootView, true);
		mPropertyManager.add(propertyDefault);
	}

	private class ViewHolder {
		public ViewGroup mLayoutOfItem;
	}
}
