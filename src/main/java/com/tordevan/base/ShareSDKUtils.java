/*
 * Static helpers that fill the shared ShareData store and open a share screen. Most methods first
 * clear the store with ShareData.destory(). They then build several ShareData variants that differ
 * in title and text, register each under one or more integer slots (0 to 5) with createShareData,
 * and start ShareEntryModuleActivity last so it opens with every slot filled. showShareUI instead
 * writes one object obtained from getShareData. share() skips the store and shows a OnekeyShare
 * dialog directly, and clearAuth drops stored platform logins.
 */
package com.tordevan.base;

import android.content.Context;
import android.content.Intent;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import com.tordevan.R;
import com.tordevan.ShareEntryModuleActivity;
import com.tordevan.ShareEntryModuleActivity.ShareData;
import com.tordevan.onekeyshare.OnekeyShare;
import com.tordevan.onekeyshare.OnekeyShareTheme;

/**
 * Holds no state of its own; every method is static and reaches shared state only through
 * ShareData and ShareSDK.
 */
public class ShareSDKUtils {
	
	/**
	 * Builds a OnekeyShare dialog from fixed literal strings; only the site name comes from app
	 * resources.
	 */
	public static void share(Context context)
	{
		// Every setter must run before show(context) at the end, which opens the share GUI with
		// whatever has been set by then.
		OnekeyShare oks = new OnekeyShare();
		oks.disableSSOWhenAuthorize();
		oks.setTheme(OnekeyShareTheme.CLASSIC);
		oks.setDialogMode();
		// title标题
		oks.setTitle("title");
		// titleUrl 标题跳转链接
		oks.setTitleUrl("http://sharesdk.cn");
		// text是分享文本
		oks.setText("我是分享文本");
		// url 分享链接
		oks.setUrl("http://sharesdk.cn");
		oks.setComment("我是测试评论文本");
		
		// site是分享此内容的网站名称
		oks.setSite(context.getString(R.string.app_name));
		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl("http://sharesdk.cn");
		// 启动分享GUI
		oks.show(context);
		
	}
	
	/**
	 * 分享商品详情
	 * @param context context
	 * @param productName 产品名称
	 * @param imageurl 产品图片URL
	 * @param content 产品内容 
	 * @param link 产品详情连接
	 * @param shareAward 用户分享之后能得到的积分
	 * @param promptOfLinkText 输入框的提示文本
	 */
	public static void shareProductDetail(Context context,
			String productName, String imageurl, String content, String link, String shareAward,
			String promptOfLinkText)
	{
		// Clears data left from an earlier share so stale slots cannot appear here; it must run
		// before any createShareData call.
		ShareData.destory();
		
		// The constructor takes image, link and award text; title, text and prompt are assigned
		// afterwards.
		ShareData shareData = new ShareData(imageurl, link, shareAward);
		shareData.mTitle = productName;
		shareData.mText = content;
		shareData.mPromptOfLinkText = promptOfLinkText;
		
		// The same instance is registered under slots 1 and 4, so both slots carry identical
		// content.
		ShareData.createShareData(1, shareData);
		ShareData.createShareData(4, shareData);
		
		ShareData shareData2 = new ShareData(imageurl, link, shareAward);
		// The resource prefix is joined straight to the name with no separator, unlike the video
		// and post variants, which insert a full-width colon.
		shareData2.mTitle = context.getResources().getString(R.string.product_share_title)
				+ productName;
		shareData2.mText = content;
		shareData2.mPromptOfLinkText = promptOfLinkText;
		ShareData.createShareData(2,
				shareData2);
		
		ShareData shareData4 = new ShareData(imageurl, link, shareAward);
		// "%s%s" concatenates name and content, so "Tea" and "Green" give "TeaGreen"; the text is
		// a single space rather than empty.
		shareData4.mTitle = String.format("%s%s", productName, content);
		shareData4.mText = " ";
		shareData4.mPromptOfLinkText = promptOfLinkText;
		ShareData.createShareData(0, shareData4);
		ShareData.createShareData(5, shareData4);
		
		ShareData shareData3 = new ShareData(imageurl, link, shareAward);
		// Slot 3 gets an empty title, and its text is the short-message format resource with
		// productName substituted.
		shareData3.mTitle = "";
		shareData3.mText = String.format(context
				.getString(R.string.product_share_short_message), productName);
		shareData3.mPromptOfLinkText = promptOfLinkText;
		
		ShareData.createShareData(3, shareData3);
		
		// The activity is started only after all six slots (0 to 5) are registered.
		Intent intent = new Intent(context, ShareEntryModuleActivity.class);
		
		context.startActivity(intent);
	}
	
	/**
	 * 显示分享UI
	 * @param context
	 * @param title 标题
	 * @param imageUrl
	 * @param content
	 * @param link
	 */
	public static void showShareUI(Context context,
			String title,
			String imageUrl,
			String content,
			String link,
			String shareAward,
			String promptOfLinkText)
	{
		// Clears the store, then fills the object from getShareData field by field instead of
		// registering slots.
		ShareData.destory();
		
		ShareData shareData = ShareData.getShareData();
		shareData.mTitle = title;
		shareData.mText = content;
		shareData.mImageUrl = imageUrl;
		shareData.mUrl = link;
		shareData.mPromptOfLinkText = promptOfLinkText;
		// Unlike the slot variants, the award text is assigned directly to mShareAwardText rather
		// than passed to a constructor.
		shareData.mShareAwardText = shareAward;
		
		Intent intent = new Intent(context, ShareEntryModuleActivity.class);
		
		context.startActivity(intent);
	}

	/**
	 * 评论详情分享
	 * @param context
	 * @param commentDetail 评论详情
	 * @param imageurl
	 * @param content
	 * @param link
	 */
	public static void shareCommentDetail(Context context, String commentDetail,
			String imageurl, String content, String link, String newCommentAvailable) {
		// The newCommentAvailable argument fills the constructor position that the other methods
		// give shareAward.
		ShareData.destory();
		
		ShareData shareData = new ShareData(imageurl, link, newCommentAvailable);
		shareData.mTitle = String.format(context.getString(R.string.comment_share_title1),commentDetail);
		shareData.mText = content;
		ShareData.createShareData(1, shareData);
		ShareData.createShareData(4, shareData);
		// Slots 1, 4 and 2 all share the comment_share_title1 title built from commentDetail.
		ShareData.createShareData(2, shareData);
		
		ShareData shareData2 = new ShareData(imageurl, link, newCommentAvailable);
		// comment_share_title2 supplies the title for slots 0 and 5 and, below, the text for slot
		// 3.
		shareData2.mTitle = String.format(context.getString(R.string.comment_share_title2),commentDetail);
		shareData2.mText = " ";
		
		ShareData.createShareData(0, shareData2);
		ShareData.createShareData(5, shareData2);
		
		ShareData shareData3 = new ShareData(imageurl, link, newCommentAvailable);
		shareData3.mTitle = "";
		shareData3.mText = String.format(context.getString(R.string.comment_share_title2),commentDetail);
		ShareData.createShareData(3, shareData3);
		
		Intent intent = new Intent(context, ShareEntryModuleActivity.class);
		context.startActivity(intent);
	}
	
	/**
	 * 视频详情分享页
	 * @param context
	 * @param videoName 视频名称
	 * @param imageurl
	 * @param content
	 * @param link
	 */
	public static void shareVideoDetail(Context context, String videoName,
			String imageurl, String content, String link, String shareAward) {
		ShareData.destory();
		
		ShareData shareData = new ShareData(imageurl, link, shareAward);
		shareData.mTitle = videoName;
		shareData.mText = content;
		
		ShareData.createShareData(1, shareData);
		ShareData.createShareData(4, shareData);
		
		ShareData shareData2 = new ShareData(imageurl, link, shareAward);
		// A full-width colon separates the resource prefix from the name.
		shareData2.mTitle = context.getString(R.string.product_share_title)
				+ "：" + videoName;
		shareData2.mText = content;
		ShareData.createShareData(2, shareData2);
		
		ShareData shareData4 = new ShareData(imageurl, link, shareAward);
		// The video_share_content2 format fills the title for slots 0 and 5 and the text for slot
		// 3.
		shareData4.mTitle = String.format(context.getString(R.string.video_share_content2),videoName);
		shareData4.mText = " ";
		
		
		ShareData.createShareData(0, shareData4);
		ShareData.createShareData(5, shareData4);
		
		ShareData shareData3 = new ShareData(imageurl, link, shareAward);
		shareData3.mTitle = "";
		shareData3.mText = String.format(context.getString(R.string.video_share_content2),videoName);
		
		ShareData.createShareData(3, shareData3);
		
		
		Intent intent = new Intent(context, ShareEntryModuleActivity.class);
		context.startActivity(intent);
	}
	
	/**
	 * 贴子详情分享页
	 * @param context
	 * @param videoName 视频名称
	 * @param imageurl
	 * @param content
	 * @param link
	 */
	public static void sharePostDetail(Context context, String videoName,
			String imageurl, String content, String link, String shareAward) {
		// Uses the same slot layout as shareVideoDetail and differs only in using the
		// video_share_content3 format resource; videoName carries the shown name.
		ShareData.destory();
		
		ShareData shareData = new ShareData(imageurl, link, shareAward);
		shareData.mTitle = videoName;
		shareData.mText = content;
		
		ShareData.createShareData(1, shareData);
		ShareData.createShareData(4, shareData);
		
		ShareData shareData2 = new ShareData(imageurl, link, shareAward);
		shareData2.mTitle = context.getString(R.string.product_share_title)
				+ "：" + videoName;
		shareData2.mText = content;
		
		ShareData.createShareData(2, shareData2);
		
		ShareData shareData4 = new ShareData(imageurl, link, shareAward);
		shareData4.mTitle = String.format(context.getString(R.string.video_share_content3),videoName);
		shareData4.mText = " ";
		
		
		ShareData.createShareData(0, shareData4);
		ShareData.createShareData(5, shareData4);
		
		ShareData shareData3 = new ShareData(imageurl, link, shareAward);
		shareData3.mTitle = "";
		shareData3.mText = String.format(context.getString(R.string.video_share_content3),videoName);
		
		ShareData.createShareData(3, shareData3);
		
		
		Intent intent = new Intent(context, ShareEntryModuleActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Gathers a fixed image and link plus resource strings and passes an empty prompt to
	 * showShareUI, which clears the store again before writing.
	 */
	public static void shareInviteFriends(Context context) {
		ShareData.destory();
		
		String imageurl =
				"http://assets.demoshop.example/system/wechat/images/logo-share.png";
		String link = "http://m.demoshop.example/app?s=appshare&t=app&f=from-mzq-share";
		String shareAward = context.getString(R.string.earn_point_share);
		String title = context.getString(R.string.share_invite_friends_title);
		String content = context.getString(R.string.share_invite_friends_content);
		showShareUI(context, title, imageurl, content, link, shareAward, "");
	}

	/**
	 * initSDK runs before getPlatformList so the list can be read; each non-null platform that
	 * reports isValid has its account removed, and the rest are skipped.
	 */
	public static void clearAuth(Context context) {
		
		ShareSDK.initSDK(context);
		Platform plats[] = ShareSDK.getPlatformList();
		for (Platform plat : plats) {
			if(plat != null && plat.isValid())
				plat.removeAccount();
		}
	}
}
