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
	}
}
