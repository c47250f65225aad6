// Stand-in for the app's shop server, which can't be had here: a small working replacement, a plain
// HTTP/1.1 socket server on 127.0.0.1 (the JDK's com.sun.net.httpserver would send Set-Cookie as
// "Set-cookie", which the app's CookieHelper doesn't read). Its state is kept in memory for the run, seeded from a data file
// (shop-data.json beside this file, or the one that -Dshop.data names); every reply is computed from
// that state and the request, in the app's format {"apiCode":1200,"msg":"…","data":{…}}. Each reply
// sets the session cookie ss; a call that needs a user answers 8002 without one. A call that it
// doesn't know answers HTTP 404 and writes a line to its log (standard output, as "[shop] …"),
// where the SMS codes go too, as there is no SMS gateway here. It stands in for the video sites
// (youku, tudou) too: their pages' requests reach it through the proxy setting, and the data file's
// thirdPartyVideos answer them with the video's title and picture as og:title and og:image.
// Pictures uploaded to the OSS stand-in are served at /img/<object key> from the folder that the
// oss.dir setting names (its bucket folders); a picture without a file is 404.
package shopserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ShopServer {
	/** The data file that a start uses unless -Dshop.data names another. */
	public static final String DATA_FILE = "stubs/shopserver/shop-data.json";

	/** One call of the app: the data of its reply, or a Reply thrown for any other apiCode. */
	public interface Call {
		JSONObject answer(Request request) throws Reply;
	}

	/** A reply other than success: its apiCode, msg and data. */
	public static final class Reply extends Exception {
		final int mCode;
		final JSONObject mData;

		public Reply(int code, String msg) {
			this(code, msg, new JSONObject());
		}

		public Reply(int code, String msg, JSONObject data) {
			super(msg);
			mCode = code;
			mData = data;
		}
	}

	private static final class Route {
		final String mMethod;
		final Pattern mPath;
		final Call mCall;

		Route(String method, Pattern path, Call call) {
			mMethod = method;
			mPath = path;
			mCall = call;
		}
	}

	private static final Pattern SESSION = Pattern.compile("ss=\"?([^\";]+)");

	private final JSONObject mData;
	private final List<Route> mRoutes = new ArrayList<Route>();
	private final Map<String, JSONObject> mSessions = new HashMap<String, JSONObject>();
	private final Map<String, String> mCodes = new HashMap<String, String>();
	private ServerSocket mSocket;
	private long mNextId = 100000;

	/** Loads the data file; start() serves it. */
	public ShopServer(String dataFile) throws IOException {
		String text = new String(Files.readAllBytes(new File(dataFile).toPath()), StandardCharsets.UTF_8);
		mData = JSON.parseObject(text, Feature.OrderedField);
		AccountCalls.register(this);
		CatalogueCalls.register(this);
		OrderCalls.register(this);
		CommentCalls.register(this);
		CommunityCalls.register(this);
	}

	/** Starts serving on 127.0.0.1, on a free port; returns the base URL, ending in "/". */
	public String start() throws IOException {
		mSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(() -> {
			while (!mSocket.isClosed()) {
				try (Socket socket = mSocket.accept()) {
					handle(socket.getInputStream(), socket.getOutputStream());
				} catch (IOException | RuntimeException e) {
					if (!mSocket.isClosed()) {
						log("request failed: " + e);
					}
				}
			}
		}, "shop-server");
		thread.setDaemon(true);
		thread.start();
		String url = "http://127.0.0.1:" + port() + "/";
		log("serving " + url);
		return url;
	}

	public int port() {
		return mSocket.getLocalPort();
	}

	public void stop() throws IOException {
		mSocket.close();
	}

	/** Adds a call: method "GET", "POST" or "*" for both; path a regular expression without the leading "/". */
	public void on(String method, String path, Call call) {
		mRoutes.add(new Route(method, Pattern.compile(path), call));
	}

	/** The call that answers the method and path: where one call hands a request on to another. */
	Call call(String method, String path) {
		for (Route r : mRoutes) {
			if (r.mPath.matcher(path).matches() && ("*".equals(r.mMethod) || r.mMethod.equals(method))) {
				return r.mCall;
			}
		}
		return null;
	}

	public static void log(String line) {
		System.out.println("[shop] " + line);
	}

	// ---- state shared by the calls ----

	/** The data file's top-level object, kept and changed in memory. */
	public JSONObject data() {
		return mData;
	}

	/** The array under the given top-level key, created empty when the file has none. */
	public JSONArray list(String key) {
		JSONArray list = mData.getJSONArray(key);
		if (list == null) {
			list = new JSONArray();
			mData.put(key, list);
		}
		return list;
	}

	/** The item of the top-level array whose field has the given value (compared as text), or null. */
	public JSONObject find(String key, String field, Object value) {
		for (Object item : list(key)) {
			JSONObject object = (JSONObject) item;
			if (String.valueOf(object.get(field)).equals(String.valueOf(value))) {
				return object;
			}
		}
		return null;
	}

	/** Like find, but a missing item is a reply with the given msg. */
	public JSONObject require(String key, String field, Object value, String msg) throws Reply {
		JSONObject item = find(key, field, value);
		if (item == null) {
			throw new Reply(1404, msg);
		}
		return item;
	}

	public JSONObject user(Object userId) {
		return find("users", "userId", userId);
	}

	public JSONObject product(Object productId) {
		return find("products", "id", productId);
	}

	/** The SKU with the id, or null; productOfSku gives the product that holds it. */
	public JSONObject sku(Object skuId) {
		JSONObject product = productOfSku(skuId);
		return product == null ? null : skuOf(product, skuId);
	}

	public JSONObject productOfSku(Object skuId) {
		for (Object item : list("products")) {
			if (skuOf((JSONObject) item, skuId) != null) {
				return (JSONObject) item;
			}
		}
		return null;
	}

	private static JSONObject skuOf(JSONObject product, Object skuId) {
		for (Object sku : product.getJSONArray("skus")) {
			if (String.valueOf(((JSONObject) sku).get("id")).equals(String.valueOf(skuId))) {
				return (JSONObject) sku;
			}
		}
		return null;
	}

	/** Adds an unread notification for the user (notify/unreadCount, notify/list/v2). */
	public void notify(Object userId, JSONObject notification) {
		notification.put("id", nextId());
		notification.put("userId", userId);
		notification.put("read", false);
		notification.put("createTime", System.currentTimeMillis());
		list("notifications").add(0, notification);
	}

	/** A fresh id for a new item. */
	public long nextId() {
		return ++mNextId;
	}

	/** Makes a six-digit code for the phone or address, writes it to the log (no SMS gateway here) and keeps it. */
	public String sendCode(String to) {
		String code = String.valueOf(100000 + (int) (Math.random() * 900000));
		mCodes.put(to, code);
		log("code for " + to + ": " + code);
		return code;
	}

	/** Whether the code is the one last sent to the phone or address; a right code is used up. */
	public boolean checkCode(String to, String code) {
		if (code != null && code.equals(mCodes.get(to))) {
			mCodes.remove(to);
			return true;
		}
		return false;
	}

	/** The items of one page (pages from 1), empty past the end. */
	public static JSONArray page(List<?> all, int page, int pageSize) {
		JSONArray out = new JSONArray();
		for (int i = Math.max(page - 1, 0) * pageSize; i < all.size() && out.size() < pageSize; i++) {
			out.add(all.get(i));
		}
		return out;
	}

	// ---- requests ----

	/** One request: its method, the path pattern's groups, query and JSON body, and its session. */
	public final class Request {
		public final String method;
		public final Matcher match;
		public final Map<String, String> query;
		public final JSONObject body;
		final String mSession;
		final String mHost;

		Request(String method, Matcher match, Map<String, String> query, JSONObject body, String session, String host) {
			this.method = method;
			this.match = match;
			this.query = query;
			this.body = body;
			mSession = session;
			mHost = host;
		}

		/** A parameter from the body, else the query, else null. */
		public String param(String name) {
			Object value = body.get(name);
			return value != null ? String.valueOf(value) : query.get(name);
		}

		public int intParam(String name, int otherwise) {
			String value = param(name);
			try {
				return value == null || value.isEmpty() ? otherwise : Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				return otherwise;
			}
		}

		/** The logged-in user of this session, or null. */
		public JSONObject userOrNull() {
			return mSessions.get(mSession);
		}

		/** The logged-in user; without one, the reply is 8002. */
		public JSONObject user() throws Reply {
			JSONObject user = userOrNull();
			if (user == null) {
				throw new Reply(8002, "请先登录");
			}
			return user;
		}

		/** Logs the user in on this session (null logs out). */
		public void login(JSONObject user) {
			if (user == null) {
				mSessions.remove(mSession);
			} else {
				mSessions.put(mSession, user);
			}
		}

		/** A new reply object with the image domains that the app joins to relative paths. */
		public JSONObject withImages() {
			JSONObject data = new JSONObject(true);
			String images = "http://" + mHost + "/img";
			data.put("domain.product.img", images);
			data.put("domain.upload.img", images);
			data.put("domain.img", images);
			return data;
		}
	}

	/** Answers one request, HTTP/1.1 with Connection: close; a proxy's absolute URI is taken by its path. */
	private void handle(InputStream in, OutputStream out) throws IOException {
		String[] first = readLine(in).split(" ");
		Map<String, String> headers = new HashMap<String, String>();
		for (String line; !(line = readLine(in)).isEmpty();) {
			int colon = line.indexOf(':');
			headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
		}
		byte[] raw = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
		for (int n = 0, r; n < raw.length && (r = in.read(raw, n, raw.length - n)) > 0; n += r) {
		}
		String method = first[0];
		String target = first[1].replaceFirst("^https?://[^/]*", "");
		int mark = target.indexOf('?');
		String path = (mark < 0 ? target : target.substring(0, mark)).replaceFirst("^[/\\\\]+", "");
		Matcher sid = SESSION.matcher(headers.getOrDefault("cookie", ""));
		String session = sid.find() ? sid.group(1) : UUID.randomUUID().toString().replace("-", "");
		int status = 200;
		String type = "application/json";
		String reply;
		byte[] picture = uploaded(path);
		synchronized (this) {
			JSONObject video = find("thirdPartyVideos", "url", "http://" + headers.get("host") + "/" + path);
			Route route = null;
			Matcher match = null;
			for (Route r : mRoutes) {
				match = r.mPath.matcher(path);
				if (match.matches() && ("*".equals(r.mMethod) || r.mMethod.equals(method))) {
					route = r;
					break;
				}
			}
			if (picture != null) {
				type = "application/octet-stream";
				reply = "";
			} else if (video != null) {
				type = "text/html";
				reply = "<html><head><meta property=\"og:title\" content=\"" + video.get("title") + "\">"
						+ "<meta property=\"og:image\" content=\"" + video.get("picture") + "\"></head></html>";
			} else if (route == null) {
				log("unknown call: " + method + " " + first[1]);
				status = 404;
				reply = "{}";
			} else {
				Request request = new Request(method, match, query(mark < 0 ? null : target.substring(mark + 1)), body(raw), session,
						headers.getOrDefault("host", "127.0.0.1:" + port()));
				JSONObject answer = new JSONObject(true);
				try {
					JSONObject data = route.mCall.answer(request);
					answer.put("apiCode", 1200);
					answer.put("msg", "ok");
					answer.put("data", data == null ? new JSONObject() : data);
				} catch (Reply r) {
					answer.put("apiCode", r.mCode);
					answer.put("msg", r.getMessage());
					answer.put("data", r.mData);
				}
				reply = answer.toJSONString();
			}
		}
		byte[] bytes = picture != null ? picture : reply.getBytes(StandardCharsets.UTF_8);
		String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\n"
				+ "Content-Type: " + type + "; charset=utf-8\r\n"
				+ "Set-Cookie: ss=\"" + session + "\"; Path=/\r\n"
				+ "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.UTF_8));
		out.write(bytes);
		out.flush();
	}

	/** The bytes stored under the path after "img/" in a bucket folder of oss.dir, or null. */
	private static byte[] uploaded(String path) throws IOException {
		String dir = System.getProperty("oss.dir");
		File[] buckets = dir == null || !path.startsWith("img/") || path.contains("..") ? null : new File(dir).listFiles(File::isDirectory);
		for (int i = 0; buckets != null && i < buckets.length; i++) {
			// a picture's URL may end in a size wanted ("@90w_90h_90Q"): the picture as stored is sent
			File file = new File(buckets[i], path.substring("img/".length()).replaceFirst("@[^/]*$", ""));
			if (file.isFile()) {
				return Files.readAllBytes(file.toPath());
			}
		}
		return null;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != -1 && c != '\n';) {
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString("UTF-8");
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> query = new LinkedHashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				try {
					query.put(name, URLDecoder.decode(value, "UTF-8"));
				} catch (IllegalArgumentException | IOException e) {
					query.put(name, value);
				}
			}
		}
		return query;
	}

	private static JSONObject body(byte[] raw) {
		String text = new String(raw, StandardCharsets.UTF_8).trim();
		if (text.startsWith("{")) {
			try {
				return JSON.parseObject(text, Feature.OrderedField);
			} catch (RuntimeException e) {
				log("body is not JSON: " + text);
			}
		}
		return new JSONObject();
	}
}
