/*
 * Drives the main screen against feeds served by a local FeedServer. Tests cover start-up and the
 * EULA dialog, showing the active feed and its items, refresh, feeds that are not RSS or cannot be
 * reached, and opening items. They also cover the background task behind Download all and Download
 * latest with its per-row status, picking a feed in Manage feeds, the options menu, help and quit.
 * Enclosures land in folder, named from the server host by the same domain rule the item screen
 * uses. Each test gets its own server, stopped in tearDown, which also releases any stalled
 * response.
 */
package com.dravarel.SimpleRssDownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.ShadowStartIfNeeded.class)
public class SimpleRssDownloaderTest {
	static final String LATEST = "Tue, 02 Dec 2025 08:00:00 GMT";
	/**
	 * Only their order matters: LATEST is later than OLDER, and items sharing item 0's pubdate
	 * count as the latest.
	 */
	static final String OLDER = "Mon, 01 Dec 2025 08:00:00 GMT";

	FeedServer server;
	File folder;

	@Before
	public void setUp() throws Exception {
		server = new FeedServer();
		TestSupport.clearDownloads();
		folder = new File(TestSupport.DOWNLOAD, "0.1:" + server.server.getAddress().getPort());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** A feed of three items with enclosures; the first two share the latest pubdate. */
	SimpleRssDownloader startWithPodcast() throws Exception {
		// Three distinct sizes, so each saved file can be checked byte for byte against its own
		// enclosure.
		server.putBytes("/a.mp3", 3000);
		server.putBytes("/b.mp3", 2000);
		server.putBytes("/c.mp3", 1500);
		TestSupport.addFeed(server.putFeed("/podcast.xml", "Podcast",
				new String[] {"Episode 3", LATEST, "/a.mp3", null},
				new String[] {"Episode 2", LATEST, "/b.mp3", null},
				new String[] {"Episode 1", OLDER, "/c.mp3", null}));
		return TestSupport.startMain();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String rowNotify(SimpleRssDownloader main, int position) {
		View row = ((ListView) main.findViewById(R.id.itemlist)).getChildAt(position);
		// A row that is not laid out yet is null and reads as having no status.
		return row == null ? "" : ((TextView) row.findViewById(R.id.rowNotify)).getText().toString();
	}

	@Test
	public void startShowsTheActiveFeed() throws Exception {
		server.putBytes("/a.mp3", 3000);
		String url = server.putFeed("/feed.xml", "Local News",
				new String[] {"First story", LATEST, "/a.mp3", null},
				new String[] {"Second story", OLDER, null, "http://feeds.example/2"});
		// The first feed stored gets 1 from addFeed.
		assertEquals(1, TestSupport.addFeed(url));

		SimpleRssDownloader main = TestSupport.startMain();

		// Start-up is expected to leave the EULA accepted in preferences named after the activity
		// class.
		assertTrue(main.getSharedPreferences("eula." + SimpleRssDownloader.class.getName(), 0)
				.getBoolean("eula.accepted." + SimpleRssDownloader.class.getName(), false));
		assertEquals("SimpleRssDownloader Alpha r.689", main.getTitle().toString());
		// The feed title is shown with a trailing space, and the date below it is the channel's
		// own pubDate rather than an item's.
		assertEquals("Local News ", text(main, R.id.feedtitle));
		assertEquals("Mon, 01 Dec 2025 08:00:00 GMT", text(main, R.id.feedpubdate));
		ListView list = main.findViewById(R.id.itemlist);
		assertEquals(2, list.getCount());
		assertEquals("First story", list.getItemAtPosition(0));
		assertEquals("Second story", list.getItemAtPosition(1));
		// The advertising banner stays hidden.
		assertEquals(View.GONE, main.findViewById(R.id.advertising_banner_view).getVisibility());
	}

	@Test
	public void refusingOrDismissingTheEulaFinishes() {
		SimpleRssDownloader main = Robolectric.buildActivity(SimpleRssDownloader.class).setup().get();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The negative button and cancelling the dialog both finish the activity once the main
		// looper has run the queued work.
		assertTrue(main.isFinishing());

		main = Robolectric.buildActivity(SimpleRssDownloader.class).setup().get();
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void refreshShowsTheFeedAgain() throws Exception {
		SimpleRssDownloader main = startWithPodcast();
		// The same path now serves a one-item feed, so the refresh must fetch again rather than
		// reuse the first list.
		server.putFeed("/podcast.xml", "Podcast", new String[] {"Episode 4", LATEST, null, null});

		shadowOf(main).clickMenuItem(SimpleRssDownloader._menu_idx_refresh);

		ListView list = main.findViewById(R.id.itemlist);
		assertEquals(1, list.getCount());
		assertEquals("Episode 4", list.getItemAtPosition(0));
	}

	@Test
	public void aFeedThatIsNotRssShowsNotRss() throws Exception {
		SimpleRssDownloader main = startWithPodcast();
		server.put("/podcast.xml", "<html><body>moved</body></html>");

		shadowOf(main).clickMenuItem(SimpleRssDownloader._menu_idx_refresh);

		assertEquals("Not an RSS feed: 127.0.0.1:" + server.server.getAddress().getPort() + "/podcast.xml",
				text(main, R.id.feedtitle));

		shadowOf(main).clickMenuItem(SimpleRssDownloader._menu_idx_all);
		// Download all starts no task for a feed that failed to parse, so _BackG stays null.
		assertNull(main._BackG);
	}

	@Test
	public void anUnreachableFeedShowsItCouldNotBeReadAndDownloadsNothing() throws Exception {
		TestSupport.addFeed(server.putFeed("/feed.xml", "Gone", new String[] {"One", LATEST, null, null}));
		String noItems = "No items in 127.0.0.1:" + server.server.getAddress().getPort() + "/feed.xml";
		// The server stops after the feed is stored, so loading it at start-up fails and the title
		// reports no items.
		server.stop();

		SimpleRssDownloader main = TestSupport.startMain();
		assertEquals(noItems, text(main, R.id.feedtitle));

		shadowOf(main).clickMenuItem(SimpleRssDownloader._menu_idx_all);
		// Neither Download all nor a refresh gets past the unreachable feed.
		assertNull(main._BackG);
		shadowOf(main).clickMenuItem(SimpleRssDownloader._menu_idx_refresh);
		assertEquals(noItems, text(main, R.id.feedtitle));
	}

	@Test
	public void anItemWithoutATitleKeepsItsRow() throws Exception {
		TestSupport.addFeed(server.putFeed("/feed.xml", "Untitled",
				new String[] {"One", LATEST, null, null},
				new String[] {null, LATEST, null, "http://feeds.example/2"},
				new String[] {"Three", LATEST, null, null}));
		SimpleRssDownloader main = TestSupport.startMain();
		ListView list = main.findViewById(R.id.itemlist);
		assertEquals(3, list.getCount());

		// The untitled item still takes row 1, so row 2 opens "Three" rather than a shifted item.
		list.performItemClick(list.getChildAt(2), 2, 2);

		assertEquals("Three", shadowOf(main).getNextStartedActivity().getBundleExtra(Intent.EXTRA_INTENT).getString("title"));
	}

	@Test
	public void tappingAnItemOpensItsDetails() throws Exception {
		SimpleRssDownloader main = startWithPodcast();
		ListView list = main.findViewById(R.id.itemlist);

		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));

		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(RSSItemView.class.getName(), started.getComponent().getClassName());
		// The item's fields travel in a bundle under Intent.EXTRA_INTENT, together with the feed's
		// URL, link and title.
		Bundle b = started.getBundleExtra(Intent.EXTRA_INTENT);
		assertEquals("Episode 2", b.getString("title"));
		assertEquals(LATEST, b.getString("pubdate"));
		assertEquals(server.url("/b.mp3"), b.getString("enclosure_url"));
		assertEquals("2000", b.getString("enclosure_len"));
		assertEquals("Text of Episode 2", b.getString("description"));
		// The feed URL comes back in its normalized form, with protocol and trailing slash.
		assertEquals(server.url("/podcast.xml/"), b.getString("feed_URL"));
		assertEquals("http://feeds.example/", b.getString("feed_link"));
		assertEquals("Podcast", b.getString("feed_title"));
	}

	@Test
	public void downloadAllSavesEveryEnclosure() throws Exception {
		SimpleRssDownloader main = startWithPodcast();

		shadowOf(main).clickMenuItem(SimpleRssDownloader._menu_idx_all);
		// The task runs off the main thread, so the test polls until its status is FINISHED.
		TestSupport.waitFor(() -> main._BackG.getStatus() == AsyncTask.Status.FINISHED);

		for (String name : new String[] {"a.mp3", "b.mp3", "c.mp3"}) {
			assertArrayEquals(name, server.files.get("/" + name), Files.readAllBytes(new File(folder, name).toPath()));
		}
		// Row status is awaited on its own, apart from the task's end, before the rows are read.
		TestSupport.waitFor(() -> rowNotify(main, 2).equals("Open"));
		assertEquals("Open", rowNotify(main, 0));
		assertEquals("Open", rowNotify(main, 1));
		View row = ((ListView) main.findViewById(R.id.itemlist)).getChildAt(0);
		// The 3000-byte enclosure shows as "3.0 k" under the row icon.
		assertEquals("3.0 k", ((TextView) row.findViewById(R.id.rowIconCaption)).getText().toString());
	}

	@Test
	public void aMissingEnclosureIsNotSaved() throws Exception {
		SimpleRssDownloader main = startWithPodcast();
		// Now b.mp3 answers 404: that item is skipped with no file and no row status, and the next
		// one still downloads.
		server.files.remove("/b.mp3");

		shadowOf(main).clickMenuItem(SimpleRssDownloader._menu_idx_all);
		TestSupport.waitFor(() -> main._BackG.getStatus() == AsyncTask.Status.FINISHED);

		assertTrue(new File(folder, "c.mp3").exists());
		assertFalse(new File(folder, "b.mp3").exists());
		assertEquals("", rowNotify(main, 1));
	}

	@Test
	public void downloadLatestSavesOnlyTheItemsOfItemZerosDate() throws Exception {
		SimpleRssDownloader main = startWithPodcast();

		// Download latest takes only items whose pubdate equals item 0's: Episodes 3 and 2 share
		// LATEST, and Episode 1 is older.
		shadowOf(main).clickMenuItem(SimpleRssDownloader._menu_idx_allDT);
		TestSupport.waitFor(() -> main._BackG.getStatus() == AsyncTask.Status.FINISHED);

		assertTrue(new File(folder, "a.mp3").exists());
		assertTrue(new File(folder, "b.mp3").exists());
		assertFalse(new File(folder, "c.mp3").exists());
	}

	@Test
	public void downloadWithoutAPubdateOnItemZeroOnlyWarns() throws Exception {
		server.putBytes("/a.mp3", 3000);
		TestSupport.addFeed(server.putFeed("/feed.xml", "Undated",
				new String[] {"No date", null, "/a.mp3", null},
				new String[] {"Dated", LATEST, "/a.mp3", null}));
		SimpleRssDownloader main = TestSupport.startMain();

		shadowOf(main).clickMenuItem(SimpleRssDownloader._menu_idx_all);

		// With no pubdate on item 0, even Download all only shows a toast, starts no task and
		// makes no folder.
		assertEquals(main.getString(R.string._DL_no_pubdate), ShadowToast.getTextOfLatestToast());
		assertNull(main._BackG);
		assertFalse(folder.exists());
	}

	@Test
	public void tappingAFinishedRowOpensItsFile() throws Exception {
		SimpleRssDownloader main = startWithPodcast();
		shadowOf(main).clickMenuItem(SimpleRssDownloader._menu_idx_all);
		TestSupport.waitFor(() -> rowNotify(main, 1).equals("Open"));

		((ListView) main.findViewById(R.id.itemlist)).getChildAt(1).performClick();

		// A tap on a row whose status reads Open views the saved file.
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(new File(folder, "b.mp3")), view.getData());
	}

	@Test
	public void aFeedPickedInManageFeedsIsShown() throws Exception {
		TestSupport.addFeed(server.putFeed("/first.xml", "First feed", new String[] {"One", LATEST, null, null}));
		// The podcast is added last, so it is the active feed at start and First feed is row 0 of
		// the manage list.
		SimpleRssDownloader main = startWithPodcast();
		assertEquals("Podcast ", text(main, R.id.feedtitle));

		shadowOf(main).clickMenuItem(SimpleRssDownloader._menu_idx_manage);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(RSSFeedManage.class.getName(), started.getComponent().getClassName());
		RSSFeedManage manage = Robolectric.buildActivity(RSSFeedManage.class, started).setup().get();
		ListView feeds = manage.findViewById(R.id.list1);
		feeds.performItemClick(feeds.getChildAt(0), 0, 0);
		assertTrue(manage.isFinishing());
		// The manage screen's result is handed to the main screen as onActivityResult would
		// receive it, which switches the display to First feed.
		shadowOf(main).receiveResult(started, shadowOf(manage).getResultCode(), shadowOf(manage).getResultIntent());

		assertEquals("First feed ", text(main, R.id.feedtitle));
		assertEquals("One", ((ListView) main.findViewById(R.id.itemlist)).getItemAtPosition(0));
	}

	@Test
	public void theMenuHasNoDebugItemsWithoutADebugger() throws Exception {
		SimpleRssDownloader main = startWithPodcast();
		RoboMenu menu = new RoboMenu(main);

		main.onCreateOptionsMenu(menu);

		// Six items, and no dump item without a debugger attached.
		assertEquals(6, menu.size());
		assertNull(menu.findItem(SimpleRssDownloader._menu_idx_dump));
		assertEquals("Download latest", menu.findItem(SimpleRssDownloader._menu_idx_allDT).getTitle());
	}

	@Test
	public void helpOpensTheHelpPage() throws Exception {
		SimpleRssDownloader main = startWithPodcast();

		shadowOf(main).clickMenuItem(SimpleRssDownloader._menu_idx_help);

		Intent help = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		// Help opens a fixed page in a viewer.
		assertEquals(Uri.parse("http://www.rss-help.example/android"), help.getData());
	}

	@Test
	public void quitCancelsTheDownloadAndFinishes() throws Exception {
		SimpleRssDownloader main = startWithPodcast();
		CountDownLatch stall = new CountDownLatch(1);
		server.stalled.put("/a.mp3", stall);
		shadowOf(main).clickMenuItem(SimpleRssDownloader._menu_idx_all);
		// Wait until the first download has begun: a.mp3 has bytes on disk or its row has a
		// status.
		TestSupport.waitFor(() -> new File(folder, "a.mp3").length() > 0 || rowNotify(main, 0).length() > 0);
		AsyncTask running = main._BackG;
		shadowOf(main).clickMenuItem(SimpleRssDownloader._menu_idx_all);
		// A second Download all while the task runs starts no new one.
		assertSame(running, main._BackG);

		// Quit is pressed while a.mp3 is held after its first kilobyte. Opening the latch
		// afterwards lets the stalled read return, so the task can finish as cancelled without
		// reaching b.mp3.
		shadowOf(main).clickMenuItem(SimpleRssDownloader._menu_idx_quit);
		stall.countDown();
		TestSupport.waitFor(() -> main._BackG.getStatus() == AsyncTask.Status.FINISHED);

		assertTrue(main.isFinishing());
		assertTrue(main._BackG.isCancelled());
		assertFalse(new File(folder, "b.mp3").exists());
	}
}
