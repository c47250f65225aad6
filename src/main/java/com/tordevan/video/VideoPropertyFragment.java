/*
 * Loads the filter properties of one video category from the server and lists their values two per
 * row, under sticky headers named after each property, so the user can toggle values on and off.
 * The category comes from the "category" argument in onCreate or later from setVideoCategory, and
 * either path finds the list view and posts the request. ReadVideoPropertyListener checks the
 * common status, parses "data" with parsePropertyData and installs a new adapter, which pairs
 * values into rows and keeps the selected items. The fragment's selection methods pass through to
 * that adapter and return null or do nothing until the first successful response.
 */
package com.tordevan.video;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.Response;
import com.tordevan.FooterBar;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.InformationBox;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class VideoPropertyFragment extends BaseFragment {


    private StickyListHeadersListView listView;
    private VideoSearchFragment.VideoCategory videoCategory;
    private VideoPropertyAdapter videoPropertyAdapter;
    private View rootView;

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle param = getArguments();
        if(param != null) {
            // Stays null when there are no arguments or no "category" entry; onCreateView then
            // shows the empty layout and loads nothing until setVideoCategory is called.
            videoCategory = (VideoSearchFragment.VideoCategory) param.getSerializable("category");
        }
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_video_property, null);
        rootView = view;
        FooterBar.hideFooterBar(getActivity());
        if(videoCategory != null) {
            initUI(view);
            loadPropertyData(videoCategory.categoryId);
        }
        return view;
    }

    /**
     * Needs onCreateView to have run, since the list is looked up inside rootView; each call sends
     * a new request whose response replaces the adapter and so drops any selection.
     */
    public void setVideoCategory(VideoSearchFragment.VideoCategory videoCategory) {
        this.videoCategory = videoCategory;
        initUI(rootView);
        loadPropertyData(videoCategory.categoryId);
    }

    private void initUI(View view) {
        listView = (StickyListHeadersListView) view.findViewById(R.id.list_video_property);
    }

    private void loadPropertyData(int categoryId) {
        String url = "/videos/category/property?categoryId=" + categoryId;
        try {
            PostRequestHelper.postJsonInfo(1, url, new ReadVideoPropertyListener(), null, false);
        } catch (Exception e) {
            e.printStackTrace();
            // Failures while building or sending the request are printed and reported to the crash
            // service; the user sees no message.
            CrashReport.postCatchedException(e);
        }
    }

    /**
     * Expects {"properties":[{"propertyId","name","values":[{"name","pidvid","valueId"}]}]}. Each
     * value points back to its property through parent, which the adapter uses for header text and
     * ids. A missing key or wrong type ends parsing: properties finished earlier are returned, the
     * one being read is dropped, and a missing "properties" array yields an empty list.
     */
    public static List<VideoSearchFragment.VideoProperty> parsePropertyData(JSONObject obj) {
        List<VideoSearchFragment.VideoProperty> result = new ArrayList<VideoSearchFragment.VideoProperty>();
        try {
            JSONArray array = obj.getJSONArray("properties");
            if(array != null) {
                for(int i = 0; i < array.length(); i++) {
                    VideoSearchFragment.VideoProperty videoProperty = new VideoSearchFragment.VideoProperty();
                    JSONObject propertyObj = array.getJSONObject(i);
                    videoProperty.propertyId = propertyObj.getInt("propertyId");
                    videoProperty.name = propertyObj.getString("name");
                    JSONArray valueArray = propertyObj.getJSONArray("values");
                    List<VideoSearchFragment.VideoPropertyItem> itemList = new ArrayList<VideoSearchFragment.VideoPropertyItem>();
                    for(int j = 0; j < valueArray.length(); j++) {
                        JSONObject valueObj = valueArray.getJSONObject(j);
                        VideoSearchFragment.VideoPropertyItem videoPropertyItem = new VideoSearchFragment.VideoPropertyItem();
                        videoPropertyItem.name = valueObj.getString("name");
                        videoPropertyItem.pidvid = valueObj.getString("pidvid");
                        videoPropertyItem.valueId = valueObj.getInt("valueId");
                        videoPropertyItem.parent = videoProperty;
                        itemList.add(videoPropertyItem);
                    }
                    videoProperty.values = itemList;
                    // A property is added only after all its values parse, so a failure inside its
                    // values never leaves a half-filled property in the result.
                    result.add(videoProperty);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashReport.postCatchedException(e);
        }
        return result;
    }

    private class ReadVideoPropertyListener implements Response.Listener<JSONObject> {

        @Override
        public void onResponse(JSONObject jsonObject) {
            BaseCommDataParser baseCommDataParser = new BaseCommDataParser();
            int errCode = baseCommDataParser.parse(jsonObject);
            // A nonzero code means the server rejected the request; its message is toasted and the
            // current list stays as it is.
            if(errCode != 0) {
                InformationBox.getInstance().Toast(getActivity(), baseCommDataParser.getMessage());
            } else {
                try {
                    List<VideoSearchFragment.VideoProperty> properties = parsePropertyData(jsonObject.getJSONObject("data"));
                    // Each response builds a new adapter, so selections from an earlier load are
                    // discarded.
                    videoPropertyAdapter = new VideoPropertyAdapter(properties, getActivity());
                    listView.setAdapter(videoPropertyAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                    CrashReport.postCatchedException(e);
                }
            }
        }
    }

    private class VideoPropertyAdapter extends BaseAdapter implements StickyListHeadersAdapter {

        private List<VideoPropertyAdapterData> videoPropertyAdapterDatas;
        private LayoutInflater layoutInflater;
        /**
         * Items the user has toggled on, in click order; getView reads each text's selected state
         * from membership here instead of storing it on the view.
         */
        private List<VideoSearchFragment.VideoPropertyItem> selectVideoPropertyItem = new ArrayList<VideoSearchFragment.VideoPropertyItem>();

        public VideoPropertyAdapter(List<VideoSearchFragment.VideoProperty> videoProperties, Context context) {
            createAdapterData(videoProperties);
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public View getHeaderView(int position, View view, ViewGroup viewGroup) {
            HeaderViewHolder holder = null;
            if(view == null) {
                holder = new HeaderViewHolder();
                view = layoutInflater.inflate(R.layout.item_video_category_head, null);
                holder.textView = (TextView) view.findViewById(R.id.tv_video_category_head);
                view.setTag(holder);
            } else {
                holder = (HeaderViewHolder) view.getTag();
            }
            VideoPropertyAdapterData videoPropertyAdapterData = videoPropertyAdapterDatas.get(position);
            holder.textView.setText(videoPropertyAdapterData.left.parent.name);
            return view;
        }

        @Override
        public long getHeaderId(int i) {
            VideoPropertyAdapterData videoPropertyAdapterData = videoPropertyAdapterDatas.get(i);
            // Rows of one property share its id, and createAdapterData never pairs values across
            // properties, so each row's left item names its header; adjacent properties with equal
            // ids would fall under one header.
            return videoPropertyAdapterData.left.parent.propertyId;
        }

        @Override
        public int getCount() {
            return videoPropertyAdapterDatas.size();
        }

        @Override
        public Object getItem(int i) {
            return videoPropertyAdapterDatas.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;
            VideoPropertyAdapterData item = videoPropertyAdapterDatas.get(i);
            if(view == null) {
                view = layoutInflater.inflate(R.layout.item_video_category, null);
                holder = new ViewHolder();
                holder.left = (TextView) view.findViewById(R.id.tv_video_category_left);
                holder.right = (TextView) view.findViewById(R.id.tv_video_category_right);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.left.setText(item.left.name);
            holder.left.setOnClickListener(new TextClickListener(item.left));
            // The selected state is set both ways on every bind, because a recycled view keeps the
            // state of the row it showed before.
            if(selectVideoPropertyItem.contains(item.left)) {
                holder.left.setSelected(true);
            } else {
                holder.left.setSelected(false);
            }
            if(item.right != null) {
                holder.right.setText(item.right.name);
                holder.right.setOnClickListener(new TextClickListener(item.right));
                if(selectVideoPropertyItem.contains(item.right)) {
                    holder.right.setSelected(true);
                } else {
                    holder.right.setSelected(false);
                }
            } else {
                // a recycled row may still carry the previous right-hand item
                holder.right.setText("");
                holder.right.setOnClickListener(null);
                holder.right.setSelected(false);
            }
            return view;
        }

        class TextClickListener implements View.OnClickListener {
            private VideoSearchFragment.VideoPropertyItem videoProperty;

            public TextClickListener(VideoSearchFragment.VideoPropertyItem videoProperty) {
                this.videoProperty = videoProperty;
            }

            @Override
            public void onClick(View view) {
                // Toggles by the view's current selected state, which getView set from the list,
                // so an item is added only when it is absent; notifyDataSetChanged rebinds the
                // rows so the highlight follows the list.
                if(view.isSelected()) {
                    selectVideoPropertyItem.remove(videoProperty);
                } else {
                    selectVideoPropertyItem.add(videoProperty);
                }
                notifyDataSetChanged();
            }
        }

        class ViewHolder {
            public TextView left;
            public TextView right;
        }

        class HeaderViewHolder {
            public TextView textView;
        }

        /**
         * Pairs each property's values into rows. An even index opens a row as left, the next odd
         * index fills right and adds the row, and an even index that is the last value adds a row
         * with right null. Five values give rows (0,1), (2,3), (4,-). A property with no values
         * gets no rows and so no header. Clearing first means a repeat call rebuilds instead of
         * appending.
         */
        private void createAdapterData(List<VideoSearchFragment.VideoProperty> videoProperties) {
            if(videoPropertyAdapterDatas == null) {
                videoPropertyAdapterDatas = new ArrayList<VideoPropertyAdapterData>();
            }
            videoPropertyAdapterDatas.clear();

            if(videoProperties == null) return;
            for(VideoSearchFragment.VideoProperty videoProperty : videoProperties) {
                if(videoProperty.values != null) {
                    List<VideoSearchFragment.VideoPropertyItem> values = videoProperty.values;
                    VideoPropertyAdapterData item = null;
                    for(int i = 0; i < values.size(); i++) {
                        if((i % 2) == 0) {
                            item = new VideoPropertyAdapterData();
                            item.left = values.get(i);
                            if(i == values.size() - 1) {
                                videoPropertyAdapterDatas.add(item);
                            }
                        } else {
                            item.right = values.get(i);
                            videoPropertyAdapterDatas.add(item);
                        }
                    }
                }
            }
        }

        /**
         * Returns the adapter's own list, not a copy, so later toggles show up in it and changes
         * by a caller alter the selection.
         */
        public List<VideoSearchFragment.VideoPropertyItem> getSelectVideoProperty() {
            return selectVideoPropertyItem;
        }

        public void clearSelectVideoProperty() {
            if(selectVideoPropertyItem != null) {
                selectVideoPropertyItem.clear();
                notifyDataSetChanged();
            }
        }
    }

    /**
     * One list row: left is always set, and right is null for the last row of a property with an
     * odd number of values.
     */
    public static class VideoPropertyAdapterData {
        public VideoSearchFragment.VideoPropertyItem left;
        public VideoSearchFragment.VideoPropertyItem right;
    }

    public List<VideoSearchFragment.VideoPropertyItem> getSelectVideoProperty() {
        // Null until the first successful response has created the adapter.
        return videoPropertyAdapter == null? null: videoPropertyAdapter.getSelectVideoProperty();
    }

    public void clearSelectVideoProperty() {
        if(videoPropertyAdapter != null)
            videoPropertyAdapter.clearSelectVideoProperty();
    }
}
