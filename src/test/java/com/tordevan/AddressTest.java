/*
 * Drives the address screens against a fake shop server that setUp seeds with two addresses, ids 5
 * and 6. Each test opens a screen, clicks rows and buttons, then reads the server's recorded
 * requests to check what the app sent. The list is reached two ways: pushed directly in a new
 * activity, and from the order filling screen, where choosing a row hands that address back to the
 * order and closes the list.
 */
package com.tordevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.tordevan.base.ui.FragmentSwitcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 28: the address list, editing, deleting and choosing an address for an order. */
@RunWith(RobolectricTestRunner.class)
public class AddressTest {
	private FakeShopServer server;

	/**
	 * Builds one address JSON object; the mobile is a fixed prefix plus the id (id 6 gives
	 * 13800000006), only id 5 is marked default, and the area ids are always 1 to 4, so the update
	 * test can check districtId 4 survives an edit.
	 */
	static String address(int id, String name, String detail) {
		return "{\"id\":" + id + ",\"consignee\":\"" + name + "\",\"mobile\":\"1380000000" + id + "\",\"countrieAddress\":\"上海市 浦东新区\",\"location\":\"" + detail
				+ "\",\"defaultAddress\":" + (id == 5) + ",\"countryId\":1,\"provinceId\":2,\"cityId\":3,\"districtId\":4}";
	}

	/**
	 * Order matters: id 5 is row 0 and id 6 is row 1, which is what every clickRow call below
	 * relies on.
	 */
	static final String ADDRESSES = "{\"addresses\":[" + address(5, "张三", "世纪大道1号") + "," + address(6, "李四", "南京路2号") + "]}";

	@Before
	public void setUp() throws Exception {
		// A new server per test, so canned replies and recorded requests never leak between tests.
		server = new FakeShopServer();
		// Registered before any screen opens, because the list asks for addresses as soon as it is
		// shown.
		server.ok("address", ADDRESSES);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * getChildAt counts only laid-out children, so the row must be on screen; with just two
	 * addresses both are, and the row index doubles as the item id.
	 */
	private static void clickRow(Activity a, int row) {
		ListView list = (ListView) a.findViewById(R.id.lv_address);
		list.performItemClick(list.getChildAt(row), row, row);
	}

	/**
	 * Pushes the list in a new activity from a debug start and waits 600 ms so the address reply
	 * is shown before the rows are read.
	 */
	private Activity openList() {
		Activity home = Starts.create("debug", server.url());
		FragmentSwitcher.getInstance().pushFragmentInNewActivity(home, new AddressListFragment());
		Activity list = Starts.next(home);
		Starts.run(600);
		return list;
	}

	@Test
	public void listEditsAndDeletesAnAddress() {
		Activity list = openList();
		assertTrue(Starts.texts(list).contains("张三"));
		assertTrue(Starts.texts(list).contains("李四"));

		// The update reply must exist before save is tapped, or the edit screen gets no answer.
		server.ok("address/update", "{}");
		// Row 1 is id 6, so the edit form must come prefilled with its location.
		clickRow(list, 1);
		Activity edit = Starts.next(list);
		assertTrue(Starts.fragment(edit) instanceof AddAddressFragment);
		EditText detail = (EditText) edit.findViewById(R.id.et_detail);
		assertEquals("南京路2号", detail.getText().toString());
		detail.setText("南京路3号");
		edit.findViewById(R.id.btn_save).performClick();
		Starts.run(600);
		String post = server.request("POST address/update");
		assertNotNull(post);
		// The body must still carry id 6 and districtId 4, which were never typed, so the edit
		// sends the whole address and not just the changed field.
		assertTrue(post, post.contains("\"id\":6") && post.contains("\"location\":\"南京路3号\"") && post.contains("\"districtId\":4"));

		server.ok("address/delete", "{}");
		// Row 0 is id 5; its screen offers the delete button.
		clickRow(list, 0);
		Activity delete = Starts.next(list);
		delete.findViewById(R.id.detele).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The delete goes out only after the dialog's positive button; the screen closes once the
		// reply arrives.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Starts.run(600);
		assertTrue(server.request("POST address/delete").contains("\"id\":5"));
		assertTrue(delete.isFinishing());
	}

	@Test
	public void newAddressWithoutItsAreaIsNotSaved() {
		// Name, mobile and street are filled in but no area is picked.
		Activity add = Starts.click(openList(), R.id.btn_addAddress);
		Starts.type(add, R.id.et_receiverName, "王五");
		Starts.type(add, R.id.et_mobile, "13800000007");
		Starts.type(add, R.id.et_detail, "人民路7号");
		add.findViewById(R.id.btn_save).performClick();
		Starts.run(600);
		// Null means no address POST was recorded: saving is stopped in the app, and a toast asks
		// for the area instead.
		assertEquals(null, server.request("POST address "));
		assertEquals(add.getString(R.string.address_add_prompt_input_select_address), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addressChosenInTheListReplacesTheOrdersAddress() {
		// The confirm reply from OrderFillingTest shows id 5's name as the order's address.
		server.ok("order/confirm", OrderFillingTest.CONFIRM);
		Activity home = Starts.create("debug", server.url());
		FragmentSwitcher.getInstance().pushFragmentInNewActivity(home, new OrderFillingFragment());
		Activity order = Starts.next(home);
		Starts.run(600);
		assertTrue(Starts.texts(order).contains("张三"));

		order.findViewById(R.id.layout_addressInfo).performClick();
		Activity list = Starts.next(order);
		Starts.run(600);
		assertTrue(Starts.fragment(list) instanceof AddressListFragment);
		// Choosing row 1 (id 6) must close the list at once and put that name and street on the
		// still-open order screen.
		clickRow(list, 1);
		assertTrue(list.isFinishing());
		assertTrue(Starts.texts(order).contains("李四"));
		assertTrue(Starts.texts(order).contains("南京路2号"));
	}
}
