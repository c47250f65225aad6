// Part of the shop server's stand-in (see ShopServer): its calls of CatalogueCalls.
package shopserver;

final class CatalogueCalls {
	private CatalogueCalls() {
	}

	static void register(ShopServer server) {
	}
}
