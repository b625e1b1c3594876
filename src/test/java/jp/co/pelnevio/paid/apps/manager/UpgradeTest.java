/*
 * Writes a version 1 database by hand with two removals of one package, then opens it through
 * MyAppsDB to trigger the upgrade. It checks that the upgrade keeps only the latest row per
 * package.
 */
package jp.co.pelnevio.paid.apps.manager;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

public class UpgradeTest extends AppTest {

	/**
	 * Every time part except year is 0, so the year alone decides which row is latest.
	 */
	private static void uninstalled(SQLiteDatabase db, String name, String pkg, int year) {
		ContentValues values = new ContentValues();
		values.put("app_name", name);
		values.put("pkg_name", pkg);
		values.put("install_flg", "1");
		values.put("year", year);
		for (String part : new String[] { "month", "day", "hour", "minute", "second" }) {
			values.put(part, 0);
		}
		db.insert("uninstall", null, values);
	}

	@Test
	public void upgradeFromVersionOneKeepsTheLatestRemovalOfEachApp() throws Exception {
		app.getDatabasePath("MyApps.db").getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("MyApps.db"), null);
		// The tables are created with MyAppsDB's own onCreate on the raw file before rows are
		// inserted.
		new MyAppsDB(app).onCreate(old);
		uninstalled(old, "Notes 1", "com.example.notes", 2020);
		uninstalled(old, "Notes 2", "com.example.notes", 2022);
		uninstalled(old, "Chess", "com.example.chess", 2021);
		// Version 1 makes the next open through the helper run its upgrade.
		old.setVersion(1);
		old.close();

		MyAppsDB.getInstance(app).getWritableDatabase();
		// Three rows become two: Notes 2020 is dropped, while Notes 2022 and Chess are kept.
		waitFor(() -> rows("uninstall") == 2);
		Cursor c = MyAppsDB.getInstance(app).select_uninstall("com.example.notes");
		c.moveToFirst();
		assertEquals("Notes 2", c.getString(1));
		c.close();
	}
}
