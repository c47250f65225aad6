// Part of the shop server's stand-in (see ShopServer): its calls of AccountCalls.
package shopserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Registers the account, login, password, profile, notification and purchase calls on a ShopServer
 * as path patterns with lambda handlers. Each handler reads the request and the server's JSON
 * lists ("users", "orders", "notifications", "consultations", "feedbacks"), then either returns
 * the reply's data or throws a ShopServer.Reply. A failed require throws code 1400 with its
 * message, and codeSent ends its request with a thrown 1200 reply.
 */
final class AccountCalls {
	/** The notification types that the app's list shows (NotifyFragment has no row for others). */
	private static final List<String> NOTIFY_TYPES = Arrays.asList("NEW_VIDEO", "REPLY", "LIKE", "FOLLOW", "AT");

	private AccountCalls() {
	}

	/**
	 * The session maps in registerLogin and registerPasswords live in those calls' closures, so
	 * each registration has its own.
	 */
	static void register(ShopServer server) {
		registerStart(server);
		registerLogin(server);
		registerPasswords(server);
		registerSecurity(server);
		registerProfile(server);
		registerNotifications(server);
		registerProducts(server);
	}

	/** Time, the latest version, the login check and the upload token. */
	private static void registerStart(ShopServer server) {
		server.on("GET", "time", r -> {
			JSONObject data = new JSONObject();
			data.put("time", System.currentTimeMillis());
			return data;
		});
		server.on("GET", "version/latest", r -> {
			JSONObject versions = server.data().getJSONObject("version");
			// A missing "version" table and an unknown platform both end in the 1404 reply. The
			// entry is cloned, and fastjson's clone copies the top-level map, so changes to the
			// reply's own fields don't reach the stored data.
			JSONObject version = versions == null ? null : versions.getJSONObject(r.param("platform"));
			if (version == null) {
				throw new ShopServer.Reply(1404, "没有该平台的版本");
			}
			return version.clone();
		});
		server.on("GET", "user/isLogin", r -> {
			JSONObject data = new JSONObject();
			data.put("userId", r.user().get("userId"));
			return data;
		});
		// An STS-like token for uploads, good for an hour (expiration in seconds since the epoch).
		server.on("GET", "getFederationToken", r -> {
			// The result is discarded; the call is kept only for whatever r.user() does about the
			// session.
			r.user();
			JSONObject data = new JSONObject();
			// Random hex of 16, 32 and 64 characters (see token); none of them is stored here.
			data.put("accessKeyId", "STS." + token(16));
			data.put("accessKeySecret", token(32));
			data.put("securityToken", token(64));
			// For a clock at 1,700,000,000,123 ms this gives 1,700,000,000 + 3600 = 1,700,003,600.
			data.put("expiration", System.currentTimeMillis() / 1000 + 3600);
			return data;
		});
	}

	/** Password and SMS-code login, registering, third-party login and the country list. */
	private static void registerLogin(ShopServer server) {
		server.on("POST", "applogin", r -> {
			JSONObject user = findUser(server, r.param("username"));
			// The order matters: a known user with an empty stored password gets 8057 before any
			// comparison, so an empty password param can't match it. Unknown users and wrong
			// passwords both get 1400, and a null password param never equals.
			if (user != null && user.getString("password").isEmpty()) {
				throw new ShopServer.Reply(8057, "该账号未设置密码，请用验证码登录");
			}
			if (user == null || !user.getString("password").equals(r.param("password"))) {
				throw new ShopServer.Reply(1400, "用户名或密码错误");
			}
			return login(r, user);
		});
		server.on("POST", "user/device", r -> {
			// Works with or without a login: the device, with null fields for absent params, is
			// kept on the user only when there is one, but it is always logged.
			JSONObject user = r.userOrNull();
			JSONObject device = new JSONObject();
			for (String field : new String[] {"deviceId", "systemInfo", "deviceModel"}) {
				device.put(field, r.param(field));
			}
			if (user != null) {
				user.put("device", device);
			}
			ShopServer.log("device of user " + (user == null ? "-" : user.get("userId")) + ": " + device);
			return new JSONObject();
		});
		server.on("POST", "checkcode", r -> {
			String phone = r.param("username");
			// Only unregistered phones get a code. codeSent always throws, so its 1200 reply ends
			// the handler.
			if (findUser(server, phone) != null) {
				throw new ShopServer.Reply(8010, "该手机号已注册，请直接登录");
			}
			return codeSent(server, phone);
		});
		server.on("POST", "register", r -> {
			String phone = r.param("username");
			if (findUser(server, phone) != null) {
				throw new ShopServer.Reply(8010, "该手机号已注册，请直接登录");
			}
			// All checks run before newUser, so a bad password or code creates no user. The
			// password is set after newUser, which starts every user with an empty one.
			require(isPassword(r.param("password")), "密码须为6到20位");
			requireCode(server, phone, r.param("checkCode"));
			JSONObject user = newUser(server, phone, r.param("areaCode"));
			user.put("password", r.param("password"));
			return new JSONObject();
		});
		// The code goes to the account's stored mobile, so a user name or e-mail given as username
		// works too.
		server.on("POST", "login/checkcode", r -> codeSent(server, registered(server, r.param("username")).getString("mobile")));
		server.on("POST", "login/dynamic", r -> {
			JSONObject user = registered(server, r.param("username"));
			requireCode(server, user.getString("mobile"), r.param("checkCode"));
			// Success is thrown as a 1200 Reply carrying login's data rather than returned as in
			// applogin.
			throw new ShopServer.Reply(1200, "登录成功", login(r, user));
		});
		// The third-party account that each session last signed in with, for the phone binding after it.
		final Map<String, JSONObject> signedIn = new HashMap<String, JSONObject>();
		server.on("POST", "thirdPartyLogin/v2", r -> {
			JSONObject account = thirdPartyAccount(r.body);
			// Stored before the lookup, so bindMobile can find the account for this session
			// whether or not it is already bound.
			signedIn.put(r.mSession, account);
			JSONObject data = new JSONObject();
			data.put("success", true);
			JSONObject user = thirdPartyUser(server, account);
			data.put("isPhoneBound", user != null);
			if (user != null) {
				// A bound account logs in at once, and login's userId is merged into the same
				// data.
				data.putAll(login(r, user));
			}
			return data;
		});
		server.on("POST", "thirdPartyLogin/bindMobile/checkcode", r -> codeSent(server, r.param("mobile")));
		// The phone of that account (the app sends the account again only when it has a head image):
		// its user, or a new one without a password.
		server.on("POST", "thirdPartyLogin/bindMobile", r -> {
			String phone = r.param("mobile");
			requireCode(server, phone, r.param("checkCode"));
			// An outerId in the body takes precedence over the account remembered for the session.
			JSONObject account = r.param("outerId") != null ? thirdPartyAccount(r.body) : signedIn.get(r.mSession);
			require(account != null, "请先用第三方账号登录");
			// Fails if any user holds this account, including the phone's own user.
			require(thirdPartyUser(server, account) == null, "该账号已绑定其他手机号");
			JSONObject user = findUser(server, phone);
			// An unknown phone gets a passwordless user named after the account's nickName; an
			// existing user keeps its nickname.
			if (user == null) {
				user = newUser(server, phone, r.param("areaCode"));
				user.put("nickname", account.getString("nickName"));
			}
			user.getJSONArray("thirdPartyAccounts").add(account);
			// Cleared only on success; a failed require above leaves the session's account for a
			// retry.
			signedIn.remove(r.mSession);
			return login(r, user);
		});
		server.on("GET", "register/countries", r -> {
			JSONObject data = new JSONObject();
			data.put("countries", server.list("countries"));
			return data;
		});
	}

	/** Password recovery by phone or e-mail, the password change and the pay password. */
	private static void registerPasswords(ShopServer server) {
		// The user whose code each session has checked (retakePwd/check), until the new password is set.
		final Map<String, Object> recovering = new HashMap<String, Object>();
		server.on("POST", "retakePwd/(mobile|email)/verifyCode", r -> {
			// The path's group is both the param name and the users field:
			// retakePwd/email/verifyCode reads param "email" and looks it up in field "email".
			String to = r.param(r.match.group(1));
			require(to != null && server.find("users", r.match.group(1), to) != null, "该账号不存在");
			return codeSent(server, to);
		});
		server.on("POST", "retakePwd/check", r -> {
			JSONObject user = registered(server, r.param("username"));
			// The code is checked against the username value as sent, not the user's stored
			// mobile. Only after it passes does the session remember this userId.
			requireCode(server, r.param("username"), r.param("verifyCode"));
			recovering.put(r.mSession, user.get("userId"));
			return new JSONObject();
		});
		server.on("POST", "retakePwd/update", r -> {
			JSONObject user = registered(server, r.param("username"));
			// Only a session that passed check for this same user gets through; no entry gives
			// null, which never equals.
			require(user.get("userId").equals(recovering.get(r.mSession)), "请先验证手机号或邮箱");
			require(isPassword(r.param("newPassword")), "密码须为6到20位");
			user.put("password", r.param("newPassword"));
			// Removed after the change, so one check allows one update.
			recovering.remove(r.mSession);
			return new JSONObject();
		});
		server.on("POST", "my/account/updatePassword", r -> {
			JSONObject user = r.user();
			require(user.getString("password").equals(r.param("originPassword")), "原密码错误");
			require(isPassword(r.param("newPassword")), "密码须为6到20位");
			user.put("password", r.param("newPassword"));
			return new JSONObject();
		});
		server.on("POST", "my/account/setPayPassword", r -> {
			JSONObject user = r.user();
			// Only the first setting goes here; later changes go through resetPayPassword, which
			// needs the old one.
			require(user.getString("payPassword").isEmpty(), "支付密码已设置");
			return setPayPassword(user, r.param("payPassword"));
		});
		server.on("POST", "my/account/resetPayPassword", r -> {
			JSONObject user = r.user();
			// The old pay password must be right before the new one is checked and stored.
			requirePayPassword(user, r.param("originalPayPassword"));
			return setPayPassword(user, r.param("payPassword"));
		});
		server.on("POST", "my/account/verifyOriginalPayPassword", r -> {
			requirePayPassword(r.user(), r.param("payPassword"));
			// OrderCalls' balance payment takes it as verified
			r.user().put("payPasswordVerifiedAt", System.currentTimeMillis());
			return new JSONObject();
		});
	}

	/** The account's phone, e-mail and third-party accounts. */
	private static void registerSecurity(ShopServer server) {
		server.on("GET", "my/account/security", r -> {
			JSONObject user = r.user();
			JSONObject data = new JSONObject();
			data.put("mobile", user.getString("mobile"));
			data.put("email", user.getString("email"));
			// Derived from a non-empty payPassword; newUser starts it as "".
			data.put("isSetPayPassword", !user.getString("payPassword").isEmpty());
			return data;
		});
		// The mobile must be free or already this user's own before any code is sent.
		server.on("POST", "captcha/auth/sendMobileVerifyCaptcha", r -> codeSent(server, unused(server, r.user(), "mobile", r.param("mobile"))));
		server.on("*", "my/account/bindEmail", r -> {
			JSONObject user = r.user();
			// unused runs first for every method, so a taken address never gets a code. GET only
			// sends the code; any other method checks it and binds.
			String email = unused(server, user, "email", r.param("email"));
			if ("GET".equals(r.method)) {
				return codeSent(server, email);
			}
			requireCode(server, email, r.param("captcha"));
			user.put("email", email);
			return new JSONObject();
		});
		server.on("POST", "my/account/bindMobile", r -> {
			JSONObject user = r.user();
			String mobile = unused(server, user, "mobile", r.param("mobile"));
			requireCode(server, mobile, r.param("captcha"));
			user.put("mobile", mobile);
			// The area code is replaced with countryCode as sent, null included.
			user.put("areaCode", r.param("countryCode"));
			return new JSONObject();
		});
		server.on("GET", "my/account/thirdPartyAccounts", r -> {
			JSONObject data = new JSONObject();
			data.put("accounts", r.user().getJSONArray("thirdPartyAccounts"));
			return data;
		});
		server.on("POST", "my/account/bindThirdParty", r -> {
			JSONObject user = r.user();
			JSONObject account = thirdPartyAccount(r.body);
			// Two rules: no user (this one included) holds this exact account, and this user holds
			// no account of the same accountType, so each user has at most one per type.
			require(thirdPartyUser(server, account) == null, "该账号已绑定其他用户");
			for (Object bound : user.getJSONArray("thirdPartyAccounts")) {
				require(!((JSONObject) bound).getString("accountType").equals(account.getString("accountType")), "已绑定该类账号");
			}
			user.getJSONArray("thirdPartyAccounts").add(account);
			return new JSONObject();
		});
	}

	/** Profile, head picture, feedback and the user's consultations. */
	private static void registerProfile(ShopServer server) {
		server.on("GET", "my/account/profile", r -> {
			JSONObject user = r.user();
			JSONObject profile = new JSONObject();
			profile.put("nickname", user.getString("nickname"));
			profile.put("userName", user.getString("userName"));
			profile.put("phone", user.getString("mobile"));
			String head = user.getString("headPicUrl");
			// A stored path is prefixed with the withImages domain: "a/b.jpg" becomes domain +
			// "/a/b.jpg". An empty path stays "".
			profile.put("headPicUrl", head.isEmpty() ? "" : r.withImages().getString("domain.upload.img") + "/" + head);
			profile.put("payPoints", user.get("payPoints"));
			JSONObject data = new JSONObject();
			data.put("user", profile);
			data.put("userGradeName", user.getString("gradeName"));
			// Without a nickname, the masked user name is shown instead (see masked).
			data.put("encryptNickname", user.getString("nickname").isEmpty() ? masked(user.getString("userName")) : user.getString("nickname"));
			return data;
		});
		server.on("POST", "my/account/profile", r -> {
			String nickname = r.param("nickname");
			// Blank or whitespace-only names fail; the stored name is trimmed.
			require(nickname != null && !nickname.trim().isEmpty(), "昵称不能为空");
			r.user().put("nickname", nickname.trim());
			return new JSONObject();
		});
		// A GET that changes the head picture. The path is stored raw and is only prefixed when
		// the profile is read.
		server.on("GET", "my/updateHeadPic", r -> {
			String head = r.param("headPicUrl");
			require(head != null && !head.isEmpty(), "头像地址为空");
			r.user().put("headPicUrl", head);
			return new JSONObject();
		});
		server.on("POST", "feedback", r -> {
			// new JSONObject(true) keeps fastjson's insertion order, so the logged feedback lists
			// fields in the order put.
			JSONObject feedback = new JSONObject(true);
			feedback.put("id", server.nextId());
			JSONObject user = r.userOrNull();
			// userId is null for feedback sent without a login.
			feedback.put("userId", user == null ? null : user.get("userId"));
			for (String field : new String[] {"feedbackType", "feedbackContent", "userName", "contact"}) {
				// Each field is checked as it is copied. The first empty one stops the request
				// before the feedback is added, so a rejected form leaves no record.
				require(r.param(field) != null && !r.param(field).isEmpty(), "请填写完整");
				feedback.put(field, r.param(field));
			}
			feedback.put("createTime", System.currentTimeMillis());
			server.list("feedbacks").add(feedback);
			ShopServer.log("feedback: " + feedback);
			return new JSONObject();
		});
		server.on("GET", "my/consultations", r -> {
			JSONObject user = r.user();
			JSONObject data = r.withImages();
			// Unlike the profile, headPicUrl is sent as stored, without the domain prefix.
			data.put("headPicUrl", user.getString("headPicUrl"));
			data.put("consultations", consultations(server, user.get("userId")));
			return data;
		});
	}

	/** The user's notifications and their unread count; reading the list reads them all. */
	private static void registerNotifications(ShopServer server) {
		// Asked on every home load, logged in or not: without a user there is nothing unread.
		server.on("GET", "notify/unreadCount", r -> {
			JSONObject user = r.userOrNull();
			int unread = 0;
			for (JSONObject notification : user == null ? new ArrayList<JSONObject>() : notifications(server, user.get("userId"))) {
				// getBooleanValue gives false for a missing "read", so notifications never read
				// count as unread.
				unread += notification.getBooleanValue("read") ? 0 : 1;
			}
			JSONObject data = new JSONObject();
			data.put("unreadCount", unread);
			return data;
		});
		server.on("GET", "notify/list/v2", r -> {
			List<JSONObject> all = notifications(server, r.user().get("userId"));
			JSONArray items = new JSONArray();
			// Page 1 and 10 per page unless given.
			for (Object notification : ShopServer.page(all, r.intParam("page", 1), r.intParam("pageSize", 10))) {
				items.add(notifyItem(server, (JSONObject) notification));
			}
			// Every notification of the user is marked read, not just this page, and only after
			// the page items are built.
			for (JSONObject notification : all) {
				notification.put("read", true);
			}
			JSONObject data = r.withImages();
			data.put("total", all.size());
			data.put("notifys", items);
			return data;
		});
	}

	/** The user's favourite and bought products, as product list items. */
	private static void registerProducts(ShopServer server) {
		// Another user's favourites when userId is given; 1404 for a page without any.
		server.on("GET", "my/account/favourites", r -> {
			// With userId, another user's favourites are listed. If server.user gives null, the
			// empty list ends in the 1404 reply.
			JSONObject user = r.param("userId") == null ? r.user() : server.user(r.param("userId"));
			List<JSONObject> products = new ArrayList<JSONObject>();
			for (Object id : user == null ? new JSONArray() : user.getJSONArray("favourites")) {
				JSONObject product = server.product(id);
				// Favourites whose product no longer resolves are skipped.
				if (product != null) {
					products.add(CatalogueCalls.listItem(product));
				}
			}
			JSONObject data = productPage(r, "favourites", products);
			// Any empty page, including one past the end, is a 1404 reply rather than an empty
			// list.
			if (data.getJSONArray("favourites").isEmpty()) {
				throw new ShopServer.Reply(1404, "暂无收藏");
			}
			return data;
		});
		// The products of the user's orders, the latest first, each once.
		server.on("GET", "my/account/buyProducts", r -> {
			// userId may be the param's String or the stored value; the String.valueOf comparison
			// below lets both kinds match.
			Object userId = r.param("userId") == null ? r.user().get("userId") : r.param("userId");
			Map<Object, JSONObject> products = new LinkedHashMap<Object, JSONObject>();
			JSONArray orders = server.list("orders");
			// Walking orders from the end and keeping each product id's first sighting in
			// insertion order gives latest-first, each once. With orders A{p1,p2} then B{p2,p3}, B
			// yields p2,p3 and A adds p1: [p2,p3,p1].
			for (int i = orders.size() - 1; i >= 0; i--) {
				JSONObject order = orders.getJSONObject(i);
				// Orders without an orderItems array are skipped.
				if (!String.valueOf(order.get("userId")).equals(String.valueOf(userId)) || order.getJSONArray("orderItems") == null) {
					continue;
				}
				for (Object item : order.getJSONArray("orderItems")) {
					JSONObject product = server.product(((JSONObject) item).get("productId"));
					if (product != null && !products.containsKey(product.get("id"))) {
						products.put(product.get("id"), CatalogueCalls.listItem(product));
					}
				}
			}
			return productPage(r, "products", new ArrayList<JSONObject>(products.values()));
		});
	}

	// ---- users ----

	/** The user whose user name, mobile or e-mail is the given one, or null. */
	static JSONObject findUser(ShopServer server, String name) {
		// Fields are tried in order, so a name that is one user's userName wins over another
		// user's mobile. Null or empty names find nobody without searching.
		for (String field : new String[] {"userName", "mobile", "email"}) {
			JSONObject user = name == null || name.isEmpty() ? null : server.find("users", field, name);
			if (user != null) {
				return user;
			}
		}
		return null;
	}

	/** Like findUser, but an unknown name is a reply. */
	private static JSONObject registered(ShopServer server, String name) throws ShopServer.Reply {
		JSONObject user = findUser(server, name);
		if (user == null) {
			throw new ShopServer.Reply(1404, "该账号未注册");
		}
		return user;
	}

	/** A new user with the phone as user name, no password yet, and nothing else. */
	private static JSONObject newUser(ShopServer server, String phone, String areaCode) {
		// Every field the handlers read with getString(...).isEmpty() starts as "" rather than
		// null. The area code defaults to 86.
		JSONObject user = new JSONObject(true);
		user.put("userId", server.nextId());
		user.put("userName", phone);
		user.put("areaCode", areaCode == null ? "86" : areaCode);
		user.put("mobile", phone);
		user.put("email", "");
		user.put("password", "");
		user.put("payPassword", "");
		user.put("nickname", "");
		user.put("headPicUrl", "");
		user.put("gradeName", "普通会员");
		user.put("payPoints", 0);
		user.put("balance", 0);
		user.put("follows", new JSONArray());
		user.put("favourites", new JSONArray());
		user.put("thirdPartyAccounts", new JSONArray());
		server.list("users").add(user);
		ShopServer.log("new user " + user.get("userId") + ": " + phone);
		return user;
	}

	/** Logs the session in as the user; the reply's data. */
	private static JSONObject login(ShopServer.Request r, JSONObject user) {
		r.login(user);
		// The reply data carries only the userId.
		JSONObject data = new JSONObject();
		data.put("userId", user.get("userId"));
		return data;
	}

	/** The user who has bound the third-party account, or null. */
	private static JSONObject thirdPartyUser(ShopServer server, JSONObject account) {
		// Linear scan over all users; users without a thirdPartyAccounts array are passed over. A
		// match needs both accountType and outerId equal.
		for (Object user : server.list("users")) {
			JSONArray accounts = ((JSONObject) user).getJSONArray("thirdPartyAccounts");
			for (Object bound : accounts == null ? new JSONArray() : accounts) {
				JSONObject a = (JSONObject) bound;
				if (a.getString("accountType").equals(account.getString("accountType")) && a.getString("outerId").equals(account.getString("outerId"))) {
					return (JSONObject) user;
				}
			}
		}
		return null;
	}

	/** The third-party account of a request body {accountType, outerId, nickName}. */
	private static JSONObject thirdPartyAccount(JSONObject body) throws ShopServer.Reply {
		// Both ids are required; a missing nickName becomes "" so bindMobile can copy it as a
		// nickname.
		require(body.getString("accountType") != null && body.getString("outerId") != null, "第三方账号信息不全");
		JSONObject account = new JSONObject(true);
		account.put("accountType", body.getString("accountType"));
		account.put("outerId", body.getString("outerId"));
		account.put("nickName", body.getString("nickName") == null ? "" : body.getString("nickName"));
		return account;
	}

	/** The phone or e-mail to bind, if no other user has it. */
	private static String unused(ShopServer server, JSONObject user, String field, String value) throws ShopServer.Reply {
		require(value != null && !value.isEmpty(), "请填写手机号或邮箱");
		JSONObject owner = server.find("users", field, value);
		// The owner is compared by reference, so a value this same user already holds counts as
		// unused and rebinding it passes.
		require(owner == null || owner == user, "已被其他账号绑定");
		return value;
	}

	private static JSONObject setPayPassword(JSONObject user, String payPassword) throws ShopServer.Reply {
		// Exactly six digits: "012345" passes, while "12345", "1234567" and null fail.
		require(payPassword != null && payPassword.matches("[0-9]{6}"), "支付密码须为6位数字");
		user.put("payPassword", payPassword);
		return new JSONObject();
	}

	private static void requirePayPassword(JSONObject user, String payPassword) throws ShopServer.Reply {
		// An unset (empty) pay password never verifies, whatever is sent.
		require(!user.getString("payPassword").isEmpty() && user.getString("payPassword").equals(payPassword), "支付密码错误");
	}

	private static boolean isPassword(String password) {
		// Length in chars from 6 to 20 inclusive, with no rule on content; null fails.
		return password != null && password.length() >= 6 && password.length() <= 20;
	}

	/** 13800000001 as 138****0001. */
	private static String masked(String name) {
		// Names under 8 chars come back whole. Longer ones keep the first 3 and last 4, so
		// "abcdefgh" becomes "abc****efgh".
		return name.length() < 8 ? name : name.substring(0, 3) + "****" + name.substring(name.length() - 4);
	}

	// ---- codes and replies ----

	/** Sends a code to the phone or address: a success whose msg the app shows. */
	private static JSONObject codeSent(ShopServer server, String to) throws ShopServer.Reply {
		// Never returns: every path throws, either 1400 for no address or 1200 after sending, so
		// the callers' return only satisfies the type.
		require(to != null && !to.isEmpty(), "请填写手机号或邮箱");
		server.sendCode(to);
		throw new ShopServer.Reply(1200, "验证码已发送");
	}

	private static void requireCode(ShopServer server, String to, String code) throws ShopServer.Reply {
		require(server.checkCode(to, code), "验证码错误或已过期");
	}

	private static void require(boolean ok, String msg) throws ShopServer.Reply {
		if (!ok) {
			throw new ShopServer.Reply(1400, msg);
		}
	}

	private static String token(int length) {
		StringBuilder out = new StringBuilder();
		// Appends 32-char UUID hex until long enough, then cuts: 16 takes half of one UUID, and 64
		// takes exactly two.
		while (out.length() < length) {
			out.append(UUID.randomUUID().toString().replace("-", ""));
		}
		return out.substring(0, length);
	}

	// ---- products, notifications, consultations ----

	/** One page of product items under the key, with hasNext. */
	private static JSONObject productPage(ShopServer.Request r, String key, List<JSONObject> all) {
		int page = r.intParam("page", 1);
		// pageSize defaults to 20 here, against 10 for notifications.
		int pageSize = r.intParam("pageSize", 20);
		JSONObject data = r.withImages();
		data.put(key, ShopServer.page(all, page, pageSize));
		// Page 2 of 20 with 45 items gives 40 < 45, true; with 40 items, false.
		data.put("hasNext", page * pageSize < all.size());
		return data;
	}

	/** The user's notifications of the types the app shows, the latest first. */
	private static List<JSONObject> notifications(ShopServer server, Object userId) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (Object item : server.list("notifications")) {
			JSONObject notification = (JSONObject) item;
			// Ids are compared as strings, and only the types in NOTIFY_TYPES pass.
			if (String.valueOf(notification.get("userId")).equals(String.valueOf(userId))
					&& NOTIFY_TYPES.contains(notification.getString("notifyType"))) {
				out.add(notification);
			}
		}
		// Newest first by createTime; a missing time reads as 0 and sorts last.
		out.sort((a, b) -> Long.compare(b.getLongValue("createTime"), a.getLongValue("createTime")));
		return out;
	}

	/**
	 * A notification as NotifyFragment reads it, every field present: who did it (replyUserId, a
	 * user), on which post (postId, postType, commentId) and its products (productIds).
	 */
	private static JSONObject notifyItem(ShopServer server, JSONObject notification) {
		JSONObject from = server.user(notification.get("replyUserId"));
		JSONObject item = new JSONObject(true);
		// Absent fields become 0 or "", so every key is present. An unknown sender gives 0 and
		// empty strings.
		item.put("id", notification.getIntValue("id"));
		item.put("postId", notification.getIntValue("postId"));
		item.put("commentId", notification.getIntValue("commentId"));
		item.put("replyUserId", from == null ? 0 : from.getIntValue("userId"));
		item.put("replyUserName", from == null ? "" : from.getString("nickname"));
		item.put("replyUserHeadurl", from == null ? "" : from.getString("headPicUrl"));
		item.put("title", notification.getString("title") == null ? "" : notification.getString("title"));
		item.put("content", notification.getString("content") == null ? "" : notification.getString("content"));
		item.put("createTime", notification.getLongValue("createTime"));
		item.put("timeTemplate", timeTemplate(notification.getLongValue("createTime")));
		item.put("notifyType", notification.getString("notifyType"));
		String postType = notification.getString("postType");
		// Without a stored postType, a positive postId gives "POST" and anything else gives
		// "NONE".
		item.put("postType", postType != null ? postType : notification.getIntValue("postId") > 0 ? "POST" : "NONE");
		item.put("pictures", notification.getJSONArray("pictures") == null ? new JSONArray() : notification.getJSONArray("pictures"));
		JSONArray products = new JSONArray();
		JSONArray productIds = notification.getJSONArray("productIds");
		for (Object id : productIds == null ? new JSONArray() : productIds) {
			JSONObject product = server.product(id);
			if (product != null) {
				JSONObject listed = CatalogueCalls.listItem(product);
				JSONObject p = new JSONObject(true);
				p.put("productId", product.get("id"));
				p.put("productTitle", product.get("name"));
				// get(0) needs the list item's pictureUrlList to have at least one entry.
				p.put("productPic", listed.getJSONArray("pictureUrlList").get(0));
				p.put("productPrice", String.valueOf(listed.get("price")));
				p.put("liveShow", false);
				products.add(p);
			}
		}
		item.put("products", products);
		return item;
	}

	/** When, as the notification list shows it: just now, minutes, hours or days ago, else the date. */
	private static String timeTemplate(long time) {
		// Whole minutes since the time. A future time gives a negative count and lands in the
		// first branch. Ninety minutes gives 90/60 = 1 hour, and 30 days or more print the date.
		long minutes = (System.currentTimeMillis() - time) / 60000;
		if (minutes < 1) {
			return "刚刚";
		} else if (minutes < 60) {
			return minutes + "分钟前";
		} else if (minutes < 24 * 60) {
			return minutes / 60 + "小时前";
		} else if (minutes < 30 * 24 * 60) {
			return minutes / (24 * 60) + "天前";
		}
		// SimpleDateFormat uses the JVM's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
	}

	/**
	 * The user's consultations ("consultations": {userId, productId, consultationType, askContent,
	 * askTime, answerContent?, answerTime?}), one row per product, the latest question first.
	 */
	private static JSONArray consultations(ShopServer server, Object userId) {
		List<JSONObject> asked = new ArrayList<JSONObject>();
		for (Object item : server.list("consultations")) {
			if (String.valueOf(((JSONObject) item).get("userId")).equals(String.valueOf(userId))) {
				asked.add((JSONObject) item);
			}
		}
		// Newest question first, so the first question seen for a product creates its row. Rows
		// come out ordered by each product's latest question, and that question sets
		// consultationType and isLiveShow.
		asked.sort((a, b) -> Long.compare(b.getLongValue("askTime"), a.getLongValue("askTime")));
		Map<String, JSONObject> rows = new LinkedHashMap<String, JSONObject>();
		for (JSONObject consultation : asked) {
			JSONObject product = server.product(consultation.get("productId"));
			// Questions about products that no longer resolve are dropped.
			if (product == null) {
				continue;
			}
			JSONObject row = rows.get(product.getString("id"));
			if (row == null) {
				JSONObject listed = CatalogueCalls.listItem(product);
				row = new JSONObject(true);
				row.put("productId", product.get("id"));
				row.put("productName", product.get("name"));
				row.put("productImgUrl", listed.getJSONArray("pictureUrlList").get(0));
				row.put("price", listed.get("price"));
				row.put("isLiveShow", "LIVESHOW".equals(consultation.getString("consultationType")));
				row.put("consultationType", consultation.getString("consultationType"));
				row.put("contents", new JSONArray());
				rows.put(product.getString("id"), row);
			}
			JSONObject content = new JSONObject(true);
			content.put("askContent", consultation.getString("askContent"));
			content.put("askTime", consultation.getLongValue("askTime"));
			// answerTime is only added together with an answer; unanswered questions carry neither
			// key.
			if (consultation.getString("answerContent") != null) {
				content.put("answerContent", consultation.getString("answerContent"));
				content.put("answerTime", consultation.getLongValue("answerTime"));
			}
			// Older questions of the same product append to its contents, keeping newest-first
			// order inside the row.
			row.getJSONArray("contents").add(content);
		}
		return new JSONArray(new ArrayList<Object>(rows.values()));
	}
}
