/*
 * Drives the review flow end to end against a FakeShopServer. openEditor stubs an order with one
 * reviewable item, opens its detail and taps the comment button to reach CommentEditFragment.
 * pickPicture answers the picture dialog with a generated PNG. send types the text, taps commit
 * and returns the recorded POST. Each test gets a fresh server in setUp, which tearDown stops, so
 * stubbed replies and recorded requests never carry from one test to the next.
 */
package com.tordevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.RatingBar;

import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.ModuleActivity;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Job 27: write a product review from an order's detail and send it (POST order/comment), in the
 * start's graphics mode, where the picture is decoded as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReviewTest {
	private FakeShopServer server;
	/**
	 * Set by openEditor so a test can later check that sending the review finishes the order
	 * detail activity.
	 */
	private Activity detail;

	@Before
	public void setUp() throws Exception {
		server = new FakeShopServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Opens the order detail with one reviewable item and taps 评价: the review editor. */
	private Activity openEditor() {
		// Makes item 7 reviewable by adding canComment:true at each closing brace of its JSON, so
		// the detail offers the comment button for it.
		String product = OrdersTest.item(7, "玫瑰面霜").replace("}", ",\"canComment\":true}");
		// The stubbed order swaps the stock item with id 1 for the reviewable item with id 7,
		// which is why the posted review carries orderItemId 7.
		server.ok("order/A100", "{\"domain.product.img\":\"http://img\",\"order\":"
				+ OrdersTest.order("A100", "OS_FINISH", "PS_PAYED", "alipayApp").replace(OrdersTest.item(1, "玫瑰面霜"), product) + "}");
		server.ok("order/comment", "{}");
		Activity home = Starts.create("debug", server.url());
		// Set before the fragment is pushed, because the stubbed reply answers only for order
		// A100.
		OrderDetailDataCache.getInstance().setOrderNumber("A100");
		FragmentSwitcher.getInstance().pushFragmentInNewActivity(home, new OrderDetailFragment());
		// Starts.next builds the activity that the push started. The 600 ms that follow (six 100
		// ms looper steps) let the order reply arrive before the comment button is tapped.
		detail = Starts.next(home);
		Starts.run(600);
		detail.findViewById(R.id.tv_comment).performClick();
		Activity edit = Starts.next(detail);
		assertTrue(Starts.fragment(edit) instanceof CommentEditFragment);
		assertTrue(Starts.texts(edit).contains("玫瑰面霜"));
		return edit;
	}

	/** Taps 相册 in the picture dialog and has the picker return a picture, which it returns. */
	static File pickPicture(Activity activity) throws Exception {
		// Lets the picture dialog opened by the caller's click appear. Storage is marked mounted
		// before the album choice is tapped.
		Starts.run(200);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowDialog.getLatestDialog().findViewById(R.id.text_album).performClick();
		Starts.run(200);
		// The album choice must start a pick activity for a result. The same intent is then
		// answered with RESULT_OK and the URI of a 30×20 PNG.
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		File picture = UploadTest.png(activity, "picked.png", 30, 20);
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Starts.run(300);
		return picture;
	}

	/** Types the text, sends the review and returns what was posted. */
	private String send(Activity edit) {
		((EditText) edit.findViewById(R.id.et_commentText)).setText("很好用");
		edit.findViewById(R.id.tv_commit).performClick();
		Starts.run(800);
		// The 800 ms wait gives the network thread time to reply. The returned request text holds
		// the posted JSON that the callers search.
		String post = server.request("POST order/comment");
		assertNotNull(post);
		return post;
	}

	@Test
	public void reviewWrittenFromTheOrderDetailIsPostedAndClosesTheDetail() {
		Activity edit = openEditor();

		// an empty review is not sent
		edit.findViewById(R.id.tv_commit).performClick();
		// With no text typed, no POST order/comment may be recorded.
		Starts.run(300);
		assertNull(server.request("POST order/comment"));

		String post = send(edit);
		// With the rating bar untouched, 5 points are sent. The image list is sent as the JSON
		// string "[]".
		assertTrue(post, post.contains("\"orderItemId\":7") && post.contains("\"productId\":17") && post.contains("\"content\":\"很好用\"")
				&& post.contains("\"point\":5") && post.contains("\"imageJson\":\"[]\""));
		// A successful send also closes the order detail behind the editor.
		assertTrue(detail.isFinishing());
	}

	@Test
	public void aProductPickerRebuiltByTheSystemKeepsItsFavouritesPage() {
		// Both picker lists are stubbed empty. Only the number of favourites requests matters, as
		// proof that a favourites page was built.
		server.ok("my/account/buyProducts", "{\"hasNext\":false,\"products\":[]}");
		server.ok("my/account/favourites", "{\"hasNext\":false,\"favourites\":[]}");
		Activity edit = openEditor();
		edit.findViewById(R.id.layout_pickProduct).performClick();
		// Builds the started picker directly from its intent so the test keeps the controller and
		// can recreate the activity.
		ActivityController<ModuleActivity> picker = Robolectric.buildActivity(ModuleActivity.class,
				shadowOf(edit).getNextStartedActivityForResult().intent).setup();
		Starts.run(600);
		assertTrue(Starts.fragment(picker.get()) instanceof PickProductFragment);
		// One favourites request shows that the first build made the favourites page.
		assertEquals(1, PostDetailTest.count(server.requests(), "GET my/account/favourites?"));

		// no screen queued, as after a process restore: the rebuilt pages keep their kinds
		FragmentSwitcher.getInstance().setNextFragment(null);
		// recreate() tears down and rebuilds the activity as the system would. A second favourites
		// request (count 2) shows that the rebuilt picker again holds a favourites page.
		picker.recreate();
		Starts.run(600);
		assertEquals(2, PostDetailTest.count(server.requests(), "GET my/account/favourites?"));
	}

	@Test
	public void picturePickedForTheReviewIsPosted() throws Exception {
		Activity edit = openEditor();
		edit.findViewById(R.id.layout_pickImage).performClick();
		pickPicture(edit);
		String post = send(edit);
		// imageJson is a string holding a JSON array, so the quotes inside it arrive escaped. A
		// width of 30 matches the picked PNG.
		assertTrue(post, post.contains("\"imageJson\":\"[{") && post.contains("\\\"width\\\":30"));
	}

	@Test
	public void starsSetAreTheStarsSent() throws Exception {
		Activity edit = openEditor();
		((RatingBar) edit.findViewById(R.id.rating_score)).setRating(4);
		edit.findViewById(R.id.layout_pickImage).performClick();
		pickPicture(edit);
		String post = send(edit);
		// The 4 set on the rating bar replaces the default 5.
		assertTrue(post, post.contains("\"point\":4"));
	}
}
