/*
 * Shows the count section of a user's profile, using the same cache-driven flow as
 * UserInfoFragment but with UserInfoJumpDataCache. onCreateView binds the section views and
 * registers the fragment with the cache before forcing a reload. UserJumpInfoReaderListener then
 * fetches the fragment from that cache and passes the reply's JSON to updateUserInfo(JSONObject),
 * which parses a BaseUserInfo and writes only the four count labels. The parsed user is stored as
 * the tag of each section view, but the click listeners here ignore it and open their lists
 * without a user id.
 */
package com.tordevan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordevan.base.Debuger;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataParser;
import com.tordevan.base.network.InfoReaderListener;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.video.PersonalCenterFragment;

import org.json.JSONObject;

public class UserInfoJumpFragment extends BaseFragment {
    private View mPostView = null;
    private View mVideoView = null;
    private View mProductView = null;
    private View mFriendView = null;
    private TextView mReleaseText = null;
    private TextView mCollctText = null;
    private TextView mParInText = null;
    private TextView mVideoText = null;

    /**
     * Stored by setFollowedStatusChangeListener; a later call replaces the earlier listener.
     */
    private UserInfoJumpFragment.OnFollowedStatusChangeListener mFollowedStatusChangeListener = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_persion_user_info, container, false);
        // Must come before initUI, which finds its views through mRootView.
        setRootView(v);

        initUI();

        UserInfoJumpDataCache Cache = UserInfoJumpDataCache.getInstance();
        // Registration must come before the reload, because UserJumpInfoReaderListener fetches the
        // fragment from this cache and returns 1 when getFragment gives null.
        Cache.initWithFragment(UserInfoJumpFragment.this);
        Cache.forceReload();
        Cache.updateUIInfo(getActivity());
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Binds only the four sections and their labels. The ids must exist in
     * fragment_persion_user_info, or setOnClickListener throws a NullPointerException.
     */
    private void initUI() {

        mPostView = mRootView.findViewById(R.id.layout_post);
        mVideoView = mRootView.findViewById(R.id.layout_video);
        mProductView = mRootView.findViewById(R.id.layout_product);
        mFriendView = mRootView.findViewById(R.id.layout_friend);
        mReleaseText = (TextView) mRootView.findViewById(R.id.post);
        mCollctText = (TextView) mRootView.findViewById(R.id.collect);
        mParInText = (TextView) mRootView.findViewById(R.id.partIn);
        mVideoText = (TextView) mRootView.findViewById(R.id.video);

        mPostView.setOnClickListener(new PostLayoutOnClickListener());
        mVideoView.setOnClickListener(new VideoLayoutOnClickListener());
        mProductView.setOnClickListener(new ProductLayoutOnClickListener());
        mFriendView.setOnClickListener(new FriendLayoutOnClickListener());
    }

    public interface OnFollowedStatusChangeListener {
        void onChange(boolean bisFollowed);
    }

    public void setFollowedStatusChangeListener(OnFollowedStatusChangeListener followedStatusChangeListener) {
        mFollowedStatusChangeListener = followedStatusChangeListener;
    }

    /**
     * Writes each label as a localized prefix followed by the count, for example the release
     * prefix then 3, and tags the four sections with the user.
     */
    private void updateUserInfo(final PersonalCenterFragment.BaseUserInfo userInfo) {
        mReleaseText.setText(getString(R.string.post_detail_post_release) + userInfo.mPublishCount);
        mCollctText.setText(getString(R.string.post_detail_post_collect) + userInfo.mCollectCount);
        mParInText.setText(getString(R.string.post_detail_post_partin) + userInfo.mPostCount);
        mVideoText.setText(getString(R.string.post_detail_post_partin) + userInfo.mVideoCount);

        //把用户信息带给子控件
        mPostView.setTag(userInfo);
        mVideoView.setTag(userInfo);
        mProductView.setTag(userInfo);
        mFriendView.setTag(userInfo);
    }

    /**
     * Parses the same reply shape as UserInfoFragment, but fills the points field from
     * "gradePoints" instead of "payPoints". Any missing key or wrong type is caught, the views
     * keep their old text, and the method returns 0.
     */
    private int updateUserInfo(JSONObject jsonData) {
        JSONObject jsonUserInfo;
        PersonalCenterFragment.BaseUserInfo userInfo;
        String strPicture;
        String uploadDomain;
        Debuger.printfLog("=========== updateUserInfo ===========");
        try {
            // 解析用户信息
            jsonUserInfo = jsonData.getJSONObject("user");
            uploadDomain = jsonData.getString("domain.upload.img");
            userInfo = new PersonalCenterFragment.BaseUserInfo();

            userInfo.mId = jsonUserInfo.getInt("id");
            userInfo.mNickName = jsonUserInfo.getString("nickname");
            userInfo.mRank = jsonUserInfo.getString("gradeDesc");
            userInfo.mBonusPoints = jsonUserInfo.getInt("gradePoints");
            strPicture = jsonUserInfo.getString("headPicUrl");

            // A non-empty picture path P becomes "D/P" for upload domain D; an empty path leaves
            // mHeadPicUrl unset.
            if (strPicture != null && strPicture.length() > 0) {
                strPicture = uploadDomain + "/" + strPicture;
                userInfo.mHeadPicUrl = strPicture;
            }

            userInfo.mIdolsCount = jsonData.getInt("followCount");
            userInfo.mFansCount = jsonData.getInt("followedCount");
            userInfo.mIsFollowedByMe = jsonData.getBoolean("isFollow");

            // 文章发布数量
            userInfo.mPublishCount = jsonData.getInt("postPublishCount");
            // 文章参与数量
            userInfo.mPostCount = jsonData.getInt("postPartakeCount");
            // 文章收藏数量
            userInfo.mCollectCount = jsonData.getInt("postCollectCount");
            // 视频参与数量
            userInfo.mVideoCount = jsonData.getInt("videoPartakeCount");

            updateUserInfo(userInfo);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Reply handler for UserInfoJumpDataCache. It hands parsed data to the fragment currently
     * registered with that cache.
     */
    public static class UserJumpInfoReaderListener extends InfoReaderListener {

        public UserJumpInfoReaderListener(PageInfoReader pageInfoReader,
                                         DataParser dataParser) {
            super(pageInfoReader, dataParser);
        }

        @Override
        public int updateUIInfo(DataParser dataParser) {
            BaseCommDataParser commParser;
            Debuger.Assert(dataParser.mInfoStaus == DataParser.INFO_STATUS_PARSED);
            Debuger.printfLog("UserInfoJumpReaderListener::updateUIInfo");
            UserInfoJumpFragment pFragment;
            pFragment = (UserInfoJumpFragment) UserInfoJumpDataCache.getInstance().
                    getFragment();
            // Returns 1 when no fragment is registered, 2 when the server reported failure, and 0
            // otherwise, including when applying the data threw.
            if (pFragment == null) {
                return 1;
            }
            commParser = (BaseCommDataParser) dataParser;
            if (!commParser.isSuccessed()) {
                return 2;
            }
            try {
                org.json.JSONObject object = commParser.getJsonData();
                pFragment.updateUserInfo(object);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }

    }

    /**
     * Opens the video list in a new activity with isSelect false. Unlike UserInfoFragment, it does
     * not read the view's tag or pass a userId.
     */
    public class VideoLayoutOnClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            ChooseNativeVideoFragment videoFragment = new ChooseNativeVideoFragment();
            Bundle b = new Bundle();
            b.putBoolean("isSelect", false);
            videoFragment.setArguments(b);
            FragmentSwitcher.getInstance().pushFragmentInNewActivity(v.getContext(), videoFragment);
        }

    }

    /**
     * Opens the post list the same way, with only the isSelect flag.
     */
    public class PostLayoutOnClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            ChoosePostFragment postFragment = new ChoosePostFragment();
            Bundle b = new Bundle();
            b.putBoolean("isSelect", false);
            postFragment.setArguments(b);
            FragmentSwitcher.getInstance().pushFragmentInNewActivity(v.getContext(), postFragment);
        }

    }

    /**
     * Opens the filtered product list the same way, with only the isSelect flag.
     */
    public class ProductLayoutOnClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            ChooseFilterProductFragment filterFragment = new ChooseFilterProductFragment();
            Bundle b = new Bundle();
            b.putBoolean("isSelect", false);
            filterFragment.setArguments(b);
            FragmentSwitcher.getInstance().pushFragmentInNewActivity(v.getContext(), filterFragment);
        }

    }

    /**
     * Opens the friend list the same way, with only the isSelect flag.
     */
    public class FriendLayoutOnClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            ChooseFriendsFragment friendsFragment = new ChooseFriendsFragment();
            Bundle b = new Bundle();
            b.putBoolean("isSelect", false);
            friendsFragment.setArguments(b);
            FragmentSwitcher.getInstance().pushFragmentInNewActivity(v.getContext(), friendsFragment);
        }

    }


}
