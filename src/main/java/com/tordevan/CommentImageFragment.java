/*
 * Shows photo comments in a two-column staggered grid with pull-to-refresh, filling it page by
 * page from the shared CommentImageDataCache. onCreateView builds the views, registers this
 * fragment with the cache and starts the first load. The cache's reader then calls
 * CommentImageReaderListener.updateUIInfo, which finds the fragment through the cache again and
 * hands the JSON to updateCommentImageData. That method parses each comment, appends the page to
 * infos and redraws. infos is the same list object the adapter reads, so appending to it is how
 * new rows reach the grid, and item clicks index into it to open the comment detail.
 */
package com.tordevan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huewu.pla.lib.MultiColumnListView;
import com.huewu.pla.lib.internal.PLA_AdapterView;
import com.tordevan.CommentGridItemViewTypeHelper.ImageModel;
import com.tordevan.CommentGridItemViewTypeHelper.ProductCommentItemInfo;
import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataParser;
import com.tordevan.base.network.InfoReaderListener;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.PullToRefreshStaggeredGridView;
import com.tordevan.base.ui.SelectableRoundedImageView;
import com.solrebex.pull.lib.PullToRefreshBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentImageFragment extends BaseFragment {


    /**
     * Pull-to-refresh wrapper whose refreshable view is the staggered grid below;
     * updateCommentImageData calls onRefreshComplete on it after every load, whether parsing
     * succeeded or threw.
     */
    PullToRefreshStaggeredGridView imageScrollView;
    MultiColumnListView staggeredGridView;
    CommentImageGridView gridView;
    /**
     * Rows shown by the grid, shared by reference with the adapter, so new rows are added here and
     * then notifyDataSetChanged is called.
     */
    List<ProductCommentItemInfo> infos;
    private List<ProductCommentItemInfo> comments = null;
    /**
     * Read by getView: while false, rows show only the placeholder drawable instead of loading the
     * product photo.
     */
    private boolean isInit = true;
    private int start_index;
    private int end_index;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_comment_image, container,
                false);
        setRootView(rootView);

        initUI();

        // Order matters: the fragment is registered first so the reader listener can find it, the
        // URL is reset to page 1, and only then do forceReload and updateUIInfo start the request.
        CommentImageDataCache dataCache = CommentImageDataCache.getInstance();
        dataCache.initWithFragment(this);
        dataCache.setUrlParam("", 1);
        dataCache.forceReload();
        dataCache.updateUIInfo(getActivity());

        return rootView;
    }

    @SuppressLint("NewApi")
    private void initUI() {
        imageScrollView = (PullToRefreshStaggeredGridView) mRootView.findViewById(R.id.grid_view);
        staggeredGridView = imageScrollView.getRefreshableView();
        infos = new ArrayList<ProductCommentItemInfo>();
        // The adapter keeps this exact list rather than a copy, so later addAll calls on infos
        // appear once notifyDataSetChanged runs.
        gridView = new CommentImageGridView(getActivity(), infos);
        staggeredGridView.setAdapter(gridView);
        staggeredGridView.setOnItemClickListener(new PLA_AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id) {
                CommentDetailDataCache dataCache = CommentDetailDataCache.getInstance();
                // position indexes infos directly; the chosen comment's id goes into
                // CommentDetailDataCache before the detail screen is pushed in a new activity.
                ProductCommentItemInfo commentItemInfo = infos.get(position);
                dataCache.setCommentId(commentItemInfo.commentId);

                BaseFragment nextFragment = new CommentDetailFragment();
                FragmentSwitcher.getInstance().pushFragmentInNewActivity(view.getContext(), nextFragment);
            }
        });
        // A pull does not reload page 1: it advances the cache to the next page, so each refresh
        // appends one more page below the rows already shown.
        imageScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                CommentImageDataCache.getInstance().setNextPageUrlParam();
                CommentImageDataCache.getInstance().forceReload();
                CommentImageDataCache.getInstance().updateUIInfo(getActivity());
            }
        });
    }

    /**
     * Parses one page of the cache's JSON and appends it to infos. A "domain.upload.img" string is
     * required. A null or missing "comments" leaves the rows unchanged but still redraws and ends
     * the refresh. Any other missing required key throws JSONException, which is printed and only
     * ends the refresh.
     */
    public void updateCommentImageData(JSONObject jsonData) {
        try {
            List<ProductCommentItemInfo> datas = new ArrayList<ProductCommentItemInfo>();
            String uploadDomain = jsonData.getString("domain.upload.img");

            if (!jsonData.isNull("comments")) {

                JSONArray jsonArray = jsonData.getJSONArray("comments");
                for (int index = 0; index < jsonArray.length(); index++) {
                    ProductCommentItemInfo itemInfo = new ProductCommentItemInfo();
                    JSONObject jsonObject = jsonArray.getJSONObject(index);

                    itemInfo.agreeNumber = jsonObject.getInt("agreeNumber");
                    itemInfo.browse = jsonObject.getInt("browse");

                    JSONObject productCommentObj = jsonObject.getJSONObject("productComment");
                    // content holds a JSON document stored as a string, so it is parsed a second
                    // time to reach text and imgs.
                    JSONObject contentObj = new JSONObject(productCommentObj.getString("content"));

                    itemInfo.commentContent = contentObj.getString("text");

                    if (!contentObj.isNull("imgs")) {
                        JSONArray imgs = contentObj.getJSONArray("imgs");
                        List<String> imgSrcs = new ArrayList<String>();
                        for (int i = 0; i < imgs.length(); i++) {
                            JSONObject imgObj = imgs.getJSONObject(i);
                            // Comment image URLs join the domain and src with no separator, while
                            // product images below insert "/"; for domain "d" and src "a.jpg" this
                            // gives "da.jpg" here and "d/a.jpg" there.
                            imgSrcs.add(uploadDomain + imgObj.getString("src"));
                        }
                        itemInfo.commentImgs = imgSrcs;
                    }
                    itemInfo.commentTime = jsonObject.getString("createTime");
                    itemInfo.point = jsonObject.getInt("point");


                    if (!jsonObject.isNull("imgs")) {
                        JSONArray imgArray = jsonObject.getJSONArray("imgs");
                        List<ImageModel> imageModelList = new ArrayList<ImageModel>();
                        for (int i = 0; i < imgArray.length(); i++) {
                            JSONObject imgObj = imgArray.getJSONObject(i);
                            ImageModel imageModel = new ImageModel();
                            imageModel.content = imgObj.getString("content");
                            imageModel.imgHeight = imgObj.getInt("imgHeight");
                            imageModel.imgWidth = imgObj.getInt("imgWidth");
                            imageModel.src = uploadDomain + "/" + imgObj.getString("src");
                            imageModelList.add(imageModel);
                        }
                        itemInfo.productImg = imageModelList;
                    }

                    itemInfo.productName = jsonObject.getString("productName");
                    itemInfo.productPrice = jsonObject.getDouble("productPrice");
                    itemInfo.replyNumber = jsonObject.getInt("replyNumber");
                    itemInfo.userImage = jsonObject.getString("userHead");
                    itemInfo.userNick = jsonObject.getString("userNick");
                    itemInfo.commentId = jsonObject.getInt("id");
                    // Items are collected in datas and reach infos only once the whole page has
                    // parsed, so a JSONException partway through adds nothing to infos.
                    datas.add(itemInfo);
                }

                infos.addAll(datas);
            }
            isInit = true;
            gridView.notifyDataSetChanged();
            imageScrollView.onRefreshComplete();
        } catch (JSONException e) {
            e.printStackTrace();
            imageScrollView.onRefreshComplete();
        }

    }
    /**
     * List adapter over the shared comment list. Each row shows the first product image scaled to
     * a column width, plus the author's icon, nickname, text, reply count and browse count.
     */
    public class CommentImageGridView extends BaseAdapter {
        private Context context;
        private List<ProductCommentItemInfo> datas;
        private LayoutInflater inflater;
        private BaseFragment fragment;
        /**
         * Column width in pixels, worked out on the first getView call and reused; zero means it
         * has not been computed yet.
         */
        private int imageWidth;

        public CommentImageGridView(Context context, List<ProductCommentItemInfo> datas) {
            this.context = context;
            this.datas = datas;
            inflater = LayoutInflater.from(context);
            CommentImageDataCache dataCache = CommentImageDataCache.getInstance();
            fragment = dataCache.getFragment();
        }

        @Override
        public int getCount() {
            int count = datas.size();
            return count;
        }

        @Override
        public Object getItem(int position) {
            return datas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHoler holer = null;
            ProductCommentItemInfo item = datas.get(position);
            // View-holder pattern: a newly inflated row caches its child views in a holder stored
            // as the tag, and a recycled convertView reuses that holder.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.comment_image_item, null);
                holer = new ViewHoler();
                holer.productImage = (SelectableRoundedImageView) convertView.findViewById(R.id.img_comment_item);
                holer.userIcon = (ImageView) convertView.findViewById(R.id.img_comment_item_user_icon);
                holer.userName = (TextView) convertView.findViewById(R.id.tv_comment_item_user_name);
                holer.content = (TextView) convertView.findViewById(R.id.tv_comment_item_content);
                holer.reply = (TextView) convertView.findViewById(R.id.tv_reply_count);
                holer.browse = (TextView) convertView.findViewById(R.id.tv_browse_count);
                convertView.setTag(holer);
            } else {
                holer = (ViewHoler) convertView.getTag();
            }
            // Half the device width minus 16dp; on a 1080px-wide screen where dip2px(16) gives 48,
            // each image is 540 - 48 = 492px wide.
            if (imageWidth == 0) {
                int deviceWidth = GlobalInfo.getInstance().loadDeviceWindowSize().x;
                imageWidth = deviceWidth / 2 - GlobalInfo.getInstance().dip2px(16.0F);
            }

            // An item without product images shows only the placeholder. Otherwise it must have at
            // least one product image with a nonzero imgWidth, or this throws.
            if (item.productImg != null && item.productImg.size() > 0) {
                ImageModel model = item.productImg.get(0);
                // The height keeps the first image's aspect ratio, and multiplying before dividing
                // keeps integer precision: a 600x800 image at width 492 gets 492 * 800 / 600 =
                // 656px.
                int imageHeight = imageWidth * model.imgHeight / model.imgWidth;

                LinearLayout.LayoutParams para = (LinearLayout.LayoutParams) holer.productImage.getLayoutParams();
                para.height = imageHeight;
                para.width = imageWidth;
                holer.productImage.setLayoutParams(para);

                // Tags record which row, source and width this recycled view now shows.
                holer.productImage.setTag(position);
                holer.productImage.setTag(R.id.tag_image_src, datas.get(position).productImg.get(0).src);
                holer.productImage.setTag(R.id.tag_image_width, imageWidth);
                if (!isInit) {
                    holer.productImage.setImageResource(R.drawable.default_product_image_middle);
                } else {
                    ImageLoaderUtils.loadImage(holer.productImage, datas.get(position).productImg.get(0).src,
                                               R.drawable.default_product_image_middle, new Point(
                            imageWidth, imageHeight));
                }
            } else {
                holer.productImage.setTag(position);
                // Clears the src tag so a recycled view does not keep the previous row's image
                // source.
                holer.productImage.setTag(R.id.tag_image_src, null);
                holer.productImage.setImageResource(R.drawable.default_product_image_middle);
            }
            // The user icon loads on every bind, with sd_mrtx as its default drawable.
            ImageLoaderUtils.loadImage(holer.userIcon, datas.get(position).userImage,
                                       R.drawable.sd_mrtx, new Point(180, 0));
            holer.userName.setText(item.userNick);
            holer.content.setText(item.commentContent);
            // Concatenating with "" turns the counts into text; passing an int alone to setText
            // would treat it as a string resource id.
            holer.reply.setText("" + item.replyNumber);
            holer.browse.setText("" + item.browse);
            return convertView;
        }

        class ViewHoler {
            SelectableRoundedImageView productImage;
            ImageView userIcon;
            TextView userName;
            TextView content;
            TextView reply;
            TextView browse;
        }
    }

    /**
     * Callback from the cache's page reader: it finds the registered fragment through
     * CommentImageDataCache and hands it the parsed JSON.
     */
    public static class CommentImageReaderListener extends InfoReaderListener {

        public CommentImageReaderListener(PageInfoReader parent, DataParser dataParser) {
            super(parent, dataParser);
        }

        @Override
        public int updateUIInfo(DataParser dataParser) {
            // Result codes: 1 when no fragment is registered, 2 when the parser reports failure,
            // and 0 otherwise, including when updating the fragment threw.
            int nErrID = 1;

            CommentImageDataCache dataCache = CommentImageDataCache.getInstance();
            CommentImageFragment fragment = (CommentImageFragment) dataCache.getFragment();
            if (fragment != null) {

                Debuger.Assert(dataParser.mInfoStaus == DataParser.INFO_STATUS_PARSED);
                Debuger.printfLog("CommentImageReaderListener::updateUIInfo");

                BaseCommDataParser localParser = (BaseCommDataParser) dataParser;
                if (!localParser.isSuccessed()) {
                    nErrID = 2;
                } else {
                    try {
                        JSONObject jsonData = localParser.getJsonData();
                        fragment.updateCommentImageData(jsonData);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    nErrID = 0;
                }
            }

            return nErrID;
        }
    }
}
