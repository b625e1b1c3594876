/*
 * Seeds two removal records and opens the main screen on the uninstalled tab through the "view"
 * setting. It then tests list order, row fields, the sort dialog, delete-all and single-row
 * delete. The @Before method runs before each test, so each test starts from the same two rows.
 */
package jp.co.pelnevio.paid.apps.manager;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class UninstalledListTest extends AppTest {

	private MyAppsTabActivity activity;
	private ListView list;

	@Before
	public void openWithHistory() {
		MyAppsDB db = MyAppsDB.getInstance(app);
		// Arguments after the flag are year, month, day, hour, minute and second; month 0 shows as
		// "01" in the row date.
		db.insert_uninstall("Notes", "com.example.notes", "1", 2024, 0, 5, 9, 7, 0);
		db.insert_uninstall("Chess", "com.example.chess", "1", 2024, 2, 1, 18, 30, 0);
		prefs().edit().putString("view", "uninstall").commit();
		activity = Robolectric.buildActivity(MyAppsTabActivity.class).setup().get();
		list = (ListView) activity.findViewById(R.id.tab2_listview);
	}

	@Test
	public void listsTheHistoryNewestFirst() {
		// Chess (month 2) is newer than Notes (month 0), so it comes first.
		assertEquals("Chess Notes", names(list));
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Notes", ((TextView) row.findViewById(R.id.label)).getText().toString());
		assertEquals("com.example.notes", ((TextView) row.findViewById(R.id.pkg)).getText().toString());
		// Built from 2024, 0, 5, 9, 7: month + 1, then day, year, hour and minute, zero-padded.
		assertEquals("01/05/2024 09:07", ((TextView) row.findViewById(R.id.bookmark)).getText().toString());
	}

	@Test
	public void sortDialogKeepsTheChosenOrder() {
		checkSortDialog(activity, list, "Sorted3", "Notes Chess", "Chess Notes", "Chess Notes", "Notes Chess");
	}

	@Test
	public void deleteAllEmptiesTheHistory() {
		// Menu item 0 is delete-all, and confirm accepts its dialog.
		select(activity, 0);
		confirm();
		assertEquals(0, rows("uninstall"));
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void tapOpensTheMenuWhoseDeleteReloadsTheList() {
		// Row 1 is Notes in newest-first order; after the delete, only Chess remains.
		Intent request = deleteThroughMenu(activity, list, 1);
		assertEquals(2, request.getIntExtra("handle", 0));
		assertEquals("com.example.notes", request.getStringExtra("pkg_name"));
		assertEquals("Chess", names(list));
	}
}
