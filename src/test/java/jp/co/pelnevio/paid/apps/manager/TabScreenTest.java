/*
 * Launches the tabbed main screen and checks what setup derives from installed apps and stored
 * settings. It checks three titled pages, the start tab, the theme colours and the default folder
 * path. The first test also checks that the package table is seeded in the background, leaving out
 * system apps, and that a second launch adds no rows.
 */
package jp.co.pelnevio.paid.apps.manager;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TabScreenTest extends AppTest {

	@Test
	public void opensThreeTitledPagesAndSeedsThePackageTableOnce() throws Exception {
		install("com.example.notes", "Notes", 0, 1);
		// The system flag is what keeps Phone out of the package table.
		install("com.android.phone", "Phone", ApplicationInfo.FLAG_SYSTEM, 1);
		ViewPager pager = (ViewPager) Robolectric.buildActivity(MyAppsTabActivity.class).setup().get().findViewById(R.id.viewpager);

		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("Installed", pager.getAdapter().getPageTitle(0));
		assertEquals("Uninstalled", pager.getAdapter().getPageTitle(1));
		assertEquals("Bookmarks", pager.getAdapter().getPageTitle(2));
		assertEquals(0, pager.getCurrentItem());
		// With no external card folder, the default path written at launch is plain "MyApps".
		assertEquals("MyApps", prefs().getString("path", null));

		// this app and Notes; the system app is left out
		waitFor(() -> app.getSharedPreferences("myapps", Context.MODE_PRIVATE).getBoolean("Launched", false) && rows("pakage") == 2);
		assertEquals(1, MyAppsDB.getInstance(app).select_pakage("com.example.notes").getCount());

		Robolectric.buildActivity(MyAppsTabActivity.class).setup();
		// A fixed pause lets any repeated seeding run before the count is checked again; it must
		// still be 2.
		Thread.sleep(300);
		assertEquals(2, rows("pakage"));
	}

	@Test
	public void themeAndStartTabComeFromTheSettings() {
		// commit writes synchronously, so setup sees "bookmark" (page 2) and "spring" (the two
		// colours below).
		prefs().edit().putString("color", "spring").putString("view", "bookmark").commit();
		MyAppsTabActivity activity = Robolectric.buildActivity(MyAppsTabActivity.class).setup().get();

		assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
		assertEquals(0xffe6e7d9, ((ColorDrawable) activity.findViewById(R.id.linearLayout1).getBackground()).getColor());
		assertEquals(0xff76ae00, ((PagerTabStrip) activity.findViewById(R.id.pager_tab_strip)).getTabIndicatorColor());
	}

	@Test
	public void folderDefaultsBesideAnExternalCard() {
		// An ext_sd folder under external storage moves the default path to "ext_sd/MyApps".
		new File(Environment.getExternalStorageDirectory(), "ext_sd").mkdirs();
		Robolectric.buildActivity(MyAppsTabActivity.class).setup();

		assertEquals("ext_sd/MyApps", prefs().getString("path", null));
	}
}
