/*
 * Tests the share-target screen under Robolectric. Each share builds a plain-text send intent,
 * checks that it resolves to SharedActivity, launches it, and waits for the progress dialog to
 * close before reading the title, package and link fields. One test saves the result as a bookmark
 * and reads the row back from the database. Other tests cover the subject fallback in two locales,
 * the toast shown when no name is found, and shares that have no text.
 */
package jp.co.pelnevio.paid.apps.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ShareTest extends AppTest {

	/**
	 * Store link prefix; tests append a package id, so the expected link is this plus the id, e.g.
	 * STORE + "com.example.notes".
	 */
	private static final String STORE = "https://play.google.com/store/apps/details?id=";

	/** Shares text as another app would, to the activity that the manifest gives for it, and waits for the title look-up. */
	private SharedActivity share(String text, String subject) throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
		if (subject != null) {
			send.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		// Fails early if the manifest no longer routes a plain-text send to SharedActivity first.
		assertEquals(SharedActivity.class.getName(), pm.queryIntentActivities(send, 0).get(0).activityInfo.name);
		SharedActivity activity = Robolectric.buildActivity(SharedActivity.class, send).setup().get();
		// The dialog is captured before waiting so the lambda polls that one dialog, not any later
		// one.
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
		return activity;
	}

	/**
	 * Throws ClassCastException if the id is not a TextView.
	 */
	private static String text(SharedActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void bookmarksASharedStoreLinkWithTheTitleFromItsPage() throws Exception {
		// The link sits after other words, and the expected title "Notes" differs from the subject
		// "Notes app".
		SharedActivity activity = share("Have a look: " + STORE + "com.example.notes", "Notes app");
		assertEquals("Notes", text(activity, R.id.txt01));
		assertEquals("com.example.notes", text(activity, R.id.txt02));
		assertEquals(STORE + "com.example.notes", text(activity, R.id.txt03));

		activity.findViewById(R.id.btn01).performClick();
		assertEquals("Bookmarked", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		// Columns 1 to 3 of the first bookmark hold name, package and link, joined with spaces for
		// one comparison.
		Cursor c = MyAppsDB.getInstance(app).select_bookmark(1);
		assertTrue(c.moveToFirst());
		assertEquals("Notes com.example.notes " + STORE + "com.example.notes", c.getString(1) + " " + c.getString(2) + " " + c.getString(3));
		c.close();
	}

	@Test
	public void withoutAPageTheSubjectIsTrimmedAsTheLocaleWrites() throws Exception {
		assertEquals("Chess", text(share(STORE + "com.example.chess", "Check out \"Chess\""), R.id.txt01));
		Locale locale = Locale.getDefault();
		try {
			// Switches the default locale for the Japanese quote form; the finally block restores
			// it for later tests.
			Locale.setDefault(Locale.JAPAN);
			assertEquals("チェス", text(share(STORE + "com.example.chess", "「チェス」をチェック"), R.id.txt01));
			// Without the locale's brackets, the Japanese-locale subject yields an empty title.
			assertEquals("", text(share(STORE + "com.example.chess", "Chess"), R.id.txt01));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void noTitleAndNoSubjectShowsItsToast() throws Exception {
		share(STORE + "com.example.chess", null);
		assertEquals("No app name was found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aShareWithoutTextOpensWithEmptyFields() {
		// Neither intent has text or a type and both skip share(), so there is no manifest check
		// or dialog wait, and the package field stays empty.
		for (Intent send : new Intent[] { new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_SUBJECT, "Chess"), new Intent(Intent.ACTION_SEND) }) {
			assertEquals("", text(Robolectric.buildActivity(SharedActivity.class, send).setup().get(), R.id.txt02));
		}
	}
}
