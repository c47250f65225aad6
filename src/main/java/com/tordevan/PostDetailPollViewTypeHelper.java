/*
 * Binds a post's poll item, showing either the results for a user who has voted or a list of
 * checkboxes for one who has not. updateData picks PollAdapter or PollSelcetAdapter from isPolled.
 * Either adapter gets the poll's own option list by reference, so ticks made in the voting list
 * are written straight onto the PostDetailPollItem objects. The submit button's PostInfo then
 * reads those isClick flags, builds the request body and posts it, with the reply going to
 * PostDetailFragment.PollInfoReaderListener.
 */
package com.tordevan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tordevan.base.GlobalInfo;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.UnscrollableListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostDetailPollViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper {

	public PostDetailPollViewTypeHelper(Context c, int resId) {
		super(c, resId);
	}

	@Override
	public View createItemView() {
		// Inflates the layout through the base helper, then caches the child views in a ViewHolder
		// tag so updateData can reach them on every bind without new lookups. The list is forced
		// visible here.
		View v = super.createItemView();
		ViewHolder holder = new ViewHolder();
		holder.listview = (UnscrollableListView) v.findViewById(R.id.list); 
		holder.listview.setVisibility(View.VISIBLE);
		holder.title = (TextView) v.findViewById(R.id.title);
		holder.num = (TextView) v.findViewById(R.id.num);
		holder.btn = (Button) v.findViewById(R.id.submit);
		holder.PollTitle =   (TextView) v.findViewById(R.id.PollTitle);
		holder.content = (TextView) v.findViewById(R.id.tv_detail);

		v.setTag(holder);
		return v;
	}

	
	
	
	
	@Override
	public void updateData(View v, ItemViewTypeHelperManager.ItemViewData data, int position) {
		
		ViewHolder holder = (ViewHolder) v.getTag();
		final PostDetailPollInfo dataInfo = (PostDetailPollInfo)data;
		
		//判断是不是已经投过票了
		if(dataInfo.isPolled) {
			// After a vote, the submit button is hidden and PollAdapter shows the results. Before
			// a vote, the button shows and the checkbox list takes taps that set isClick on the
			// same items PostInfo later reads.
			holder.btn.setVisibility(View.GONE);
			PollAdapter adapter = new PollAdapter(mContext, dataInfo.list, dataInfo.Count);
			holder.listview.setAdapter(adapter);
		} else {
			holder.btn.setVisibility(View.VISIBLE);
			PollSelcetAdapter adapter = new PollSelcetAdapter(mContext, dataInfo.list, dataInfo.Count, dataInfo.style );
			holder.listview.setAdapter(adapter);
		}
		holder.PollTitle.setText(dataInfo.PollTitle);
		// Count followed by the people suffix, so a Count of 12 shows "12" and then the
		// post_polled_people text.
		holder.num.setText(dataInfo.Count+ mContext.getString(R.string.post_polled_people));
		holder.title.setText(dataInfo.TitleString);
		
		if(dataInfo.isPolled && dataInfo.selectedOptions != null) {
			// For a user who has voted, the plain title set just above is replaced by the resource
			// format filled in with selectedOptions.
			String pollTitle = GlobalInfo.getInstance().getApplicationContext().getString(R.string.post_detail_poll_poll_title);
			String TitleString = String.format(pollTitle, dataInfo.selectedOptions);

			holder.title.setText(TitleString);
		}
		
		if(dataInfo.content != null)
			holder.content.setText(dataInfo.content);

		// The listener is set again on every bind so it captures this bind's dataInfo. A recycled
		// view would otherwise submit the choices of the poll it showed before.
		holder.btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PostInfo(dataInfo, v.getContext());
			}
		});
	}

	
	private class ViewHolder {
		public UnscrollableListView listview;
		public TextView	title;
		public TextView PollTitle;
		public TextView	num;
		public Button btn;
		public TextView content;
		
	}
	
	
	
	/**
	 * One poll option. isClick holds its checked state while voting, num is its vote count, and
	 * numofpeople is shown with a percent sign in the results.
	 */
	public static class PostDetailPollItem extends PostDetailCiteViewTypeHelper.PostDetailInfo {
		
		public int optionId;
		public String name;
		public int optionNum;
		public int subjectId;
		public int numofpeople;
		/**
		 * 是否被选择
		 */
		boolean isClick  = false;
		public int num;
	}
	
	
	
	/**
	 * A whole poll for one post. isPolled picks the results or the voting list. Count is the total
	 * shown in the header and also the maximum of each result bar. list is handed to whichever
	 * adapter is built.
	 */
	public static class PostDetailPollInfo extends PostDetailCiteViewTypeHelper.PostDetailInfo {
		public int Count;
		public String PollTitle;
		public String TitleString;
		public String Type;
		public int postId;
		public  List<PostDetailPollItem> list = new ArrayList<PostDetailPollViewTypeHelper.PostDetailPollItem>();
		public boolean isPolled = false;
		// 为true就是多选
		public boolean style = false;
		public String content = null;
		public String selectedOptions = null;
		
		
		
	}
	/**
	 * 以及投过票的adapter
	 */
	public static class PollAdapter extends BaseAdapter {
		private Context context;
		private int paddingLR;
		private int paddingTB;
		private List<PostDetailPollItem> list = new ArrayList<PostDetailPollItem>();
		private LayoutInflater mInflater;
		private int count;
		private String PEOPLE;

		/**
		 * list is kept as the caller's reference, so the adapter shows the caller's items
		 * directly.
		 */
		public PollAdapter(Context mContext, List<PostDetailPollItem> list, int count) {
			this.context = mContext;
			this.paddingLR = GlobalInfo.getInstance().dip2px(10);
			this.paddingTB = GlobalInfo.getInstance().dip2px(16);
			this.list = list;
			this.mInflater = LayoutInflater.from(mContext);
			this.count = count;
			this.PEOPLE = mContext.getString(R.string.post_polled_people);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int arg0) {
			return 0;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup arg2) {
			ViewHolder holder = null;
			// A row is inflated only when no view is recycled; a reused row carries its holder in
			// its tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.post_poll_item_polled,
						null);
				holder = new ViewHolder();
				holder.probar = (ProgressBar) convertView.findViewById(R.id.probar);
				
				holder.count = (TextView) convertView.findViewById(R.id.count);
				holder.count_peolpe = (TextView) convertView.findViewById(R.id.count_peolpe);
				holder.poll_item_text = (TextView) convertView.findViewById(R.id.poll_item_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.poll_item_text.setText(list.get(position).name);
			// The bar's maximum and primary progress are both count, and the option's num goes to
			// secondary progress. With count 50 and num 10, the secondary value is 10 of 50.
			holder.probar.setMax(count);
			holder.probar.setProgress(count);
			holder.probar.setSecondaryProgress(list.get(position).num);
			holder.count.setText(list.get(position).numofpeople + "%");
			holder.count_peolpe.setText(list.get(position).num + PEOPLE);
			return convertView;
		}

		public final class ViewHolder {
			public ProgressBar probar;
			public TextView count;
			public TextView count_peolpe;
			public TextView poll_item_text;
		}



	}

	/**
	 * 未投过票的adapter
	 *
	 */
	public class PollSelcetAdapter extends BaseAdapter {
		private Context context;
		private int paddingLR;
		private int paddingTB;
		private List<PostDetailPollItem> list = new ArrayList<PostDetailPollItem>();
		private LayoutInflater mInflater;
		private int count;
		private String PEOPLE;
		private boolean type;

		public PollSelcetAdapter(Context mContext, List<PostDetailPollItem> list, int count, boolean type) {
			this.context = mContext;
			this.paddingLR = GlobalInfo.getInstance().dip2px(10);
			this.paddingTB = GlobalInfo.getInstance().dip2px(16);
			this.list = list;
			this.mInflater = LayoutInflater.from(mContext);
			this.count = count;
			this.PEOPLE = mContext.getString(R.string.post_polled_people);
			this.type = type;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int arg0) {
			return 0;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup arg2) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.post_poll_item_unpoll,
						null);
				holder = new ViewHolder();
				holder.bar = (CheckBox) convertView.findViewById(R.id.selectbar);
				holder.poll_item_text = (TextView) convertView.findViewById(R.id.poll_item_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// The checkbox is reset from isClick on every bind because rows are recycled across
			// positions.
			holder.bar.setChecked(list.get(position).isClick);
			holder.poll_item_text.setText(list.get(position).name);
		
			final ViewHolder holder1 = holder;
			// The listener is replaced on each bind, so the captured final position always names
			// the option this row currently shows.
			holder.bar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// In multi-choice mode a tap simply flips this option's isClick and the tick
					// on this row.
					if(type) {
						// 如果是多选
						if(list.get(position).isClick) {
							list.get(position).isClick = false;
							holder1.bar.setChecked(list.get(position).isClick);
						} else {
							list.get(position).isClick = true;
							holder1.bar.setChecked(list.get(position).isClick);
						}
					} else {
						// 如果是单选
						if(list.get(position).isClick) {
							list.get(position).isClick = false;
							holder1.bar.setChecked(list.get(position).isClick);
						} else {
							// In single-choice mode every option is cleared first so at most one
							// stays checked. The list is then redrawn so other rows lose their
							// tick. For example, with A checked, tapping C leaves only C true.
							for(int i =0; i < list.size(); i++) {
								list.get(i).isClick = false;
							}
							list.get(position).isClick = true;
							notifyDataSetChanged();
						}
					}
				}
			});
			return convertView;
		}

		public final class ViewHolder {
			public CheckBox bar;
			public TextView poll_item_text;
		}

	}

	public class PollRadioButton extends RadioButton {
		public PollRadioButton(Context c) {
			super(c);
			setButtonDrawable(R.drawable.poll_radio_btn);
			setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 35));
		}
	}


	/**
	 * Sends only the checked options. If none is checked, the items value is the text of an empty
	 * array.
	 */
	private void PostInfo(PostDetailPollInfo dataInfo, Context context) {
		String urlParam = "beauty/post/vote/optionSelect";
		
		JSONObject js = new JSONObject();
		try {
			JSONArray array = new JSONArray();
			for(int i =0 ; i < dataInfo.list.size(); i++) {
				PostDetailPollItem data = dataInfo.list.get(i);
				
				if(data.isClick) {
					JSONObject jsobject = new JSONObject();	
					jsobject.put("subjectId", data.subjectId);
					jsobject.put("optionId", data.optionId);
					jsobject.put("optionNum", data.optionNum);
					array.put(jsobject);
				}
				
			}
			// items holds the array's text, not a nested array, e.g. the string
			// [{"subjectId":3,"optionId":7,"optionNum":1}].
			js.put("items", array.toString());
		} catch(Exception e) {
			
		}
		
		// The loading dialog opens before the request. The reply goes to
		// PostDetailFragment.PollInfoReaderListener, not back to this helper.
		InformationBox.getInstance().showLoadingDialog(context);
		PostRequestHelper.postJsonInfo(
				1,
				urlParam,
				new PostDetailFragment.PollInfoReaderListener(),
				js
		);
		
	}
	

	
}
