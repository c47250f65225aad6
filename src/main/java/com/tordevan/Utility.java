/*
 * Groups unrelated helpers: money and relative-time text, bitmap cropping and downsampling, image
 * size probing, recursive file deletion, network type detection, installed-package lookup,
 * keyboard hiding, highlighted-substring spans and recursive view teardown. Instance methods are
 * reached through a singleton that getInstance creates lazily. The static methods need no
 * instance. The only other state lives in each TextViewColorStringBuilder, which keeps one
 * SpannableString across its calls.
 */
package com.tordevan;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import com.tordevan.base.CommonTextImpl;
import com.tordevan.base.Debuger;
import com.ta.utdid2.android.utils.StringUtils;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.FileInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class Utility {
	private static Utility mInstance = null;

	/**
	 * Creates the shared instance on the first call, without locking.
	 */
	public static Utility getInstance() {
		if (mInstance == null) {
			mInstance = new Utility();
		}
		return mInstance;
	}
    public String getMoneyFormatText(Context context, int iAmount) {
		String sChinaMoney = context.getString(R.string.money_symbol);
		// iAmount is in hundredths; for example, 12345 becomes the currency symbol followed by
		// "123.45".
		return String.format("%s%.2f", sChinaMoney, (float) (iAmount / 100.0f));
    }

	/**
	 * 获取格式化后的创建时间
	 * @param context Context implemention
	 * @param createTime 创建时间
	 * @return
	 */
    public static String getFormatCreateTime(Context context, String createTime, String _format ) throws ParseException {
		// The pattern is parsed with the default locale; a ParseException from a mismatched string
		// propagates to the caller.
		SimpleDateFormat _fmt = new SimpleDateFormat(_format);
		java.util.Date date = _fmt.parse(createTime);
		return getFormatCreateTime(context,date.getTime());
	}
	/**
	 * Checks units from largest to smallest and returns the first one that fits at least once. For
	 * example, 3 days 5 hours elapsed gives 0 weeks, then 3 days, so the day text is formatted
	 * with 3. Under one hour, or a time in the future (negative elapsed), falls through to "just
	 * now".
	 */
	public static String getFormatCreateTime(Context context, long createTime) {
		long curTime = System.currentTimeMillis() - createTime;
		final long oneHour = 60 * 60 * 1000;
		final long oneDay = 24 * oneHour;
		final long oneWeek = 7 * oneDay;
		// A month here is 28 days, so anything older than four weeks gets the month text.
		final long oneMonth = 4 * oneWeek;
		if (curTime / oneMonth >= 1) { //一个月以前
			return context.getResources().getString(R.string.one_month_ago);
		} else if (curTime / oneWeek >= 1) { //一周以前
			return String.format(context.getResources().getString(R.string.week_ago), curTime / oneWeek);
		} else if (curTime / oneDay >= 1) { //一天以前
			return String.format(context.getResources().getString(R.string.day_ago), curTime / oneDay);
		} else if (curTime / oneHour >= 1) { //一小时前
			return String.format(context.getResources().getString(R.string.hour_ago), curTime / oneHour);
		}
		return context.getResources().getString(R.string.just_now);			
	}	

    public Bitmap createCroppedBitmap(Context context, Bitmap bitmap, int newWidth, int newHeigh) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
		Matrix matrix = new Matrix(); 
        Bitmap newBitmap = null;
		// A bitmap that already fits in both dimensions is returned unchanged and is never
		// enlarged.
		if(width <= newWidth && height <= newHeigh) {
			newBitmap = bitmap;
		} else {
            double a = newWidth / width;
			Debuger.printfLog("aaaa",String.valueOf(a));
			float scaleWidth = ((float) newWidth) / width;
			float scaleHeight = ((float) newHeigh) / height;
			// Uses the larger of the two scales so the scaled image covers the target in both
			// dimensions, then crops the overflowing axis around its centre. For example, 1000x500
			// into 200x200 gives scales 0.2 and 0.4, so the height branch runs with 0.4. It crops
			// 1000 - 200/0.4 = 500 source columns, keeps x 250..750 and scales that 500x500 block
			// to 200x200.
			if (scaleWidth > scaleHeight) { //按宽度缩放，截取高度.
				float matScale = scaleWidth;
				matrix.postScale(matScale, matScale);
				// The crop amount is in source pixels, and half of it is removed from each edge.
				int cropedHeight = (int) (height - newHeigh / matScale);
				newBitmap = Bitmap.createBitmap(bitmap, 0, cropedHeight / 2, width, height - cropedHeight, matrix, true);
			} else { //按高度缩放，截取宽度.
				float matScale = scaleHeight;
				matrix.postScale(matScale, matScale);
				int cropedWidth = (int) (width - newWidth / matScale);
				newBitmap = Bitmap.createBitmap(bitmap, cropedWidth / 2, 0, width - cropedWidth, height, matrix, true);
			}
		}
		return newBitmap;
	}

	/**
	 * Returns null for a null name and (0,0) for a missing path or a directory. Otherwise it
	 * returns the decoded bounds.
	 */
	public Point getImageWH(String sFileName) {
		Point point = new Point();
		if (sFileName == null) {
			point = null;
			return point;
		}

		File file = new File(sFileName);
		if (!file.exists() || file.isDirectory()) {
			return point;
		}
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Makes the decoder read only the image header, so no pixel memory is allocated.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(sFileName, opts);
			int width = opts.outWidth;
			int height = opts.outHeight;
			point.x = width;
			point.y = height;
		} catch (Exception e) {
			Debuger.printfLog("getImageWH Exception.");
		}
		return point;
	}

	// 以width为标准，等比缩放图片
	public Bitmap createBitmapByWidth(String sFileName, int width) {
		Bitmap bm = null;
		try {
			Point point = getImageWH(sFileName);
			if (point == null) {
				return bm;
			}
			int srcWidth = point.x;

			BitmapFactory.Options options = new BitmapFactory.Options();
			// Integer ratio of source to target width. The decoder rounds it down to a power of
			// two, so 1000/300 = 3 is used as 2 and the result is 500 wide, not exactly the
			// target. A zero width throws ArithmeticException, which is caught and gives null.
			options.inSampleSize = srcWidth / width;
			bm = BitmapFactory.decodeFile(sFileName, options);

		} catch (Exception e) {
			Debuger.printfLog("createBitmapByScale Exception.");
		} catch (OutOfMemoryError e) {
			Debuger.printfLog("createBitmapByScale OutOfMemoryError.");
		}
		return bm;
	}


	/**
	 * 删除文件
	 * @param filepath
	 */
	public void deleteFile(String filepath){
		// Deletes depth-first: children are removed before their directory, because a non-empty
		// directory cannot be deleted. A path that does not exist is ignored.
		File file=new File(filepath);
		if(file.exists()){
			if(file.isFile()){
				file.delete();
			}else if(file.isDirectory()){
				File[] files=file.listFiles();
				for (int i = 0; i < files.length; i++) {
					deleteFile(files[i].getPath());
				}
			}
			file.delete();
		}
	}

	/**
	 * List<String> to List<CommonTextImpl>
	 * @param ss List of strings
	 * @return list
	 */
	public static List<CommonTextImpl> string2CommentTextImpl(List<String> ss) {
		// A null input gives an empty list, not null.
		List<CommonTextImpl> commentTextImpls = new ArrayList<>();
		if (ss != null) for (String s : ss) {
			commentTextImpls.add(new CommonTextImpl(s));
		}
		return commentTextImpls;
	}
	
	/**
	 * 网络连接状态:wifi
	 */
	public static final int NETTYPE_WIFI = 0x01;
	/**
	 * 网络连接状态:wap
	 */
	public static final int NETTYPE_CMWAP = 0x02;
	/**
	 * 网络连接状态:net
	 */
	public static final int NETTYPE_CMNET = 0x03;

	/**
	 * Returns 0 with no active network, for types other than mobile or Wi-Fi, and for mobile with
	 * empty extra info. For mobile, extra info equal to "cmnet" in any case gives NETTYPE_CMNET,
	 * and any other non-empty value gives NETTYPE_CMWAP.
	 */
	public int getNetworkType(Context c) {
		int iNetTtpe = 0;
		ConnectivityManager connectivityManager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo == null) {
			return iNetTtpe;
		}
		int iNetworkType = activeNetInfo.getType();
		if (iNetworkType == ConnectivityManager.TYPE_MOBILE) {
			String sExtraInfo = activeNetInfo.getExtraInfo();
			if (!StringUtils.isEmpty(sExtraInfo)) {
				if (sExtraInfo.toLowerCase().equals("cmnet")) {
					iNetTtpe = NETTYPE_CMNET;
				} else {
					iNetTtpe = NETTYPE_CMWAP;
				}
			}
		} else if( iNetworkType == ConnectivityManager.TYPE_WIFI) {
			iNetTtpe = NETTYPE_WIFI;
		}
		return iNetTtpe;
	}

	//判断当前程序是否安装了某个软件
	public final static String PACKET_WECHAT = "com.tencent.mm"; //微信
	public final static String PACKET_SINA = "com.sina.weibo"; //新浪
	public final static String PACKET_QQ = "com.tencent.mobileqq"; //腾讯
	public final static String PACKET_TAOBAO = "com.taobao.taobao"; //淘宝
	/**
	 * Collects the names of all installed packages and checks for an exact, case-sensitive match
	 * with packageName.
	 */
	public static boolean isAvilible(Context context, String packageName){ 
		//获取packagemanager 
		final PackageManager packageManager = context.getPackageManager();
		//获取所有已安装程序的包信息 
		List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0); 
		//用于存储所有已安装程序的包名 
		List<String> packageNames = new ArrayList<>(); 
		//从pinfo中将包名字逐一取出，压入pName list中 
		if(packageInfos != null){ 
			for(int i = 0; i < packageInfos.size(); i++){
				String packName = packageInfos.get(i).packageName; 
				packageNames.add(packName);
			}
		}
		//判断packageNames中是否有目标程序的包名，有TRUE，没有FALSE 
		return packageNames.contains(packageName);
	}
	
	/**
	 * Functional description: hidd keyboard
	 *  @param  v  The contrl who in the window that need to hidd keyboard.
	 */
	public static void hiddInputMethod(View v){
		// The keyboard is hidden for the window that holds this view's token.
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(),0);
	}

	/**
	 * 自定义类，用于修改某个指定的字串中字体颜色，粗体等.
	 */
	public static class TextViewColorStringBuilder {
		/**
		 * Created once, from the first non-null text passed to check. Later calls mark ranges in
		 * this same object, so every call on one builder should pass the same text.
		 */
		private SpannableString mSpannableString = null;
		public TextViewColorStringBuilder() {
			;
		}
		/**
		 * Returns 2 for null text, where nothing is created. Returns 1 for a null key, where the
		 * spannable exists but no span is added. Returns 0 when a span can be applied.
		 */
		private int check(String sSetText, String sKeyText) {
			int iResult = 0;
			if (sSetText == null) {
				iResult = 2;
			} else {
				if (mSpannableString == null) {
					mSpannableString = new SpannableString(sSetText);
				}
				if (sKeyText == null) {
					iResult = 1;
				}
			}
			return iResult;
		}
		/**
		 * 设置字体颜色:
		 * @param sSetText 待设置的文本
		 * @param sKeyText 特定需要设置颜色的文本
		 * @param iColor 设置的颜色
		 */
		public void setTextColor(String sSetText, String sKeyText, int iColor) {
			if (check(sSetText, sKeyText) != 0) {
				return;
			}
			// Only the first occurrence of the key is marked. The exclusive flags stop the span
			// from growing when text is inserted at its edges.
			int iStart = sSetText.indexOf(sKeyText);
			if (-1 != iStart) {
				mSpannableString.setSpan(new ForegroundColorSpan(iColor), iStart, iStart + sKeyText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		/**
		 * Null until some call has passed non-null text.
		 */
		public SpannableString getSpannableString() {
			return this.mSpannableString;
		}
		/**
		 * 设置粗体,斜体
		 * @param sSetText 待设置的文本
		 * @param sKeyText 特定需要设置样式的文本
		 * @param iStyle 设置的类型 
		 * #Typeface.BOLD; #Typeface.ITALIC
		 */
		public void setBoldAndItalic(String sSetText, String sKeyText, int iStyle) {
			setSpan(sSetText, sKeyText, new StyleSpan(iStyle));
		}
		public void setSpan(String sSetText, String sKeyText, Object style) {
			if (check(sSetText, sKeyText) != 0) {
				return;
			}
			// A key that is not found leaves the text unmarked without error.
			int iStart = sSetText.indexOf(sKeyText);
			if (-1 != iStart) {
				mSpannableString.setSpan(style, iStart, iStart + sKeyText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

		}
	}
	//递归解除背景图片的回调并移除子视图
	public static void unbindDrawables(View view) {
		// Clears each background's callback, then recurses into the children before removing them.
		// AdapterView is skipped because removeAllViews throws on it. Any exception is reported to
		// the crash reporter instead of being thrown.
		try {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}

				if (!(view instanceof AdapterView)) {
					((ViewGroup) view).removeAllViews();
				}

			}
		} catch (Exception e) {
			CrashReport.postCatchedException(e);
		}
	}
}
