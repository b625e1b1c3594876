package jp.co.pelnevio.paid.apps.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class BookmarksTest extends AppTest {

	private static final String NOTES_URL = "https://play.google.com/store/apps/details?id=com.example.notes";

	private MyAppsTabActivity activity;
	private ListView list;

	private void open(boolean withBookmarks) {
		if (withBookmarks) {
			MyAppsDB db = MyAppsDB.getInstance(app);
			db.insert_bookmark("Notes", "com.example.notes", NOTES_URL, 2024, 5, 1, 8, 0, 0);
			db.insert_bookmark("Chess", "com.example.chess", "", 2023, 11, 31, 23, 59, 0);
		}
		prefs().edit().putString("view", "bookmark").commit();
		activity = Robolectric.buildActivity(MyAppsTabActivity.class).setup().get();
		list = (ListView) activity.findViewById(R.id.tab3_listview);
	}

	private String names() {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.append(((HashMap<?, ?>) list.getAdapter().getItem(i)).get("app_name")).append(' ');
		}
		return names.toString().trim();
	}

	private int hereImage() {
		return activity.findViewById(R.id.tab3_here).getVisibility();
	}

	@Test
	public void listsBookmarksWithTheStoreIcon() throws Exception {
		open(true);
		assertEquals("Notes Chess", names());
		assertEquals(View.GONE, hereImage());

		waitFor(() -> ImageCache.get(NOTES_URL) != null);
		ImageView icon = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.market);
		assertEquals(ImageCache.get(NOTES_URL), icon.getDrawable());
	}

	@Test
	public void showsTheImageWhenThereIsNoBookmark() {
		open(false);
		assertEquals(View.VISIBLE, hereImage());
	}

	@Test
	public void sortDialogKeepsTheChosenOrder() {
		open(true);
		String[] orders = { "Chess Notes", "Notes Chess", "Chess Notes", "Notes Chess" };
		for (int choice = 0; choice < 4; choice++) {
			select(activity, 1);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
			assertEquals(choice + 1, prefs().getInt("Sorted2", 0));
			assertEquals(orders[choice], names());
		}
	}

	@Test
	public void deleteAllEmptiesTheListAndShowsTheImage() {
		open(true);
		select(activity, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, rows("bookmark"));
		assertEquals(View.VISIBLE, hereImage());
	}

	@Test
	public void tapOpensTheMenuWhoseDeleteReloadsTheList() {
		open(true);
		list.performItemClick(null, 1, 1);
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(3, request.getIntExtra("handle", 0));
		assertEquals("com.example.chess", request.getStringExtra("pkg_name"));

		ActivityController<MenuDialog> menu = Robolectric.buildActivity(MenuDialog.class, request).setup();
		((GridView) menu.get().findViewById(R.id.menu_gridview)).performItemClick(null, 2, 2);
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(menu.get()).getResultIntent());
		assertEquals("Notes", names());
	}
}
