/*
 * Holds the state of the video detail page in one shared instance: the post id, the current page
 * number and a comment to position at. initUpdaters builds a single updater whose request path
 * comes from the post id, and keeps it so that setUrlParam can point it at another post and reset
 * paging to page 1. initUpdaters calls getFragment().getActivity(), so the cache's fragment and
 * its activity must be present when it runs.
 */
package com.tordevan.video;

import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataCache;
import com.tordevan.base.network.InfoItemUpdater;
import com.tordevan.base.network.InfoReaderListener;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.network.VolleyResponseErrorListener;

import java.util.ArrayList;
import java.util.List;

public class VideoDetailDataCache extends DataCache{

    private  static VideoDetailDataCache mInstance = null;
    //列表数据即显示条目
    private List<InfoItemUpdater> mUpdaterList = null;
    private int mPageSize = 20;
    private InfoItemUpdater mUpdater = null;


    private int mPostId = 0;
    //当前页码
    private int mIndexOfPage = 1;

    /**
     * Stored here and only returned; nothing in this class reads this value or isNeedPosition.
     */
    private int positionCommentId=	0;
    private boolean isNeedPosition = false;

    private VideoDetailDataCache(){
    }

    /**
     * Created on the first call; every later call returns that same instance, so all pages share
     * one post id and page number.
     */
    public static VideoDetailDataCache getInstance(){
        if (mInstance == null){
            mInstance = new VideoDetailDataCache();
        }
        return mInstance;
    }


    @Override
    protected int initUpdaters() {
        mUpdaterList = new ArrayList<InfoItemUpdater>();

        //初始化读取列表页的解析器如何解析数据
        PageInfoReader returnObj = new PageInfoReader(getFragment().getActivity(),null);
        //初始化列表页的数据处理类
        BaseCommDataParser dataParser = new BaseCommDataParser(new VolleyResponseErrorListener(getFragment().getActivity()));

        // The shop app's com.tordevan.VideoDetailFragment shares this cache and reads through its own listener.
        InfoReaderListener readerListener = (getFragment() instanceof com.tordevan.VideoDetailFragment)
                ? new com.tordevan.VideoDetailFragment.VideoDetailReaderListener(returnObj, dataParser)
                : new VideoDetailFragment.VideoDetailReaderListener(returnObj, dataParser);

        //详情页的更新器
        InfoItemUpdater updater = new InfoItemUpdater(returnObj, dataParser,readerListener, getUrlParam());
        appendUpdater(updater);
        // Kept so that setUrlParam can update this updater's path; before initUpdaters runs,
        // setUrlParam only stores the id.
        mUpdater = updater;
        return 0;
    }


    public int getPageSize() {
        return mPageSize;
    }

    public void setUrlParam(int postId){
        mPostId = postId;
        // A new post always starts again from page 1.
        mIndexOfPage = 1;

        if (mUpdater!=null){
            mUpdater.setUrlParams(getUrlParam());
        }
    }

    //当前页码
    public int  getCurrentPage(){
        return mIndexOfPage;
    }
    //设置当前页码
    public void  setCurrentPage(int indexOfPage){
        mIndexOfPage = indexOfPage;
    }
    //帖子id
    public int  getPostId(){
        return mPostId;
    }

    private String getUrlParam(){
        // For example, post id 123 gives "/beauty/post/123".
        String urlParam = "/beauty/post/"+mPostId;
        return urlParam;
    }


    public void setPositionCommentId(int commentId){
        positionCommentId=commentId;
    }

    public int getPositionCommentId ( ) {
        return positionCommentId;
    }

    public void setIsNeedPosition(boolean  b){
        isNeedPosition=b;
    }
    public boolean isNeedPosition () {
       return  isNeedPosition;
    }

}
