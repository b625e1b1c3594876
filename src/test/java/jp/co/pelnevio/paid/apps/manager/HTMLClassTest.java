/*
 * Feeds HTMLClass.getHTML the URL of a saved store page. It expects the title and the icon address
 * back, and null for any other key, for a file with neither, or for a file that does not exist.
 */
package jp.co.pelnevio.paid.apps.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HTMLClassTest extends AppTest {

	/**
	 * Returns a file: URL of a test resource under web/.
	 */
	private static String saved(String name) {
		return HTMLClassTest.class.getResource("/web/" + name).toString();
	}

	@Test
	public void readsTheTitleAndIconAddressOfASavedStorePage() {
		String page = saved("play.google.com/store/apps/details_id=com.example.notes");
		HTMLClass html = new HTMLClass();
		assertEquals("Notes", html.getHTML(page, "title"));
		assertEquals("https://icons.example/notes", html.getHTML(page, "icon"));
		assertNull(html.getHTML(page, "other"));
	}

	@Test
	public void answersNullForAPageWithoutThemOrNoPage() {
		HTMLClass html = new HTMLClass();
		// A resource that is not a store page.
		String page = HTMLClassTest.class.getResource("/robolectric.properties").toString();
		assertNull(html.getHTML(page, "title"));
		assertNull(html.getHTML(page, "icon"));
		assertNull(html.getHTML(page + ".missing", "title"));
	}
}
