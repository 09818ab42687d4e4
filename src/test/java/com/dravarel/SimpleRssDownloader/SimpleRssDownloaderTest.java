package com.dravarel.SimpleRssDownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimpleRssDownloaderTest {
	FeedServer server;

	@Before
	public void setUp() throws Exception {
		server = new FeedServer();
		TestSupport.clearDownloads();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void startShowsTheActiveFeed() throws Exception {
		server.putBytes("/a.mp3", 3000);
		String url = server.putFeed("/feed.xml", "Local News",
				new String[] {"First story", "Tue, 02 Dec 2025 08:00:00 GMT", "/a.mp3", null},
				new String[] {"Second story", "Mon, 01 Dec 2025 08:00:00 GMT", null, "http://feeds.example/2"});
		assertEquals(1, TestSupport.addFeed(url));

		SimpleRssDownloader main = TestSupport.startMain();

		assertTrue(main.getSharedPreferences("eula." + SimpleRssDownloader.class.getName(), 0)
				.getBoolean("eula.accepted." + SimpleRssDownloader.class.getName(), false));
		assertEquals("SimpleRssDownloader Alpha r.689", main.getTitle().toString());
		assertEquals("Local News ", ((TextView) main.findViewById(R.id.feedtitle)).getText().toString());
		assertEquals("Mon, 01 Dec 2025 08:00:00 GMT", ((TextView) main.findViewById(R.id.feedpubdate)).getText().toString());
		ListView list = main.findViewById(R.id.itemlist);
		assertEquals("First story", list.getItemAtPosition(0));
		assertEquals("Second story", list.getItemAtPosition(1));
		assertEquals(View.GONE, main.findViewById(R.id.advertising_banner_view).getVisibility());
	}
}
