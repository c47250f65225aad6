/*
 * Sends a Volley request through HttpURLConnection and returns the reply as an Apache HttpResponse
 * for Volley's network layer. performRequest rewrites the URL when required and merges the
 * request's headers with Volley's extra ones. setMethodAndBody then sets the verb and writes any
 * body. The response is built from the status line, an entity from entityFrom when hasResponseBody
 * allows one, and the headers. Each call opens its own connection, and the body stream is handed
 * to the entity unread.
 */
package com.telneren.volleydemo.ssl;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpStack;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * Volley HttpStack over HttpURLConnection (so http and https alike). Unlike Volley's HurlStack it
 * keeps every value of a repeated response header (joined by "\n"), so all Set-Cookie lines reach
 * the request's parser. With forceHttps, plain http URLs are sent over https.
 */
public class SslHttpStack implements HttpStack {

    private final boolean mForceHttps;

    public SslHttpStack(boolean forceHttps) {
        mForceHttps = forceHttps;
    }

    @Override
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        String url = request.getUrl();
        if (mForceHttps && url.startsWith("http://")) {
            // Only the scheme is swapped; the rest of the URL is kept as it was.
            url = "https://" + url.substring("http://".length());
        }
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.putAll(request.getHeaders());
        // These are added after the request's own headers, so on a name clash Volley's additional
        // headers win.
        headers.putAll(additionalHeaders);

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        int timeoutMs = request.getTimeoutMs();
        conn.setConnectTimeout(timeoutMs);
        conn.setReadTimeout(timeoutMs);
        // Caching is turned off so that every call reaches the network; Volley keeps its own
        // cache.
        conn.setUseCaches(false);
        conn.setDoInput(true);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            conn.addRequestProperty(header.getKey(), header.getValue());
        }
        setMethodAndBody(conn, request);

        // getResponseCode sends the request and waits for the status; -1 means the reply could not
        // be read as HTTP.
        int responseCode = conn.getResponseCode();
        if (responseCode == -1) {
            throw new IOException("Could not retrieve response code from HttpUrlConnection.");
        }
        BasicHttpResponse response = new BasicHttpResponse(new BasicStatusLine(
                new ProtocolVersion("HTTP", 1, 1), responseCode, conn.getResponseMessage()));
        // HEAD, 1xx, 204 and 304 replies carry no body, so they get no entity.
        if (hasResponseBody(request.getMethod(), responseCode)) {
            response.setEntity(entityFrom(conn));
        }
        for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
            if (header.getKey() == null) {
                continue; // the status line
            }
            // Volley keeps one value per header name: repeated values (several Set-Cookie lines)
            // travel joined by "\n", which no header value holds; ExtraHeaderJsonRequest splits them
            StringBuilder values = new StringBuilder();
            for (String value : header.getValue()) {
                values.append(values.length() > 0 ? "\n" : "").append(value);
            }
            response.addHeader(new BasicHeader(header.getKey(), values.toString()));
        }
        return response;
    }

    @SuppressWarnings("deprecation")
    private static void setMethodAndBody(HttpURLConnection conn, Request<?> request)
            throws IOException, AuthFailureError {
        switch (request.getMethod()) {
            // For the old-style method, a non-null post body makes the request a POST, and no body
            // makes it a GET.
            case Request.Method.DEPRECATED_GET_OR_POST:
                byte[] postBody = request.getPostBody();
                if (postBody != null) {
                    conn.setRequestMethod("POST");
                    writeBody(conn, request.getPostBodyContentType(), postBody);
                } else {
                    conn.setRequestMethod("GET");
                }
                break;
            case Request.Method.GET:
                conn.setRequestMethod("GET");
                break;
            case Request.Method.DELETE:
                conn.setRequestMethod("DELETE");
                break;
            case Request.Method.POST:
                conn.setRequestMethod("POST");
                writeBody(conn, request.getBodyContentType(), request.getBody());
                break;
            case Request.Method.PUT:
                conn.setRequestMethod("PUT");
                writeBody(conn, request.getBodyContentType(), request.getBody());
                break;
            case Request.Method.HEAD:
                conn.setRequestMethod("HEAD");
                break;
            case Request.Method.OPTIONS:
                conn.setRequestMethod("OPTIONS");
                break;
            case Request.Method.TRACE:
                conn.setRequestMethod("TRACE");
                break;
            default:
                // An unknown method code stops the call before anything is sent.
                throw new IllegalStateException("Unsupported request method: " + request.getMethod());
        }
    }

    private static void writeBody(HttpURLConnection conn, String contentType, byte[] body) throws IOException {
        // With no body, no output is set up, so the request goes out without a Content-Type.
        if (body == null) {
            return;
        }
        // setDoOutput and the header must come before getOutputStream, because request properties
        // cannot change once the connection is made.
        conn.setDoOutput(true);
        conn.addRequestProperty("Content-Type", contentType);
        DataOutputStream out = new DataOutputStream(conn.getOutputStream());
        out.write(body);
        out.close();
    }

    private static boolean hasResponseBody(int method, int responseCode) {
        return method != Request.Method.HEAD
                && !(responseCode >= 100 && responseCode < 200)
                && responseCode != HttpURLConnection.HTTP_NO_CONTENT
                && responseCode != HttpURLConnection.HTTP_NOT_MODIFIED;
    }

    private static BasicHttpEntity entityFrom(HttpURLConnection conn) {
        BasicHttpEntity entity = new BasicHttpEntity();
        InputStream in;
        try {
            in = conn.getInputStream();
        } catch (IOException e) {
            in = conn.getErrorStream(); // error replies (4xx, 5xx) carry their body here
        }
        entity.setContent(in);
        // getContentLength gives -1 when the server sends no length.
        entity.setContentLength(conn.getContentLength());
        entity.setContentEncoding(conn.getContentEncoding());
        entity.setContentType(conn.getContentType());
        return entity;
    }
}
