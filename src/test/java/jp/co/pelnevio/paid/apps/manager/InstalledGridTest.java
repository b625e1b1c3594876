/*
 * Builds the tab activity on its grid page and checks the apps it lists, the four and five column
 * modes, the sort dialog, and the tap and long-tap actions.
 */
package jp.co.pelnevio.paid.apps.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class InstalledGridTest extends AppTest {

	private MyAppsTabActivity activity;

	private GridView open() {
		activity = Robolectric.buildActivity(MyAppsTabActivity.class).setup().get();
		return (GridView) activity.findViewById(R.id.gridview);
	}

	/** The example apps' labels in grid order. */
	@SuppressWarnings("unchecked")
	private static List<String> labels(GridView grid) {
		// Keeps only com.example packages, so the grid's own entry for this app does not affect
		// the expected lists.
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			HashMap<String, Object> item = (HashMap<String, Object>) grid.getAdapter().getItem(i);
			if (item.get("pkg_name").toString().startsWith("com.example")) {
				labels.add(item.get("app_name").toString());
			}
		}
		return labels;
	}

	/**
	 * Finds the adapter position for a label and fails with that label if it is absent.
	 */
	private int position(GridView grid, String label) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (label.equals(((HashMap<?, ?>) grid.getAdapter().getItem(i)).get("app_name"))) {
				return i;
			}
		}
		throw new AssertionError(label);
	}

	@Test
	public void listsUserAppsWithTheirIcons() throws Exception {
		install("com.example.notes", "Notes", 0, 1);
		install("com.android.phone", "Phone", ApplicationInfo.FLAG_SYSTEM, 1);
		GridView grid = open();

		// Four columns is the starting layout.
		assertEquals(4, grid.getNumColumns());
		assertEquals(List.of("Notes"), labels(grid));
		// Two items for one example app: the system Phone app is not listed, and the other item's
		// package is outside com.example.
		assertEquals(2, grid.getAdapter().getCount());
		waitFor(() -> ImageCache.get("com.example.notes") != null);
		View item = grid.getAdapter().getView(position(grid, "Notes"), null, grid);
		assertEquals("Notes", ((TextView) item.findViewById(R.id.label)).getText().toString());
		assertEquals(ImageCache.get("com.example.notes"), ((ImageView) item.findViewById(R.id.icon)).getDrawable());
	}

	@Test
	public void menuSwitchesToFiveColumnsAndBack() throws Exception {
		GridView grid = open();
		Menu menu = menu(activity);
		// Item 0 switches to four columns and item 1 to five; only the one for the other mode is
		// visible.
		assertFalse(menu.findItem(0).isVisible());
		assertTrue(menu.findItem(1).isVisible());

		select(activity, 1);
		assertEquals(5, grid.getNumColumns());
		// The choice is saved as "five" under "grid", and the menu then offers item 0 to switch
		// back.
		assertEquals("five", prefs().getString("grid", null));
		assertTrue(menu(activity).findItem(0).isVisible());

		// The five-column item layout still has the icon view.
		assertEquals(R.id.icon, grid.getAdapter().getView(0, null, grid).findViewById(R.id.icon).getId());

		select(activity, 0);
		assertEquals(4, grid.getNumColumns());
		// Item 8 opens the settings activity.
		select(activity, 8);
		assertEquals(MyAppsPref.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void sortDialogOrdersByDateAndName() throws Exception {
		// The APK times are 1000, 3000 and 2000 seconds, so the default order, newest first, is
		// Weather, Chess, Notes.
		install("com.example.notes", "Notes", 0, 1000);
		install("com.example.weather", "Weather", 0, 3000);
		install("com.example.chess", "Chess", 0, 2000);
		GridView grid = open();
		assertEquals(List.of("Weather", "Chess", "Notes"), labels(grid));

		// Choice 0 is oldest first, 1 newest first, 2 name ascending and 3 name descending.
		String[] orders = { "Notes Chess Weather", "Weather Chess Notes", "Chess Notes Weather", "Weather Notes Chess" };
		for (int choice = 0; choice < 4; choice++) {
			select(activity, 2);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// The checked row is the saved "sort1" minus one, reading 2 when nothing is saved yet.
			// At the start that is row 1, newest first, which matches the starting order.
			assertEquals(prefs().getInt("sort1", 2) - 1, dialog.getListView().getCheckedItemPosition());
			shadowOf(dialog).clickOnItem(choice);
			assertEquals(choice + 1, prefs().getInt("sort1", 0));
			assertEquals(orders[choice], String.join(" ", labels(grid)));
		}
	}

	@Test
	public void tapOpensTheMenuAndLongTapLaunches() throws Exception {
		install("com.example.notes", "Notes", 0, 1);
		install("com.example.widget", "Widget", 0, 1);
		addLauncher("com.example.notes");
		GridView grid = open();

		// Handle 1 marks a request from the installed grid, and the tapped app's label and package
		// go with it.
		grid.performItemClick(null, position(grid, "Notes"), 0);
		Intent menu = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MenuDialog.class.getName(), menu.getComponent().getClassName());
		assertEquals(1, menu.getIntExtra("handle", 0));
		assertEquals("Notes", menu.getStringExtra("app_name"));
		assertEquals("com.example.notes", menu.getStringExtra("pkg_name"));

		// Notes has a launcher activity and starts; Widget has none, so a toast appears instead.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, position(grid, "Notes"), 0);
		assertEquals("com.example.notes", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, position(grid, "Widget"), 0);
		assertEquals("This app cannot be launched", ShadowToast.getTextOfLatestToast());
	}
}
