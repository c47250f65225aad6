// Part of the shop server's stand-in (see ShopServer): its calls of CommunityCalls.
package shopserver;

final class CommunityCalls {
	private CommunityCalls() {
	}

	static void register(ShopServer server) {
	}
}
