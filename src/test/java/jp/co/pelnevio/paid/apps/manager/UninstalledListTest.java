package jp.co.pelnevio.paid.apps.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class UninstalledListTest extends AppTest {

	private MyAppsTabActivity activity;
	private ListView list;

	@Before
	public void openWithHistory() {
		MyAppsDB db = MyAppsDB.getInstance(app);
		db.insert_uninstall("Notes", "com.example.notes", "1", 2024, 0, 5, 9, 7, 0);
		db.insert_uninstall("Chess", "com.example.chess", "1", 2024, 2, 1, 18, 30, 0);
		prefs().edit().putString("view", "uninstall").commit();
		activity = Robolectric.buildActivity(MyAppsTabActivity.class).setup().get();
		list = (ListView) activity.findViewById(R.id.tab2_listview);
	}

	private String names() {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.append(((HashMap<?, ?>) list.getAdapter().getItem(i)).get("app_name")).append(' ');
		}
		return names.toString().trim();
	}

	@Test
	public void listsTheHistoryNewestFirst() {
		assertEquals("Chess Notes", names());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Notes", ((TextView) row.findViewById(R.id.label)).getText().toString());
		assertEquals("com.example.notes", ((TextView) row.findViewById(R.id.pkg)).getText().toString());
		assertEquals("01/05/2024 09:07", ((TextView) row.findViewById(R.id.bookmark)).getText().toString());
	}

	@Test
	public void sortDialogKeepsTheChosenOrder() {
		String[] orders = { "Notes Chess", "Chess Notes", "Chess Notes", "Notes Chess" };
		for (int choice = 0; choice < 4; choice++) {
			select(activity, 1);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
			assertEquals(choice + 1, prefs().getInt("Sorted3", 0));
			assertEquals(orders[choice], names());
		}
	}

	@Test
	public void deleteAllEmptiesTheHistory() {
		select(activity, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, rows("uninstall"));
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void tapOpensTheMenuWhoseDeleteReloadsTheList() {
		list.performItemClick(null, 1, 1);
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(2, request.getIntExtra("handle", 0));
		assertEquals("com.example.notes", request.getStringExtra("pkg_name"));

		ActivityController<MenuDialog> menu = Robolectric.buildActivity(MenuDialog.class, request).setup();
		((GridView) menu.get().findViewById(R.id.menu_gridview)).performItemClick(null, 2, 2);
		assertEquals(Activity.RESULT_OK, shadowOf(menu.get()).getResultCode());
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(menu.get()).getResultIntent());
		assertEquals("Chess", names());
	}
}
