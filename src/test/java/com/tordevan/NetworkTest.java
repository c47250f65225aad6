/*
 * Robolectric tests that start the app against a local HTTP server and check the headers and
 * signature its requests carry, how it reads a reply's apiCode, and where it loads images from.
 * The nested Server accepts raw socket connections on a daemon thread. It answers each path with a
 * JSON body set by reply, adds any Set-Cookie lines, and records the method, URI, body and headers
 * of every request for find and paths. FakeShopServer is used where headers do not matter. Each
 * test creates one of the two servers, and tearDown stops whichever is non-null.
 */
package com.tordevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.provider.Settings;
import android.webkit.WebView;

import com.tordevan.base.ApiSignChecker;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.video.VideoMainFragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** How the app talks to its server: headers and signature, time sync, apiCodes, image URLs. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

	/** A beauty/category reply with one category tab of the given name. */
	static String categories(String name) {
		// The name is spliced into the JSON unescaped, so it must not contain a double quote or a
		// backslash.
		return "{\"categories\":[{\"categoryId\":1,\"name\":\"" + name + "\",\"priority\":1,\"description\":\"\",\"imgUrl\":\"\",\"bigImgUrl\":\"\",\"showType\":\"MIX\"}]}";
	}

	/**
	 * At most one of mFake and mServer is set per test, which is why tearDown checks each for
	 * null.
	 */
	private FakeShopServer mFake;
	private Server mServer;

	@After
	public void tearDown() {
		if (mFake != null) {
			mFake.stop();
		}
		if (mServer != null) {
			mServer.stop();
		}
	}

	/** Clicks the footer's beauty tab of the started app and returns the screen it opens. */
	static Activity openBeautyGroup(Activity main) {
		// Starts.next picks up the activity this click starts, and the 700 passed to Starts.run
		// leaves time for its beauty/category request to reach the server.
		main.findViewById(R.id.footer_layout_beauty).performClick();
		Activity beauty = Starts.next(main);
		Starts.run(700);
		return beauty;
	}

	@Test
	public void requestsCarryDeviceHeadersAndASignatureOverTheSyncedTime() throws Exception {
		mServer = new Server();
		// A fixed ANDROID_ID makes both the deviceId header and the signature input known in
		// advance.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		// The server clock is one hour ahead, so Request-Time can only pass the range check if the
		// app adds the offset learned from /time. With local 10:00:00 and server 11:00:00, the
		// header must fall in [11:00:00, 11:01:00).
		long serverTime = System.currentTimeMillis() + 3600 * 1000L;
		mServer.reply("time", "{\"apiCode\":1200,\"msg\":\"ok\",\"data\":{\"time\":" + serverTime + "}}");
		mServer.reply("beauty/category", "{\"apiCode\":1200,\"msg\":\"ok\",\"data\":" + categories("护肤") + "}");
		Activity main = Starts.create("debug", mServer.url());
		// the application's start-up syncs its clock with the server (GET /time -> data.time)
		((TordevanApp) RuntimeEnvironment.getApplication()).onCreate();
		Starts.run(500);
		try {
			assertNotNull(mServer.find("GET time"));
			openBeautyGroup(main);
			Server.Request request = mServer.find("GET beauty/category");
			// The failure message lists every recorded request line, so a missing call shows what
			// was asked instead.
			assertNotNull(mServer.paths().toString(), request);
			assertEquals("a1b2c3d4", request.header("deviceId"));
			assertEquals("Android " + Build.VERSION.RELEASE + ", API " + Build.VERSION.SDK_INT, request.header("systemInfo"));
			assertEquals(Build.MODEL, request.header("deviceModel"));
			assertEquals("tordevan", request.header("channel_refer"));
			assertEquals("1.0", request.header("appVersion"));
			// The signature is checked over the header's own time and the path with its leading
			// slash, so a wrong clock would fail the range check above rather than this hash.
			long time = Long.parseLong(request.header("Request-Time"));
			assertTrue("Request-Time " + time + " follows the server's clock " + serverTime, time >= serverTime && time < serverTime + 60000);
			assertEquals(ApiSignChecker.hash("a1b2c3d4", time, "/beauty/category"), request.header("Request-Sign"));
		} finally {
			// sync back to this machine's clock for the tests that follow
			mServer.reply("time", "{\"apiCode\":1200,\"msg\":\"ok\",\"data\":{\"time\":" + System.currentTimeMillis() + "}}");
			// This runs in finally so that the clock offset is reset even when an assertion above
			// fails.
			TimeSychronizeHelper.getInstance().synchronize();
			Starts.run(500);
		}
	}

	/** Opens the video list (beauty/search, always loaded afresh) as the video app's start does. */
	static Activity openVideoList(Activity main) {
		// Only the 1000 passed to Starts.run separates the push from the caller's checks, so the
		// beauty/search reply must be set before this is called.
		FragmentSwitcher.getInstance().pushFragmentInNewActivity(main, new VideoMainFragment());
		Activity video = Starts.next(main);
		Starts.run(1000);
		return video;
	}

	/**
	 * The cover path is relative; imagesLoadFromTheUploadDomainPlusPath expects it to be joined to
	 * domain.upload.img, so id 7 gives 20251/cover7.jpg.
	 */
	static String videoPost(int id, String title) {
		return "{\"postId\":" + id + ",\"showType\":\"VIDEO\",\"title\":\"" + title + "\",\"content\":\"\",\"browse\":1,\"postCommentNum\":0,\"categoryName\":\"\",\"replyTime\":\"\",\"replyUserName\":\"\","
				+ "\"pictureUrlList\":[{\"cover\":1,\"pictureUrl\":\"20251/cover" + id + ".jpg\"}]}";
	}

	/**
	 * Matches a substring of any shown text, so a title inside a longer label still counts.
	 */
	private static boolean shows(Activity activity, String text) {
		for (String shown : Starts.texts(activity)) {
			if (shown.contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void repliesAreReadByTheirApiCode() throws Exception {
		mFake = new FakeShopServer();
		Activity main = Starts.create("debug", mFake.url());

		// 1200: the data is shown
		mFake.ok("beauty/search", "{\"domain.upload.img\":\"\",\"posts\":[" + videoPost(1, "视频一") + "]}");
		// With an empty upload domain only the title matters here.
		Activity video = openVideoList(main);
		assertTrue(Starts.texts(video).toString(), shows(video, "视频一"));

		// a reply without apiCode: the network-error prompt, nothing shown
		ShadowAlertDialog.reset();
		// The whole reply is written out here with msg and data but no apiCode.
		mFake.reply("beauty/search", "{\"msg\":\"ok\",\"data\":{\"domain.upload.img\":\"\",\"posts\":[" + videoPost(2, "视频二") + "]}}");
		video = openVideoList(main);
		assertTrue(!shows(video, "视频二"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals(video.getString(R.string.app_network_connect_issue), shadowOf(dialog).getMessage().toString());

		// 8002: the login page, opened through the interceptor that MainActivity installs
		mFake.code("beauty/search", 8002, "请先登录");
		openVideoList(main);
		// The login screen starts from main, not from the video list, as the reply is handled by
		// the interceptor MainActivity installed.
		Activity login = Starts.next(main);
		assertNotNull(login);
		assertTrue(String.valueOf(Starts.fragment(login)), Starts.fragment(login) instanceof LoginFragment);

		// 8056: the verification page at data domain/verify/encode
		mFake.reply("beauty/search", "{\"apiCode\":8056,\"msg\":\"请验证\",\"data\":{\"domain\":\"http://verify.shop.example\",\"verify\":\"check\",\"encode\":\"x9\"}}");
		openVideoList(main);
		Activity verify = Starts.next(main);
		assertNotNull(verify);
		assertTrue(String.valueOf(Starts.fragment(verify)), Starts.fragment(verify) instanceof WebVerifyFragment);
		WebView web = (WebView) verify.findViewById(R.id.webview);
		assertEquals("http://verify.shop.example/check/x9", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void imagesLoadFromTheUploadDomainPlusPath() throws Exception {
		mFake = new FakeShopServer();
		// The upload domain is this fake server's own url plus upload, so image loads come back to
		// it and are recorded like API calls.
		mFake.ok("beauty/search", "{\"domain.upload.img\":\"" + mFake.url() + "upload\",\"posts\":[" + videoPost(7, "视频一") + "]}");
		openVideoList(Starts.create("debug", mFake.url()));
		// Extra time for the image loader, which starts only after the list is shown.
		Starts.run(800);
		assertNotNull(mFake.requests().toString(), mFake.request("GET upload/20251/cover7.jpg"));
	}

	/**
	 * A small shop server that also records the request headers and can send Set-Cookie lines
	 * (FakeShopServer records neither).
	 */
	static final class Server {
		/**
		 * mLine is "METHOD uri body" with the leading slashes stripped from uri; mHeaders holds
		 * one value per header name.
		 */
		static final class Request {
			final String mLine;
			final Map<String, List<String>> mHeaders;

			Request(String line, Map<String, List<String>> headers) {
				mLine = line;
				mHeaders = headers;
			}

			/**
			 * Names are compared case-insensitively, as HTTP header names are. Because handle
			 * stores a singleton list per name, a header sent twice keeps only its last value; an
			 * absent header gives null.
			 */
			String header(String name) {
				for (Map.Entry<String, List<String>> e : mHeaders.entrySet()) {
					if (name.equalsIgnoreCase(e.getKey())) {
						return e.getValue().get(0);
					}
				}
				return null;
			}
		}

		/**
		 * The replies and cookies are written by the test thread and read by the accept thread,
		 * and mRequests the other way round, hence the concurrent map and synchronized list.
		 */
		private final ServerSocket mSocket;
		private final Map<String, String> mReplies = new ConcurrentHashMap<String, String>();
		private final Map<String, List<String>> mCookies = new ConcurrentHashMap<String, List<String>>();
		private final List<Request> mRequests = Collections.synchronizedList(new ArrayList<Request>());

		// a plain socket server, as com.sun.net.httpserver would rename Set-Cookie to Set-cookie
		Server() throws IOException {
			// Port 0 lets the system pick a free port, read back by url(). The socket is bound to
			// loopback with a backlog of 50.
			mSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// stop closes the socket, after which accept throws, the catch swallows it and
					// this check ends the loop.
					while (!mSocket.isClosed()) {
						try {
							Socket socket = mSocket.accept();
							try {
								handle(socket);
							} finally {
								// One request per connection, matching the Connection: close
								// header of every reply.
								socket.close();
							}
						} catch (IOException | RuntimeException e) {
							// closed, or a connection that sent no request line; an uncaught
							// exception here would reach the app's CrashHandler, which exits
						}
					}
				}
			});
			// Daemon, so a server left running cannot keep the test JVM alive.
			thread.setDaemon(true);
			thread.start();
		}

		private void handle(Socket socket) throws IOException {
			InputStream in = socket.getInputStream();
			// A request line such as "GET /time?x=1 HTTP/1.1" splits into method, URI and version.
			String[] first = readLine(in).split(" ");
			Map<String, List<String>> headers = new HashMap<String, List<String>>();
			int length = 0;
			// Headers end at the first empty line; readLine also returns "" at end of stream,
			// which ends the loop too. A line without a colon makes substring throw, and run's
			// catch drops that connection.
			for (String line; !(line = readLine(in)).isEmpty();) {
				int colon = line.indexOf(':');
				String name = line.substring(0, colon).trim();
				String value = line.substring(colon + 1).trim();
				headers.put(name, Collections.singletonList(value));
				if ("Content-Length".equalsIgnoreCase(name)) {
					length = Integer.parseInt(value);
				}
			}
			// Exactly Content-Length bytes are read as the body, 0 when the header is absent, as
			// for a GET.
			byte[] body = new byte[length];
			for (int n = 0; n < length;) {
				n += in.read(body, n, length - n);
			}
			// "/beauty/category?x=1" becomes uri "beauty/category?x=1" and path "beauty/category";
			// replies are keyed by path, so the query never affects the lookup.
			String uri = first[1].replaceFirst("^/+", "");
			String path = uri.contains("?") ? uri.substring(0, uri.indexOf('?')) : uri;
			// A GET has an empty body, so its line ends in a space, such as "GET time ". find("GET
			// time") still matches it as a prefix.
			mRequests.add(new Request(first[0] + " " + uri + " " + new String(body, "UTF-8"), headers));
			String reply = mReplies.get(path);
			// An unset path gets a 404 whose body is "{}".
			byte[] bytes = (reply == null ? "{}" : reply).getBytes("UTF-8");
			StringBuilder head = new StringBuilder(reply == null ? "HTTP/1.1 404 Not Found\r\n" : "HTTP/1.1 200 OK\r\n");
			// Each cookie goes out as its own Set-Cookie line.
			List<String> cookies = mCookies.get(path);
			if (cookies != null) {
				for (String cookie : cookies) {
					head.append("Set-Cookie: ").append(cookie).append("\r\n");
				}
			}
			// Content-Length counts UTF-8 bytes, not characters; each Chinese character in a reply
			// takes three bytes.
			head.append("Content-Type: application/json; charset=utf-8\r\nConnection: close\r\nContent-Length: ").append(bytes.length).append("\r\n\r\n");
			OutputStream out = socket.getOutputStream();
			out.write(head.toString().getBytes("UTF-8"));
			out.write(bytes);
			out.flush();
		}

		private static String readLine(InputStream in) throws IOException {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			// The stream is read one byte at a time so that no body bytes past the header block
			// are consumed. \r is dropped, and \n or end of stream ends the line.
			for (int c; (c = in.read()) != -1 && c != '\n';) {
				if (c != '\r') {
					line.write(c);
				}
			}
			// Bytes are decoded only once the whole line is collected, so multi-byte UTF-8
			// characters stay whole.
			return line.toString("UTF-8");
		}

		String url() {
			// The trailing slash lets callers append relative paths, as
			// imagesLoadFromTheUploadDomainPlusPath does.
			return "http://127.0.0.1:" + mSocket.getLocalPort() + "/";
		}

		/** Answers the path with the body and, when given, these Set-Cookie lines. */
		void reply(String path, String body, String... setCookies) {
			// A later call replaces the path's reply, and a call without cookies removes any
			// cookies set earlier for that path.
			mReplies.put(path, body);
			if (setCookies.length > 0) {
				List<String> list = new ArrayList<String>();
				Collections.addAll(list, setCookies);
				mCookies.put(path, list);
			} else {
				mCookies.remove(path);
			}
		}

		List<Request> requests(String start) {
			List<Request> out = new ArrayList<Request>();
			// A synchronized list must be locked by hand while iterating, since the accept thread
			// may add a request meanwhile.
			synchronized (mRequests) {
				for (Request r : mRequests) {
					if (r.mLine.startsWith(start)) {
						out.add(r);
					}
				}
			}
			return out;
		}

		/** The last request whose "METHOD path?query" starts with the text, or null. */
		Request find(String start) {
			List<Request> found = requests(start);
			// The last match is taken, so for a path requested twice the latest request wins.
			return found.isEmpty() ? null : found.get(found.size() - 1);
		}

		List<String> paths() {
			List<String> out = new ArrayList<String>();
			synchronized (mRequests) {
				for (Request r : mRequests) {
					out.add(r.mLine);
				}
			}
			return out;
		}

		void stop() {
			try {
				// Closing unblocks accept in the server thread, which then leaves its loop.
				mSocket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}
