// Part of the shop server's stand-in (see ShopServer): its calls of CommunityCalls, the community's
// posts ("posts": category 13 and its sub-categories are the video app's videos; showType SHOW, the
// 晒单 category's, opens as a show-me), their comments
// ("postComments", each with its replies), likes, collects, follows (user.follows), votes and
// reports, the video app's categories and search, and the notifications that these cause.
package shopserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

final class CommunityCalls {
	/** The category of the videos (with its sub-categories, the video app's categories). */
	private static final int VIDEO_CATEGORY = 13;
	private static final int PAGE_SIZE = 20;

	private final ShopServer mServer;

	private CommunityCalls(ShopServer server) {
		mServer = server;
	}

	static void register(ShopServer server) {
		CommunityCalls calls = new CommunityCalls(server);
		calls.registerLists();
		calls.registerPost();
		calls.registerComments();
		calls.registerActions();
		calls.registerUsers();
		calls.registerVideo();
	}

	// ---- lists: categories, feeds, search ----

	private void registerLists() {
		mServer.on("GET", "beauty/category", r -> {
			String images = r.withImages().getString("domain.img");
			JSONObject data = new JSONObject();
			data.put("categories", categories(mServer.list("beautyCategories"), images));
			return data;
		});
		mServer.on("GET", "beauty/index", r -> feed(r, posts(0, null, null), 0, "hasNext"));
		// The posts of the users that I follow; 8002 without a user.
		mServer.on("GET", "beauty/index/follow", r -> {
			JSONArray follows = r.user().getJSONArray("follows");
			List<JSONObject> posts = new ArrayList<JSONObject>();
			for (JSONObject post : posts(0, null, null)) {
				if (has(follows, post.get("userId"))) {
					posts.add(post);
				}
			}
			return feed(r, posts, -1, "isHasNext");
		});
		// A category's list (with its banners) or a keyword search; showType POST or VIDEO picks one kind.
		mServer.on("GET", "beauty/search", r -> {
			String keyword = r.param("keyword");
			int categoryId = r.intParam("categoryId", 0);
			boolean banners = (keyword == null || keyword.isEmpty()) && categoryId != 0;
			return feed(r, posts(categoryId, r.param("showType"), keyword), banners ? categoryId : -1, "hasNext");
		});
		mServer.on("GET", "beauty/search/user", r -> {
			String keyword = r.param("keyword") == null ? "" : r.param("keyword");
			List<JSONObject> users = new ArrayList<JSONObject>();
			for (Object user : mServer.list("users")) {
				if (((JSONObject) user).getString("nickname").contains(keyword)) {
					users.add((JSONObject) user);
				}
			}
			return userPage(r, users);
		});
		// The titles of the most read posts, then the users' names.
		mServer.on("GET", "beauty/search/suggestion", r -> {
			List<JSONObject> posts = posts(0, null, null);
			Collections.sort(posts, (a, b) -> b.getIntValue("browse") - a.getIntValue("browse"));
			JSONArray suggestions = new JSONArray();
			for (int i = 0; i < posts.size() && suggestions.size() < 5; i++) {
				suggestions.add(posts.get(i).getString("title"));
			}
			for (Object user : mServer.list("users")) {
				suggestions.add(((JSONObject) user).getString("nickname"));
			}
			JSONObject data = new JSONObject();
			data.put("suggestions", suggestions);
			return data;
		});
	}

	/** The categories as the beauty tab reads them, image paths joined to the image domain. */
	private static JSONArray categories(JSONArray categories, String images) {
		JSONArray out = new JSONArray();
		for (Object item : categories) {
			JSONObject category = (JSONObject) item;
			JSONObject c = pick(category, "categoryId", "name", "priority", "description", "showType");
			for (String key : new String[] {"imgUrl", "clickImgUrl", "bigImgUrl"}) {
				if (category.containsKey(key)) {
					c.put(key, images + "/" + category.getString(key));
				}
			}
			if (category.containsKey("children")) {
				c.put("children", categories(category.getJSONArray("children"), images));
			}
			out.add(c);
		}
		return out;
	}

	/**
	 * The posts, newest first, of the category and its sub-categories (0: all), of the show type
	 * (VIDEO: videos only, POST: the others, any other: all), whose title, text or category name
	 * has the keyword (null or "": any).
	 */
	private List<JSONObject> posts(int categoryId, String showType, String keyword) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (Object item : mServer.list("posts")) {
			JSONObject post = (JSONObject) item;
			boolean video = "VIDEO".equals(post.getString("showType"));
			String text = post.getString("title") + " " + post.getString("content") + " " + categoryName(post);
			if (inCategory(post, categoryId) && !("VIDEO".equals(showType) && !video) && !("POST".equals(showType) && video)
					&& (keyword == null || text.contains(keyword))) {
				out.add(post);
			}
		}
		Collections.sort(out, (a, b) -> Long.compare(b.getLongValue("createTime"), a.getLongValue("createTime")));
		return out;
	}

	private boolean inCategory(JSONObject post, int categoryId) {
		int id = post.getIntValue("categoryId");
		JSONObject category = category(categoryId);
		if (categoryId == 0 || id == categoryId) {
			return true;
		}
		for (Object child : category == null || category.getJSONArray("children") == null ? new JSONArray() : category.getJSONArray("children")) {
			if (((JSONObject) child).getIntValue("categoryId") == id) {
				return true;
			}
		}
		return false;
	}

	/** The community category (or sub-category) with the id, or null. */
	private JSONObject category(Object categoryId) {
		for (Object item : mServer.list("beautyCategories")) {
			JSONObject category = (JSONObject) item;
			if (same(category.get("categoryId"), categoryId)) {
				return category;
			}
			for (Object child : category.getJSONArray("children") == null ? new JSONArray() : category.getJSONArray("children")) {
				if (same(((JSONObject) child).get("categoryId"), categoryId)) {
					return (JSONObject) child;
				}
			}
		}
		return null;
	}

	private String categoryName(JSONObject post) {
		JSONObject category = category(post.get("categoryId"));
		return category == null ? "" : category.getString("name");
	}

	/**
	 * One page (pageNo, or from, and pageSize) of the posts as list items, with the banners of the
	 * category (0: the index; -1: none) on the first page; moreKey names the "more pages" flag.
	 */
	private JSONObject feed(ShopServer.Request r, List<JSONObject> posts, int bannerCategory, String moreKey) {
		int pageNo = r.intParam("pageNo", r.intParam("from", 1));
		int pageSize = r.intParam("pageSize", PAGE_SIZE);
		JSONObject data = r.withImages();
		JSONArray banners = new JSONArray();
		for (Object item : pageNo == 1 ? mServer.list("beautyBanners") : new JSONArray()) {
			JSONObject banner = (JSONObject) item;
			JSONObject post = mServer.find("posts", "postId", banner.get("postId"));
			if (banner.getIntValue("categoryId") == bannerCategory && post != null) {
				JSONObject b = new JSONObject(true);
				b.put("imgUrl", banner.get("imgUrl"));
				b.put("type", "VIDEO".equals(post.getString("showType")) ? "BEAUTY_VIDEO" : "BEAUTY_POST");
				b.put("link", String.valueOf(post.get("postId")));
				b.put("postType", post.get("showType"));
				b.put("postId", post.get("postId"));
				banners.add(b);
			}
		}
		data.put("banners", banners);
		JSONArray items = new JSONArray();
		for (Object post : ShopServer.page(posts, pageNo, pageSize)) {
			items.add(feedItem((JSONObject) post));
		}
		data.put("posts", items);
		data.put(moreKey, pageNo * pageSize < posts.size());
		return data;
	}

	/** A post as the lists read it: the feeds, the searches, a user's posts and the video app. */
	private JSONObject feedItem(JSONObject post) {
		JSONObject author = mServer.user(post.get("userId"));
		JSONObject item = pick(post, "postId", "showType", "title", "content");
		item.put("postType", post.get("showType"));
		item.put("categoryName", categoryName(post));
		item.put("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(post.getLongValue("createTime"))));
		item.put("browse", post.getIntValue("browse"));
		item.put("postCommentNum", commentCount(post));
		item.put("userName", author.get("nickname"));
		item.put("userHead", author.get("headPicUrl"));
		JSONArray pictures = new JSONArray();
		for (Object picture : post.getJSONArray("pictures")) {
			JSONObject p = new JSONObject(true);
			p.put("pictureUrl", ((JSONObject) picture).get("pictureUrl"));
			p.put("cover", pictures.isEmpty() ? 1 : 0);
			pictures.add(p);
		}
		item.put("pictureUrlList", pictures);
		return item;
	}

	// ---- a post: detail, release, edit, share ----

	private void registerPost() {
		mServer.on("GET", "beauty/post/(\\d+)", r -> {
			JSONObject post = post(r.match.group(1));
			JSONObject me = r.userOrNull();
			JSONObject author = mServer.user(post.get("userId"));
			post.put("browse", post.getIntValue("browse") + 1);
			JSONObject data = r.withImages();
			data.put("videoDomain", data.getString("domain.img").replaceFirst("/img$", "/video"));
			data.put("isLike", me != null && has(post.getJSONArray("likes"), me.get("userId")));
			data.put("isCollect", me != null && has(post.getJSONArray("collects"), me.get("userId")));
			data.put("isFollow", me != null && has(me.getJSONArray("follows"), author.get("userId")));
			data.put("canEdit", me != null && same(me.get("userId"), author.get("userId")));
			data.put("commentNum", commentCount(post));
			data.put("followNum", fans(author).size());
			data.put("browse", post.getIntValue("browse"));
			JSONArray heads = new JSONArray();
			for (Object userId : post.getJSONArray("likes")) {
				JSONObject head = new JSONObject();
				head.put("userHeadUrl", mServer.user(userId).get("headPicUrl"));
				heads.add(head);
			}
			data.put("userHeadList", heads);
			data.put("post", postDetail(post, author, me));
			return data;
		});
		// {title, content, productIds, vote {title, multiple, options}, video {id, title, picUrl, url}?, categoryId?, imageJson?}
		mServer.on("POST", "beauty/post/add", r -> {
			JSONObject me = r.user();
			JSONObject post = new JSONObject(true);
			post.put("postId", mServer.nextId());
			post.put("userId", me.get("userId"));
			post.put("categoryId", r.intParam("categoryId", defaultCategory()));
			post.put("showType", "POST");
			post.put("pictures", new JSONArray());
			post.put("productIds", new JSONArray());
			post.put("likes", new JSONArray());
			post.put("collects", new JSONArray());
			post.put("browse", 0);
			post.put("createTime", System.currentTimeMillis());
			write(r, post);
			if (post.getString("title") == null || post.getString("title").isEmpty()) {
				throw new ShopServer.Reply(1400, "请填写标题");
			}
			mServer.list("posts").add(post);
			JSONObject data = new JSONObject();
			data.put("addPayPoint", OrderCalls.award(mServer, me, "CREATE_POST"));
			return data;
		});
		// {id, notifyUserId, title, content, productIds, vote?}: the author only. The editor shows
		// no products, so an empty productIds keeps the post's products.
		mServer.on("POST", "beauty/post/edit", r -> {
			JSONObject me = r.user();
			JSONObject post = post(r.param("id"));
			if (!same(me.get("userId"), post.get("userId"))) {
				throw new ShopServer.Reply(1403, "只能编辑自己的帖子");
			}
			write(r, post);
			return new JSONObject();
		});
		mServer.on("GET", "beauty/post/share/(\\d+)", r -> {
			JSONObject post = post(r.match.group(1));
			JSONArray pictures = post.getJSONArray("pictures");
			JSONObject data = r.withImages();
			data.put("coverPicUrl", pictures.isEmpty() ? "" : pictures.getJSONObject(0).getString("pictureUrl"));
			data.put("defaultCover", data.getString("domain.upload.img") + "/share/cover.jpg");
			data.put("shareUrl", shareUrl(r, post));
			data.put("title", post.get("title"));
			data.put("content", post.get("content"));
			data.put("notifyUsers", new JSONArray());
			return data;
		});
	}

	/** The post with the id, or a 1404 reply. */
	private JSONObject post(Object postId) throws ShopServer.Reply {
		return mServer.require("posts", "postId", postId, "帖子不存在");
	}

	/** showme/{id} for a post of showType SHOW, as the 晒单 category lists them (CommentCalls answers it for a review): the post and its comments. */
	static JSONObject showPost(ShopServer server, ShopServer.Request r) throws ShopServer.Reply {
		CommunityCalls calls = new CommunityCalls(server);
		JSONObject post = server.find("posts", "postId", r.match.group(1));
		if (post == null || !"SHOW".equals(post.getString("showType"))) {
			throw new ShopServer.Reply(1404, "晒单不存在");
		}
		post.put("browse", post.getIntValue("browse") + 1);
		JSONObject showme = pick(post, "userId", "content", "pictures");
		showme.put("id", post.get("postId"));
		showme.put("postUser", CommentCalls.postUser(server, post.get("userId")));
		JSONArray comments = new JSONArray();
		for (JSONObject comment : calls.comments(post)) {
			comments.add(calls.commentItem(comment, r.userOrNull()));
		}
		JSONObject data = r.withImages();
		data.put("showme", showme);
		data.put("comments", comments);
		return data;
	}

	private static String shareUrl(ShopServer.Request r, JSONObject post) {
		return "http://" + r.mHost + "/share/" + post.get("postId");
	}

	/** The first top category that lists posts: where a new post goes when it names none. */
	private int defaultCategory() {
		for (Object item : mServer.list("beautyCategories")) {
			if ("MIX".equals(((JSONObject) item).getString("showType"))) {
				return ((JSONObject) item).getIntValue("categoryId");
			}
		}
		return 0;
	}

	/** Writes the request's title, content, pictures, products, vote and third-party video into the post (a new or an edited one). */
	private void write(ShopServer.Request r, JSONObject post) throws ShopServer.Reply {
		String content = r.param("content");
		if (content == null || content.trim().isEmpty()) {
			throw new ShopServer.Reply(1400, "内容不能为空");
		}
		if (r.param("title") != null) {
			post.put("title", r.param("title"));
		}
		post.put("content", content);
		JSONArray pictures = pictures(r);
		if (!pictures.isEmpty()) {
			post.put("pictures", pictures);
		}
		JSONArray productIds = productIds(r);
		if (!productIds.isEmpty()) {
			post.put("productIds", productIds);
		}
		if (r.body.getJSONObject("video") != null) {
			post.put("video", r.body.getJSONObject("video"));
		}
		JSONObject vote = r.body.getJSONObject("vote");
		if (vote != null) {
			JSONArray names = vote.getJSONArray("options");
			if (names == null || names.size() < 2) {
				throw new ShopServer.Reply(1400, "投票至少要有两个选项");
			}
			JSONObject v = new JSONObject(true);
			v.put("subjectId", mServer.nextId());
			v.put("title", vote.getString("title"));
			v.put("multiple", vote.getBooleanValue("multiple"));
			JSONArray options = new JSONArray();
			for (Object name : names) {
				JSONObject option = new JSONObject(true);
				option.put("id", mServer.nextId());
				option.put("name", name);
				option.put("voters", new JSONArray());
				options.add(option);
			}
			v.put("options", options);
			post.put("vote", v);
		}
	}

	/** The pictures of a request's imageJson (a JSON text or array of {img, width, height, content?}). */
	private static JSONArray pictures(ShopServer.Request r) {
		JSONArray pictures = new JSONArray();
		for (Object item : array(r.body.get("imageJson"))) {
			JSONObject image = (JSONObject) item;
			JSONObject picture = new JSONObject(true);
			picture.put("pictureUrl", image.getString("img"));
			picture.put("width", image.getIntValue("width"));
			picture.put("height", image.getIntValue("height"));
			picture.put("description", image.getString("content"));
			pictures.add(picture);
		}
		return pictures;
	}

	/** The product ids of a request's productIds (a JSON text or array), each a product's id or one of its SKUs'. */
	private JSONArray productIds(ShopServer.Request r) {
		JSONArray ids = new JSONArray();
		for (Object id : array(r.body.get("productIds"))) {
			JSONObject product = mServer.product(id) != null ? mServer.product(id) : mServer.productOfSku(id);
			if (product != null && !has(ids, product.get("id"))) {
				ids.add(product.get("id"));
			}
		}
		return ids;
	}

	/** A JSON array sent as an array or as its text; empty for none. */
	private static JSONArray array(Object value) {
		if (value instanceof JSONArray) {
			return (JSONArray) value;
		}
		String text = value == null ? "" : String.valueOf(value).trim();
		return text.startsWith("[") ? JSON.parseArray(text) : new JSONArray();
	}

	/** The post as the detail screens read it (post and video). */
	private JSONObject postDetail(JSONObject post, JSONObject author, JSONObject me) {
		JSONObject out = new JSONObject(true);
		out.put("id", post.get("postId"));
		out.put("userId", post.get("userId"));
		out.put("categoryId", post.get("categoryId"));
		out.put("showType", post.get("showType"));
		out.put("title", post.get("title"));
		out.put("content", post.get("content"));
		out.put("realBuy", false);
		out.put("like", post.getJSONArray("likes").size());
		out.put("comment", commentCount(post));
		out.put("createTime", post.getLongValue("createTime"));
		out.put("publishTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(post.getLongValue("createTime"))));
		JSONObject user = new JSONObject(true);
		user.put("id", author.get("userId"));
		user.put("nickname", author.get("nickname"));
		user.put("headPicUrl", author.get("headPicUrl"));
		user.put("gradeDesc", author.get("gradeName"));
		out.put("user", user);
		JSONArray pictures = pictureItems(post.getJSONArray("pictures"));
		out.put("pictures", pictures);
		JSONObject main = new JSONObject();
		main.put("pictureUrl", pictures.isEmpty() ? "" : pictures.getJSONObject(0).get("pictureUrl"));
		out.put("mainPicture", main);
		JSONArray videos = new JSONArray();
		if (post.containsKey("videoUrl")) {
			JSONObject video = new JSONObject(true);
			video.put("location", 0);
			video.put("pictureUrl", main.get("pictureUrl"));
			video.put("videoType", "QINIU");
			video.put("playKey", post.get("videoUrl"));
			video.put("sourcePostId", post.get("postId"));
			JSONObject file = new JSONObject();
			file.put("videoUrl", post.get("videoUrl"));
			video.put("video", file);
			videos.add(video);
		}
		// A third-party video (its page's URL, title and picture), after the pictures.
		JSONObject third = post.getJSONObject("video");
		if (third != null) {
			JSONObject video = new JSONObject(true);
			video.put("location", pictures.size());
			video.put("description", third.get("title"));
			video.put("pictureUrl", third.get("picUrl"));
			video.put("videoType", third.getString("url").contains("youku") ? "YOUKU" : "TUDOU");
			video.put("playKey", third.get("url"));
			video.put("sourcePostId", post.get("postId"));
			videos.add(video);
		}
		out.put("videos", videos);
		out.put("products", products(post.getJSONArray("productIds")));
		out.put("postSubs", new JSONArray());
		out.put("notifyUsers", new JSONArray());
		JSONArray votes = new JSONArray();
		if (post.containsKey("vote")) {
			votes.add(vote(post, me));
		}
		out.put("votes", votes);
		return out;
	}

	/** Stored pictures with the place (location) and description that the detail screens read. */
	private static JSONArray pictureItems(JSONArray pictures) {
		JSONArray out = new JSONArray();
		for (Object item : pictures == null ? new JSONArray() : pictures) {
			JSONObject picture = new JSONObject(true);
			picture.putAll((JSONObject) item);
			picture.put("location", out.size());
			picture.put("description", ((JSONObject) item).getString("description") == null ? "" : ((JSONObject) item).getString("description"));
			out.add(picture);
		}
		return out;
	}

	/** Products as a post or comment lists them, after its pictures; the price in cents. */
	private JSONArray products(JSONArray productIds) {
		JSONArray out = new JSONArray();
		for (Object id : productIds == null ? new JSONArray() : productIds) {
			JSONObject product = mServer.product(id);
			if (product != null) {
				out.add(postProduct(mServer, product, 100 + out.size()));
			}
		}
		return out;
	}

	/** A product at its location among a post's or comment's pictures and products. */
	static JSONObject postProduct(ShopServer server, JSONObject product, int location) {
		JSONObject p = new JSONObject(true);
		p.put("productId", product.get("id"));
		p.put("name", product.get("name"));
		p.put("defaultMainPic", product.getJSONArray("pictures").get(0));
		JSONObject sku = new JSONObject();
		sku.put("price", product.getJSONArray("skus").getJSONObject(0).getIntValue("price"));
		p.put("defaultSku", sku);
		p.put("liveShow", !CommentCalls.liveShowsOf(server, null, product.get("id")).isEmpty());
		JSONObject item = new JSONObject(true);
		item.put("location", location);
		item.put("product", p);
		return item;
	}

	/** The post's vote as the poll reads it: the counts, and whether (and what) I chose. */
	private static JSONObject vote(JSONObject post, JSONObject me) {
		JSONObject vote = post.getJSONObject("vote");
		JSONObject out = new JSONObject(true);
		out.put("selectType", vote.getBooleanValue("multiple") ? "CHECKBOX" : "RADIO");
		out.put("title", vote.get("title"));
		out.put("location", 200);
		out.put("postId", post.get("postId"));
		JSONArray options = new JSONArray();
		List<Object> voters = new ArrayList<Object>();
		StringBuilder chosen = new StringBuilder();
		for (Object item : vote.getJSONArray("options")) {
			JSONObject option = (JSONObject) item;
			JSONObject o = new JSONObject(true);
			o.put("id", option.get("id"));
			o.put("number", options.size() + 1);
			o.put("name", option.get("name"));
			o.put("subjectId", vote.get("subjectId"));
			o.put("selectTotal", option.getJSONArray("voters").size());
			options.add(o);
			for (Object voter : option.getJSONArray("voters")) {
				if (!has(voters, voter)) {
					voters.add(voter);
				}
			}
			if (me != null && has(option.getJSONArray("voters"), me.get("userId"))) {
				chosen.append(chosen.length() == 0 ? "" : "、").append(option.getString("name"));
			}
		}
		out.put("postVoteOptions", options);
		out.put("voteTotal", voters.size());
		out.put("selected", chosen.length() > 0);
		if (chosen.length() > 0) {
			out.put("selectedOptions", chosen.toString());
		}
		return out;
	}

	// ---- comments ----

	private void registerComments() {
		// Floors in order (compositor ASC or DESC), the host's only (isHost), the asked-for comment on top (commentId).
		mServer.on("GET", "beauty/comments/(\\d+)", r -> {
			JSONObject post = post(r.match.group(1));
			List<JSONObject> comments = new ArrayList<JSONObject>();
			for (JSONObject comment : comments(post)) {
				if (!"true".equals(r.param("isHost")) || same(comment.get("userId"), post.get("userId"))) {
					comments.add(comment);
				}
			}
			if ("DESC".equalsIgnoreCase(r.param("compositor"))) {
				Collections.reverse(comments);
			}
			JSONObject data = commentPage(r, comments);
			JSONObject top = r.param("commentId") == null ? null : mServer.find("postComments", "id", r.param("commentId"));
			if (top != null) {
				data.put("topComment", commentItem(top, r.userOrNull()));
			}
			return data;
		});
		// The comments from the floor startRow on.
		mServer.on("GET", "beauty/comments/jump/(\\d+)", r -> {
			List<JSONObject> comments = new ArrayList<JSONObject>();
			for (JSONObject comment : comments(post(r.match.group(1)))) {
				if (comment.getIntValue("floor") >= r.intParam("startRow", 1)) {
					comments.add(comment);
				}
			}
			return commentPage(r, comments);
		});
		// {parentId (the post), content, notifyUserId, imageJson?, productIds?}
		ShopServer.Call add = r -> {
			JSONObject me = r.user();
			JSONObject post = post(r.param("parentId") != null ? r.param("parentId") : r.param("postId"));
			JSONObject comment = new JSONObject(true);
			comment.put("id", mServer.nextId());
			comment.put("postId", post.get("postId"));
			comment.put("userId", me.get("userId"));
			List<JSONObject> comments = comments(post);
			comment.put("floor", comments.isEmpty() ? 1 : comments.get(comments.size() - 1).getIntValue("floor") + 1);
			comment.put("content", content(r));
			comment.put("createTime", System.currentTimeMillis());
			comment.put("pictures", pictures(r));
			comment.put("productIds", productIds(r));
			comment.put("likes", new JSONArray());
			comment.put("replies", new JSONArray());
			mServer.list("postComments").add(comment);
			tell(post.get("userId"), me, "REPLY", post, comment, comment.getString("content"));
			return commentReply(comment, me, OrderCalls.award(mServer, me, "CREATE_COMMENT"));
		};
		mServer.on("POST", "beauty/comment/add", add);
		mServer.on("POST", "video/comment/add", add);
		// {postId, rootId (the comment), parentId (0: the comment, else the reply answered), content, replyName, notifyUserId}
		ShopServer.Call reply = r -> {
			JSONObject me = r.user();
			JSONObject root = mServer.require("postComments", "id", r.param("rootId"), "评论不存在");
			JSONObject item = new JSONObject(true);
			item.put("id", mServer.nextId());
			item.put("parentId", r.intParam("parentId", 0));
			item.put("userId", me.get("userId"));
			item.put("replyName", r.param("replyName") != null ? r.param("replyName") : mServer.user(root.get("userId")).get("nickname"));
			item.put("content", content(r));
			item.put("createTime", System.currentTimeMillis());
			root.getJSONArray("replies").add(item);
			Object to = mServer.user(r.param("notifyUserId")) != null ? r.param("notifyUserId") : root.get("userId");
			tell(to, me, "REPLY", post(root.get("postId")), root, item.getString("content"));
			JSONObject data = commentReply(root, me, OrderCalls.award(mServer, me, "CREATE_COMMENT"));
			// the detail screens hand a reply's comment, not its data, to their callbacks, which read the flag there
			data.getJSONObject("comment").put("addPayPoint", data.get("addPayPoint"));
			return data;
		};
		mServer.on("POST", "beauty/comment/second/add", reply);
		mServer.on("POST", "video/comment/second/add", reply);
		mServer.on("GET", "beauty/post/comment/like", r -> {
			JSONObject me = r.user();
			JSONObject comment = mServer.require("postComments", "id", r.param("postCommentId"), "评论不存在");
			if (!add(comment.getJSONArray("likes"), me.get("userId"))) {
				throw new ShopServer.Reply(1400, "已经赞过了");
			}
			tell(comment.get("userId"), me, "LIKE", post(comment.get("postId")), comment, "赞了你的评论");
			OrderCalls.award(mServer, me, "LIKE");
			return new JSONObject();
		});
	}

	/** The post's comments, by floor. */
	private List<JSONObject> comments(JSONObject post) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (Object item : mServer.list("postComments")) {
			if (same(((JSONObject) item).get("postId"), post.get("postId"))) {
				out.add((JSONObject) item);
			}
		}
		Collections.sort(out, (a, b) -> a.getIntValue("floor") - b.getIntValue("floor"));
		return out;
	}

	/** The post's comment count: its comments and their replies. */
	private int commentCount(JSONObject post) {
		int count = 0;
		for (JSONObject comment : comments(post)) {
			count += 1 + comment.getJSONArray("replies").size();
		}
		return count;
	}

	private static String content(ShopServer.Request r) throws ShopServer.Reply {
		String content = r.param("content");
		if (content == null || content.trim().isEmpty()) {
			throw new ShopServer.Reply(1400, "评论内容不能为空");
		}
		return content;
	}

	private JSONObject commentPage(ShopServer.Request r, List<JSONObject> comments) {
		int pageNo = r.intParam("pageNo", 1);
		int pageSize = r.intParam("pageSize", PAGE_SIZE);
		JSONObject data = r.withImages();
		JSONArray items = new JSONArray();
		for (Object comment : ShopServer.page(comments, pageNo, pageSize)) {
			items.add(commentItem((JSONObject) comment, r.userOrNull()));
		}
		data.put("totalCount", comments.size());
		data.put("hasNext", pageNo * pageSize < comments.size());
		data.put("comments", items);
		return data;
	}

	/** A new comment's or reply's data; addPayPoint: whether it earned the points of CREATE_COMMENT. */
	private JSONObject commentReply(JSONObject comment, JSONObject me, boolean addPayPoint) {
		JSONObject data = new JSONObject();
		data.put("comment", commentItem(comment, me));
		data.put("addPayPoint", addPayPoint);
		return data;
	}

	/** A comment as the detail screens read it, with its replies (postComments) and whether I liked it (click). */
	private JSONObject commentItem(JSONObject comment, JSONObject me) {
		JSONObject author = mServer.user(comment.get("userId"));
		JSONObject item = pick(comment, "id", "floor", "userId", "content");
		item.put("parentId", comment.get("postId"));
		item.put("createTime", comment.getLongValue("createTime"));
		item.put("click", me != null && has(comment.getJSONArray("likes"), me.get("userId")));
		item.put("like", comment.getJSONArray("likes").size());
		JSONObject user = new JSONObject(true);
		user.put("userId", author.get("userId"));
		user.put("userName", author.get("nickname"));
		user.put("headPicUrl", author.get("headPicUrl"));
		user.put("gradeDesc", author.get("gradeName"));
		item.put("postUser", user);
		item.put("pictures", pictureItems(comment.getJSONArray("pictures")));
		item.put("products", products(comment.getJSONArray("productIds")));
		item.put("videos", new JSONArray());
		item.put("postSubs", new JSONArray());
		item.put("notifyUsers", new JSONArray());
		JSONArray replies = new JSONArray();
		for (Object each : comment.getJSONArray("replies")) {
			JSONObject reply = (JSONObject) each;
			JSONObject r = pick(reply, "id", "parentId", "userId", "replyName", "content");
			r.put("userNick", mServer.user(reply.get("userId")).get("nickname"));
			replies.add(r);
		}
		item.put("postComments", replies);
		return item;
	}

	// ---- likes, collects, follows, reports, votes ----

	private void registerActions() {
		mServer.on("GET", "beauty/post/like", r -> {
			JSONObject me = r.user();
			JSONObject post = post(r.param("postId"));
			if (!add(post.getJSONArray("likes"), me.get("userId"))) {
				throw new ShopServer.Reply(1400, "已经赞过了");
			}
			tell(post.get("userId"), me, "LIKE", post, null, "赞了你的帖子");
			OrderCalls.award(mServer, me, "LIKE");
			JSONObject data = new JSONObject();
			data.put("imgPath", r.withImages().get("domain.upload.img"));
			data.put("userHeadUrl", me.get("headPicUrl"));
			return data;
		});
		mServer.on("GET", "beauty/post/collect/(add|cancel)", r -> {
			JSONArray collects = post(r.param("postId")).getJSONArray("collects");
			Object me = r.user().get("userId");
			if ("add".equals(r.match.group(1))) {
				add(collects, me);
			} else {
				remove(collects, me);
			}
			return new JSONObject();
		});
		// Sent as GET and as POST without a body.
		mServer.on("*", "beauty/user/follow/(add|cancel)", r -> {
			JSONObject me = r.user();
			JSONObject user = mServer.require("users", "userId", r.param("userId"), "用户不存在");
			if (same(me.get("userId"), user.get("userId"))) {
				throw new ShopServer.Reply(1400, "不能关注自己");
			}
			if (!"add".equals(r.match.group(1))) {
				remove(me.getJSONArray("follows"), user.get("userId"));
			} else if (add(me.getJSONArray("follows"), user.get("userId"))) {
				tell(user.get("userId"), me, "FOLLOW", null, null, "关注了你");
			}
			return new JSONObject();
		});
		mServer.on("GET", "beauty/listReportType", r -> {
			JSONObject data = new JSONObject();
			data.put("types", mServer.list("postReportTypes"));
			return data;
		});
		// {postId, reportTypeId}: kept in "postReports".
		mServer.on("POST", "beauty/postReport", r -> {
			JSONObject me = r.user();
			JSONObject post = post(r.param("postId") != null ? r.param("postId") : r.param("id"));
			mServer.require("postReportTypes", "id", r.param("reportTypeId"), "请选择举报类型");
			JSONObject report = new JSONObject(true);
			report.put("id", mServer.nextId());
			report.put("postId", post.get("postId"));
			report.put("userId", me.get("userId"));
			report.put("reportTypeId", r.intParam("reportTypeId", 0));
			report.put("createTime", System.currentTimeMillis());
			mServer.list("postReports").add(report);
			return new JSONObject();
		});
		// {items: the text of [{subjectId, optionId, optionNum}]}: once per user, one option unless multiple.
		mServer.on("POST", "beauty/post/vote/optionSelect", r -> {
			JSONObject me = r.user();
			JSONArray items = array(r.body.get("items"));
			if (items.isEmpty()) {
				throw new ShopServer.Reply(1400, "请选择投票选项");
			}
			JSONObject vote = null;
			for (Object post : mServer.list("posts")) {
				JSONObject v = ((JSONObject) post).getJSONObject("vote");
				if (v != null && same(v.get("subjectId"), items.getJSONObject(0).get("subjectId"))) {
					vote = v;
				}
			}
			if (vote == null) {
				throw new ShopServer.Reply(1404, "投票不存在");
			}
			if (items.size() > 1 && !vote.getBooleanValue("multiple")) {
				throw new ShopServer.Reply(1400, "只能选一项");
			}
			List<JSONArray> chosen = new ArrayList<JSONArray>();
			for (Object item : vote.getJSONArray("options")) {
				JSONObject option = (JSONObject) item;
				if (has(option.getJSONArray("voters"), me.get("userId"))) {
					throw new ShopServer.Reply(1400, "已经投过票了");
				}
				for (Object each : items) {
					if (same(((JSONObject) each).get("optionId"), option.get("id"))) {
						chosen.add(option.getJSONArray("voters"));
					}
				}
			}
			for (JSONArray voters : chosen) {
				voters.add(me.get("userId"));
			}
			return new JSONObject();
		});
	}

	// ---- users: profile, posts, follows, videos ----

	private void registerUsers() {
		// Another user's (userId), else mine; the counts beside the user.
		mServer.on("GET", "beauty/user/info", r -> {
			JSONObject me = r.userOrNull();
			JSONObject user = listedUser(r);
			JSONObject u = new JSONObject(true);
			u.put("id", user.get("userId"));
			u.put("nickname", user.get("nickname"));
			u.put("gradeDesc", user.get("gradeName"));
			u.put("payPoints", user.getIntValue("payPoints"));
			u.put("gradePoints", user.getIntValue("payPoints"));
			u.put("headPicUrl", user.get("headPicUrl"));
			JSONObject data = r.withImages();
			data.put("user", u);
			data.put("followCount", user.getJSONArray("follows").size());
			data.put("followedCount", fans(user).size());
			data.put("isFollow", me != null && has(me.getJSONArray("follows"), user.get("userId")));
			int collected = 0;
			for (Object post : mServer.list("posts")) {
				collected += has(((JSONObject) post).getJSONArray("collects"), user.get("userId")) ? 1 : 0;
			}
			List<Object> partaken = new ArrayList<Object>();
			for (Object comment : mServer.list("postComments")) {
				if (same(((JSONObject) comment).get("userId"), user.get("userId")) && !has(partaken, ((JSONObject) comment).get("postId"))) {
					partaken.add(((JSONObject) comment).get("postId"));
				}
			}
			data.put("postPublishCount", postsOf(user, "POST").size());
			data.put("postPartakeCount", partaken.size());
			data.put("postCollectCount", collected);
			data.put("videoPartakeCount", postsOf(user, "VIDEO").size());
			return data;
		});
		mServer.on("GET", "beauty/user/posts", r -> feed(r, postsOf(listedUser(r), "POST"), -1, "hasNext"));
		mServer.on("GET", "beauty/user/videos", r -> feed(r, postsOf(listedUser(r), "VIDEO"), -1, "hasNext"));
		mServer.on("GET", "beauty/user/follows", r -> {
			List<JSONObject> users = new ArrayList<JSONObject>();
			for (Object userId : listedUser(r).getJSONArray("follows")) {
				users.add(mServer.user(userId));
			}
			return userPage(r, users);
		});
	}

	/** The user that the request names (userId), else the one logged in (8002 without one). */
	private JSONObject listedUser(ShopServer.Request r) throws ShopServer.Reply {
		String userId = r.param("userId");
		return userId == null || userId.isEmpty() ? r.user() : mServer.require("users", "userId", userId, "用户不存在");
	}

	/** The user's posts of the show type (POST: not videos), newest first. */
	private List<JSONObject> postsOf(JSONObject user, String showType) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject post : posts(0, showType, null)) {
			if (same(post.get("userId"), user.get("userId"))) {
				out.add(post);
			}
		}
		return out;
	}

	/** The users who follow the user. */
	private List<JSONObject> fans(JSONObject user) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (Object item : mServer.list("users")) {
			if (has(((JSONObject) item).getJSONArray("follows"), user.get("userId"))) {
				out.add((JSONObject) item);
			}
		}
		return out;
	}

	/** A page of users as the user lists read them, with whether I follow each. */
	private JSONObject userPage(ShopServer.Request r, List<JSONObject> users) {
		JSONObject me = r.userOrNull();
		int pageNo = r.intParam("pageNo", 1);
		int pageSize = r.intParam("pageSize", PAGE_SIZE);
		JSONArray items = new JSONArray();
		for (Object each : ShopServer.page(users, pageNo, pageSize)) {
			JSONObject user = (JSONObject) each;
			JSONObject item = new JSONObject(true);
			item.put("userId", user.get("userId"));
			item.put("userName", user.get("nickname"));
			item.put("headPicUrl", user.get("headPicUrl"));
			item.put("fansNum", fans(user).size());
			item.put("followNum", user.getJSONArray("follows").size());
			item.put("isFollow", me != null && has(me.getJSONArray("follows"), user.get("userId")));
			items.add(item);
		}
		JSONObject data = r.withImages();
		data.put("users", items);
		data.put("hasNext", pageNo * pageSize < users.size());
		return data;
	}

	// ---- the video app ----

	private void registerVideo() {
		mServer.on("GET", "videos/category", r -> {
			JSONArray categories = new JSONArray();
			for (Object item : category(VIDEO_CATEGORY).getJSONArray("children")) {
				categories.add(pick((JSONObject) item, "categoryId", "name"));
			}
			JSONObject data = new JSONObject();
			data.put("postCategory", categories);
			return data;
		});
		// The category's search properties, each value with its "propertyId:valueId" (pidvid).
		mServer.on("POST", "videos/category/property", r -> {
			JSONObject category = category(r.param("categoryId"));
			JSONArray properties = new JSONArray();
			for (Object propertyId : category == null || category.getJSONArray("propertyIds") == null ? new JSONArray() : category.getJSONArray("propertyIds")) {
				JSONObject property = mServer.find("videoProperties", "propertyId", propertyId);
				JSONArray values = new JSONArray();
				for (Object item : property.getJSONArray("values")) {
					JSONObject value = pick((JSONObject) item, "valueId", "name");
					value.put("pidvid", propertyId + ":" + ((JSONObject) item).get("valueId"));
					values.add(value);
				}
				JSONObject p = new JSONObject(true);
				p.put("propertyId", propertyId);
				p.put("name", property.get("name"));
				p.put("values", values);
				properties.add(p);
			}
			JSONObject data = new JSONObject();
			data.put("properties", properties);
			return data;
		});
		// ?pageSize&from&keyword&pidvids=p:v,p:v: a video matches one chosen value of each chosen property.
		mServer.on("POST", "videos/postSearchResult", r -> {
			String[] pidvids = r.param("pidvids") == null || r.param("pidvids").isEmpty() ? new String[0] : r.param("pidvids").split(",");
			List<JSONObject> videos = new ArrayList<JSONObject>();
			for (JSONObject video : posts(VIDEO_CATEGORY, "VIDEO", r.param("keyword"))) {
				boolean matches = true;
				for (String pidvid : pidvids) {
					boolean property = false;
					for (String chosen : pidvids) {
						property |= chosen.startsWith(pidvid.split(":")[0] + ":") && has(video.getJSONArray("pidvids"), chosen);
					}
					matches &= property;
				}
				if (matches) {
					videos.add(video);
				}
			}
			return feed(r, videos, -1, "hasNext");
		});
		mServer.on("GET", "video/getPostShareUrl", r -> {
			JSONObject data = new JSONObject();
			data.put("shareUrl", shareUrl(r, post(r.param("postId"))));
			return data;
		});
	}

	// ---- notifications, and lists of ids ----

	/**
	 * Tells the user (unless it is the one who acted) what "from" did (REPLY, LIKE, FOLLOW) on the
	 * post (null: of the user), with the comment's pictures and products.
	 */
	private void tell(Object userId, JSONObject from, String type, JSONObject post, JSONObject comment, String content) {
		if (mServer.user(userId) == null || same(userId, from.get("userId"))) {
			return;
		}
		JSONObject notification = new JSONObject(true);
		notification.put("notifyType", type);
		notification.put("title", post == null ? from.get("nickname") : post.get("title"));
		notification.put("content", content);
		notification.put("postId", post == null ? 0 : post.get("postId"));
		notification.put("postType", post == null ? "NONE" : post.get("showType"));
		notification.put("commentId", comment == null ? 0 : comment.get("id"));
		notification.put("replyUserId", from.get("userId"));
		JSONArray pictures = new JSONArray();
		for (Object picture : comment == null || comment.getJSONArray("pictures") == null ? new JSONArray() : comment.getJSONArray("pictures")) {
			pictures.add(((JSONObject) picture).get("pictureUrl"));
		}
		notification.put("pictures", pictures);
		notification.put("productIds", comment == null || comment.getJSONArray("productIds") == null ? new JSONArray() : comment.getJSONArray("productIds"));
		mServer.notify(mServer.user(userId).get("userId"), notification);
	}

	/** A new object with the item's given fields, in that order. */
	private static JSONObject pick(JSONObject item, String... keys) {
		JSONObject out = new JSONObject(true);
		for (String key : keys) {
			out.put(key, item.get(key));
		}
		return out;
	}

	private static boolean same(Object a, Object b) {
		return String.valueOf(a).equals(String.valueOf(b));
	}

	private static boolean has(List<Object> ids, Object id) {
		for (Object each : ids == null ? new ArrayList<Object>() : ids) {
			if (same(each, id)) {
				return true;
			}
		}
		return false;
	}

	/** Adds the id unless it is there; whether it was added. */
	private static boolean add(JSONArray ids, Object id) {
		if (has(ids, id)) {
			return false;
		}
		ids.add(id);
		return true;
	}

	private static void remove(JSONArray ids, Object id) {
		for (int i = ids.size() - 1; i >= 0; i--) {
			if (same(ids.get(i), id)) {
				ids.remove(i);
			}
		}
	}
}
