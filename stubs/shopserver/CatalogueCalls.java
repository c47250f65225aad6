// Part of the shop server's stand-in (see ShopServer): the home feed, categories and brands, search,
// the product list and filter, the product page with its side calls, favourites and the notice of
// a coming group buy (server-calls.md §2 and §3). Money is in cents, as in the data file.
package shopserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class CatalogueCalls {
	/** The product list sends no page size: small pages, so that the data file's few products fill more than one. */
	private static final int PAGE_SIZE = 3;

	private CatalogueCalls() {
	}

	static void register(ShopServer server) {
		server.on("GET", "index/v2", r -> home(server, r));
		server.on("GET", "index/products", r -> {
			int cid = r.intParam("categoryId", 0);
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject product : items(server, "products")) {
				if (cid == 0 || inCategory(server, product, cid)) {
					found.add(homeItem(server, product));
				}
			}
			JSONObject data = r.withImages();
			data.put("products", ShopServer.page(found, r.intParam("page", 1), r.intParam("pageSize", 10)));
			return data;
		});
		server.on("GET", "search/suggest", r -> {
			String keyword = text(r.param("keyword"));
			JSONArray suggests = new JSONArray();
			for (String key : new String[] {"products", "brands"}) {
				for (JSONObject item : items(server, key)) {
					if (!keyword.isEmpty() && contains(item.getString("name"), keyword) && !suggests.contains(item.getString("name"))) {
						suggests.add(item.getString("name"));
					}
				}
			}
			JSONObject data = new JSONObject();
			data.put("suggests", suggests);
			return data;
		});
		server.on("GET", "category", r -> categories(server, r));
		server.on("GET", "brandGroups", r -> {
			JSONObject data = r.withImages();
			data.put("brandGroups", brandGroups(server));
			return data;
		});
		server.on("GET", "brandGroup/(\\d+)", r -> {
			JSONObject group = server.require("brandGroups", "id", r.match.group(1), "没有这个品牌特卖");
			JSONObject brand = server.find("brands", "id", group.get("brandId"));
			JSONArray rows = new JSONArray();
			for (JSONObject product : items(server, "products")) {
				if (String.valueOf(group.get("brandId")).equals(String.valueOf(product.get("brandId")))) {
					JSONObject item = homeItem(server, product);
					item.put("type", 0);
					rows.add(item);
				}
			}
			JSONObject map = new JSONObject(true);
			map.put("brandPicUrl", brand.get("img"));
			map.put("startTime", group.get("startTime"));
			map.put("endTime", group.get("endTime"));
			JSONObject blocks = new JSONObject(true);
			blocks.put(brand.getString("name"), rows);
			map.put("brandGroupMap", blocks);
			JSONObject data = r.withImages();
			data.put("rate", 1);
			data.put("map", map);
			return data;
		});
		server.on("GET", "products", r -> {
			List<JSONObject> found = search(server, r);
			String sort = r.param("sort");
			if (sort != null && !sort.isEmpty()) {
				Comparator<JSONObject> order = Comparator.comparingLong(p -> "price".equals(sort) ? minPrice(p)
						: "time".equals(sort) ? p.getLongValue("id") : p.getLongValue("sales"));
				Collections.sort(found, "asc".equals(r.param("order")) ? order : order.reversed());
			}
			JSONArray products = new JSONArray();
			for (Object product : ShopServer.page(found, r.intParam("page", 1), r.intParam("pageSize", PAGE_SIZE))) {
				products.add(listItem((JSONObject) product));
			}
			JSONObject data = r.withImages();
			data.put("rate", 1);
			data.put("products", products);
			return data;
		});
		server.on("GET", "products/filter", r -> filter(server, search(server, r)));
		server.on("GET", "product/v3/(\\d+)", r -> detail(server, r, product(server, r.match.group(1))));
		server.on("GET", "product/serviceInfo", r -> server.data().getJSONObject("serviceInfo"));
		server.on("GET", "product/(\\d+)/preferential", r -> {
			JSONObject product = product(server, r.match.group(1));
			JSONArray activities = new JSONArray();
			for (JSONObject promotion : items(server, "promotions")) {
				Object brandId = promotion.get("brandId");
				if (brandId != null ? brandId.equals(product.get("brandId")) : inCategory(server, product, promotion.getIntValue("categoryId"))) {
					activities.add(promotion);
				}
			}
			JSONObject data = new JSONObject();
			data.put("activities", activities);
			return data;
		});
		server.on("GET", "product/association", r -> {
			JSONObject product = product(server, r.param("productId"));
			JSONArray recommend = new JSONArray();
			for (JSONObject other : items(server, "products")) {
				if (other != product && (other.get("brandId").equals(product.get("brandId"))
						|| categoryPath(server, other.getIntValue("categoryId")).get(0) == categoryPath(server, product.getIntValue("categoryId")).get(0))) {
					recommend.add(listItem(other));
				}
			}
			JSONObject data = r.withImages();
			data.put("recommendProducts", recommend);
			return data;
		});
		server.on("GET", "product/video/(\\d+)", r -> {
			Object id = product(server, r.match.group(1)).get("id");
			JSONArray videos = new JSONArray();
			for (JSONObject post : items(server, "posts")) {
				JSONArray productIds = post.getJSONArray("productIds");
				JSONArray pictures = post.getJSONArray("pictures");
				if (post.getIntValue("categoryId") == 13 && productIds != null && productIds.contains(id) && pictures != null && !pictures.isEmpty()) {
					JSONObject video = new JSONObject();
					video.put("postId", post.get("postId"));
					video.put("title", post.getString("title"));
					video.put("content", post.getString("content"));
					video.put("postPicture", pictures.get(0));
					videos.add(video);
				}
			}
			JSONObject data = r.withImages();
			data.put("videos", videos);
			return data;
		});
		server.on("GET", "product/showme/(\\d+)", r -> {
			JSONArray shows = new JSONArray();
			for (JSONObject comment : comments(server, product(server, r.match.group(1)))) {
				JSONArray imgs = comment.getJSONArray("imgs");
				if (imgs != null && !imgs.isEmpty()) {
					JSONObject show = byUser(server, comment);
					show.put("id", comment.get("id"));
					show.put("content", comment.getString("content"));
					JSONObject picture = new JSONObject();
					picture.put("pictureUrl", imgs.getJSONObject(0).getString("src"));
					show.put("postPicture", picture);
					shows.add(show);
				}
			}
			JSONObject data = r.withImages();
			data.put("showOrders", shows);
			return data;
		});
		server.on("GET", "product/liveshow/(\\d+)", r -> {
			JSONObject data = r.withImages();
			data.put("liveshowInfo", product(server, r.match.group(1)).getJSONObject("liveshowInfo"));
			return data;
		});
		server.on("GET", "promotion/productDiscountWithRate", r -> {
			JSONObject product = product(server, r.param("productId"));
			JSONArray items = new JSONArray();
			for (JSONObject sku : skus(product)) {
				if (sku.getIntValue("stock") > 0 || stock(product) == 0) {
					items.add(new JSONObject().fluentPut("skuId", sku.get("id")).fluentPut("buyNum", 1));
				}
			}
			return discount(server, items);
		});
		server.on("POST", "promotion/skuDiscountWithRate", r -> {
			Object items = r.body.get("items");
			return discount(server, items instanceof JSONArray ? (JSONArray) items : JSON.parseArray(String.valueOf(items)));
		});
		server.on("GET", "product/shareUrl", r -> {
			JSONObject product = product(server, r.param("productId"));
			JSONObject data = r.withImages();
			data.put("shareUrl", "http://" + r.mHost + "/product/" + product.get("id") + "/information");
			data.put("productUrl", product.getJSONArray("pictures").get(0));
			return data;
		});
		server.on("GET", "product/(\\d+)/information/json", r -> {
			JSONObject product = product(server, r.match.group(1));
			String images = r.withImages().getString("domain.product.img");
			StringBuilder html = new StringBuilder("<h3>" + product.getString("name") + "</h3>");
			for (Object property : properties(server, product)) {
				JSONObject p = (JSONObject) property;
				html.append("<p>").append(p.getJSONObject("property").getString("name")).append(": ");
				for (Object value : p.getJSONArray("values")) {
					html.append(((JSONObject) value).getString("name")).append(' ');
				}
				html.append("</p>");
			}
			for (Object picture : product.getJSONArray("pictures")) {
				html.append("<img src=\"").append(images).append('/').append(picture).append("\"/>");
			}
			JSONObject data = new JSONObject();
			data.put("detail", html.toString());
			return data;
		});
		server.on("POST", "product/collect", r -> {
			JSONArray favourites = userList(r.user(), "favourites");
			Object id = product(server, r.param("productId")).get("id");
			if (!favourites.contains(id)) {
				favourites.add(0, id);
			}
			return new JSONObject();
		});
		server.on("POST", "my/account/unCollect", r -> {
			userList(r.user(), "favourites").remove(product(server, r.param("productId")).get("id"));
			return new JSONObject();
		});
		server.on("GET", "subscribeNotify/check", r -> {
			JSONObject user = r.userOrNull();
			String mobile = user == null || user.getString("mobile") == null ? "" : user.getString("mobile");
			JSONObject data = new JSONObject();
			data.put("phone", mobile);
			data.put("areaCode", user == null || user.getString("areaCode") == null ? "86" : user.getString("areaCode"));
			data.put("phoneBound", !mobile.isEmpty());
			data.put("subscribe", user != null && userList(user, "subscriptions").contains(product(server, r.param("subjectId")).get("id")));
			return data;
		});
		server.on("POST", "subscribeNotify/checkcode", r -> {
			if (r.param("mobile") == null || r.param("mobile").isEmpty()) {
				throw new ShopServer.Reply(1400, "请输入手机号");
			}
			server.sendCode(r.param("mobile"));
			return new JSONObject();
		});
		server.on("POST", "subscribeNotify/groupByProduct", r -> {
			JSONArray subscriptions = userList(r.user(), "subscriptions");
			Object id = product(server, r.param("subjectId")).get("id");
			if (!server.checkCode(r.param("mobile"), r.param("checkCode"))) {
				throw new ShopServer.Reply(1400, "验证码错误");
			}
			if (!subscriptions.contains(id)) {
				subscriptions.add(id);
			}
			return new JSONObject();
		});
	}

	// ---- the data ----

	@SuppressWarnings("unchecked")
	private static List<JSONObject> items(ShopServer server, String key) {
		return (List<JSONObject>) (List<?>) server.list(key);
	}

	/** The product with the id (a path group or parameter), else a 1404 reply. */
	private static JSONObject product(ShopServer server, String id) throws ShopServer.Reply {
		return server.require("products", "id", id, "商品不存在");
	}

	@SuppressWarnings("unchecked")
	private static List<JSONObject> skus(JSONObject product) {
		return (List<JSONObject>) (List<?>) product.getJSONArray("skus");
	}

	/** The user's list under the key, created empty when the user has none. */
	private static JSONArray userList(JSONObject user, String key) {
		if (user.getJSONArray(key) == null) {
			user.put(key, new JSONArray());
		}
		return user.getJSONArray(key);
	}

	/** The top-level category and the child category of a category id (one item for a top-level one; empty when unknown). */
	private static List<JSONObject> categoryPath(ShopServer server, int categoryId) {
		List<JSONObject> path = new ArrayList<JSONObject>();
		for (JSONObject top : items(server, "categories")) {
			if (top.getIntValue("id") == categoryId) {
				path.add(top);
			}
			for (Object child : top.getJSONArray("children")) {
				if (((JSONObject) child).getIntValue("id") == categoryId) {
					path.add(top);
					path.add((JSONObject) child);
				}
			}
		}
		return path;
	}

	/** Whether the product is in the category or in one of its children. */
	private static boolean inCategory(ShopServer server, JSONObject product, int categoryId) {
		for (JSONObject category : categoryPath(server, product.getIntValue("categoryId"))) {
			if (category.getIntValue("id") == categoryId) {
				return true;
			}
		}
		return false;
	}

	private static List<JSONObject> efficiencies(ShopServer server, JSONObject product) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject efficiency : items(server, "efficiencies")) {
			if (efficiency.getJSONArray("productIds").contains(product.get("id"))) {
				found.add(efficiency);
			}
		}
		return found;
	}

	/** The lowest SKU price in cents (of the SKUs in stock, when there are any). */
	private static long minPrice(JSONObject product) {
		long min = Long.MAX_VALUE;
		long minInStock = Long.MAX_VALUE;
		for (JSONObject sku : skus(product)) {
			min = Math.min(min, sku.getLongValue("price"));
			if (sku.getIntValue("stock") > 0) {
				minInStock = Math.min(minInStock, sku.getLongValue("price"));
			}
		}
		return minInStock != Long.MAX_VALUE ? minInStock : min;
	}

	private static int stock(JSONObject product) {
		int stock = 0;
		for (JSONObject sku : skus(product)) {
			stock += sku.getIntValue("stock");
		}
		return stock;
	}

	/** The brand group that sells the product now, or null. */
	private static JSONObject runningGroup(ShopServer server, JSONObject product) {
		for (JSONObject group : items(server, "brandGroups")) {
			long now = System.currentTimeMillis();
			if (group.get("brandId").equals(product.get("brandId")) && group.getLongValue("startTime") <= now && now < group.getLongValue("endTime")) {
				return group;
			}
		}
		return null;
	}

	/** The product's comments (the "comments" list), newest first. */
	private static List<JSONObject> comments(ShopServer server, JSONObject product) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject comment : items(server, "comments")) {
			if (String.valueOf(product.get("id")).equals(String.valueOf(comment.get("productId")))) {
				found.add(comment);
			}
		}
		Collections.sort(found, Comparator.comparingLong((JSONObject c) -> c.getLongValue("createTime")).reversed());
		return found;
	}

	/** A new object with the nickname and head picture of the item's user. */
	private static JSONObject byUser(ShopServer server, JSONObject item) {
		JSONObject user = server.user(item.get("userId"));
		JSONObject out = new JSONObject(true);
		out.put("userNick", user == null ? "" : user.getString("nickname"));
		out.put("userHead", user == null ? "" : user.getString("headPicUrl"));
		return out;
	}

	/** A keyword as sent: URL-decoded by the server already, or raw UTF-8 that arrived as single bytes. */
	private static String text(String keyword) {
		if (keyword == null) {
			return "";
		}
		boolean bytes = false;
		for (char c : keyword.toCharArray()) {
			if (c > 0xff) {
				return keyword.trim();
			}
			bytes |= c >= 0x80;
		}
		return bytes ? new String(keyword.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8).trim() : keyword.trim();
	}

	private static boolean contains(String text, String part) {
		return text != null && text.toLowerCase().contains(part.toLowerCase());
	}

	// ---- search ----

	/**
	 * The products that the request's filters pick: productIds (a list of ids, which then stands
	 * alone), keyword (every word in the name, brand, categories or efficiencies), cid (a category
	 * with its children) and pv (ids of brands, efficiencies or property values, comma-separated).
	 */
	private static List<JSONObject> search(ShopServer server, ShopServer.Request r) {
		String ids = r.param("productIds");
		String[] words = text(r.param("keyword")).split("\\s+");
		int cid = r.intParam("cid", -1);
		String pv = r.param("pv") == null ? "" : r.param("pv");
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject product : items(server, "products")) {
			if (ids != null && !ids.isEmpty()) {
				if (("," + ids.replace(" ", "") + ",").contains("," + product.get("id") + ",")) {
					found.add(product);
				}
				continue;
			}
			StringBuilder known = new StringBuilder(product.getString("name"));
			JSONObject brand = server.find("brands", "id", product.get("brandId"));
			known.append(' ').append(brand.getString("name")).append(' ').append(brand.getString("description"));
			for (JSONObject category : categoryPath(server, product.getIntValue("categoryId"))) {
				known.append(' ').append(category.getString("name"));
			}
			List<String> values = new ArrayList<String>();
			values.add(String.valueOf(product.get("brandId")));
			for (JSONObject efficiency : efficiencies(server, product)) {
				known.append(' ').append(efficiency.getString("name"));
				values.add(String.valueOf(efficiency.get("id")));
			}
			for (Object property : product.getJSONArray("properties")) {
				for (Object value : ((JSONObject) property).getJSONArray("values")) {
					values.add(String.valueOf(((JSONObject) value).get("id")));
				}
			}
			boolean match = cid < 0 || inCategory(server, product, cid);
			for (String word : words) {
				match &= contains(known.toString(), word);
			}
			for (String value : pv.split(",")) {
				match &= value.trim().isEmpty() || values.contains(value.trim());
			}
			if (match) {
				found.add(product);
			}
		}
		return found;
	}

	/** products/filter: the categories (with children), brands and efficiencies of the found products. */
	private static JSONObject filter(ShopServer server, List<JSONObject> found) {
		Map<Object, JSONObject> categories = new LinkedHashMap<Object, JSONObject>();
		Map<Object, JSONObject> brands = new LinkedHashMap<Object, JSONObject>();
		Map<Object, JSONObject> efficiencies = new LinkedHashMap<Object, JSONObject>();
		for (JSONObject product : found) {
			List<JSONObject> path = categoryPath(server, product.getIntValue("categoryId"));
			JSONObject top = categories.get(path.get(0).get("id"));
			if (top == null) {
				top = choice(path.get(0).getString("name"), "link", "products?cid=" + path.get(0).get("id"));
				top.put("children", new JSONArray());
				categories.put(path.get(0).get("id"), top);
			}
			JSONObject child = choice(path.get(path.size() - 1).getString("name"), "link", "products?cid=" + path.get(path.size() - 1).get("id"));
			if (path.size() > 1 && !top.getJSONArray("children").contains(child)) {
				top.getJSONArray("children").add(child);
			}
			JSONObject brand = server.find("brands", "id", product.get("brandId"));
			brands.put(brand.get("id"), choice(brand.getString("name"), "pv", String.valueOf(brand.get("id"))));
			for (JSONObject efficiency : efficiencies(server, product)) {
				efficiencies.put(efficiency.get("id"), choice(efficiency.getString("name"), "pv", String.valueOf(efficiency.get("id"))));
			}
		}
		JSONObject data = new JSONObject();
		data.put("categories", categories.values());
		data.put("brands", brands.values());
		data.put("efficiencies", efficiencies.values());
		return data;
	}

	private static JSONObject choice(String name, String key, String value) {
		JSONObject choice = new JSONObject(true);
		choice.put("name", name);
		choice.put(key, value);
		return choice;
	}

	// ---- home, categories, brands ----

	private static JSONObject home(ShopServer server, ShopServer.Request r) {
		JSONObject data = r.withImages();
		data.put("banners", server.list("banners"));
		JSONArray topMenus = new JSONArray();
		JSONArray menus = new JSONArray();
		for (JSONObject top : items(server, "categories")) {
			JSONObject menu = new JSONObject(true);
			menu.put("categoryId", top.get("id"));
			menu.put("wechatPic", top.get("img"));
			menu.put("title", top.get("name"));
			menus.add(menu);
			List<Object> group = new ArrayList<Object>();
			group.add(top);
			group.addAll(top.getJSONArray("children"));
			for (Object category : group) {
				JSONObject item = new JSONObject(true);
				item.put("title", ((JSONObject) category).get("name"));
				item.put("img", ((JSONObject) category).get("img"));
				item.put("cid", ((JSONObject) category).get("id"));
				item.put("type", "NATIVE");
				topMenus.add(item);
			}
		}
		data.put("topMenus", topMenus);
		data.put("menus", menus);
		JSONObject navigation = new JSONObject();
		navigation.put("navigation", server.data().getJSONObject("navigation"));
		data.put("navigationSection", navigation);
		JSONArray groups = brandGroups(server);
		if (!groups.isEmpty()) {
			data.put("brandGroupsSection", section("品牌特卖", "brandGroups", groups));
		}
		JSONArray shows = new JSONArray();
		for (JSONObject comment : items(server, "comments")) {
			if (comment.getJSONArray("imgs") != null && !comment.getJSONArray("imgs").isEmpty()) {
				JSONObject feed = byUser(server, comment);
				feed.put("content", comment.getString("content"));
				feed.put("imgs", comment.getJSONArray("imgs"));
				JSONObject show = new JSONObject(true);
				show.put("hostId", comment.get("id"));
				show.put("browse", comment.getIntValue("browse"));
				show.put("like", comment.getIntValue("agreeNumber"));
				show.put("feed", feed);
				shows.add(show);
			}
		}
		if (!shows.isEmpty()) {
			data.put("showOrdersSection", section("晒单", "showOrders", shows));
		}
		return data;
	}

	private static JSONObject section(String title, String key, JSONArray items) {
		JSONObject section = new JSONObject(true);
		section.put("title", title);
		section.put(key, items);
		return section;
	}

	/** The brand groups on sale now, each with the best discount of its brand's products (on a scale of 10). */
	private static JSONArray brandGroups(ShopServer server) {
		JSONArray groups = new JSONArray();
		for (JSONObject group : items(server, "brandGroups")) {
			JSONObject brand = server.find("brands", "id", group.get("brandId"));
			double discount = 10;
			for (JSONObject product : items(server, "products")) {
				if (runningGroup(server, product) == group) {
					discount = Math.min(discount, minPrice(product) * 10.0 / product.getLongValue("marketPrice"));
				}
			}
			if (discount < 10) {
				JSONObject item = new JSONObject(true);
				item.put("brandGroupId", group.get("id"));
				item.put("brandPicUrl", brand.get("img"));
				item.put("picUrl", group.get("picUrl"));
				item.put("shortName", group.get("shortName"));
				item.put("discount", String.format("%.1f", discount));
				item.put("startTime", group.get("startTime"));
				item.put("endTime", group.get("endTime"));
				groups.add(item);
			}
		}
		return groups;
	}

	/** category: data.categories and data.brands (grouped: hot brands, then by letter) and efficacyList as category nodes. */
	private static JSONObject categories(ShopServer server, ShopServer.Request r) {
		String images = r.withImages().getString("domain.product.img") + "/";
		JSONArray categories = new JSONArray();
		for (JSONObject top : items(server, "categories")) {
			JSONObject node = node(top, top.getIntValue("id"), images, "cid=");
			JSONArray children = new JSONArray();
			for (Object child : top.getJSONArray("children")) {
				children.add(node((JSONObject) child, top.getIntValue("id"), images, "cid="));
			}
			node.put("subChildren", children);
			categories.add(node);
		}
		Map<String, JSONArray> groups = new LinkedHashMap<String, JSONArray>();
		groups.put("热门品牌", new JSONArray());
		List<JSONObject> brands = new ArrayList<JSONObject>(items(server, "brands"));
		Collections.sort(brands, Comparator.comparing((JSONObject b) -> b.getString("letter")));
		for (JSONObject brand : brands) {
			groups.get("热门品牌").add(node(brand, 1, images, "pv="));
			if (!groups.containsKey(brand.getString("letter"))) {
				groups.put(brand.getString("letter"), new JSONArray());
			}
			groups.get(brand.getString("letter")).add(node(brand, 1, images, "pv="));
		}
		JSONArray brandGroups = new JSONArray();
		for (Map.Entry<String, JSONArray> group : groups.entrySet()) {
			JSONObject node = new JSONObject(true);
			node.put("id", brandGroups.size());
			node.put("description", "");
			node.put("name", group.getKey());
			node.put("menuId", 1);
			node.put("content", "{}");
			node.put("subChildren", group.getValue());
			brandGroups.add(node);
		}
		JSONArray efficacyList = new JSONArray();
		for (JSONObject efficiency : items(server, "efficiencies")) {
			efficacyList.add(node(efficiency, 1, images, "pv="));
		}
		JSONObject data = new JSONObject();
		data.put("categories", categories);
		data.put("brands", brandGroups);
		data.put("efficacyList", efficacyList);
		return data;
	}

	/** A category, brand or efficiency as a category node, its content (JSON text) with its picture and product list link. */
	private static JSONObject node(JSONObject item, int menuId, String images, String filter) {
		JSONObject content = new JSONObject(true);
		if (item.getString("img") != null) {
			JSONObject img = new JSONObject();
			img.put("src", images + item.getString("img"));
			content.put("img", new JSONArray(Collections.<Object>singletonList(img)));
		}
		content.put("link", "products?" + filter + item.get("id"));
		JSONObject node = new JSONObject(true);
		node.put("id", item.get("id"));
		node.put("description", item.getString("description") == null ? item.getString("name") : item.getString("description"));
		node.put("name", item.get("name"));
		node.put("menuId", menuId);
		node.put("content", content.toJSONString());
		return node;
	}

	// ---- products ----

	/** A product list item (products, product/association): prices in cents. */
	private static JSONObject listItem(JSONObject product) {
		JSONObject item = new JSONObject(true);
		item.put("id", String.valueOf(product.get("id")));
		item.put("name", product.get("name"));
		item.put("pictureUrlList", product.get("pictures"));
		item.put("marketPrice", product.get("marketPrice"));
		item.put("price", minPrice(product));
		item.put("vmeiPrice", minPrice(product));
		item.put("sell", product.get("sales"));
		item.put("storageNumber", stock(product));
		return item;
	}

	/** A product of the home feed or a brand group: market and sale price, and the running brand group's times. */
	private static JSONObject homeItem(ShopServer server, JSONObject product) {
		JSONObject group = runningGroup(server, product);
		JSONObject item = new JSONObject(true);
		item.put("productId", product.get("id"));
		item.put("productName", product.get("name"));
		item.put("newPictureUrl", product.getJSONArray("pictures").get(0));
		item.put("price", product.get("marketPrice"));
		item.put("activityPrice", minPrice(product));
		item.put("vmeiPrice", minPrice(product));
		item.put("startTime", group == null ? 0 : group.get("startTime"));
		item.put("endTime", group == null ? 0 : group.get("endTime"));
		item.put("buyNum", product.get("sales"));
		item.put("postage", product.getBooleanValue("freePostage"));
		item.put("storageNumber", stock(product));
		JSONObject compare = new JSONObject(true);
		compare.put("fromCurrency", "CNY");
		compare.put("fromCurrencyAreaName", "");
		compare.put("label", "市场价");
		compare.put("fromPrice", product.get("marketPrice"));
		compare.put("toPrice", product.get("marketPrice"));
		compare.put("fromCurrencySign", "¥");
		compare.put("fromCurrencyFlagUrl", "");
		compare.put("exchangeRate", 1);
		item.put("compareCurrency", compare);
		return item;
	}

	/** The product's brand, category and efficiencies as the page's property list. */
	private static JSONArray properties(ShopServer server, JSONObject product) {
		Map<String, List<String>> names = new LinkedHashMap<String, List<String>>();
		names.put("品牌", Collections.singletonList(server.find("brands", "id", product.get("brandId")).getString("name")));
		List<JSONObject> path = categoryPath(server, product.getIntValue("categoryId"));
		names.put("分类", Collections.singletonList(path.get(path.size() - 1).getString("name")));
		List<String> efficiencies = new ArrayList<String>();
		for (JSONObject efficiency : efficiencies(server, product)) {
			efficiencies.add(efficiency.getString("name"));
		}
		names.put("功效", efficiencies);
		JSONArray properties = new JSONArray();
		for (Map.Entry<String, List<String>> entry : names.entrySet()) {
			JSONArray values = new JSONArray();
			for (String name : entry.getValue()) {
				values.add(new JSONObject().fluentPut("name", name));
			}
			JSONObject property = new JSONObject(true);
			property.put("property", new JSONObject().fluentPut("name", entry.getKey()));
			property.put("values", values);
			if (!values.isEmpty()) {
				properties.add(property);
			}
		}
		return properties;
	}

	/** product/v3/{id}: the product page, its SKUs as SkuPropertyHelper reads them, and the user's favourite and notice state. */
	private static JSONObject detail(ShopServer server, ShopServer.Request r, JSONObject product) {
		JSONObject user = r.userOrNull();
		JSONObject data = r.withImages();
		data.put("rate", 1);
		data.put("firstPic", product.getJSONArray("pictures").get(0));
		data.put("collected", user != null && userList(user, "favourites").contains(product.get("id")));
		JSONObject group = server.find("groupBuys", "productId", product.get("id"));
		data.put("isGroupProduct", group != null);
		data.put("existWillStartGroupProduct", group != null && group.getLongValue("startTime") > System.currentTimeMillis());
		data.put("groupBuyProduct", group);
		data.put("hasSubscribed", user != null && userList(user, "subscriptions").contains(product.get("id")));

		Map<Object, Object> propertyOfValue = new LinkedHashMap<Object, Object>();
		JSONObject pvs = new JSONObject(true);
		for (Object item : product.getJSONArray("properties")) {
			JSONObject property = (JSONObject) item;
			JSONArray values = new JSONArray();
			for (Object v : property.getJSONArray("values")) {
				JSONObject value = new JSONObject(true);
				value.put("propertyname", property.get("name"));
				value.put("name", ((JSONObject) v).get("name"));
				value.put("id", ((JSONObject) v).get("id"));
				value.put("bigPicture", "");
				value.put("picture", "");
				values.add(value);
				propertyOfValue.put(((JSONObject) v).get("id"), property.get("id"));
			}
			pvs.put(String.valueOf(property.get("id")), values);
		}
		JSONArray skuList = new JSONArray();
		JSONObject pvSkuJson = new JSONObject(true);
		JSONObject defaultSku = null;
		for (JSONObject sku : skus(product)) {
			JSONObject item = new JSONObject(true);
			item.put("id", sku.get("id"));
			item.put("storageNums", sku.get("stock"));
			item.put("tradeMaxNums", sku.get("stock"));
			item.put("price", sku.get("price"));
			item.put("marketPrice", sku.get("marketPrice"));
			item.put("status", 0);
			JSONArray values = new JSONArray();
			List<String> pairs = new ArrayList<String>();
			for (Object valueId : sku.getJSONArray("valueIds")) {
				values.add(new JSONObject().fluentPut("valueId", valueId));
				pairs.add(propertyOfValue.get(valueId) + ":" + valueId);
			}
			item.put("skuPropertyValues", values);
			Collections.sort(pairs);
			pvSkuJson.put(String.join(",", pairs), String.valueOf(sku.get("id")));
			skuList.add(item);
			if (defaultSku == null || defaultSku.getIntValue("storageNums") == 0 && sku.getIntValue("stock") > 0) {
				defaultSku = item;
			}
		}
		JSONObject productJson = new JSONObject(true);
		productJson.put("productId", product.get("id"));
		productJson.put("name", product.get("name"));
		productJson.put("sellCount", product.get("sales"));
		productJson.put("skuList", skuList);

		JSONArray pictures = new JSONArray();
		for (Object picture : product.getJSONArray("pictures")) {
			pictures.add(new JSONObject().fluentPut("pictureUrl", picture));
		}
		List<JSONObject> comments = comments(server, product);
		int good = 0;
		JSONArray real = new JSONArray();
		for (JSONObject comment : comments) {
			good += comment.getIntValue("point") >= 4 ? 1 : 0;
			if (real.size() < 3) {
				JSONObject item = byUser(server, comment);
				item.put("id", comment.get("id"));
				item.put("point", comment.getIntValue("point"));
				item.put("commentTime", new SimpleDateFormat("yyyy-MM-dd").format(new Date(comment.getLongValue("createTime"))));
				item.put("content", comment.getString("content"));
				JSONArray imgs = new JSONArray();
				for (Object img : comment.getJSONArray("imgs") == null ? new JSONArray() : comment.getJSONArray("imgs")) {
					String src = ((JSONObject) img).getString("src");
					imgs.add(new JSONObject().fluentPut("src", src.startsWith("/") ? src : "/" + src));
				}
				item.put("imgs", imgs);
				real.add(item);
			}
		}
		JSONObject detail = new JSONObject(true);
		detail.put("product", productJson);
		detail.put("defaultSku", new JSONObject(defaultSku));
		detail.put("PVS", pvs);
		detail.put("pvSkuJson", pvSkuJson);
		detail.put("propertyValues", properties(server, product));
		detail.put("productPictures", pictures);
		detail.put("salesPerMonth", product.get("sales"));
		detail.put("bonded", false);
		detail.put("brand", new JSONObject().fluentPut("name", server.find("brands", "id", product.get("brandId")).get("name")));
		detail.put("perfectRate", comments.isEmpty() ? 1 : (double) good / comments.size());
		detail.put("productCommentNum", comments.size());
		detail.put("realProductComments", real);
		data.put("detail", detail);
		return data;
	}

	/**
	 * The two discount calls: items [{skuId, buyNum, itemPrice?}] at their SKUs' prices (the sent
	 * itemPrice for an unknown SKU); no discount, so the activity fee is the plain total.
	 */
	private static JSONObject discount(ShopServer server, JSONArray items) {
		long min = Long.MAX_VALUE;
		long max = 0;
		long total = 0;
		for (Object entry : items) {
			JSONObject item = (JSONObject) entry;
			JSONObject sku = server.sku(item.get("skuId"));
			long price = sku != null ? sku.getLongValue("price") : item.getLongValue("itemPrice");
			min = Math.min(min, price);
			max = Math.max(max, price);
			total += price * Math.max(item.getIntValue("buyNum"), 1);
		}
		JSONObject data = new JSONObject();
		data.put("maxPrice", max);
		data.put("minPrice", items.isEmpty() ? 0 : min);
		data.put("activityFee", total);
		data.put("isDiscount", 0);
		return data;
	}
}
