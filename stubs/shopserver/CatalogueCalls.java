// Part of the shop server's stand-in (see ShopServer): the home feed, categories and brands, search,
// the product list and filter, the product page with its side calls, favourites and the notice of
// a coming group buy. Money is in cents, as in the data file.
package shopserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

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
			return r.withImages().fluentPut("products", ShopServer.page(found, r.intParam("page", 1), r.intParam("pageSize", 10)));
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
			return object("suggests", suggests);
		});
		server.on("GET", "category", r -> categories(server, r));
		server.on("GET", "brandGroups", r -> r.withImages().fluentPut("brandGroups", brandGroups(server)));
		server.on("GET", "brandGroup/(\\d+)", r -> {
			JSONObject group = server.require("brandGroups", "id", r.match.group(1), "没有这个品牌特卖");
			JSONObject brand = server.find("brands", "id", group.get("brandId"));
			// the group's banners, a block for each title, then its brand's products
			JSONObject blocks = new JSONObject(true);
			for (Object o : group.containsKey("banners") ? group.getJSONArray("banners") : new JSONArray()) {
				JSONObject banner = (JSONObject) o;
				((JSONArray) blocks.computeIfAbsent(banner.getString("title"), title -> new JSONArray())).add(homeItem(server,
						product(server, banner.getString("productId"))).fluentPut("type", 1).fluentPut("isDesignPic", banner.getBooleanValue("designPic")));
			}
			JSONArray rows = new JSONArray();
			for (JSONObject product : items(server, "products")) {
				if (brand.get("id").equals(product.get("brandId"))) {
					rows.add(homeItem(server, product).fluentPut("type", 0));
				}
			}
			blocks.put(brand.getString("name"), rows);
			return r.withImages().fluentPut("rate", 1).fluentPut("map", object("brandPicUrl", brand.get("img"), "startTime", group.get("startTime"),
					"endTime", group.get("endTime"), "brandGroupMap", blocks));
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
			return r.withImages().fluentPut("rate", 1).fluentPut("products", products);
		});
		server.on("GET", "products/filter", r -> filter(server, search(server, r)));
		server.on("GET", "product/v3/(\\d+)", r -> detail(server, r, product(server, r.match.group(1))));
		server.on("GET", "product/serviceInfo", r -> server.data().getJSONObject("serviceInfo"));
		server.on("GET", "product/(\\d+)/preferential", r -> {
			JSONArray activities = new JSONArray();
			for (JSONObject promotion : promotions(server, product(server, r.match.group(1)))) {
				activities.add(object("label", promotion.get("label"), "activityName", promotion.get("activityName")));
			}
			return object("activities", activities);
		});
		server.on("GET", "product/association", r -> {
			JSONObject product = product(server, r.param("productId"));
			JSONArray recommend = new JSONArray();
			for (JSONObject other : items(server, "products")) {
				if (other != product && (other.get("brandId").equals(product.get("brandId"))
						|| topCategory(server, other) == topCategory(server, product))) {
					recommend.add(listItem(other));
				}
			}
			return r.withImages().fluentPut("recommendProducts", recommend);
		});
		server.on("GET", "product/video/(\\d+)", r -> {
			JSONArray videos = new JSONArray();
			for (JSONObject post : videoPosts(server, product(server, r.match.group(1)).get("id"))) {
				videos.add(object("postId", post.get("postId"), "title", post.get("title"), "content", post.get("content"),
						"postPicture", post.getJSONArray("pictures").get(0)));
			}
			return r.withImages().fluentPut("videos", videos);
		});
		server.on("GET", "product/showme/(\\d+)", r -> {
			JSONArray shows = new JSONArray();
			for (JSONObject comment : comments(server, product(server, r.match.group(1)))) {
				JSONArray imgs = comment.getJSONArray("imgs");
				if (imgs != null && !imgs.isEmpty()) {
					shows.add(byUser(server, comment).fluentPut("id", comment.get("id")).fluentPut("content", comment.get("content"))
							.fluentPut("postPicture", object("pictureUrl", imgs.getJSONObject(0).get("src"))));
				}
			}
			return r.withImages().fluentPut("showOrders", shows);
		});
		server.on("GET", "product/liveshow/(\\d+)", r -> {
			JSONObject product = product(server, r.match.group(1));
			Object id = product.get("id");
			JSONArray related = new JSONArray();
			JSONObject info = object("relateLiveshowProducts", related);
			for (JSONObject show : CommentCalls.liveShowsOf(server, null, id)) {
				if (!info.containsKey("currentLiveshowProduct")) {
					info.put("currentLiveshowProduct", liveShowProduct(server, r, show, product));
				}
				for (Object other : show.getJSONArray("productIds")) {
					JSONObject shown = server.product(other);
					if (!other.equals(id) && shown != null) {
						related.add(object("productMainPic", shown.getJSONArray("pictures").get(0), "productName", shown.get("name"), "productId", other));
					}
				}
			}
			return r.withImages().fluentPut("liveshowInfo", info);
		});
		server.on("GET", "promotion/productDiscountWithRate", r -> {
			JSONObject product = product(server, r.param("productId"));
			JSONArray items = new JSONArray();
			for (JSONObject sku : skus(product)) {
				if (sku.getIntValue("stock") > 0 || stock(product) == 0) {
					items.add(object("skuId", sku.get("id"), "buyNum", 1));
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
			return r.withImages().fluentPut("shareUrl", "http://" + r.mHost + "/product/" + product.get("id") + "/information")
					.fluentPut("productUrl", product.getJSONArray("pictures").get(0));
		});
		server.on("GET", "product/(\\d+)/information/json", r -> {
			JSONObject product = product(server, r.match.group(1));
			StringBuilder html = new StringBuilder("<h3>" + product.getString("name") + "</h3>");
			for (Object property : properties(server, product)) {
				html.append("<p>").append(((JSONObject) property).getJSONObject("property").get("name")).append(": ");
				for (Object value : ((JSONObject) property).getJSONArray("values")) {
					html.append(((JSONObject) value).get("name")).append(' ');
				}
				html.append("</p>");
			}
			for (Object picture : product.getJSONArray("pictures")) {
				html.append("<img src=\"").append(r.withImages().get("domain.product.img")).append('/').append(picture).append("\"/>");
			}
			return object("detail", html.toString());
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
			return object("phone", mobile, "areaCode", user == null || user.getString("areaCode") == null ? "86" : user.getString("areaCode"),
					"phoneBound", !mobile.isEmpty(),
					"subscribe", user != null && userList(user, "subscriptions").contains(product(server, r.param("subjectId")).get("id")));
		});
		server.on("POST", "subscribeNotify/checkcode", r -> {
			if (r.param("mobile") == null || r.param("mobile").isEmpty()) {
				throw new ShopServer.Reply(1400, "请输入手机号");
			}
			server.sendCode(r.param("mobile"));
			return new JSONObject();
		});
		// The user's bound phone needs no code (the app sends none for it); another number needs the one sent to it.
		server.on("POST", "subscribeNotify/groupByProduct", r -> {
			JSONObject user = r.user();
			JSONArray subscriptions = userList(user, "subscriptions");
			Object id = product(server, r.param("subjectId")).get("id");
			String mobile = r.param("mobile");
			if (mobile == null || !mobile.equals(user.getString("mobile")) && !server.checkCode(mobile, r.param("checkCode"))) {
				throw new ShopServer.Reply(1400, "验证码错误");
			}
			if (!subscriptions.contains(id)) {
				subscriptions.add(id);
			}
			return new JSONObject();
		});
	}

	// ---- the data ----

	/** An object of the given keys and values, in their order. */
	private static JSONObject object(Object... keysAndValues) {
		JSONObject object = new JSONObject(true);
		for (int i = 0; i < keysAndValues.length; i += 2) {
			object.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return object;
	}

	/** The promotions of the product's brand or of a category that holds it. */
	static List<JSONObject> promotions(ShopServer server, JSONObject product) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject promotion : items(server, "promotions")) {
			Object brandId = promotion.get("brandId");
			if (brandId != null ? brandId.equals(product.get("brandId")) : inCategory(server, product, promotion.getIntValue("categoryId"))) {
				found.add(promotion);
			}
		}
		return found;
	}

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

	private static JSONObject topCategory(ShopServer server, JSONObject product) {
		return categoryPath(server, product.getIntValue("categoryId")).get(0);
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
		long now = System.currentTimeMillis();
		for (JSONObject group : items(server, "brandGroups")) {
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

	/** The video posts ("VIDEO", with a picture), in the data's order, of the product (all for null). */
	private static List<JSONObject> videoPosts(ShopServer server, Object productId) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject post : items(server, "posts")) {
			JSONArray productIds = post.getJSONArray("productIds");
			JSONArray pictures = post.getJSONArray("pictures");
			if ("VIDEO".equals(post.get("showType")) && (productId == null || productIds != null && productIds.contains(productId))
					&& pictures != null && !pictures.isEmpty()) {
				found.add(post);
			}
		}
		return found;
	}

	/** A new object with the nickname and head picture of the item's user. */
	private static JSONObject byUser(ShopServer server, JSONObject item) {
		JSONObject user = server.user(item.get("userId"));
		return object("userNick", user == null ? "" : user.getString("nickname"), "userHead", user == null ? "" : user.getString("headPicUrl"));
	}

	/** A keyword as sent (the server decodes URL-encoded and raw UTF-8 text alike), trimmed; "" when none. */
	private static String text(String keyword) {
		return keyword == null ? "" : keyword.trim();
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
			JSONObject brand = server.find("brands", "id", product.get("brandId"));
			StringBuilder known = new StringBuilder(product.getString("name") + ' ' + brand.get("name") + ' ' + brand.get("description"));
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
				top = object("name", path.get(0).get("name"), "link", "products?cid=" + path.get(0).get("id"), "children", new JSONArray());
				categories.put(path.get(0).get("id"), top);
			}
			JSONObject child = object("name", path.get(path.size() - 1).get("name"), "link", "products?cid=" + path.get(path.size() - 1).get("id"));
			if (path.size() > 1 && !top.getJSONArray("children").contains(child)) {
				top.getJSONArray("children").add(child);
			}
			JSONObject brand = server.find("brands", "id", product.get("brandId"));
			brands.put(brand.get("id"), object("name", brand.get("name"), "pv", String.valueOf(brand.get("id"))));
			for (JSONObject efficiency : efficiencies(server, product)) {
				efficiencies.put(efficiency.get("id"), object("name", efficiency.get("name"), "pv", String.valueOf(efficiency.get("id"))));
			}
		}
		return object("categories", categories.values(), "brands", brands.values(), "efficiencies", efficiencies.values());
	}

	// ---- home, categories, brands ----

	private static JSONObject home(ShopServer server, ShopServer.Request r) {
		JSONArray topMenus = new JSONArray();
		JSONArray menus = new JSONArray();
		for (JSONObject top : items(server, "categories")) {
			menus.add(object("categoryId", top.get("id"), "wechatPic", top.get("img"), "title", top.get("name")));
			List<Object> group = new ArrayList<Object>(top.getJSONArray("children"));
			group.add(0, top);
			for (Object item : group) {
				JSONObject category = (JSONObject) item;
				topMenus.add(object("title", category.get("name"), "img", category.get("img"), "cid", category.get("id"), "type", "NATIVE"));
			}
		}
		JSONObject data = r.withImages().fluentPut("banners", server.list("banners")).fluentPut("topMenus", topMenus).fluentPut("menus", menus)
				.fluentPut("navigationSection", object("navigation", server.data().getJSONObject("navigation")));
		JSONArray liveShows = CommentCalls.liveShows(server, r, null).getJSONArray("liveShows");
		if (!liveShows.isEmpty()) {
			data.put("liveShowsSection", object("title", "直播精选", "liveShows", liveShows));
		}
		JSONArray videos = new JSONArray();
		for (JSONObject post : videoPosts(server, null)) {
			videos.add(object("hostId", post.get("postId"), "feed", object("detail", post.get("title"),
					"imgs", Collections.singletonList(object("src", post.getJSONArray("pictures").getJSONObject(0).get("pictureUrl"))))));
		}
		if (!videos.isEmpty()) {
			data.put("videosSection", object("title", "美妆视频", "videos", videos));
		}
		JSONArray groups = brandGroups(server);
		if (!groups.isEmpty()) {
			data.put("brandGroupsSection", object("title", "品牌特卖", "brandGroups", groups));
		}
		JSONArray shows = new JSONArray();
		for (JSONObject comment : items(server, "comments")) {
			if (comment.getJSONArray("imgs") != null && !comment.getJSONArray("imgs").isEmpty()) {
				shows.add(object("hostId", comment.get("id"), "browse", comment.getIntValue("browse"), "like", comment.getIntValue("agreeNumber"),
						"feed", byUser(server, comment).fluentPut("content", comment.get("content")).fluentPut("imgs", comment.get("imgs"))));
			}
		}
		if (!shows.isEmpty()) {
			data.put("showOrdersSection", object("title", "晒单", "showOrders", shows));
		}
		return data;
	}

	/** The brand groups on sale now, each with the best discount of its brand's products (on a scale of 10). */
	private static JSONArray brandGroups(ShopServer server) {
		JSONArray groups = new JSONArray();
		for (JSONObject group : items(server, "brandGroups")) {
			double discount = 10;
			for (JSONObject product : items(server, "products")) {
				if (runningGroup(server, product) == group) {
					discount = Math.min(discount, minPrice(product) * 10.0 / product.getLongValue("marketPrice"));
				}
			}
			if (discount < 10) {
				groups.add(object("brandGroupId", group.get("id"), "brandPicUrl", server.find("brands", "id", group.get("brandId")).get("img"),
						"picUrl", group.get("picUrl"), "shortName", group.get("shortName"), "discount", String.format("%.1f", discount),
						"startTime", group.get("startTime"), "endTime", group.get("endTime")));
			}
		}
		return groups;
	}

	/** category: data.categories and data.brands (grouped: hot brands, then by letter) and efficacyList as category nodes. */
	private static JSONObject categories(ShopServer server, ShopServer.Request r) {
		String images = r.withImages().getString("domain.product.img") + "/";
		JSONArray categories = new JSONArray();
		for (JSONObject top : items(server, "categories")) {
			JSONArray children = new JSONArray();
			for (Object child : top.getJSONArray("children")) {
				children.add(node((JSONObject) child, top.getIntValue("id"), images, "cid="));
			}
			categories.add(node(top, top.getIntValue("id"), images, "cid=").fluentPut("subChildren", children));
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
			brandGroups.add(object("id", brandGroups.size(), "description", "", "name", group.getKey(), "menuId", 1, "content", "{}",
					"subChildren", group.getValue()));
		}
		JSONArray efficacyList = new JSONArray();
		for (JSONObject efficiency : items(server, "efficiencies")) {
			efficacyList.add(node(efficiency, 1, images, "pv="));
		}
		return object("categories", categories, "brands", brandGroups, "efficacyList", efficacyList);
	}

	/** A category, brand or efficiency as a category node, its content (JSON text) with its picture and product list link. */
	private static JSONObject node(JSONObject item, int menuId, String images, String filter) {
		JSONObject content = new JSONObject(true);
		if (item.getString("img") != null) {
			content.put("img", Collections.singletonList(object("src", images + item.getString("img"))));
		}
		content.put("link", "products?" + filter + item.get("id"));
		return object("id", item.get("id"), "description", item.getString("description") == null ? item.get("name") : item.get("description"),
				"name", item.get("name"), "menuId", menuId, "content", content.toJSONString());
	}

	// ---- products ----

	/** A product list item (products, product/association): prices in cents. */
	static JSONObject listItem(JSONObject product) {
		return object("id", String.valueOf(product.get("id")), "name", product.get("name"), "pictureUrlList", product.get("pictures"),
				"marketPrice", product.get("marketPrice"), "price", minPrice(product), "vmeiPrice", minPrice(product), "sell", product.get("sales"),
				"storageNumber", stock(product));
	}

	/** A product of the home feed or a brand group: market and sale price, and the running brand group's times. */
	private static JSONObject homeItem(ShopServer server, JSONObject product) {
		JSONObject group = runningGroup(server, product);
		return object("productId", product.get("id"), "productName", product.get("name"), "newPictureUrl", product.getJSONArray("pictures").get(0),
				"price", product.get("marketPrice"), "activityPrice", minPrice(product), "vmeiPrice", minPrice(product),
				"startTime", group == null ? 0 : group.get("startTime"), "endTime", group == null ? 0 : group.get("endTime"),
				"buyNum", product.get("sales"), "postage", product.getBooleanValue("freePostage"), "storageNumber", stock(product),
				"compareCurrency", object("fromCurrency", "CNY", "fromCurrencyAreaName", "", "label", "市场价", "fromPrice", product.get("marketPrice"),
						"toPrice", product.get("marketPrice"), "fromCurrencySign", "¥", "fromCurrencyFlagUrl", "", "exchangeRate", 1));
	}

	/** product/liveshow's currentLiveshowProduct: the product in the live show, online while the show runs. */
	private static JSONObject liveShowProduct(ShopServer server, ShopServer.Request r, JSONObject show, JSONObject product) {
		JSONObject business = show.getJSONObject("business");
		JSONObject brand = server.find("brands", "id", product.get("brandId"));
		long now = System.currentTimeMillis();
		boolean online = show.getLongValue("startTime") <= now && now < show.getLongValue("endTime");
		return object("productId", product.get("id"), "businessId", business.get("id"), "shoppe", business.get("shoppe"),
				"address", business.get("address"), "headUrl", business.get("headPicUrl"),
				"bussinessFlagUrl", r.withImages().get("domain.upload.img") + "/" + business.get("businessFlagUrl"),
				"brandName", brand.get("name"), "brandCountryName", brand.get("country"), "brandCountryUrl", brand.get("countryFlag"),
				"onlineStatus", online ? "online" : "offline", "startTime", show.getLongValue("startTime"), "endTime", show.getLongValue("endTime"),
				"productImgs", product.get("pictures"));
	}

	/** The product's brand, category and efficiencies as the page's property list. */
	private static JSONArray properties(ShopServer server, JSONObject product) {
		List<JSONObject> path = categoryPath(server, product.getIntValue("categoryId"));
		JSONArray efficiencies = new JSONArray();
		for (JSONObject efficiency : efficiencies(server, product)) {
			efficiencies.add(object("name", efficiency.get("name")));
		}
		JSONArray properties = new JSONArray();
		properties.add(object("property", object("name", "品牌"), "values",
				Collections.singletonList(object("name", server.find("brands", "id", product.get("brandId")).get("name")))));
		properties.add(object("property", object("name", "分类"), "values", Collections.singletonList(object("name", path.get(path.size() - 1).get("name")))));
		if (!efficiencies.isEmpty()) {
			properties.add(object("property", object("name", "功效"), "values", efficiencies));
		}
		return properties;
	}

	/** product/v3/{id}: the product page, its SKUs as SkuPropertyHelper reads them, and the user's favourite and notice state. */
	private static JSONObject detail(ShopServer server, ShopServer.Request r, JSONObject product) {
		JSONObject user = r.userOrNull();
		JSONObject group = server.find("groupBuys", "productId", product.get("id"));
		JSONObject data = r.withImages().fluentPut("rate", 1).fluentPut("firstPic", product.getJSONArray("pictures").get(0))
				.fluentPut("collected", user != null && userList(user, "favourites").contains(product.get("id")))
				.fluentPut("isGroupProduct", group != null)
				.fluentPut("existWillStartGroupProduct", group != null && group.getLongValue("startTime") > System.currentTimeMillis())
				.fluentPut("groupBuyProduct", group)
				.fluentPut("hasSubscribed", user != null && userList(user, "subscriptions").contains(product.get("id")));

		Map<Object, Object> propertyOfValue = new LinkedHashMap<Object, Object>();
		JSONObject pvs = new JSONObject(true);
		for (Object item : product.getJSONArray("properties")) {
			JSONObject property = (JSONObject) item;
			JSONArray values = new JSONArray();
			for (Object v : property.getJSONArray("values")) {
				JSONObject value = (JSONObject) v;
				values.add(object("propertyname", property.get("name"), "name", value.get("name"), "id", value.get("id"), "bigPicture", "", "picture", ""));
				propertyOfValue.put(value.get("id"), property.get("id"));
			}
			pvs.put(String.valueOf(property.get("id")), values);
		}
		JSONArray skuList = new JSONArray();
		JSONObject pvSkuJson = new JSONObject(true);
		JSONObject defaultSku = null;
		for (JSONObject sku : skus(product)) {
			JSONArray values = new JSONArray();
			List<String> pairs = new ArrayList<String>();
			for (Object valueId : sku.getJSONArray("valueIds")) {
				values.add(object("valueId", valueId));
				pairs.add(propertyOfValue.get(valueId) + ":" + valueId);
			}
			Collections.sort(pairs);
			pvSkuJson.put(String.join(",", pairs), String.valueOf(sku.get("id")));
			JSONObject item = object("id", sku.get("id"), "storageNums", sku.get("stock"), "tradeMaxNums", sku.get("stock"), "price", sku.get("price"),
					"marketPrice", sku.get("marketPrice"), "status", 0, "skuPropertyValues", values);
			skuList.add(item);
			if (defaultSku == null || defaultSku.getIntValue("storageNums") == 0 && sku.getIntValue("stock") > 0) {
				defaultSku = item;
			}
		}
		JSONArray pictures = new JSONArray();
		for (Object picture : product.getJSONArray("pictures")) {
			pictures.add(object("pictureUrl", picture));
		}
		List<JSONObject> comments = comments(server, product);
		int good = 0;
		JSONArray real = new JSONArray();
		for (JSONObject comment : comments) {
			good += comment.getIntValue("point") >= 4 ? 1 : 0;
			JSONArray imgs = new JSONArray();
			for (Object img : comment.getJSONArray("imgs") == null ? new JSONArray() : comment.getJSONArray("imgs")) {
				// the page joins the upload domain and src without a "/"
				imgs.add(object("src", ("/" + ((JSONObject) img).getString("src")).replaceFirst("^//", "/")));
			}
			if (real.size() < 3) {
				real.add(byUser(server, comment).fluentPut("id", comment.get("id")).fluentPut("point", comment.getIntValue("point"))
						.fluentPut("commentTime", new SimpleDateFormat("yyyy-MM-dd").format(new Date(comment.getLongValue("createTime"))))
						.fluentPut("content", comment.get("content")).fluentPut("imgs", imgs));
			}
		}
		JSONObject bonded = product.getJSONObject("bonded");
		JSONObject detail = object("product", object("productId", product.get("id"), "name", product.get("name"),
				"sellCount", product.get("sales"), "skuList", skuList), "defaultSku", JSON.parseObject(defaultSku.toJSONString()), "PVS", pvs, "pvSkuJson", pvSkuJson,
				"propertyValues", properties(server, product), "productPictures", pictures, "salesPerMonth", product.get("sales"), "bonded", bonded != null,
				"brand", object("name", server.find("brands", "id", product.get("brandId")).get("name")),
				"perfectRate", comments.isEmpty() ? 100 : Math.round(1000.0 * good / comments.size()) / 10.0, "productCommentNum", comments.size(), "realProductComments", real);
		String images = data.getString("domain.product.img") + "/";
		if (bonded != null) {
			detail.fluentPut("taxNote", bonded.get("taxNote")).fluentPut("warehouse", bonded.get("warehouse"))
					.fluentPut("taxLogo1", images + bonded.get("taxLogo1")).fluentPut("taxLogo2", images + bonded.get("taxLogo2"))
					.fluentPut("serviceBanner", images + bonded.get("serviceBanner"));
		}
		// primarySkuCurrency and compareSkuCurrency: each SKU's price (its field that skuPrice names) in the other currency
		JSONObject currencies = product.getJSONObject("skuCurrencies");
		for (String key : currencies == null ? Collections.<String>emptySet() : currencies.keySet()) {
			JSONObject currency = currencies.getJSONObject(key);
			JSONObject bySku = new JSONObject(true);
			for (JSONObject sku : skus(product)) {
				long price = sku.getLongValue(currency.getString("skuPrice"));
				JSONObject item = currency.clone();
				item.remove("skuPrice");
				bySku.put(String.valueOf(sku.get("id")), item.fluentPut("fromPrice", Math.round(price * currency.getDoubleValue("exchangeRate")))
						.fluentPut("toPrice", price).fluentPut("fromCurrencyFlagUrl", images + currency.get("fromCurrencyFlagUrl")));
			}
			detail.put(key, bySku);
		}
		return data.fluentPut("detail", detail);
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
		return object("maxPrice", max, "minPrice", items.isEmpty() ? 0 : min, "activityFee", total, "isDiscount", 0);
	}
}
