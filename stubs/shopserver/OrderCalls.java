// Part of the shop server's stand-in (see ShopServer): its calls of OrderCalls.
package shopserver;

final class OrderCalls {
	private OrderCalls() {
	}

	static void register(ShopServer server) {
	}
}
