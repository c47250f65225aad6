// Part of the shop server's stand-in (see ShopServer): product reviews (the top-level "comments",
// which OrderCalls' order/comment adds to) by level, the user's reviews, the show-me wall of the
// reviews with pictures and the comments and replies under one; the live shows ("liveShows"), a
// product's SKUs as the live pages read them, and the questions about a product ("consultations").
package shopserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class CommentCalls {
	private CommentCalls() {
	}

	static void register(ShopServer server) {
		server.on("GET", "product/(\\d+)/comments", r -> {
			JSONObject data = r.withImages();
			String level = r.param("commentLevel");
			Map<String, Integer> counts = new HashMap<String, Integer>();
			List<JSONObject> shown = new ArrayList<JSONObject>();
			for (JSONObject comment : newestFirst(server, "productId", r.match.group(1))) {
				String of = level(comment.getIntValue("point"));
				counts.put(of, counts.getOrDefault(of, 0) + 1);
				if (level == null || level.isEmpty() || level.equals(of)) {
					shown.add(review(server, comment, "/"));
				}
			}
			data.put("total", counts.values().stream().mapToInt(Integer::intValue).sum());
			data.put("likeNums", counts.getOrDefault("perfect", 0));
			data.put("goodNums", counts.getOrDefault("good", 0));
			data.put("unlikeNums", counts.getOrDefault("unlike", 0));
			data.put("comments", page(r, shown));
			return data;
		});
		server.on("GET", "my/comments", r -> {
			JSONObject data = r.withImages();
			JSONArray comments = new JSONArray();
			for (JSONObject comment : newestFirst(server, "userId", r.user().get("userId"))) {
				JSONObject topic = new JSONObject();
				topic.put("topic", review(server, comment, ""));
				comments.add(topic);
			}
			data.put("comments", pageOrNone(r, comments));
			return data;
		});
		server.on("GET", "showme/list", r -> {
			JSONObject data = r.withImages();
			String upload = data.getString("domain.upload.img");
			JSONArray comments = new JSONArray();
			for (JSONObject comment : newestFirst(server, null, null)) {
				if (!array(comment, "imgs").isEmpty()) {
					JSONObject item = review(server, comment, "/");
					JSONArray pictures = new JSONArray();
					for (Object img : array(comment, "imgs")) {
						JSONObject picture = new JSONObject();
						picture.put("content", "");
						picture.put("src", ((JSONObject) img).get("src"));
						picture.put("imgWidth", ((JSONObject) img).get("width"));
						picture.put("imgHeight", ((JSONObject) img).get("height"));
						pictures.add(picture);
					}
					item.put("imgs", pictures);
					item.put("userHead", upload + "/" + item.get("userHead"));
					comments.add(item);
				}
			}
			data.put("comments", pageOrNone(r, comments));
			return data;
		});
		server.on("GET", "showme/(\\d+)", r -> {
			JSONObject comment = server.find("comments", "id", r.match.group(1));
			if (comment == null) {
				return CommunityCalls.showPost(server, r);
			}
			comment.put("browse", comment.getIntValue("browse") + 1);
			JSONObject showme = new JSONObject();
			showme.put("id", comment.get("id"));
			showme.put("userId", comment.get("userId"));
			showme.put("content", comment.get("content"));
			showme.put("postUser", postUser(server, comment.get("userId")));
			JSONArray pictures = new JSONArray();
			for (Object img : array(comment, "imgs")) {
				pictures.add(picture(((JSONObject) img).get("src"), (JSONObject) img, ""));
			}
			showme.put("pictures", pictures);
			JSONObject user = r.userOrNull();
			JSONArray comments = new JSONArray();
			for (Object item : array(comment, "replies")) {
				comments.add(showmeComment(server, comment, (JSONObject) item, comments.size() + 1, user));
			}
			JSONObject data = r.withImages();
			data.put("showme", showme);
			data.put("comments", comments);
			return data;
		});
		// a SHOW post's detail (showme/{id} serves those too) sends its comments here: the post's own comment calls answer them
		server.on("POST", "showme/comment/add", r -> {
			if (server.find("comments", "id", r.param("parentId")) == null) {
				return server.call("POST", "beauty/comment/add").answer(r);
			}
			JSONObject user = r.user();
			JSONObject comment = server.require("comments", "id", r.param("parentId"), "晒单不存在");
			String content = text(r, "content");
			JSONArray images = r.param("imageJson") == null ? new JSONArray() : JSON.parseArray(r.param("imageJson"));
			if (content.isEmpty() && images.isEmpty()) {
				throw new ShopServer.Reply(1400, "请输入评论内容");
			}
			JSONArray pictures = new JSONArray();
			for (Object image : images) {
				JSONObject img = (JSONObject) image;
				pictures.add(picture(img.get("img"), img, img.getString("content")));
			}
			JSONArray productIds = new JSONArray();
			for (String id : String.valueOf(r.param("productIds")).split(",")) {
				if (id.trim().matches("\\d+") && server.product(id.trim()) != null) {
					productIds.add(Integer.parseInt(id.trim()));
				}
			}
			JSONObject reply = newReply(server, user, content);
			reply.put("pictures", pictures);
			reply.put("productIds", productIds);
			array(comment, "replies").add(reply);
			return null;
		});
		server.on("POST", "showme/comment/second/add", r -> {
			if (server.find("comments", "id", r.param("postId")) == null) {
				return server.call("POST", "beauty/comment/second/add").answer(r);
			}
			JSONObject user = r.user();
			JSONObject root = reply(server, r.param("postId"), r.param("rootId"));
			String content = text(r, "content");
			if (content.isEmpty()) {
				throw new ShopServer.Reply(1400, "请输入回复内容");
			}
			int parentId = r.intParam("parentId", 0);
			Object to = root.get("userId");
			if (parentId != 0) {
				JSONObject parent = null;
				for (Object item : array(root, "replies")) {
					parent = ((JSONObject) item).getIntValue("id") == parentId ? (JSONObject) item : parent;
				}
				if (parent == null) {
					throw new ShopServer.Reply(1404, "回复不存在");
				}
				to = parent.get("userId");
			}
			JSONObject reply = newReply(server, user, content);
			reply.put("parentId", parentId);
			reply.put("replyName", server.user(to).get("nickname"));
			array(root, "replies").add(reply);
			return null;
		});
		server.on("GET", "showme/comment/like", r -> {
			if (server.find("comments", "id", r.param("postId")) == null) {
				return server.call("GET", "beauty/post/comment/like").answer(r);
			}
			JSONObject user = r.user();
			JSONObject reply = reply(server, r.param("postId"), r.param("postCommentId"));
			like(reply, user);
			return null;
		});
		server.on("POST", "comment/digTopic", r -> {
			JSONObject user = r.user();
			JSONObject comment = server.require("comments", "id", r.param("topicId"), "晒单不存在");
			like(comment, user);
			comment.put("agreeNumber", comment.getIntValue("agreeNumber") + 1);
			JSONObject data = new JSONObject();
			data.put("imgPath", r.withImages().get("domain.upload.img"));
			data.put("userHeadUrl", user.get("headPicUrl"));
			return data;
		});
		server.on("GET", "liveshow/index", r -> liveShows(server, r, null));
		server.on("GET", "liveshow/business/(\\d+)", r -> {
			JSONObject data = liveShows(server, r, r.match.group(1));
			if (data.getJSONArray("liveShows").isEmpty()) {
				throw new ShopServer.Reply(1404, "商家不存在");
			}
			data.put("business", data.getJSONArray("liveShows").getJSONObject(0).getJSONObject("business").clone());
			return data;
		});
		server.on("GET", "product/sku/(\\d+)", r -> {
			JSONObject product = server.require("products", "id", r.match.group(1), "商品不存在");
			JSONObject data = new JSONObject();
			data.put("imgPath", r.withImages().get("domain.product.img"));
			data.put("product", skuDetail(server, product));
			return data;
		});
		server.on("GET", "product/consult/(\\d+)", r -> {
			server.require("products", "id", r.match.group(1), "商品不存在");
			JSONArray consults = new JSONArray();
			for (Object item : server.list("consultations")) {
				JSONObject consultation = (JSONObject) item;
				if (consultation.getString("productId").equals(r.match.group(1))) {
					JSONObject consult = new JSONObject();
					consult.put("content", consultation.get("askContent"));
					consult.put("reply", consultation.get("answerContent"));
					consults.add(consult);
				}
			}
			JSONObject data = new JSONObject();
			data.put("consults", consults);
			return data;
		});
		server.on("POST", "product/consult", r -> {
			JSONObject user = r.user();
			String content = text(r, "content");
			if (content.isEmpty()) {
				throw new ShopServer.Reply(1400, "请输入咨询内容");
			}
			JSONObject product = server.require("products", "id", r.param("productId"), "商品不存在");
			JSONObject consultation = new JSONObject(true);
			consultation.put("id", server.nextId());
			consultation.put("userId", user.get("userId"));
			consultation.put("productId", product.get("id"));
			consultation.put("consultationType", "LIVE_SHOW");
			consultation.put("askContent", content);
			consultation.put("askTime", System.currentTimeMillis());
			server.list("consultations").add(0, consultation);
			return null;
		});
	}

	/** The level of a review's stars: 5 perfect, 3 and 4 good, 1 and 2 unlike. */
	static String level(int point) {
		return point >= 5 ? "perfect" : point >= 3 ? "good" : "unlike";
	}

	/** The reviews whose field has the value (all of them for a null field), newest first. */
	private static List<JSONObject> newestFirst(ShopServer server, String field, Object value) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (Object item : server.list("comments")) {
			JSONObject comment = (JSONObject) item;
			if (field == null || String.valueOf(comment.get(field)).equals(String.valueOf(value))) {
				out.add(comment);
			}
		}
		out.sort((a, b) -> Long.compare(b.getLongValue("createTime"), a.getLongValue("createTime")));
		return out;
	}

	/** The parameter's text without the spaces around it; "" when it is missing. */
	private static String text(ShopServer.Request r, String name) {
		return r.param(name) == null ? "" : r.param(name).trim();
	}

	private static JSONArray page(ShopServer.Request r, List<?> all) {
		return ShopServer.page(all, r.intParam("page", 1), r.intParam("pageSize", 10));
	}

	/** A page of the list; an empty first page is 1404, which these lists' callers show as "no reviews", a later one has no more. */
	private static JSONArray pageOrNone(ShopServer.Request r, List<?> all) throws ShopServer.Reply {
		JSONArray page = page(r, all);
		if (page.isEmpty() && r.intParam("page", 1) <= 1) {
			throw new ShopServer.Reply(1404, "暂无评论");
		}
		return page;
	}

	/**
	 * A stored review as the review lists read it: its user, stars, time, text, its product and
	 * price (cents: CommentGridItemViewTypeHelper shows it /100), its counts, and its pictures (as
	 * imgs and in productComment's content, a JSON text) with their paths after the given prefix, as
	 * the callers join them to the upload domain with or without "/".
	 */
	static JSONObject review(ShopServer server, JSONObject comment, String imgPrefix) {
		JSONObject user = server.user(comment.get("userId"));
		JSONObject product = server.product(comment.get("productId"));
		JSONObject sku = server.sku(comment.get("skuId"));
		JSONArray imgs = new JSONArray();
		for (Object img : array(comment, "imgs")) {
			JSONObject src = new JSONObject();
			src.put("src", imgPrefix + ((JSONObject) img).getString("src").replaceFirst("^/", ""));
			imgs.add(src);
		}
		JSONObject content = new JSONObject(true);
		content.put("text", comment.get("content"));
		content.put("imgs", imgs);
		JSONObject productComment = new JSONObject();
		productComment.put("content", content.toJSONString());
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(comment.getLongValue("createTime")));
		JSONObject out = new JSONObject(true);
		out.put("id", comment.get("id"));
		out.put("userNick", user.get("nickname"));
		out.put("userHead", user.get("headPicUrl"));
		out.put("point", comment.get("point"));
		out.put("commentTime", time);
		out.put("createTime", time);
		out.put("content", comment.get("content"));
		out.put("imgs", imgs);
		out.put("productComment", productComment);
		out.put("agreeNumber", comment.getIntValue("agreeNumber"));
		out.put("browse", comment.getIntValue("browse"));
		out.put("replyNumber", array(comment, "replies").size());
		out.put("productName", product.get("name"));
		out.put("productImgUrl", product.getJSONArray("pictures").get(0));
		out.put("productPrice", (sku != null ? sku : product.getJSONArray("skus").getJSONObject(0)).getIntValue("price"));
		return out;
	}

	/** The item's array under the key, created empty when it has none. */
	private static JSONArray array(JSONObject item, String key) {
		JSONArray array = item.getJSONArray(key);
		if (array == null) {
			array = new JSONArray();
			item.put(key, array);
		}
		return array;
	}

	/** The comment with the id under the show-me (review) with the id. */
	private static JSONObject reply(ShopServer server, String showmeId, String replyId) throws ShopServer.Reply {
		JSONObject comment = server.require("comments", "id", showmeId, "晒单不存在");
		for (Object item : array(comment, "replies")) {
			if (String.valueOf(((JSONObject) item).get("id")).equals(replyId)) {
				return (JSONObject) item;
			}
		}
		throw new ShopServer.Reply(1404, "评论不存在");
	}

	private static JSONObject newReply(ShopServer server, JSONObject user, String content) {
		JSONObject reply = new JSONObject(true);
		reply.put("id", server.nextId());
		reply.put("userId", user.get("userId"));
		reply.put("content", content);
		reply.put("createTime", System.currentTimeMillis());
		return reply;
	}

	/** Adds the user to the item's likers; a second like is refused. */
	private static void like(JSONObject item, JSONObject user) throws ShopServer.Reply {
		if (array(item, "likers").contains(user.get("userId"))) {
			throw new ShopServer.Reply(1400, "已经赞过了");
		}
		array(item, "likers").add(user.get("userId"));
	}

	static JSONObject postUser(ShopServer server, Object userId) {
		JSONObject user = server.user(userId);
		JSONObject postUser = new JSONObject();
		postUser.put("userName", user.get("nickname"));
		postUser.put("headPicUrl", user.get("headPicUrl"));
		postUser.put("gradeDesc", user.getString("gradeDesc") == null ? "" : user.getString("gradeDesc"));
		return postUser;
	}

	private static JSONObject picture(Object path, JSONObject size, String description) {
		JSONObject picture = new JSONObject(true);
		picture.put("pictureUrl", path);
		picture.put("width", size.getIntValue("width"));
		picture.put("height", size.getIntValue("height"));
		picture.put("description", description == null ? "" : description);
		return picture;
	}

	/** A comment under a show-me as PostDetailFragment.updateCommentsNews reads it, with its replies. */
	private static JSONObject showmeComment(ShopServer server, JSONObject comment, JSONObject reply, int floor, JSONObject user) {
		JSONObject out = new JSONObject(true);
		out.put("id", reply.get("id"));
		out.put("floor", floor);
		out.put("userId", reply.get("userId"));
		out.put("parentId", comment.get("id"));
		out.put("content", reply.get("content"));
		out.put("createTime", reply.get("createTime"));
		out.put("postUser", postUser(server, reply.get("userId")));
		out.put("notifyUsers", new JSONArray());
		out.put("postSubs", new JSONArray());
		out.put("videos", new JSONArray());
		JSONArray pictures = new JSONArray();
		for (Object picture : array(reply, "pictures")) {
			JSONObject located = ((JSONObject) picture).clone();
			located.put("location", pictures.size());
			pictures.add(located);
		}
		out.put("pictures", pictures);
		JSONArray products = new JSONArray();
		for (Object id : array(reply, "productIds")) {
			products.add(CommunityCalls.postProduct(server, server.product(id), pictures.size() + products.size()));
		}
		out.put("products", products);
		JSONArray likers = array(reply, "likers");
		out.put("like", likers.size());
		out.put("click", user != null && likers.contains(user.get("userId")));
		JSONArray postComments = new JSONArray();
		for (Object item : array(reply, "replies")) {
			JSONObject second = ((JSONObject) item).clone();
			second.put("userNick", server.user(second.get("userId")).get("nickname"));
			postComments.add(second);
		}
		out.put("postComments", postComments);
		return out;
	}

	/** The stored live shows of the business (all for null) that show the product (any for null). */
	static List<JSONObject> liveShowsOf(ShopServer server, String businessId, Object productId) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (Object item : server.list("liveShows")) {
			JSONObject show = (JSONObject) item;
			if ((businessId == null || show.getJSONObject("business").getString("id").equals(businessId))
					&& (productId == null || show.getJSONArray("productIds").contains(productId))) {
				out.add(show);
			}
		}
		return out;
	}

	/** data.liveShows of the business (all for null) as LiveIndexItemViewTypeHelper.parseLiveShow and the home feed read them. */
	static JSONObject liveShows(ShopServer server, ShopServer.Request r, String businessId) {
		JSONObject data = r.withImages();
		String upload = data.getString("domain.upload.img");
		JSONArray shows = new JSONArray();
		for (JSONObject show : liveShowsOf(server, businessId, null)) {
			JSONObject business = show.getJSONObject("business").clone();
			business.put("headPicUrl", "/" + business.get("headPicUrl"));
			business.put("businessFlagUrl", upload + "/" + business.get("businessFlagUrl"));
			JSONArray products = new JSONArray();
			for (Object id : show.getJSONArray("productIds")) {
				JSONObject product = server.product(id);
				JSONObject price = new JSONObject();
				price.put("toCurrencySign", "¥");
				price.put("toPrice", prices(product)[0]);
				JSONObject item = new JSONObject(true);
				item.put("productId", product.get("id"));
				item.put("produceName", product.get("name"));
				item.put("firstPicture", product.getJSONArray("pictures").get(0));
				item.put("sellPrice", price);
				products.add(item);
			}
			JSONObject out = new JSONObject(true);
			out.put("follow", false);
			out.put("business", business);
			out.put("liveShowProducts", products);
			shows.add(out);
		}
		data.put("liveShows", shows);
		return data;
	}

	/** The lowest and highest SKU price of the product, and its whole stock (cents, pieces). */
	private static int[] prices(JSONObject product) {
		int[] out = {Integer.MAX_VALUE, 0, 0};
		for (Object item : product.getJSONArray("skus")) {
			JSONObject sku = (JSONObject) item;
			out[0] = Math.min(out[0], sku.getIntValue("price"));
			out[1] = Math.max(out[1], sku.getIntValue("price"));
			out[2] += sku.getIntValue("stock");
		}
		return out;
	}

	/**
	 * The product's SKUs as LiveShowShoppingcartBar and SkuPropertyHelper read them: PVS (values by
	 * property id), pvSkuJson ("propertyId:valueId" pairs, sorted and joined by ",", to the SKU id),
	 * product.skuList, defaultSku (the first in stock), the prices in yuan and the counts.
	 */
	private static JSONObject skuDetail(ShopServer server, JSONObject product) {
		JSONObject pvs = new JSONObject(true);
		Map<String, Object> propertyOf = new HashMap<String, Object>();
		for (Object p : product.getJSONArray("properties")) {
			JSONObject property = (JSONObject) p;
			JSONArray values = new JSONArray();
			for (Object v : property.getJSONArray("values")) {
				JSONObject value = new JSONObject(true);
				value.put("propertyname", property.get("name"));
				value.put("name", ((JSONObject) v).get("name"));
				value.put("id", ((JSONObject) v).get("id"));
				value.put("bigPicture", "");
				value.put("picture", "");
				values.add(value);
				propertyOf.put(String.valueOf(value.get("id")), property.get("id"));
			}
			pvs.put(String.valueOf(property.get("id")), values);
		}
		JSONObject pvSkuJson = new JSONObject(true);
		JSONArray skuList = new JSONArray();
		JSONObject defaultSku = null;
		for (Object item : product.getJSONArray("skus")) {
			JSONObject sku = (JSONObject) item;
			List<String> pairs = new ArrayList<String>();
			JSONArray values = new JSONArray();
			for (Object valueId : sku.getJSONArray("valueIds")) {
				pairs.add(propertyOf.get(String.valueOf(valueId)) + ":" + valueId);
				JSONObject value = new JSONObject();
				value.put("valueId", valueId);
				values.add(value);
			}
			Collections.sort(pairs);
			pvSkuJson.put(String.join(",", pairs), String.valueOf(sku.get("id")));
			JSONObject out = new JSONObject(true);
			out.put("id", sku.get("id"));
			out.put("storageNums", sku.getIntValue("stock"));
			out.put("tradeMaxNums", sku.getIntValue("stock"));
			out.put("price", sku.getIntValue("price"));
			out.put("marketPrice", sku.getIntValue("marketPrice"));
			out.put("status", 0);
			out.put("skuPropertyValues", values);
			skuList.add(out);
			if (skuList.size() == 1 || defaultSku.getIntValue("storageNums") == 0 && sku.getIntValue("stock") > 0) {
				defaultSku = new JSONObject(true);
				for (String key : new String[] {"id", "storageNums", "tradeMaxNums", "price", "marketPrice"}) {
					defaultSku.put(key, out.get(key));
				}
			}
		}
		int[] prices = prices(product);
		JSONObject brief = new JSONObject(true);
		brief.put("productId", product.get("id"));
		brief.put("name", product.get("name"));
		brief.put("sellCount", product.getIntValue("sales"));
		brief.put("discount", String.format("%.1f", prices[0] * 10.0 / product.getIntValue("marketPrice")));
		brief.put("minPriceYuan", String.format("%.2f", prices[0] / 100.0));
		brief.put("maxPriceYuan", String.format("%.2f", prices[1] / 100.0));
		brief.put("storageNumber", prices[2]);
		brief.put("pictureUrlList", product.getJSONArray("pictures").clone());
		brief.put("skuList", skuList);
		JSONObject detail = new JSONObject(true);
		detail.put("salesPerMonth", product.getIntValue("sales"));
		detail.put("productCommentNum", newestFirst(server, "productId", product.get("id")).size());
		detail.put("PVS", pvs);
		detail.put("pvSkuJson", pvSkuJson);
		detail.put("defaultSku", defaultSku);
		detail.put("product", brief);
		return detail;
	}
}
