// Part of the shop server's stand-in (see ShopServer): its calls of CommentCalls.
package shopserver;

final class CommentCalls {
	private CommentCalls() {
	}

	static void register(ShopServer server) {
	}
}
