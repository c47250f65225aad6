// Part of the shop server's stand-in (see ShopServer): its calls of AccountCalls.
package shopserver;

import com.alibaba.fastjson.JSONObject;

final class AccountCalls {
	private AccountCalls() {
	}

	static void register(ShopServer server) {
		server.on("GET", "time", r -> {
			JSONObject data = new JSONObject();
			data.put("time", System.currentTimeMillis());
			return data;
		});
		server.on("POST", "applogin", r -> {
			JSONObject user = findUser(server, r.param("username"));
			if (user == null || !user.getString("password").equals(r.param("password"))) {
				throw new ShopServer.Reply(1400, "用户名或密码错误");
			}
			r.login(user);
			JSONObject data = new JSONObject();
			data.put("userId", user.get("userId"));
			return data;
		});
		server.on("GET", "user/isLogin", r -> {
			JSONObject data = new JSONObject();
			data.put("userId", r.user().get("userId"));
			return data;
		});
	}

	/** The user whose user name, mobile or e-mail is the given one, or null. */
	static JSONObject findUser(ShopServer server, String name) {
		for (String field : new String[] {"userName", "mobile", "email"}) {
			JSONObject user = name == null || name.isEmpty() ? null : server.find("users", field, name);
			if (user != null) {
				return user;
			}
		}
		return null;
	}
}
