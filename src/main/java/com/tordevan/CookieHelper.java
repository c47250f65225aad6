/*
 * Keeps the app's cookies in one process-wide singleton. extractHeaderInfo reads Set-Cookie
 * headers from an HTTP response into a list of cookie strings and one joined string, and
 * loadCookieConfig rebuilds the same state from shared preferences. Whenever a cookie with the
 * quoted ss value is seen, extractSessionId pulls out the session id and notifies every registered
 * listener. The list is written to preferences only when a response carries ss, and a response
 * carrying only appdbaj swaps that single entry. clearCookie empties the in-memory state but
 * leaves the saved preference.
 */
package com.tordevan;

import android.content.Context;

import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class CookieHelper {

    public final static String CONFIG_COOKIE_NAME = "cookie_with_ss";           // 定义保存cookie的变量名称
    public final static String FORM_TOKEN_KEY = "__form_token__";           // 定义在Header中保存的用于验证的关键字

    /**
     * Written before each saved cookie so that loadCookieConfig can split the stored preference
     * back into entries on the same text.
     */
    private final static String COOKIE_DIVIDER = "Set-Cookie:";

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static CookieHelper mInstance = null;

    /**
     * Null until a response or loadCookieConfig sets it, and null again after clearCookie. Entries
     * from a response already end with ';', so this is their plain concatenation.
     */
    private String mCookieString = null;

    private List<String> mStrCookieList = new ArrayList<String>();  // 以List.get(i)的形式保存从服务器传过来的cookie信息。
    private String mFormToken = "";                                     // 用于接口调用验证的token
    public String mSessionId = "";                                       // 保存ss cookie中的session id

    private List<UpdateSessionListener> mUpdateSessionListeners = new ArrayList<UpdateSessionListener>();
    public interface UpdateSessionListener {
        public void onUpdate();
    }

    private CookieHelper(){}

    public static CookieHelper getInstance(){
        if(mInstance==null){
            mInstance = new CookieHelper();
        }
        return mInstance;
    }

    // 用于验证的token管理部分
    private void extractToken(Header[] headers){
        String key;
        String value = "";

        for (int i = 0; i < headers.length; i++) {
            key = headers[i].getName();
            value = headers[i].getValue();
            if (key.compareTo((FORM_TOKEN_KEY)) == 0) {
                mFormToken = value;
            }
        }
    }

    public String getFormToken(){
        return mFormToken;
    }

    // 参数说明：http响应中的header信息
    public void extractHeaderInfo(Header[] headers) {
        String key;
        String value = "";
        String cookies = "";                    // 用于日志输出的cookie信息。
        List<String> cookieList = new ArrayList<String>();

        boolean is_ss_existed  = false;

        String subCookieOf_appdbaj = "";

        for (int i = 0; i < headers.length; i++) {
            key = headers[i].getName();
            value = headers[i].getValue();
            if (key.compareTo(("Set-Cookie")) == 0) {

                // 有ss时更新session id，有appdbaj时记录下来
                if(-1 != value.indexOf("ss=")) {
                    extractSessionId(value);
                    is_ss_existed = true;
                }

                // If several headers carry appdbaj=, the last one wins.
                if(-1 != value.indexOf("appdbaj=")) {
                    subCookieOf_appdbaj = value;
                }
                // The appended ';' keeps entries apart, because combineCookieString joins them
                // with no delimiter.
                cookieList.add(value+";");
                cookies += value;
                cookies += ";";
            }
        }

        Debuger.printfLog("============== received cookie ===============");
        Debuger.printfLog(cookies);

        // A response with appdbaj but no ss patches only that entry, so the current session
        // cookies survive. If the list has no appdbaj entry, it is left unchanged.
        if(!is_ss_existed && subCookieOf_appdbaj.length()>0){
            updateAppdbaj(mStrCookieList, subCookieOf_appdbaj);
            mCookieString = combineCookieString(mStrCookieList);
            Debuger.printfLog("update the appdbaj only...");
        }else{
            // 直接覆盖原来的cookie值，保存信息的区域完全用新的内容替代。
            mStrCookieList = cookieList;
            mCookieString = combineCookieString(cookieList);

            // 只有包含ss时才保存到本地
            if(is_ss_existed){
                saveCookieConfig();
            }
        }
    }

    /**
     * Writes each entry prefixed by COOKIE_DIVIDER. For example, ["a=1;", "b=2;"] becomes
     * Set-Cookie:a=1;Set-Cookie:b=2;.
     */
    private void saveCookieConfig(){
        Context context = GlobalInfo.getInstance().getApplicationContext();
        String cookieString = "";
        for (int i = 0; i < mStrCookieList.size(); i++) {
            String subCookie = mStrCookieList.get(i);

            cookieString += COOKIE_DIVIDER;
            cookieString += subCookie;
        }

        GlobalInfo.getInstance().setSharePreference(context, CONFIG_COOKIE_NAME, cookieString);
    }

    /**
     * Splitting the saved text leaves an empty first piece, which the isEmpty check drops. The
     * result replaces the in-memory list and string and is returned, giving a=1;b=2; for the
     * example above.
     */
    public String loadCookieConfig(){
        Context context = GlobalInfo.getInstance().getApplicationContext();
        String cookieString = GlobalInfo.getInstance().getSharePreference(context, CONFIG_COOKIE_NAME);
        List<String> cookieList = new ArrayList<String>();

        String[] cookieArray = cookieString.split(COOKIE_DIVIDER);
        for (int i=0; i<cookieArray.length; i++){
            String subCookie = cookieArray[i];

            subCookie = subCookie.trim();
            if(!subCookie.isEmpty()){
                // 每个cookie保存在List的一个元素中。
                cookieList.add(subCookie);

                if(-1 != subCookie.indexOf("ss=")) {
                    extractSessionId(subCookie);
                }
            }
        }

        // 赋值到成员变量，整个APP都可以使用
        mStrCookieList = cookieList;
        mCookieString = combineCookieString(mStrCookieList);

        return mCookieString;
    }

    // 用新的appdbaj替换列表中原有的appdbaj cookie
    private void updateAppdbaj(List<String> cookieList, String newAppdbaj){
        for (int i = 0; i < cookieList.size(); i++) {
            if(-1 != cookieList.get(i).indexOf("appdbaj=")) {
                cookieList.remove(i);
                cookieList.add(newAppdbaj);
                break;
            }
        }
    }

    /**
     * Joins the entries with no separator. An empty list gives "", not null.
     */
    private String combineCookieString(List<String> cookieList){
        String cookies = "";
        for (int i = 0; i < cookieList.size(); i++) {
            String subCookie = cookieList.get(i);
            cookies += subCookie;
        }

        return cookies;
    }

    public String getCookieString(){
        return mCookieString;
    }

    // 获取mSessionId
    public String getSessionId(){
        return mSessionId;
    }

    // 提取mSessionId
    private void extractSessionId(String strCookie){
        String sub;
        String ss = "ss=\"";    // 定义出现ss=\"之后为ss
        int startPos;
        int endPos;
        String newSessionId;

        Debuger.printfLog(">>> extractSessionId >>>");
        Debuger.printfLog(strCookie);

        sub = ss;
        startPos = strCookie.indexOf(sub);
        sub = "\";";            // 定义";之前为ss,
        endPos = strCookie.indexOf(sub);
        if((-1 != startPos)&&(-1 != endPos)){
            startPos += ss.length();

            newSessionId = strCookie.substring(startPos, endPos);
            // The debug-mode check against the login manager's id runs only when the id changes
            // and the login id is non-empty.
            if(newSessionId.compareTo(mSessionId)!=0) {

                if(Debuger.getDebugMode()){
                    // 1.检查当前SessionId和登录用的sessionid是否一值
                    // 2.调试用代码，普通用户无法浏览到
                    String loginSessionId = LoginFragment.LoginStatusManager.getInstance().getSessionId();
                    if(loginSessionId.length()>0){
                        Debuger.Verifier.getInstance().verify(newSessionId.compareTo(loginSessionId) == 0);
                    }
                }
            }
            // The id is stored and listeners are called even when it is unchanged, so each
            // matching ss cookie triggers onUpdate.
            mSessionId = newSessionId;

            if(null!=mUpdateSessionListeners){
                for (UpdateSessionListener listener: mUpdateSessionListeners){
                    listener.onUpdate();
                }
                Debuger.printfLog(mSessionId);
            }
        }
    }

    /**
     * Adds the listener only once; duplicates are ignored. The singleton holds the listener from
     * then on.
     */
    public void setUpdateSessionListener(UpdateSessionListener updateSessionListener){
        if (!mUpdateSessionListeners.contains(updateSessionListener)){
            mUpdateSessionListeners.add(updateSessionListener);
        }
    }

    /**
     * Resets only the in-memory cookies and session id, and does not call listeners. A later
     * loadCookieConfig reads the saved preference again.
     */
    public void clearCookie(){
        if(mStrCookieList.size()>0){
            mStrCookieList.clear();
        }
        mCookieString = null;
        mSessionId = "";
    }
}
