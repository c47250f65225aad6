package com.tordevan.base;

import android.text.Html;

import com.tordevan.ChooseVideoFragment;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a third-party video (Youku, Tudou) from its page URL: the video id from the URL, the title
 * and the cover picture from the page's meta tags (og:title / og:image, else <title>).
 */
public class VideoUtil {
	private static final int TIMEOUT_MS = 15000;
	private static final Pattern YOUKU_ID = Pattern.compile("id_([A-Za-z0-9=_\\-]+)");

	/** The id in a Youku URL such as http://v.youku.com/v_show/id_XMTIzNDU2.html; null when none. */
	public static String parseYoukuId(String url) {
		Matcher matcher = YOUKU_ID.matcher(url);
		return matcher.find() ? matcher.group(1) : null;
	}

	public static ChooseVideoFragment.ThirdPartyVideo parserYouKuVideoInfo(String url, String id)
			throws IOException, JSONException {
		String page = loadPage(url);
		return createVideo(url, id, page);
	}

	/** The video of a Tudou page; null when the page cannot be read. */
	public static ChooseVideoFragment.ThirdPartyVideo parseTudouVideoInfo(String url) {
		ChooseVideoFragment.ThirdPartyVideo video = null;
		try {
			String page = loadPage(url);
			video = createVideo(url, parseTudouId(url), page);
		} catch (IOException e) {
			Debuger.printfError(e.getMessage(), e);
		}
		return video;
	}

	/** The last path segment without its extension, e.g. ".../albumplay/abc/def.html" gives "def". */
	private static String parseTudouId(String url) {
		String path = url;
		int pos = path.indexOf('?');
		if (pos >= 0) {
			path = path.substring(0, pos);
		}
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		String id = path.substring(path.lastIndexOf('/') + 1);
		pos = id.indexOf('.');
		if (pos > 0) {
			id = id.substring(0, pos);
		}
		return id;
	}

	private static ChooseVideoFragment.ThirdPartyVideo createVideo(String url, String id, String page) {
		ChooseVideoFragment.ThirdPartyVideo video = new ChooseVideoFragment.ThirdPartyVideo();
		video.setId(id);
		video.setUrl(url);
		String title = findMeta(page, "og:title");
		if (null == title) {
			Matcher matcher = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(page);
			if (matcher.find()) {
				title = matcher.group(1).trim();
			}
		}
		if (null != title) {
			title = Html.fromHtml(title).toString();
		}
		video.setTitle(title);
		video.setPicUrl(findMeta(page, "og:image"));
		return video;
	}

	/** The content of <meta property|name="name" content="...">, in either attribute order, up to the quote that opened it. */
	private static String findMeta(String page, String name) {
		String quotedName = Pattern.quote(name);
		Pattern[] patterns = new Pattern[] {
				Pattern.compile("<meta[^>]+(?:property|name)\\s*=\\s*[\"']" + quotedName + "[\"'][^>]*content\\s*=\\s*([\"'])((?:(?!\\1).)*)\\1", Pattern.CASE_INSENSITIVE),
				Pattern.compile("<meta[^>]+content\\s*=\\s*([\"'])((?:(?!\\1).)*)\\1[^>]*(?:property|name)\\s*=\\s*[\"']" + quotedName + "[\"']", Pattern.CASE_INSENSITIVE) };
		for (Pattern pattern : patterns) {
			Matcher matcher = pattern.matcher(page);
			if (matcher.find()) {
				return matcher.group(2);
			}
		}
		return null;
	}

	private static String loadPage(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		connection.setInstanceFollowRedirects(true);
		InputStream in = null;
		try {
			in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} finally {
			if (null != in) {
				in.close();
			}
			connection.disconnect();
		}
	}
}
