// Part of the shop server's stand-in (see ShopServer): the cart, checkout and orders, coupons, red
// packets, points, the balance and addresses.
// State kept on the user: cart [{id, skuId, buyNum, selected}], checkout (the lines that the last
// order/confirm or order/buyNow showed: {cartIds} or {skuId, buyNum}), coupons [{id, couponId,
// status}], bonuses [{id, bonusId, status}], balanceRecords, pointLog {type: {day, count}}.
// Top-level keys: orders (an item's backOrder is its refund, which refund/apply writes), addresses,
// comments (reviews, written by order/comment), coupons, couponCodes, bonuses, payments, payPointRules,
// exchangeProducts, samples (the cart's trial samples, which an order gets as free lines), idCodeTips
// (the ID-number prompt of a bonded product's order), areas. Money is in cents.
// A balance payment needs the pay password verified: user.payPasswordVerifiedAt (ms, which
// my/account/verifyOriginalPayPassword sets) less than ten minutes old, or the body's payPassword.
package shopserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers handlers on the given server that read and change JSON state kept on the user object
 * and in the server's data lists. An order passes through a set sequence: order/confirm or
 * order/buyNow stores the user's checkout, and confirm builds the form from it. POST order then
 * takes that checkout, or a fresh one when orderType is BUY_NOW, rechecks stock, prices coupon,
 * red packets, points and balance, and calls newOrder, which lowers stock. order/cancel reverses
 * these effects through giveBack. Lookups use find, which compares string forms so numeric and
 * text ids match, and list, which creates a missing array first.
 */
final class OrderCalls {
	private static final int SHIPPING_FEE = 1000;
	private static final int POSTAGE_FREE_FROM = 9900;
	/** Points that make a yuan; a point pays a cent. */
	private static final int INTEGRAL_SCALE = 100;
	/** Points pay at most this percentage of the products. */
	private static final int INTEGRAL_SHARE = 10;
	private static final long VERIFIED_FOR = 10 * 60 * 1000L;
	private static final String USED = "USE";
	private static final String UNUSED = "NOT_USE";

	private OrderCalls() {
	}

	static void register(ShopServer server) {
		registerCart(server);
		registerCheckout(server);
		registerOrders(server);
		registerPointsMall(server);
		registerWallet(server);
		registerAddresses(server);
	}

	// ---- cart ----

	private static void registerCart(ShopServer server) {
		server.on("POST", "cart", r -> {
			JSONObject user = r.user();
			JSONObject sku = requireSku(server, r.param("skuId"));
			JSONObject line = find(list(user, "cart"), "skuId", sku.get("id"));
			int buyNum = Math.max(r.intParam("buyNum", 1), 1) + (line == null ? 0 : line.getIntValue("buyNum"));
			checkStock(server, sku, buyNum);
			if (line == null) {
				line = new JSONObject(true);
				line.put("id", server.nextId());
				line.put("skuId", sku.get("id"));
				line.put("selected", true);
				list(user, "cart").add(line);
			}
			line.put("buyNum", buyNum);
			return count(user);
		});
		server.on("POST", "cart/update", r -> {
			JSONObject user = r.user();
			List<JSONObject> lines = lines(user, r.param("id"));
			int buyNum = r.intParam("buyNum", 0);
			if (lines.isEmpty() || buyNum < 1) {
				throw new ShopServer.Reply(1400, "数量不对");
			}
			checkStock(server, requireSku(server, lines.get(0).get("skuId")), buyNum);
			lines.get(0).put("buyNum", buyNum);
			return count(user);
		});
		server.on("POST", "cart/select", r -> {
			JSONObject user = r.user();
			for (JSONObject line : lines(user, r.param("ids"))) {
				line.put("selected", Boolean.parseBoolean(r.param("selected")));
			}
			return count(user);
		});
		server.on("POST", "cart/delete", r -> {
			JSONObject user = r.user();
			list(user, "cart").removeAll(lines(user, r.param("ids")));
			return count(user);
		});
		server.on("GET", "cart", r -> {
			JSONObject user = r.user();
			JSONObject data = r.withImages();
			JSONArray items = new JSONArray();
			JSONArray disabled = new JSONArray();
			JSONArray activities = new JSONArray();
			int subtotal = 0;
			for (Object o : list(user, "cart")) {
				JSONObject line = (JSONObject) o;
				JSONObject item = item(server, line.get("skuId"), line.getIntValue("buyNum"));
				item.put("id", line.get("id"));
				if (onSale(server, line.get("skuId"))) {
					item.put("selected", line.getBooleanValue("selected"));
					items.add(item);
					for (JSONObject promotion : CatalogueCalls.promotions(server, server.productOfSku(line.get("skuId")))) {
						if (!activities.contains(promotion.get("activityName"))) {
							activities.add(promotion.get("activityName"));
						}
					}
					subtotal += line.getBooleanValue("selected") ? item.getIntValue("price") * item.getIntValue("buyNum") : 0;
				} else {
					item.put("effectiveStatus", 3);
					disabled.add(item);
				}
			}
			data.put("items", items);
			data.put("disabledItems", disabled);
			data.put("postageFree", subtotal >= POSTAGE_FREE_FROM);
			data.put("activities", activities);
			if (server.data().containsKey("samples")) {
				data.put("samples", samples(server, server.data().getJSONObject("samples")));
			}
			data.put("userCoupons", coupons(server, user, subtotal));
			return data;
		});
		// The footer asks before anyone logs in: no user, no lines.
		server.on("GET", "cart/count", r -> count(r.userOrNull()));
		server.on("GET", "cart/recommend", r -> {
			JSONObject user = r.userOrNull();
			List<JSONObject> products = new ArrayList<JSONObject>();
			for (Object o : server.list("products")) {
				JSONObject product = (JSONObject) o;
				if (!inCart(server, user, product)) {
					products.add(product);
				}
			}
			products.sort((a, b) -> b.getIntValue("sales") - a.getIntValue("sales"));
			JSONObject data = r.withImages();
			JSONArray out = new JSONArray();
			for (JSONObject product : products.subList(0, Math.min(6, products.size()))) {
				JSONObject item = card(product, "id", "productImgUrl");
				item.put("price", product.getJSONArray("skus").getJSONObject(0).get("price"));
				out.add(item);
			}
			data.put("products", out);
			return data;
		});
	}

	/** The data file's trial samples ({maxCount, items [{id, skuId}]}) that are on sale, each as a cart line of one of its SKU. */
	private static JSONObject samples(ShopServer server, JSONObject samples) {
		JSONArray items = new JSONArray();
		for (Object o : samples.getJSONArray("items")) {
			JSONObject sample = (JSONObject) o;
			if (onSale(server, sample.get("skuId"))) {
				items.add(item(server, sample.get("skuId"), 1).fluentPut("id", sample.get("id")));
			}
		}
		return one("maxCount", samples.get("maxCount")).fluentPut("items", items);
	}

	private static boolean inCart(ShopServer server, JSONObject user, JSONObject product) {
		for (Object o : user == null ? new JSONArray() : list(user, "cart")) {
			if (product == server.productOfSku(((JSONObject) o).get("skuId"))) {
				return true;
			}
		}
		return false;
	}

	/** A product in a list: its id, name and first picture under the keys that the list reads. */
	private static JSONObject card(JSONObject product, String idKey, String pictureKey) {
		JSONObject card = new JSONObject(true);
		card.put(idKey, product.get("id"));
		card.put("name", product.get("name"));
		card.put(pictureKey, product.getJSONArray("pictures").get(0));
		return card;
	}

	/** data.quantity: the pieces in the user's cart (0 without a user). */
	private static JSONObject count(JSONObject user) {
		int quantity = 0;
		for (Object o : user == null ? new JSONArray() : list(user, "cart")) {
			quantity += ((JSONObject) o).getIntValue("buyNum");
		}
		return one("quantity", quantity);
	}

	/** The cart lines whose ids the comma list names. */
	private static List<JSONObject> lines(JSONObject user, String ids) {
		return lines(user, Arrays.asList(String.valueOf(ids).split(",")));
	}

	private static List<JSONObject> lines(JSONObject user, List<?> ids) {
		List<String> wanted = new ArrayList<String>();
		for (Object id : ids) {
			wanted.add(String.valueOf(id).trim());
		}
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (Object o : list(user, "cart")) {
			if (wanted.contains(String.valueOf(((JSONObject) o).get("id")))) {
				out.add((JSONObject) o);
			}
		}
		return out;
	}

	private static JSONObject requireSku(ShopServer server, Object skuId) throws ShopServer.Reply {
		JSONObject sku = server.sku(skuId);
		if (sku == null) {
			throw new ShopServer.Reply(1404, "商品不存在");
		}
		return sku;
	}

	private static boolean onSale(ShopServer server, Object skuId) {
		JSONObject sku = server.sku(skuId);
		return sku != null && sku.getIntValue("stock") > 0 && !Boolean.FALSE.equals(server.productOfSku(skuId).get("onSale"));
	}

	private static void checkStock(ShopServer server, JSONObject sku, int buyNum) throws ShopServer.Reply {
		int stock = onSale(server, sku.get("id")) ? sku.getIntValue("stock") : 0;
		if (buyNum > stock) {
			throw new ShopServer.Reply(1400, stock == 0 ? "商品已售罄" : "库存不足，仅剩" + stock + "件");
		}
	}

	/** A line as the cart and the order form read it (price and unitPrice in cents). */
	private static JSONObject item(ShopServer server, Object skuId, int buyNum) {
		JSONObject product = server.productOfSku(skuId);
		JSONObject sku = server.sku(skuId);
		JSONObject item = new JSONObject(true);
		item.put("productId", product.get("id"));
		item.put("skuId", sku.get("id"));
		item.put("productName", product.get("name"));
		item.put("productImgUrl", product.getJSONArray("pictures").get(0));
		item.put("buyNum", buyNum);
		item.put("price", sku.get("price"));
		item.put("unitPrice", sku.get("marketPrice"));
		item.put("skuDesc", skuDesc(product, sku));
		item.put("storageNumber", sku.get("stock"));
		return item;
	}

	/** The names of the SKU's property values, e.g. "50ml". */
	private static String skuDesc(JSONObject product, JSONObject sku) {
		StringBuilder out = new StringBuilder();
		for (Object p : product.getJSONArray("properties")) {
			for (Object v : ((JSONObject) p).getJSONArray("values")) {
				JSONObject value = (JSONObject) v;
				if (sku.getJSONArray("valueIds").contains(value.get("id"))) {
					out.append(out.length() > 0 ? " " : "").append(value.getString("name"));
				}
			}
		}
		return out.toString();
	}

	// ---- checkout ----

	private static void registerCheckout(ShopServer server) {
		server.on("GET", "order/confirm", r -> {
			JSONObject user = r.user();
			JSONArray ids = new JSONArray();
			for (Object o : list(user, "cart")) {
				JSONObject line = (JSONObject) o;
				if (line.getBooleanValue("selected") && onSale(server, line.get("skuId"))) {
					ids.add(line.get("id"));
				}
			}
			if (ids.isEmpty()) {
				throw new ShopServer.Reply(1404, "请先选择商品");
			}
			JSONObject checkout = new JSONObject();
			checkout.put("cartIds", ids);
			user.put("checkout", checkout);
			JSONObject data = confirm(server, r, user);
			// skuIds: the SKUs of the trial samples chosen in the cart, each a present of the order
			JSONArray info = new JSONArray();
			for (JSONObject sample : chosenSamples(server, "skuId", Arrays.asList(String.valueOf(r.param("skuIds")).split(",")))) {
				info.add(item(server, sample.get("skuId"), 1).fluentPut("id", sample.get("skuId")));
			}
			data.put("presents", one("info", info));
			return data;
		});
		server.on("GET", "order/buyNow", r -> {
			JSONObject user = r.user();
			user.put("checkout", buyNow(server, r));
			JSONObject data = confirm(server, r, user);
			if (server.productOfSku(user.getJSONObject("checkout").get("skuId")).containsKey("bonded")) {
				data.put("bonded", true);
				data.put("idCodeTips", server.data().get("idCodeTips"));
			}
			return data;
		});
		server.on("POST", "order/confirm/checkPresents", r -> {
			JSONArray presents = new JSONArray();
			for (String skuId : String.valueOf(r.param("skuIds")).split(",")) {
				if (server.sku(skuId) != null) {
					JSONObject present = new JSONObject();
					present.put("skuId", Long.parseLong(skuId));
					present.put("status", onSale(server, skuId));
					presents.add(present);
				}
			}
			return one("presents", presents);
		});
		server.on("GET", "order/checkBonus", r -> {
			JSONObject user = r.user();
			JSONArray ids = new JSONArray();
			ids.addAll(Arrays.asList(String.valueOf(r.param("bonusIds")).split(",")));
			JSONObject data = new JSONObject();
			data.put("bonusFee", bonusFee(server, user, ids, subtotal(server, checkoutLines(server, user, user.getJSONObject("checkout")))));
			data.put("success", true);
			return data;
		});
		server.on("POST", "order", r -> commit(server, r));
		server.on("POST", "order/updateToPaying", r -> {
			requireOrder(server, r.user(), r.param("orderNo")).put("payingSince", System.currentTimeMillis());
			return success(true);
		});
	}

	/** The data file's trial samples whose field (id or skuId) the ids name, on sale, at most samples.maxCount of them. */
	private static List<JSONObject> chosenSamples(ShopServer server, String field, List<?> ids) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONObject samples = server.data().getJSONObject("samples");
		for (Object o : samples == null ? new JSONArray() : samples.getJSONArray("items")) {
			JSONObject sample = (JSONObject) o;
			if (ids.contains(String.valueOf(sample.get(field))) && onSale(server, sample.get("skuId"))
					&& out.size() < samples.getIntValue("maxCount")) {
				out.add(sample);
			}
		}
		return out;
	}

	/** The buy-now checkout {skuId, buyNum} of the request, its stock checked. */
	private static JSONObject buyNow(ShopServer server, ShopServer.Request r) throws ShopServer.Reply {
		JSONObject sku = requireSku(server, r.param("skuId"));
		int buyNum = Math.max(r.intParam("buyNum", 1), 1);
		checkStock(server, sku, buyNum);
		JSONObject checkout = new JSONObject();
		checkout.put("skuId", sku.get("id"));
		checkout.put("buyNum", buyNum);
		return checkout;
	}

	/** The lines {skuId, buyNum} of a checkout: the buy-now one, or the cart lines it names. */
	private static List<JSONObject> checkoutLines(ShopServer server, JSONObject user, JSONObject checkout) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		if (checkout != null && checkout.containsKey("skuId")) {
			out.add(checkout);
		} else if (checkout != null) {
			out.addAll(lines(user, checkout.getJSONArray("cartIds")));
		}
		return out;
	}

	private static int subtotal(ShopServer server, List<JSONObject> lines) {
		int subtotal = 0;
		for (JSONObject line : lines) {
			subtotal += server.sku(line.get("skuId")).getIntValue("price") * line.getIntValue("buyNum");
		}
		return subtotal;
	}

	/** The order form's data for the user's checkout. */
	private static JSONObject confirm(ShopServer server, ShopServer.Request r, JSONObject user) {
		JSONObject data = r.withImages();
		JSONObject address = defaultAddress(server, user);
		if (address != null) {
			data.put("defaultAddress", address);
		}
		JSONArray items = new JSONArray();
		Map<Object, Integer> prices = new LinkedHashMap<Object, Integer>();
		for (JSONObject line : checkoutLines(server, user, user.getJSONObject("checkout"))) {
			JSONObject item = item(server, line.get("skuId"), line.getIntValue("buyNum"));
			item.put("id", line.containsKey("id") ? line.get("id") : line.get("skuId"));
			item.put("selected", true);
			items.add(item);
			prices.merge(item.get("productId"), item.getIntValue("price") * item.getIntValue("buyNum"), Integer::sum);
		}
		int subtotal = prices.values().stream().mapToInt(Integer::intValue).sum();
		StringBuilder map = new StringBuilder();
		for (Map.Entry<Object, Integer> e : prices.entrySet()) {
			map.append(map.length() > 0 ? "," : "").append(e.getKey()).append(':').append(e.getValue());
		}
		data.put("items", items);
		data.put("subtotal", subtotal);
		data.put("shippingFee", SHIPPING_FEE);
		data.put("postageFree", subtotal >= POSTAGE_FREE_FROM);
		data.put("activityFee", 0);
		data.put("productIds", map.toString().replaceAll(":\\d+", ""));
		data.put("productPriceMap", map.toString());
		JSONArray available = coupons(server, user, subtotal);
		JSONArray unavailable = coupons(server, user, subtotal);
		available.removeIf(c -> !((JSONObject) c).getBooleanValue("available"));
		unavailable.removeAll(available);
		data.put("userCoupons", available);
		data.put("userUnAvailableCoupons", unavailable);
		data.put("bonuses", bonuses(server, user, false));
		int points = maxIntegral(user, subtotal);
		data.put("maxIntegral", points);
		data.put("canUseIntegral", points);
		data.put("integralScale", INTEGRAL_SCALE);
		data.put("giftIntegral", subtotal / 100);
		data.put("isSetPayPassword", !String.valueOf(user.get("payPassword")).isEmpty());
		data.put("maxBalance", user.getIntValue("balance"));
		data.put("payments", copy(server.list("payments")));
		data.put("packs", new JSONArray());
		data.put("cards", new JSONArray());
		return data;
	}

	private static int maxIntegral(JSONObject user, int subtotal) {
		return Math.min(user.getIntValue("payPoints"), subtotal * INTEGRAL_SHARE / 100 * INTEGRAL_SCALE / 100);
	}

	/** POST order: the order from the checkout, with its coupon, red packets, points and balance. */
	private static JSONObject commit(ShopServer server, ShopServer.Request r) throws ShopServer.Reply {
		JSONObject user = r.user();
		JSONObject checkout = "BUY_NOW".equals(r.param("orderType")) ? buyNow(server, r) : user.getJSONObject("checkout");
		List<JSONObject> lines = checkoutLines(server, user, checkout);
		if (lines.isEmpty()) {
			throw new ShopServer.Reply(1400, "请重新确认订单");
		}
		for (JSONObject line : lines) {
			checkStock(server, server.sku(line.get("skuId")), line.getIntValue("buyNum"));
		}
		JSONObject address = requireAddress(server, user, r.param("addressId"));
		JSONObject payment = server.require("payments", "id", r.param("payId"), "请选择支付方式");
		int products = subtotal(server, lines);
		int shipping = products >= POSTAGE_FREE_FROM ? 0 : SHIPPING_FEE;
		JSONObject coupon = null;
		int couponFee = 0;
		if (r.param("userCouponId") != null) {
			coupon = find(list(user, "coupons"), "id", r.param("userCouponId"));
			if (coupon == null || !usable(server, coupon, products)) {
				throw new ShopServer.Reply(1400, "优惠券不可用");
			}
			couponFee = couponOf(server, coupon).getIntValue("denomination");
		}
		JSONArray bonusIds = r.body.getJSONArray("userBonusIds");
		int bonusFee = bonusIds == null ? 0 : bonusFee(server, user, bonusIds, products);
		int integral = r.intParam("integral", 0);
		if (integral < 0 || integral > maxIntegral(user, products)) {
			throw new ShopServer.Reply(1400, "积分不足");
		}
		int total = Math.max(0, products + shipping - couponFee - bonusFee - integral * 100 / INTEGRAL_SCALE);
		int balance = "balance".equals(payment.getString("payCode")) ? total : Math.min(total, cents(r.param("balance")));
		if (balance > user.getIntValue("balance")) {
			throw new ShopServer.Reply(1400, "余额不足");
		}
		if (balance > 0) {
			checkPayPassword(user, r);
		}

		// presentIds: the trial samples chosen in the cart, each a free line of the order
		List<String> presentIds = new ArrayList<String>();
		for (Object id : r.body.containsKey("presentIds") ? r.body.getJSONArray("presentIds") : new JSONArray()) {
			presentIds.add(String.valueOf(id));
		}
		List<JSONObject> withPresents = new ArrayList<JSONObject>(lines);
		for (JSONObject sample : chosenSamples(server, "id", presentIds)) {
			withPresents.add(one("skuId", sample.get("skuId")).fluentPut("buyNum", 1));
		}
		JSONObject order = newOrder(server, user, address, withPresents, payment);
		for (int i = lines.size(); i < withPresents.size(); i++) {
			order.getJSONArray("orderItems").getJSONObject(i).put("finalUnitPrice", 0);
		}
		if (!checkout.containsKey("skuId")) {
			list(user, "cart").removeAll(lines);
		}
		user.remove("checkout");
		if (coupon != null) {
			coupon.put("status", USED);
			order.put("userCouponId", coupon.get("id"));
		}
		for (Object id : bonusIds == null ? new JSONArray() : bonusIds) {
			find(list(user, "bonuses"), "id", id).put("status", USED);
		}
		order.put("userBonusIds", bonusIds);
		user.put("payPoints", user.getIntValue("payPoints") - integral);
		order.put("integral", integral);
		order.put("productTotalFee", products);
		order.put("shippingFee", shipping);
		order.put("payFee", total - balance);
		order.put("balancePayFee", balance);
		if (balance > 0) {
			changeBalance(user, -balance, "订单" + order.getString("orderNo") + "余额支付");
		}
		if (total == balance) {
			order.put("payStatus", "PS_PAYED");
			user.put("payPoints", user.getIntValue("payPoints") + products / 100);
		}
		JSONObject data = new JSONObject();
		data.put("orderNo", order.get("orderNo"));
		data.put("orderTotalFee", total - balance);
		data.put("payMethod", payment.get("payCode"));
		data.put("hasPaid", total == balance);
		data.put("balancePayFee", balance);
		return data;
	}

	private static int cents(String yuan) {
		try {
			return yuan == null ? 0 : (int) Math.round(Double.parseDouble(yuan) * 100);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static void checkPayPassword(JSONObject user, ShopServer.Request r) throws ShopServer.Reply {
		String password = user.getString("payPassword");
		if (password == null || password.isEmpty()) {
			throw new ShopServer.Reply(1400, "请先设置支付密码");
		}
		if (System.currentTimeMillis() - user.getLongValue("payPasswordVerifiedAt") >= VERIFIED_FOR
				&& !password.equals(r.param("payPassword"))) {
			throw new ShopServer.Reply(1400, "请先验证支付密码");
		}
		user.remove("payPasswordVerifiedAt");
	}

	/** A new order of the lines, unpaid, in the orders list; the stock falls. */
	private static JSONObject newOrder(ShopServer server, JSONObject user, JSONObject address, List<JSONObject> lines, JSONObject payment) {
		JSONObject order = new JSONObject(true);
		long id = server.nextId();
		order.put("id", id);
		order.put("orderNo", LocalDate.now().toString().replace("-", "") + id);
		order.put("userId", user.get("userId"));
		order.put("orderTime", System.currentTimeMillis());
		order.put("orderStatus", "OS_CONFIRMED");
		order.put("payStatus", "PS_UNPAID");
		order.put("shippingStatus", "SS_UNSHIPPED");
		order.put("payCode", payment.get("payCode"));
		JSONObject to = new JSONObject(true);
		to.put("id", address.get("id"));
		to.put("consignee", address.get("consignee"));
		to.put("mobile", address.get("mobile"));
		to.put("fullAddress", address.getString("countrieAddress") + " " + address.getString("location"));
		order.put("address", to);
		JSONArray items = new JSONArray();
		for (JSONObject line : lines) {
			JSONObject sku = server.sku(line.get("skuId"));
			JSONObject item = new JSONObject(true);
			item.put("id", server.nextId());
			item.put("productId", server.productOfSku(sku.get("id")).get("id"));
			item.put("skuId", sku.get("id"));
			item.put("buyNum", line.get("buyNum"));
			item.put("unitPrice", sku.get("marketPrice"));
			item.put("finalUnitPrice", sku.get("price"));
			item.put("commented", false);
			items.add(item);
			sku.put("stock", sku.getIntValue("stock") - line.getIntValue("buyNum"));
		}
		order.put("orderItems", items);
		server.list("orders").add(0, order);
		return order;
	}

	// ---- orders ----

	private static void registerOrders(ShopServer server) {
		server.on("GET", "order/list", r -> {
			JSONObject user = r.user();
			String pay = r.param("payStatus");
			String shipping = r.param("shippingStatus");
			List<JSONObject> mine = new ArrayList<JSONObject>();
			for (Object o : server.list("orders")) {
				JSONObject order = (JSONObject) o;
				boolean canceled = "OS_CANCELED".equals(order.getString("orderStatus"));
				if (mine(order, user) && (pay == null || pay.equals(order.getString("payStatus")) && !canceled)
						&& (shipping == null || shipping.equals(order.getString("shippingStatus")) && !canceled)
						&& (!"true".equals(r.param("showOrders")) || awaitsComment(order))) {
					mine.add(order);
				}
			}
			mine.sort((a, b) -> Long.compare(b.getLongValue("orderTime"), a.getLongValue("orderTime")));
			int page = r.intParam("page", 1);
			int pageSize = r.intParam("pageSize", 10);
			JSONArray orders = new JSONArray();
			for (Object o : ShopServer.page(mine, page, pageSize)) {
				orders.add(orderJson(server, (JSONObject) o));
			}
			if (orders.isEmpty()) {
				throw new ShopServer.Reply(1404, "暂无订单");
			}
			JSONObject data = r.withImages();
			data.put("hasNext", page * pageSize < mine.size());
			data.put("payments", supportPayments(server));
			data.put("orders", orders);
			return data;
		});
		server.on("GET", "order/rePay", r -> {
			JSONObject order = requireOrder(server, r.user(), r.param("orderNo"));
			JSONObject payment = find(supportPayments(server), "id", r.param("payId"));
			boolean ok = payment != null && needsPay(order);
			if (ok) {
				order.put("payCode", payment.get("payCode"));
			}
			return success(ok);
		});
		server.on("POST", "order/cancel", r -> {
			JSONObject user = r.user();
			JSONObject order = requireOrder(server, user, r.param("orderNo"));
			if (!needsPay(order)) {
				throw new ShopServer.Reply(1400, "只能取消未付款的订单");
			}
			giveBack(server, user, order);
			order.put("orderStatus", "OS_CANCELED");
			return success(true);
		});
		server.on("POST", "order/delete", r -> {
			JSONObject order = requireOrder(server, r.user(), r.param("orderNo"));
			String status = order.getString("orderStatus");
			boolean ok = "OS_CANCELED".equals(status) || "OS_FINISH".equals(status);
			if (ok) {
				server.list("orders").remove(order);
			}
			return success(ok);
		});
		server.on("GET", "order/logistics/(\\d+)", r -> {
			JSONObject order = requireOrder(server, r.user(), r.match.group(1));
			JSONArray packages = new JSONArray();
			if (order.containsKey("traces")) {
				JSONArray traces = new JSONArray();
				traces.addAll(order.getJSONArray("traces"));
				traces.sort((a, b) -> Long.compare(((JSONObject) b).getLongValue("time"), ((JSONObject) a).getLongValue("time")));
				JSONObject pack = new JSONObject(true);
				pack.put("packageNo", 1);
				pack.put("shippingName", order.get("shippingName"));
				pack.put("logisticsNo", order.get("logisticsNo"));
				pack.put("status", statusText(order));
				pack.put("traces", traces);
				packages.add(pack);
			}
			return one("packages", packages);
		});
		server.on("GET", "order/share/v3/(\\d+)", r -> {
			JSONObject order = requireOrder(server, r.user(), r.match.group(1));
			JSONObject data = r.withImages();
			JSONArray products = new JSONArray();
			int pieces = 0;
			for (Object o : order.getJSONArray("orderItems")) {
				JSONObject item = (JSONObject) o;
				JSONObject product = server.product(item.get("productId"));
				JSONObject info = card(product, "id", "pictureUrlList");
				info.put("pictureUrlList", copy(product.getJSONArray("pictures")));
				info.put("price", item.get("finalUnitPrice"));
				products.add(info);
				pieces += item.getIntValue("buyNum");
			}
			data.put("orderNo", order.get("orderNo"));
			data.put("orderTotalFee", order.getIntValue("payFee") + order.getIntValue("balancePayFee"));
			data.put("productNum", pieces);
			data.put("shareUrl", data.getString("domain.img").replaceFirst("/img$", "/share/order/") + order.get("orderNo"));
			data.put("shareV2RuleFirst", "分享订单，好友可领红包");
			data.put("shareTips", "分享给好友");
			data.put("content", "我在商城买了" + pieces + "件好物");
			data.put("shareV2RuleSecond", "好友下单后你也得红包");
			data.put("productInfos", products);
			return data;
		});
		server.on("GET", "order/share/v3/success/(\\d+)", r -> {
			JSONObject order = requireOrder(server, r.user(), r.match.group(1));
			order.put("shares", order.getIntValue("shares") + 1);
			return success(true);
		});
		server.on("POST", "order/comment", r -> comment(server, r));
		// A refund of a paid order's product (RefundApplyFragment), kept on the order item as its back order.
		server.on("POST", "refund/apply", r -> {
			JSONObject[] orderItem = orderItem(server, r.user(), r.param("orderItemId"));
			JSONObject item = orderItem[1];
			if (!canRefund(orderItem[0], item)) {
				throw new ShopServer.Reply(1400, item.containsKey("backOrder") ? "已经申请过退款了" : "付款后才能退款");
			}
			JSONObject backOrder = new JSONObject(true);
			backOrder.put("backOrderNo", "T" + server.nextId());
			backOrder.put("backType", "REFUND");
			item.put("backOrder", backOrder);
			return one("backOrderNo", backOrder.get("backOrderNo"));
		});
		// The user's refunds (RefundListFragment), newest first: each its order item with its back order.
		server.on("GET", "refund/list", r -> {
			JSONObject user = r.user();
			List<JSONObject> refunds = new ArrayList<JSONObject>();
			for (Object o : server.list("orders")) {
				JSONObject order = (JSONObject) o;
				for (Object item : mine(order, user) ? orderJson(server, order).getJSONArray("orderItems") : new JSONArray()) {
					if (((JSONObject) item).containsKey("backOrder")) {
						refunds.add((JSONObject) item);
					}
				}
			}
			refunds.sort(Comparator.comparing((JSONObject item) -> item.getJSONObject("backOrder").getString("backOrderNo")).reversed());
			return r.withImages().fluentPut("items", refunds);
		});
		server.on("GET", "order/(\\d+)", r -> {
			JSONObject data = r.withImages();
			data.put("order", orderJson(server, requireOrder(server, r.user(), r.match.group(1))));
			return data;
		});
	}

	private static boolean mine(JSONObject order, JSONObject user) {
		return String.valueOf(order.get("userId")).equals(String.valueOf(user.get("userId")));
	}

	private static JSONObject requireOrder(ShopServer server, JSONObject user, String orderNo) throws ShopServer.Reply {
		JSONObject order = server.find("orders", "orderNo", orderNo);
		if (order == null || !mine(order, user)) {
			throw new ShopServer.Reply(1404, "订单不存在");
		}
		return order;
	}

	private static boolean needsPay(JSONObject order) {
		return "PS_UNPAID".equals(order.getString("payStatus")) && !"OS_CANCELED".equals(order.getString("orderStatus"));
	}

	/** A paid order's product that is not cancelled and has no refund yet. */
	private static boolean canRefund(JSONObject order, JSONObject item) {
		return "PS_PAYED".equals(order.getString("payStatus")) && !"OS_CANCELED".equals(order.getString("orderStatus")) && !item.containsKey("backOrder");
	}

	private static boolean awaitsComment(JSONObject order) {
		if ("OS_FINISH".equals(order.getString("orderStatus"))) {
			for (Object o : order.getJSONArray("orderItems")) {
				if (!((JSONObject) o).getBooleanValue("commented")) {
					return true;
				}
			}
		}
		return false;
	}

	/** The payments that an unpaid order can switch to (all but the balance). */
	private static JSONArray supportPayments(ShopServer server) {
		JSONArray out = new JSONArray();
		out.addAll(copy(server.list("payments")));
		out.removeIf(p -> "balance".equals(((JSONObject) p).getString("payCode")));
		return out;
	}

	private static JSONObject success(boolean success) {
		return one("success", success);
	}

	/** A reply's data with one field. */
	private static JSONObject one(String key, Object value) {
		JSONObject data = new JSONObject();
		data.put(key, value);
		return data;
	}

	private static String statusText(JSONObject order) {
		if ("OS_CANCELED".equals(order.getString("orderStatus"))) {
			return "已取消";
		}
		if ("OS_FINISH".equals(order.getString("orderStatus"))) {
			return "已完成";
		}
		if ("PS_UNPAID".equals(order.getString("payStatus"))) {
			return "待付款";
		}
		return "SS_SHIPPED".equals(order.getString("shippingStatus")) ? "已发货" : "待发货";
	}

	/** A cancelled order's stock, coupon, red packets, points and balance go back. */
	private static void giveBack(ShopServer server, JSONObject user, JSONObject order) {
		for (Object o : order.getJSONArray("orderItems")) {
			JSONObject sku = server.sku(((JSONObject) o).get("skuId"));
			sku.put("stock", sku.getIntValue("stock") + ((JSONObject) o).getIntValue("buyNum"));
		}
		JSONObject coupon = find(list(user, "coupons"), "id", order.get("userCouponId"));
		if (coupon != null) {
			coupon.put("status", UNUSED);
		}
		for (Object id : order.get("userBonusIds") == null ? new JSONArray() : order.getJSONArray("userBonusIds")) {
			find(list(user, "bonuses"), "id", id).put("status", UNUSED);
		}
		user.put("payPoints", user.getIntValue("payPoints") + order.getIntValue("integral"));
		if (order.getIntValue("balancePayFee") > 0) {
			changeBalance(user, order.getIntValue("balancePayFee"), "订单" + order.getString("orderNo") + "取消退回");
		}
	}

	/** An order as the orders list and the order detail read it. */
	private static JSONObject orderJson(ShopServer server, JSONObject order) {
		JSONObject json = new JSONObject(true);
		json.put("id", order.get("id"));
		json.put("orderNo", order.get("orderNo"));
		json.put("orderStatusForUser", statusText(order));
		json.put("orderStatus", order.get("orderStatus"));
		json.put("payStatus", order.get("payStatus"));
		json.put("shippingStatus", order.get("shippingStatus"));
		json.put("logisticsNo", order.containsKey("logisticsNo") ? order.get("logisticsNo") : "");
		json.put("canFinished", "SS_SHIPPED".equals(order.getString("shippingStatus")));
		json.put("address", copy(order.getJSONObject("address")));
		JSONObject shipping = new JSONObject();
		shipping.put("shippingCode", order.containsKey("shippingCode") ? order.get("shippingCode") : "");
		json.put("shipping", shipping);
		JSONObject payment = new JSONObject();
		payment.put("payCode", order.get("payCode"));
		json.put("payment", payment);
		JSONObject fee = new JSONObject(true);
		fee.put("payFee", order.getIntValue("payFee") + order.getIntValue("balancePayFee"));
		fee.put("productTotalFee", order.get("productTotalFee"));
		fee.put("shippingFee", order.get("shippingFee"));
		json.put("feeWrapper", fee);
		json.put("orderTime", order.get("orderTime"));
		json.put("showShareButton", "PS_PAYED".equals(order.getString("payStatus")));
		json.put("supportPayments", supportPayments(server));
		JSONArray items = new JSONArray();
		for (Object o : order.getJSONArray("orderItems")) {
			JSONObject stored = (JSONObject) o;
			JSONObject item = item(server, stored.get("skuId"), stored.getIntValue("buyNum"));
			item.put("id", stored.get("id"));
			item.put("unitPrice", stored.get("unitPrice"));
			item.put("finalUnitPrice", stored.get("finalUnitPrice"));
			JSONObject backOrder = stored.getJSONObject("backOrder");
			item.put("afterSaleStatus", backOrder == null ? "AS_ENABLE" : "AS_APPLYING");
			item.put("liveShow", false);
			item.put("commented", stored.getBooleanValue("commented"));
			item.put("canComment", "OS_FINISH".equals(order.getString("orderStatus")) && !stored.getBooleanValue("commented"));
			item.put("canRebuy", true);
			item.put("canRefund", canRefund(order, stored));
			item.put("refunding", backOrder != null);
			if (backOrder != null) {
				JSONObject history = one("processResult", "退款申请已提交，等待商家处理").fluentPut("afterSaleStatus", "AS_APPLYING")
						.fluentPut("backOrderNo", backOrder.get("backOrderNo"));
				item.put("backOrder", one("backOrderNo", backOrder.get("backOrderNo")).fluentPut("orderNo", order.get("orderNo"))
						.fluentPut("backAddress", "").fluentPut("backOrderItems", new JSONArray().fluentAdd(one("backType", backOrder.get("backType"))))
						.fluentPut("backOrderHistories", new JSONArray().fluentAdd(history)));
			}
			items.add(item);
		}
		json.put("orderItems", items);
		JSONArray traces = order.getJSONArray("traces");
		if (traces != null && !traces.isEmpty()) {
			json.put("lastTrace", traces.get(traces.size() - 1));
		}
		return json;
	}

	/** POST order/comment: the paid item is marked commented and its review joins "comments". */
	private static JSONObject comment(ShopServer server, ShopServer.Request r) throws ShopServer.Reply {
		JSONObject user = r.user();
		JSONObject[] orderItem = orderItem(server, user, r.param("orderItemId"));
		JSONObject order = orderItem[0];
		JSONObject item = orderItem[1];
		if (!"PS_PAYED".equals(order.getString("payStatus")) || item.getBooleanValue("commented")) {
			throw new ShopServer.Reply(1400, item.getBooleanValue("commented") ? "已经评价过了" : "付款后才能评价");
		}
		Object images = r.body.get("imageJson");
		JSONArray imgs = new JSONArray();
		for (Object i : images instanceof JSONArray ? (JSONArray) images : JSON.parseArray(images == null ? "[]" : images.toString())) {
			JSONObject image = (JSONObject) i;
			JSONObject img = new JSONObject(true);
			img.put("src", image.get("img"));
			img.put("width", image.getIntValue("width"));
			img.put("height", image.getIntValue("height"));
			imgs.add(img);
		}
		JSONObject comment = new JSONObject(true);
		comment.put("id", server.nextId());
		comment.put("productId", item.get("productId"));
		comment.put("skuId", item.get("skuId"));
		comment.put("userId", user.get("userId"));
		comment.put("orderNo", order.get("orderNo"));
		comment.put("orderItemId", item.get("id"));
		comment.put("content", r.param("content") == null ? "" : r.param("content"));
		comment.put("point", Math.min(5, Math.max(1, r.intParam("point", 5))));
		comment.put("imgs", imgs);
		comment.put("createTime", System.currentTimeMillis());
		comment.put("agreeNumber", 0);
		comment.put("replies", new JSONArray());
		server.list("comments").add(0, comment);
		item.put("commented", true);
		return one("id", comment.get("id"));
	}

	/** The user's order item with the id and its order, else a 1404 reply. */
	private static JSONObject[] orderItem(ShopServer server, JSONObject user, String id) throws ShopServer.Reply {
		for (Object o : server.list("orders")) {
			JSONObject order = (JSONObject) o;
			JSONObject item = mine(order, user) ? find(order.getJSONArray("orderItems"), "id", id) : null;
			if (item != null) {
				return new JSONObject[] {order, item};
			}
		}
		throw new ShopServer.Reply(1404, "订单商品不存在");
	}

	// ---- points mall ----

	private static void registerPointsMall(ShopServer server) {
		server.on("GET", "exchange/products", r -> {
			JSONObject data = r.withImages();
			JSONArray products = new JSONArray();
			for (Object o : ShopServer.page(server.list("exchangeProducts"), r.intParam("from", 1), r.intParam("pageSize", 10))) {
				JSONObject offer = (JSONObject) o;
				JSONObject item = card(server.productOfSku(offer.get("skuId")), "productId", "pictureUrl");
				item.put("payPoints", offer.get("payPoints"));
				products.add(item);
			}
			data.put("products", products);
			return data;
		});
		// The detail's SKU helper reads defaultSku, product.skuList and the (empty) property maps;
		// its "price" is the points that one piece costs, payPoints the user's points.
		server.on("GET", "exchange/product", r -> {
			JSONObject offer = server.require("exchangeProducts", "productId", r.param("productId"), "积分商品不存在");
			JSONObject product = server.productOfSku(offer.get("skuId"));
			JSONObject sku = server.sku(offer.get("skuId"));
			JSONObject skuJson = new JSONObject(true);
			skuJson.put("id", sku.get("id"));
			skuJson.put("storageNums", sku.get("stock"));
			skuJson.put("tradeMaxNums", sku.get("stock"));
			skuJson.put("price", offer.get("payPoints"));
			skuJson.put("marketPrice", offer.get("payPoints"));
			JSONObject brief = new JSONObject(true);
			brief.put("productId", product.get("id"));
			brief.put("name", product.get("name"));
			brief.put("skuList", new JSONArray(Arrays.asList((Object) skuJson)));
			JSONArray pictures = new JSONArray();
			for (Object picture : product.getJSONArray("pictures")) {
				JSONObject p = new JSONObject();
				p.put("pictureUrl", picture);
				pictures.add(p);
			}
			JSONObject user = r.userOrNull();
			JSONObject data = r.withImages();
			data.put("payPoints", user == null ? 0 : user.getIntValue("payPoints"));
			data.put("product", brief);
			data.put("productPictures", pictures);
			data.put("defaultSku", copy(skuJson));
			data.put("PVS", new JSONObject());
			data.put("pvSkuJson", new JSONObject());
			return data;
		});
		server.on("GET", "exchange/order/confirm", r -> {
			JSONObject user = r.user();
			JSONObject offer = server.require("exchangeProducts", "skuId", r.param("skuId"), "积分商品不存在");
			int buyNum = Math.max(r.intParam("buyNum", 1), 1);
			JSONObject item = item(server, offer.get("skuId"), buyNum);
			item.put("payPoints", offer.get("payPoints"));
			JSONObject data = r.withImages();
			data.put("product", item);
			data.put("buyNum", buyNum);
			data.put("totalPoints", offer.getIntValue("payPoints") * buyNum);
			data.put("userPoints", user.getIntValue("payPoints"));
			JSONObject address = defaultAddress(server, user);
			if (address != null) {
				data.put("defaultAddress", address);
			}
			return data;
		});
		server.on("POST", "exchange/order", r -> {
			JSONObject user = r.user();
			JSONObject offer = server.require("exchangeProducts", "skuId", r.param("skuId"), "积分商品不存在");
			JSONObject line = new JSONObject();
			line.put("skuId", offer.get("skuId"));
			line.put("buyNum", Math.max(r.intParam("buyNum", 1), 1));
			int points = offer.getIntValue("payPoints") * line.getIntValue("buyNum");
			if (points > user.getIntValue("payPoints")) {
				throw new ShopServer.Reply(1400, "积分不足");
			}
			checkStock(server, server.sku(offer.get("skuId")), line.getIntValue("buyNum"));
			JSONObject payment = new JSONObject();
			payment.put("payCode", "points");
			JSONObject order = newOrder(server, user, requireAddress(server, user, r.param("addressId")), Arrays.asList(line), payment);
			order.put("payStatus", "PS_PAYED");
			order.put("integral", points);
			order.getJSONArray("orderItems").getJSONObject(0).put("finalUnitPrice", 0);
			user.put("payPoints", user.getIntValue("payPoints") - points);
			return one("orderNo", order.get("orderNo"));
		});
	}

	// ---- coupons, red packets, balance, points ----

	private static void registerWallet(ShopServer server) {
		server.on("GET", "user/coupons", r -> {
			JSONObject user = r.user();
			JSONObject data = new JSONObject(true);
			for (String key : new String[] {"userCoupons", "usedUserCoupons", "expireUserCoupons"}) {
				data.put(key, new JSONArray());
			}
			for (Object o : list(user, "coupons")) {
				JSONObject coupon = (JSONObject) o;
				String key = USED.equals(coupon.getString("status")) ? "usedUserCoupons"
						: couponOf(server, coupon).getLongValue("endTime") < System.currentTimeMillis() ? "expireUserCoupons" : "userCoupons";
				data.getJSONArray(key).add(couponJson(server, coupon, 0));
			}
			return data;
		});
		server.on("POST", "user/coupon/exchange", r -> {
			JSONObject user = r.user();
			JSONObject code = server.find("couponCodes", "code", String.valueOf(r.param("couponCode")).trim());
			if (code == null || code.getBooleanValue("used")) {
				throw new ShopServer.Reply(1400, code == null ? "优惠券码不存在" : "优惠券码已被使用");
			}
			code.put("used", true);
			JSONObject coupon = new JSONObject(true);
			coupon.put("id", server.nextId());
			coupon.put("couponId", code.get("couponId"));
			coupon.put("status", UNUSED);
			list(user, "coupons").add(coupon);
			int subtotal = 0;
			for (String pair : String.valueOf(r.param("productPriceMap")).split(",")) {
				subtotal += pair.contains(":") ? Integer.parseInt(pair.substring(pair.indexOf(':') + 1).trim()) : 0;
			}
			return one("userCoupon", couponJson(server, coupon, r.param("productPriceMap") == null ? Integer.MAX_VALUE : subtotal));
		});
		server.on("GET", "my/bonuses", r -> {
			JSONArray bonuses = bonuses(server, r.user(), true);
			if (bonuses.isEmpty()) {
				throw new ShopServer.Reply(1404, "暂无红包");
			}
			return one("bonuses", bonuses);
		});
		server.on("GET", "my/account/balance", r -> {
			JSONObject user = r.user();
			JSONObject data = new JSONObject(true);
			data.put("balance", String.format("%.2f", user.getIntValue("balance") / 100.0));
			data.put("balanceRecords", list(user, "balanceRecords"));
			return data;
		});
		// The startup page asks before anyone logs in: the rules, none used.
		server.on("GET", "beauty/payPointRules", r -> {
			JSONObject user = r.userOrNull();
			JSONArray rules = new JSONArray();
			for (Object o : server.list("payPointRules")) {
				JSONObject rule = ((JSONObject) o).clone();
				rule.put("usedNum", user == null ? 0 : usedToday(user, rule.getString("type")));
				rules.add(rule);
			}
			return one("points", rules);
		});
		server.on("POST", "index/addPayPoint", r -> earn(server, r.user(), "SIGN_IN", "今天已经签到过了"));
		server.on("*", "beauty/user/shareApp", r -> earn(server, r.user(), "SHARE_APP", "今天分享的积分已领完"));
	}

	private static JSONObject couponOf(ShopServer server, JSONObject userCoupon) {
		return server.find("coupons", "id", userCoupon.get("couponId"));
	}

	/** Unused, in its time and the order reaches its threshold. */
	private static boolean usable(ShopServer server, JSONObject userCoupon, int subtotal) {
		JSONObject coupon = couponOf(server, userCoupon);
		long now = System.currentTimeMillis();
		return UNUSED.equals(userCoupon.getString("status")) && coupon.getLongValue("startTime") <= now
				&& now <= coupon.getLongValue("endTime") && subtotal >= coupon.getIntValue("price");
	}

	private static JSONObject couponJson(ShopServer server, JSONObject userCoupon, int subtotal) {
		JSONObject coupon = couponOf(server, userCoupon);
		JSONObject json = new JSONObject(true);
		json.put("id", userCoupon.get("id"));
		json.put("couponId", userCoupon.get("couponId"));
		json.put("status", userCoupon.get("status"));
		json.put("startTime", coupon.get("startTime"));
		json.put("endTime", coupon.get("endTime"));
		json.put("coupon", copy(coupon));
		json.put("available", usable(server, userCoupon, subtotal));
		if (!json.getBooleanValue("available")) {
			json.put("notAvailableTips", "未满" + coupon.getIntValue("price") / 100 + "元或不在使用期");
		}
		return json;
	}

	/** The user's unused coupons that are in their time, each available or not for the subtotal. */
	private static JSONArray coupons(ShopServer server, JSONObject user, int subtotal) {
		JSONArray out = new JSONArray();
		for (Object o : list(user, "coupons")) {
			JSONObject coupon = (JSONObject) o;
			if (usable(server, coupon, Integer.MAX_VALUE)) {
				out.add(couponJson(server, coupon, subtotal));
			}
		}
		return out;
	}

	/** The user's red packets: all (my/bonuses) or those unused and in their time (order form). */
	private static JSONArray bonuses(ShopServer server, JSONObject user, boolean all) {
		JSONArray out = new JSONArray();
		for (Object o : list(user, "bonuses")) {
			JSONObject mine = (JSONObject) o;
			JSONObject bonus = server.find("bonuses", "id", mine.get("bonusId"));
			if (all || usableBonus(mine, bonus)) {
				JSONObject json = new JSONObject(true);
				json.put("id", mine.get("id"));
				json.put("status", mine.get("status"));
				json.put("type", "CASH");
				json.put("startTime", bonus.get("startTime"));
				json.put("endTime", bonus.get("endTime"));
				json.put("price", bonus.get("price"));
				json.put("bonus", copy(bonus));
				out.add(json);
			}
		}
		return out;
	}

	private static boolean usableBonus(JSONObject mine, JSONObject bonus) {
		long now = System.currentTimeMillis();
		return UNUSED.equals(mine.getString("status")) && bonus.getLongValue("startTime") <= now && now <= bonus.getLongValue("endTime");
	}

	/** The worth of the red packets, refused unless each is usable and the order reaches their thresholds together. */
	private static int bonusFee(ShopServer server, JSONObject user, JSONArray ids, int subtotal) throws ShopServer.Reply {
		int fee = 0;
		int limit = 0;
		for (Object id : ids) {
			JSONObject mine = find(list(user, "bonuses"), "id", id);
			JSONObject bonus = mine == null ? null : server.find("bonuses", "id", mine.get("bonusId"));
			if (bonus == null || !usableBonus(mine, bonus)) {
				throw new ShopServer.Reply(1400, "红包不可用");
			}
			fee += bonus.getIntValue("price");
			limit += bonus.getIntValue("orderLimitPrice");
		}
		if (limit > subtotal) {
			throw new ShopServer.Reply(1400, "订单金额未满" + limit / 100 + "元，不能使用这些红包");
		}
		return fee;
	}

	/** Adds a balance record (type 1 in, 2 out) and changes the balance. */
	private static void changeBalance(JSONObject user, int cents, String desc) {
		user.put("balance", user.getIntValue("balance") + cents);
		JSONObject record = new JSONObject(true);
		record.put("updateTime", System.currentTimeMillis());
		record.put("changeDesc", desc);
		record.put("userMoney", Math.abs(cents));
		record.put("type", cents > 0 ? 1 : 2);
		list(user, "balanceRecords").add(0, record);
	}

	private static int usedToday(JSONObject user, String type) {
		JSONObject log = user.getJSONObject("pointLog") == null ? null : user.getJSONObject("pointLog").getJSONObject(type);
		return log != null && LocalDate.now().toString().equals(log.getString("day")) ? log.getIntValue("count") : 0;
	}

	/** Points for a rule of payPointRules, as often a day as the rule allows. */
	private static JSONObject earn(ShopServer server, JSONObject user, String type, String refused) throws ShopServer.Reply {
		JSONObject rule = server.require("payPointRules", "type", type, "没有这项积分");
		if (!award(server, user, type)) {
			throw new ShopServer.Reply(1400, refused);
		}
		return one("point", "积分+" + rule.getIntValue("payPoint"));
	}

	/** Adds the points of the rule of that type to the user's unless the rule's times today are used up (or there is none): whether it did. */
	static boolean award(ShopServer server, JSONObject user, String type) {
		JSONObject rule = server.find("payPointRules", "type", type);
		int used = usedToday(user, type);
		if (rule == null || used >= rule.getIntValue("num")) {
			return false;
		}
		if (user.getJSONObject("pointLog") == null) {
			user.put("pointLog", new JSONObject());
		}
		JSONObject log = new JSONObject();
		log.put("day", LocalDate.now().toString());
		log.put("count", used + 1);
		user.getJSONObject("pointLog").put(type, log);
		user.put("payPoints", user.getIntValue("payPoints") + rule.getIntValue("payPoint"));
		return true;
	}

	// ---- addresses ----

	private static final String[] ADDRESS_FIELDS = {"consignee", "mobile", "telephone", "zipCode", "location", "countrieAddress",
			"idCode", "countryId", "provinceId", "cityId", "districtId"};

	private static void registerAddresses(ShopServer server) {
		server.on("GET", "address", r -> {
			JSONObject user = r.user();
			JSONArray addresses = new JSONArray();
			for (Object o : server.list("addresses")) {
				if (mine((JSONObject) o, user)) {
					addresses.add(((JSONObject) o).getBooleanValue("defaultAddress") ? 0 : addresses.size(), o);
				}
			}
			return one("addresses", addresses);
		});
		server.on("POST", "address", r -> {
			JSONObject user = r.user();
			JSONObject address = new JSONObject(true);
			address.put("id", server.nextId());
			address.put("userId", user.get("userId"));
			fillAddress(server, address, r);
			server.list("addresses").add(address);
			keepOneDefault(server, user, address, r.param("defaultAddress"));
			return one("newAddress", address);
		});
		server.on("POST", "address/update", r -> {
			JSONObject user = r.user();
			JSONObject address = requireAddress(server, user, r.param("id"));
			fillAddress(server, address, r);
			keepOneDefault(server, user, address, r.param("defaultAddress"));
			return one("address", address);
		});
		server.on("POST", "address/delete", r -> {
			JSONObject user = r.user();
			server.list("addresses").remove(requireAddress(server, user, r.param("id")));
			keepOneDefault(server, user, null, null);
			return success(true);
		});
		// The app stores the whole reply as its area file, so the whole tree goes whatever version it has.
		server.on("GET", "location/area", r -> server.data().getJSONObject("areas").clone());
		server.on("GET", "location", r -> {
			String[] at = String.valueOf(r.param("location")).split(",");
			double lat = Double.parseDouble(at[0]);
			double lng = Double.parseDouble(at.length > 1 ? at[1] : "0");
			JSONObject nearest = null;
			double best = Double.MAX_VALUE;
			for (JSONObject[] place : places(server)) {
				double d = Math.pow(place[2].getDoubleValue("lat") - lat, 2) + Math.pow(place[2].getDoubleValue("lng") - lng, 2);
				if (d < best) {
					best = d;
					nearest = new JSONObject(true);
					nearest.put("fullAddress", "中国," + place[0].get("name") + "," + place[1].get("name") + "," + place[2].get("name"));
					nearest.put("countryId", server.data().getJSONObject("areas").getJSONArray("countries").getJSONObject(0).get("id"));
					nearest.put("provinceId", place[0].get("id"));
					nearest.put("cityId", place[1].get("id"));
					nearest.put("districtId", place[2].get("id"));
				}
			}
			return one("address", nearest);
		});
	}

	/** Every {province, city, district} of the area tree. */
	private static List<JSONObject[]> places(ShopServer server) {
		List<JSONObject[]> out = new ArrayList<JSONObject[]>();
		for (Object p : server.data().getJSONObject("areas").getJSONArray("provinces")) {
			for (Object c : ((JSONObject) p).getJSONArray("city")) {
				for (Object d : ((JSONObject) c).getJSONArray("area")) {
					out.add(new JSONObject[] {(JSONObject) p, (JSONObject) c, (JSONObject) d});
				}
			}
		}
		return out;
	}

	private static void fillAddress(ShopServer server, JSONObject address, ShopServer.Request r) throws ShopServer.Reply {
		if (r.param("consignee") == null || r.param("consignee").isEmpty() || r.param("mobile") == null || r.param("mobile").isEmpty()) {
			throw new ShopServer.Reply(1400, "请填写收货人和手机号");
		}
		for (String field : ADDRESS_FIELDS) {
			if (r.body.containsKey(field)) {
				address.put(field, r.body.get(field));
			}
		}
		// enIdCode: the ID number with its middle masked, as the order form shows it
		String idCode = address.getString("idCode");
		if (idCode != null && !idCode.isEmpty()) {
			int keep = Math.min(4, idCode.length() / 4);
			address.put("enIdCode", idCode.substring(0, keep) + "*".repeat(idCode.length() - 2 * keep) + idCode.substring(idCode.length() - keep));
		}
		for (JSONObject[] place : places(server)) {
			if (String.valueOf(place[2].get("id")).equals(String.valueOf(address.get("districtId")))) {
				address.put("province", place[0].get("name"));
				address.put("city", place[1].get("name"));
				address.put("district", place[2].get("name"));
			}
		}
	}

	/** Makes the address the default when asked (or the user's first one); the user keeps one default. */
	private static void keepOneDefault(ShopServer server, JSONObject user, JSONObject address, String wanted) {
		List<JSONObject> mine = new ArrayList<JSONObject>();
		for (Object o : server.list("addresses")) {
			if (mine((JSONObject) o, user)) {
				mine.add((JSONObject) o);
			}
		}
		JSONObject chosen = address != null && "true".equals(wanted) ? address : null;
		for (int i = 0; i < mine.size() && chosen == null; i++) {
			boolean unset = mine.get(i) == address && "false".equals(wanted);
			chosen = mine.get(i).getBooleanValue("defaultAddress") && !unset ? mine.get(i) : null;
		}
		if (chosen == null && !mine.isEmpty()) {
			chosen = mine.get(0);
		}
		for (JSONObject a : mine) {
			a.put("defaultAddress", a == chosen);
		}
	}

	private static JSONObject defaultAddress(ShopServer server, JSONObject user) {
		for (Object o : server.list("addresses")) {
			if (mine((JSONObject) o, user) && ((JSONObject) o).getBooleanValue("defaultAddress")) {
				return (JSONObject) o;
			}
		}
		return null;
	}

	private static JSONObject requireAddress(ShopServer server, JSONObject user, String id) throws ShopServer.Reply {
		JSONObject address = server.find("addresses", "id", id);
		if (address == null || !mine(address, user)) {
			throw new ShopServer.Reply(1400, "请选择收货地址");
		}
		return address;
	}

	// ---- lists kept on the user ----

	/** A deep copy: the reply's JSON writer would write an object that stands twice as a "$ref". */
	@SuppressWarnings("unchecked")
	private static <T> T copy(T json) {
		return (T) JSON.parse(JSON.toJSONString(json), Feature.OrderedField);
	}

	private static JSONArray list(JSONObject owner, String key) {
		if (owner.getJSONArray(key) == null) {
			owner.put(key, new JSONArray());
		}
		return owner.getJSONArray(key);
	}

	private static JSONObject find(JSONArray list, String field, Object value) {
		for (Object o : list) {
			if (String.valueOf(((JSONObject) o).get(field)).equals(String.valueOf(value))) {
				return (JSONObject) o;
			}
		}
		return null;
	}
}
