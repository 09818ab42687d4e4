/*
 * Drives the item screen, opened as the main screen opens it for a tapped row, against a locally
 * served podcast feed of two items. The first is an episode with a 5000-byte enclosure and a link;
 * the second is a notice with neither. Tests check the details shown, saving the enclosure to the
 * shown path, the messages for write and download failures, and opening the saved file or the item
 * URI. They also cover Back during a stalled download, the read timeout, and the WiFi button shown
 * only while logging. tearDown puts back the static logging flag and timeout that some tests
 * change.
 */
package com.dravarel.SimpleRssDownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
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

@RunWith(RobolectricTestRunner.class)
public class RSSItemViewTest {
	FeedServer server;
	File saved;

	@Before
	public void setUp() throws Exception {
		server = new FeedServer();
		TestSupport.clearDownloads();
		server.putBytes("/show.mp3", 5000);
		TestSupport.addFeed(server.putFeed("/podcast.xml", "Podcast",
				new String[] {"Episode 2", "Tue, 02 Dec 2025 08:00:00 GMT", "/show.mp3", "http://feeds.example/2"},
				new String[] {"Notice", "Mon, 01 Dec 2025 08:00:00 GMT", null, null}));
		saved = new File(TestSupport.DOWNLOAD, "0.1:" + server.server.getAddress().getPort() + "/show.mp3");
	}

	@After
	public void tearDown() {
		RSSDebug._Log_I_On = false;
		RSSDownloadCore._Timeout_ms = 30000;
		server.stop();
	}

	/** Opens the item screen with the intent the main screen builds for a tapped item. */
	static RSSItemView openItem(int position) {
		SimpleRssDownloader main = TestSupport.startMain();
		ListView list = main.findViewById(R.id.itemlist);
		// The main screen starts RSSItemView with the tapped item's intent, which the next started
		// activity returns.
		list.performItemClick(list.getChildAt(position), position, position);
		return Robolectric.buildActivity(RSSItemView.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	static String text(RSSItemView item, int id) {
		return ((TextView) item.findViewById(id)).getText().toString();
	}

	static void download(RSSItemView item) throws InterruptedException {
		item.findViewById(R.id.Download_button).performClick();
		// The Open button turns enabled when the download task ends, after success or failure
		// alike, so the failure tests wait on it too.
		TestSupport.waitFor(() -> item.findViewById(R.id.Open_button).isEnabled());
	}

	@Test
	public void detailsShowTheItem() {
		RSSItemView item = openItem(0);

		assertEquals("Podcast", text(item, R.id.detail_feed_title));
		// 754 seconds of itunes:duration show as 12:34 (12 × 60 + 34), and the enclosure length
		// 5000 shows as "5,000 bytes".
		assertEquals("Episode 2\n\nText of Episode 2\n12:34 audio/mpeg 5,000 bytes", text(item, R.id.mystory));
		assertEquals(server.url("/show.mp3"), text(item, R.id.enclosure_url));
		assertEquals("5000", text(item, R.id.enclosure_len));
		assertEquals(saved.getPath(), text(item, R.id.uiFileDestination));
		assertFalse(item.findViewById(R.id.Open_button).isEnabled());
	}

	@Test
	public void anItemWithoutLinkOrEnclosureCannotBeDownloaded() {
		RSSItemView item = openItem(1);

		assertEquals("This item has neither a link nor an enclosure", text(item, R.id.uiMessage));
		// With nothing to download, the Download button gets no click listener at all.
		assertNull(shadowOf((View) item.findViewById(R.id.Download_button)).getOnClickListener());
	}

	@Test
	public void downloadSavesTheFileAndReportsTheEnd() throws Exception {
		RSSItemView item = openItem(0);

		download(item);

		assertArrayEquals(server.files.get("/show.mp3"), Files.readAllBytes(saved.toPath()));
		assertEquals("Download finished", text(item, R.id.uiMessage2));
		ProgressBar bar = item.findViewById(R.id.ProgressBar01);
		assertEquals(bar.getMax(), bar.getProgress());
		assertEquals("Back", text(item, R.id.Back_button));
	}

	@Test
	public void downloadFailuresAreReported() throws Exception {
		RSSItemView item = openItem(0);
		// A folder at the file's path makes opening the output stream fail, which the screen
		// reports as a write error.
		saved.mkdirs(); // a folder where the file should go
		download(item);
		assertTrue(text(item, R.id.uiMessage2), text(item, R.id.uiMessage2).startsWith("Can not write the file to the SD card."));

		saved.delete();
		// With the path removed, FeedServer answers 404, which _Check_Status turns into an
		// HttpResponseException, and no file is left.
		server.files.remove("/show.mp3"); // the server answers 404 Not Found
		item = openItem(0);
		download(item);
		assertTrue(text(item, R.id.uiMessage2), text(item, R.id.uiMessage2).startsWith("Can not download."));
		assertFalse(saved.exists());

		item = openItem(0);
		// Stopping the server makes the connection itself fail.
		server.stop();
		download(item);
		assertTrue(text(item, R.id.uiMessage2), text(item, R.id.uiMessage2).startsWith("Can not download."));
		assertFalse(saved.exists());
	}

	@Test
	public void openViewsTheSavedFile() throws Exception {
		RSSItemView item = openItem(0);
		download(item);

		item.findViewById(R.id.Open_button).performClick();

		Intent view = shadowOf(item).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(saved), view.getData());
	}

	@Test
	public void defaultViewsTheItemUri() {
		RSSItemView item = openItem(0);

		item.findViewById(R.id.Default_button).performClick();

		Intent view = shadowOf(item).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(server.url("/show.mp3")), view.getData());
	}

	@Test
	public void backStopsARunningDownloadAndFinishes() throws Exception {
		CountDownLatch stall = new CountDownLatch(1);
		server.stalled.put("/show.mp3", stall);
		RSSItemView item = openItem(0);
		item.findViewById(R.id.Download_button).performClick();
		TestSupport.waitFor(() -> text(item, R.id.uiMessage).startsWith("Downloading"));

		item.findViewById(R.id.Back_button).performClick();
		// Back comes while the server holds the body after its first 1024 bytes. Opening the latch
		// afterwards lets the stalled read return so the task can end, and the saved file stays
		// short of the full 5000 bytes.
		stall.countDown();
		TestSupport.waitFor(() -> item.findViewById(R.id.Open_button).isEnabled());

		assertTrue(item.isFinishing());
		assertTrue(saved.length() < 5000);
	}

	@Test
	public void aStalledDownloadEndsAtTheReadTimeout() throws Exception {
		// A 1000 ms read timeout with a latch that is never opened: the first 1024 bytes arrive,
		// the next read times out, and the partial file keeps exactly those bytes.
		RSSDownloadCore._Timeout_ms = 1000;
		server.stalled.put("/show.mp3", new CountDownLatch(1));
		RSSItemView item = openItem(0);

		download(item);

		assertTrue(text(item, R.id.uiMessage2), text(item, R.id.uiMessage2).startsWith("Can not download."));
		assertEquals(1024, saved.length());
	}

	@Test
	public void wifiButtonShowsWhileLoggingAndToggles() {
		RSSItemView item = openItem(0);
		// The WiFi toggle is hidden unless RSSDebug._Log_I_On is set before the screen opens.
		assertEquals(View.GONE, item.findViewById(R.id.ButToggleWifi).getVisibility());

		RSSDebug._Log_I_On = true;
		item = openItem(0);
		Button wifi = item.findViewById(R.id.ButToggleWifi);
		WifiManager manager = (WifiManager) item.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		assertEquals(View.VISIBLE, wifi.getVisibility());
		boolean was = manager.isWifiEnabled();

		wifi.performClick();
		assertEquals(!was, manager.isWifiEnabled());
		// The button turns red after a click that switches WiFi off, and green after one that
		// switches it on.
		assertEquals(was ? Color.RED : Color.GREEN, ((ColorDrawable) wifi.getBackground()).getColor());

		wifi.performClick();
		assertEquals(was, manager.isWifiEnabled());
		assertEquals(was ? Color.GREEN : Color.RED, ((ColorDrawable) wifi.getBackground()).getColor());
	}
}
