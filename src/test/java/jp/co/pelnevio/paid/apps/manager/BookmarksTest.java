/*
 * Opens the tab activity on its bookmark page, with two bookmarks inserted first or with none. It
 * then checks the default order, the placeholder image, the store icon loaded into ImageCache, the
 * sort dialog, delete all, and deleting one row through MenuDialog.
 */
package jp.co.pelnevio.paid.apps.manager;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BookmarksTest extends AppTest {

	/**
	 * Served by AppTest's URL handler from
	 * web/play.google.com/store/apps/details_id=com.example.notes.
	 */
	private static final String NOTES_URL = "https://play.google.com/store/apps/details?id=com.example.notes";

	private MyAppsTabActivity activity;
	private ListView list;

	/**
	 * Bookmarks go in before the activity is built, so the list reads them when it is created.
	 */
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

	private int hereImage() {
		return activity.findViewById(R.id.tab3_here).getVisibility();
	}

	@Test
	public void listsBookmarksWithTheStoreIcon() throws Exception {
		open(true);
		// Notes, saved in 2024, comes before Chess, saved in 2023, in the default order.
		assertEquals("Notes Chess", names(list));
		assertEquals(View.GONE, hereImage());

		// The icon is fetched on another thread and cached under the bookmark's URL, so the test
		// waits before building a row.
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
		// Choosing orders 1 to 4 saves 1 to 4 under "Sorted2", and the two rows alternate between
		// name and date order.
		checkSortDialog(activity, list, "Sorted2", "Chess Notes", "Notes Chess", "Chess Notes", "Notes Chess");
	}

	@Test
	public void deleteAllEmptiesTheListAndShowsTheImage() {
		open(true);
		select(activity, 0);
		confirm();
		assertEquals(0, rows("bookmark"));
		assertEquals(View.VISIBLE, hereImage());
	}

	@Test
	public void tapOpensTheMenuWhoseDeleteReloadsTheList() {
		open(true);
		// Row 1 is Chess; handle 3 is what the bookmark tab sends to the menu.
		Intent request = deleteThroughMenu(activity, list, 1);
		assertEquals(3, request.getIntExtra("handle", 0));
		assertEquals("com.example.chess", request.getStringExtra("pkg_name"));
		assertEquals("Notes", names(list));
	}
}
