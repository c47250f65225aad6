/*
 * Fetches short-lived OSS upload credentials with a GET to the given URL, sending the shared
 * cookie so the server can tell who is asking, then reads the whole reply as UTF-8 JSON and builds
 * a FederationToken from its data object. A non-200 status, a refused apiCode, a missing field and
 * an I/O error all end in null, and the connection is disconnected in the finally block whether or
 * not the call succeeded.
 */
package com.aliupload.upload;

import android.text.TextUtils;

import com.tordevan.CookieHelper;
import com.tordevan.base.Debuger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Fetches an STS token from the app's own server. Blocking: call it off the main thread (OSS asks
 * for tokens from its upload threads). The reply is
 * {"apiCode":1200,"data":{"accessKeyId":..,"accessKeySecret":..,"securityToken":..,"expiration":..}}.
 */
public class FederationTokenGetter {

    /** Returns the token, or null when the request fails or the server refuses it. */
    public static FederationToken getToken(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            String cookie = CookieHelper.getInstance().getCookieString();
            // An empty or missing cookie string leaves the Cookie header off; the request is still
            // sent, and the server's reply decides the outcome.
            if (!TextUtils.isEmpty(cookie)) {
                conn.setRequestProperty("Cookie", cookie);
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            JSONObject json = new JSONObject(readAll(conn.getInputStream()));
            if (json.optInt("apiCode") != 1200) {
                Debuger.printfLog("getFederationToken failed: " + json.optString("msg"));
                return null;
            }
            // getString and getLong throw when a field is missing or has the wrong type, and the
            // catch below turns that into null.
            JSONObject data = json.getJSONObject("data");
            return new FederationToken(data.getString("accessKeyId"),
                    data.getString("accessKeySecret"),
                    data.getString("securityToken"),
                    data.getLong("expiration"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 only at end of stream; copying n bytes rather than the whole buffer
            // keeps a short last chunk, say 100 of 4096 bytes, from adding stale bytes.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
