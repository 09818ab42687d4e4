/*
 * Drives the feed-management screen with Robolectric against a local FeedServer. setUp serves and
 * adds two feeds, first and then second, which leaves second active. Each test opens the screen
 * the way the main screen's menu does, with TestSupport.ShadowStartIfNeeded installed as a shadow.
 * Tests check the rows and the checked row, adding, pasting, picking and deleting feeds, OPML
 * export and import, and the result the screen returns. The database is read back through a
 * separate DBHelper opened and closed for each check.
 */
package com.dravarel.SimpleRssDownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.ShadowStartIfNeeded.class)
public class RSSFeedManageTest {
	FeedServer server;
	String first, second;

	@Before
	public void setUp() throws Exception {
		server = new FeedServer();
		TestSupport.clearDownloads();
		// Each item array is {title, pubDate, enclosure path, link}; these items have no enclosure
		// and no link.
		first = server.putFeed("/first.xml", "First feed", new String[] {"One", "Mon, 01 Dec 2025 08:00:00 GMT", null, null});
		second = server.putFeed("/second.xml", "Second feed", new String[] {"Two", "Mon, 01 Dec 2025 08:00:00 GMT", null, null});
		TestSupport.addFeed(first);
		TestSupport.addFeed(second);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Opens the manage screen from the main screen's menu. */
	RSSFeedManage startManage() {
		SimpleRssDownloader main = TestSupport.startMain();
		shadowOf(main).clickMenuItem(SimpleRssDownloader._menu_idx_manage);
		// The menu click only records the intent; building the activity from it runs the manage
		// screen's create, start and resume.
		return Robolectric.buildActivity(RSSFeedManage.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	static List<String> rows(RSSFeedManage manage) {
		ListView list = manage.findViewById(R.id.list1);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) rows.add(list.getItemAtPosition(i).toString());
		return rows;
	}

	static String activeFeed() throws Exception {
		DBHelper dbh = new DBHelper(_Util._ApplicationContext, true);
		SQLiteDatabase db = dbh.getDb();
		try {
			return dbh.select_metadata_active_feed_URL(db);
		} finally {
			// Closed in finally so a failing read still releases the database.
			dbh.CloseDb(db);
		}
	}

	static String name(String url) {
		return url.replace("http://", "");
	}

	void longPressAndPick(RSSFeedManage manage, int position, int menuIndex) {
		ListView list = manage.findViewById(R.id.list1);
		// The long-click listener is called directly, with the position passed as both position
		// and id. Then the item at menuIndex is clicked in the latest dialog, which is the one the
		// listener showed.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(menuIndex);
		TestSupport.idle();
	}

	@Test
	public void listShowsStoredFeedsWithTheActiveOneChecked() {
		RSSFeedManage manage = startManage();

		// Each row is the feed title and its description. The served description wraps the title
		// in escaped <b> markup, which the row shows without tags.
		assertEquals(List.of("First feed, About First feed", "Second feed, About Second feed"), rows(manage));
		// Row 1 is checked because second, added last, is the active feed.
		assertEquals(1, ((ListView) manage.findViewById(R.id.list1)).getCheckedItemPosition());
	}

	@Test
	public void addStoresAServedFeedAndMakesItActive() throws Exception {
		String third = server.putFeed("/third.xml", "Third feed", new String[] {"Three", null, null, null});
		RSSFeedManage manage = startManage();
		EditText field = manage.findViewById(R.id.add_Feed_URL);

		field.setText(third);
		manage.findViewById(R.id.add_Add).performClick();

		assertEquals(name(third) + ": Feed added", ShadowToast.getTextOfLatestToast());
		assertEquals("", field.getText().toString());
		assertEquals("Third feed, About Third feed", rows(manage).get(2));
		// The added feed becomes row 2 and the checked, active one, and the field is emptied.
		assertEquals(2, ((ListView) manage.findViewById(R.id.list1)).getCheckedItemPosition());
		assertEquals(name(third), activeFeed());
	}

	@Test
	public void addRefusesEmptyDuplicateAndNonRssUrls() throws Exception {
		RSSFeedManage manage = startManage();
		EditText field = manage.findViewById(R.id.add_Feed_URL);

		field.setText("");
		manage.findViewById(R.id.add_Add).performClick();
		assertEquals("Please type a feed URL", ShadowToast.getTextOfLatestToast());

		field.setText(first);
		manage.findViewById(R.id.add_Add).performClick();
		assertEquals(name(first) + ": The feed is already in the list", ShadowToast.getTextOfLatestToast());

		String page = server.put("/page.html", "<html><body>not a feed</body></html>");
		field.setText(page);
		manage.findViewById(R.id.add_Add).performClick();
		assertEquals(name(page) + ": Not an RSS feed", ShadowToast.getTextOfLatestToast());
		// A URL refused as not RSS stays in the field, unlike an added one.
		assertEquals(page, field.getText().toString());

		assertEquals(2, rows(manage).size());
		// None of the three refused URLs was stored, and the active feed is still second.
		assertEquals(name(second), activeFeed());
	}

	@Test
	public void pasteFillsTheFieldFromTheClipboard() {
		RSSFeedManage manage = startManage();

		manage.findViewById(R.id.add_Paste).performClick();
		// Nothing has been put on the clipboard yet, so the first paste only shows a toast.
		assertEquals("The clipboard holds no text", ShadowToast.getTextOfLatestToast());

		((ClipboardManager) manage.getSystemService(Context.CLIPBOARD_SERVICE)).setText("http://feeds.example/rss");
		manage.findViewById(R.id.add_Paste).performClick();
		assertEquals("http://feeds.example/rss", ((EditText) manage.findViewById(R.id.add_Feed_URL)).getText().toString());
	}

	@Test
	public void tappingAFeedMakesItActiveAndReturns() throws Exception {
		RSSFeedManage manage = startManage();
		ListView list = manage.findViewById(R.id.list1);

		list.performItemClick(list.getChildAt(0), 0, 0);

		assertEquals(name(first), activeFeed());
		assertTrue(manage.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(manage).getResultCode());
		Intent result = shadowOf(manage).getResultIntent();
		// Row 0 is first, the feed stored first, whose ID the result carries as 1.
		assertEquals(1, result.getIntExtra("com.dravarel.SimpleRssDownloader._active_feed_ID", 0));
		assertTrue(result.hasExtra("com.dravarel.SimpleRssDownloader._display_feed_ID"));
	}

	@Test
	public void longPressCancelKeepsAndDeleteRemovesTheFeed() throws Exception {
		RSSFeedManage manage = startManage();

		// The long-press menu's items are Delete all, Delete and Cancel, in that order.
		longPressAndPick(manage, 1, 2); // Cancel
		assertEquals(2, rows(manage).size());

		longPressAndPick(manage, 1, 1); // Delete
		assertEquals(List.of("First feed, About First feed"), rows(manage));
		// Deleting the active second feed leaves first, the only one left, active.
		assertEquals(name(first), activeFeed());
		DBHelper dbh = new DBHelper(_Util._ApplicationContext, true);
		SQLiteDatabase db = dbh.getDb();
		// The deleted feed's title details are gone too ("0"), while first keeps its one row.
		assertEquals("0", dbh.get_Data_Detail(db, 2, "title")[0][0]);
		assertEquals("1", dbh.get_Data_Detail(db, 1, "title")[0][0]);
		dbh.CloseDb(db);
	}

	@Test
	public void longPressDeleteAllEmptiesTheList() throws Exception {
		RSSFeedManage manage = startManage();

		longPressAndPick(manage, 0, 0); // Delete all

		assertEquals(List.of(), rows(manage));
		// With no feeds left, the active feed reads as an empty string.
		assertEquals("", activeFeed());
	}

	@Test
	public void exportWritesEveryFeedAsOpml() throws Exception {
		RSSFeedManage manage = startManage();
		DBHelper dbh = new DBHelper(_Util._ApplicationContext, true);
		SQLiteDatabase db = dbh.getDb();
		// Added straight to the database so the export also holds an https feed.
		dbh._Add_New_URL(db, "https://secure.example/rss");
		dbh.CloseDb(db);

		manage.findViewById(R.id.add_Export).performClick();

		File opml = new File(TestSupport.DOWNLOAD, "SimpleRssDownloader.opml");
		String text = new String(Files.readAllBytes(opml.toPath()));
		assertTrue(text, text.contains("text=\"First feed\" xmlUrl=\"" + first + "\" type=\"rss\""));
		assertTrue(text, text.contains("text=\"Second feed\" xmlUrl=\"" + second + "\" type=\"rss\""));
		OPMLParser parser = new OPMLParser();
		parser.Parse(new FileInputStream(opml));
		assertTrue(parser._is_OPML);
		// Reading the export back yields the URLs in the order the feeds were stored.
		assertEquals(List.of(first, second, "https://secure.example/rss"), List.of(parser._Get_All_URLs(parser._ItemList)));
	}

	@Test
	public void importAddsTheRssOutlinesOfATappedFile() throws Exception {
		String third = server.putFeed("/third.xml", "Third feed", new String[] {"Three", null, null, null});
		// A .txt file in the same folder, which the test expects the import list to leave out.
		Files.write(new File(TestSupport.DOWNLOAD, "feedlist.txt").toPath(), first.getBytes());
		Files.write(new File(TestSupport.DOWNLOAD, "mine.opml").toPath(), ("<?xml version=\"1.0\"?>\n"
				+ "<opml version=\"1.1\"><head><title>Mine</title></head><body>\n"
				+ "<outline text=\"Third\" xmlUrl=\"" + third + "\" type=\"rss\"/>\n"
				+ "<outline text=\"First\" xmlUrl=\"" + first + "\" type=\"rss\"/>\n"
				+ "<outline text=\"Page\" xmlUrl=\"" + server.url("/page.html") + "\" type=\"link\"/>\n"
				+ "</body></opml>\n").getBytes());
		RSSFeedManage manage = startManage();
		manage.findViewById(R.id.add_Import).performClick();
		Intent started = shadowOf(manage).getNextStartedActivity();
		assertEquals(RSSImport.class.getName(), started.getComponent().getClassName());
		RSSImport rssImport = Robolectric.buildActivity(RSSImport.class, started).setup().get();
		ListView files = rssImport.findViewById(R.id.ImportFilelist);
		assertEquals(1, files.getCount());
		assertEquals("mine.opml", files.getItemAtPosition(0).toString());

		int toastsBefore = ShadowToast.shownToastCount();
		files.performItemClick(files.getChildAt(0), 0, 0);
		// The test waits for the closing summary toast before checking the others.
		TestSupport.waitFor(() -> "Feeds imported: ".equals(ShadowToast.getTextOfLatestToast()));

		assertTrue(ShadowToast.showedToast(third + ": Feed added"));
		assertTrue(ShadowToast.showedToast(first + ": The feed is already in the list"));
		// Three toasts in all: third added, first already stored, and the summary. The type="link"
		// outline brings none, and import toasts show the URL with its protocol as written in the
		// file.
		assertEquals(3, ShadowToast.shownToastCount() - toastsBefore);
		// The newly added third feed becomes the active one.
		assertEquals(name(third), activeFeed());
	}

	@Test
	public void importListsNothingWithoutTheDownloadFolder() {
		// File.delete removes a folder only when it is empty; finally remakes it so later tests
		// still have the download folder.
		TestSupport.DOWNLOAD.delete();
		try {
			RSSImport rssImport = Robolectric.buildActivity(RSSImport.class).setup().get();
			assertEquals(0, ((ListView) rssImport.findViewById(R.id.ImportFilelist)).getCount());
		} finally {
			TestSupport.DOWNLOAD.mkdirs();
		}
	}

	@Test
	public void doneReturnsTheResult() {
		RSSFeedManage manage = startManage();

		manage.findViewById(R.id.manage_done).performClick();

		assertTrue(manage.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(manage).getResultCode());
		// Done also returns RESULT_OK with the active feed's ID extra, even without a new pick.
		assertTrue(shadowOf(manage).getResultIntent().hasExtra("com.dravarel.SimpleRssDownloader._active_feed_ID"));
	}
}
