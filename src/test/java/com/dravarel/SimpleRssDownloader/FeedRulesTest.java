/*
 * Checks, under Robolectric, the rules the screens rest on: URL normalizing, choosing what to
 * download and where to save it, short forms of durations and sizes, RSS and OPML parsing, and the
 * feed database. setUp gives _Util the application context and calls TestSupport.clearDownloads
 * before each test. The database tests open a DBHelper on that context and close it at the end.
 * The add-feed test serves its feed from a local FeedServer.
 */
package com.dravarel.SimpleRssDownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the screens' jobs rest on: URLs, download choices and paths, parsing and storage. */
@RunWith(RobolectricTestRunner.class)
public class FeedRulesTest {

	@Before
	public void setUp() {
		_Util._ApplicationContext = RuntimeEnvironment.getApplication();
		TestSupport.clearDownloads();
	}

	@Test
	public void urlsAreNormalizedWithOrWithoutProtocolAndSlash() throws Exception {
		assertEquals("example.com/feed", _Util._URL_Normalize("http://example.com/feed/", false, false));
		assertEquals("http://example.com/feed/", _Util._URL_Normalize("example.com/feed", true, true));
		assertEquals("http://example.com:8080/feed?id=1", _Util._URL_Normalize(" example.com:8080/feed?id=1", true, false));
		assertEquals("http:", _Util._URL_Normalize("", false, false));
		assertEquals("https://example.com/feed/", _Util._URL_Normalize("https://example.com/feed", true, true));
		assertEquals("https://example.com/feed", _Util._URL_Normalize("https://example.com/feed/", false, false));
	}

	@Test
	public void downloadsPreferTheEnclosureOverTheLink() {
		assertEquals("http://a.example/x.mp3", RSSDownloadCore._calc_URI_String("http://a.example/page", "http://a.example/x.mp3"));
		// An empty enclosure URL falls back to the link, and with both null _calc_URI_String
		// returns an empty string.
		assertEquals("http://a.example/page", RSSDownloadCore._calc_URI_String("http://a.example/page", ""));
		assertEquals("", RSSDownloadCore._calc_URI_String(null, null));

		assertEquals("http://a.example/x.mp3", RSSDownloadCore._Calc_Download_URI("http://a.example/x.mp3", "10", "http://a.example/page"));
		assertEquals("http://a.example/page", RSSDownloadCore._Calc_Download_URI("", "", "http://a.example/page"));
		assertEquals(10L, RSSDownloadCore._Calc_Download_Length("http://a.example/x.mp3", "10"));
		// An empty length makes Long.parseLong throw, which _Calc_Download_Length catches, leaving
		// -1. An empty enclosure URL skips the parse, so even "10" gives -1.
		assertTrue(RSSDownloadCore._Calc_Download_Length("http://a.example/x.mp3", "") < 0);
		assertTrue(RSSDownloadCore._Calc_Download_Length("", "10") < 0);

		assertEquals(4000L, _Util._Calc_final_download_length(4000, 5000));
		// With the first length unknown (-1), the test expects one percent of the second: 5000 /
		// 100 = 50.
		assertEquals(50L, _Util._Calc_1_Pcnt(-1, 5000));
	}

	@Test
	public void downloadPathIsTheFeedDomainAndTheEnclosureNameOrTheTitle() throws Exception {
		assertEquals("/sdcard/download/npr.org/a_b.mp3", RSSDownloadCore._calc_FileFull(
				"http://www.npr.org/rss/podcast.php", "http://media.npr.org/a b.mp3", "Feed", null, null, null));
		// Without a URI the name comes from the title: "My Feed!" has its space and "!" turned
		// into underscores and gains ".html".
		assertEquals("/sdcard/download/npr.org/My_Feed_.html", RSSDownloadCore._calc_FileFull(
				"http://www.npr.org/rss/podcast.php", "", "My Feed!", null, null, null));
		// With no feed URL the domain comes from the item link: "news.example.org" keeps its last
		// two labels, "example.org", and the feed link is not used.
		assertEquals("/sdcard/download/example.org/x.mp3", RSSDownloadCore._calc_FileFull(
				"", "http://cdn.example/x.mp3", "Feed", "http://news.example.org/item", "http://other.example/", null));
		assertEquals("", _Util._Get_uri_DomainName("http://localhost:8080/feed"));
	}

	@Test
	public void durationsAndSizesAreShortened() {
		assertEquals("01:02:03", _Util._Seconds_to_hhmmss("3723"));
		assertEquals("00:00", _Util._Seconds_to_hhmmss("soon"));
		assertEquals("2.5 M", _Util._Abbrev_Number(2500000));
		assertEquals("999.0", _Util._Abbrev_Number(999));
	}

	@Test
	public void theParserKeepsChannelAndItemFieldsApart() throws Exception {
		RSSParser parser = new RSSParser();
		parser.Parse(new ByteArrayInputStream(("<rss version=\"2.0\"><channel><title>Chan</title>"
				+ "<item><title>T1</title><pubDate>P1</pubDate>"
				+ "<enclosure url=\"http://a.example/1.mp3\" length=\"10\" type=\"audio/mpeg\"/></item>"
				+ "<item><title>T2</title></item></channel></rss>").getBytes()), new URL("http://a.example/rss"));

		// Channel fields go to _FeedData, with feed_URL being the URL handed to Parse. Each item
		// becomes its own map in _ItemList under lowercase keys, and the enclosure's attributes
		// split into enclosure_url, enclosure_len and enclosure_typ.
		assertEquals("true", parser._FeedData.get("_is_rss"));
		assertEquals("Chan", parser._FeedData.get("Title"));
		assertEquals("http://a.example/rss", parser._FeedData.get("feed_URL"));
		assertEquals(List.of("T1", "T2"), parser._Get_All_Titles());
		SortedMap<String, String> first = parser._ItemList.get(0);
		assertEquals("P1", first.get("pubdate"));
		assertEquals("http://a.example/1.mp3", first.get("enclosure_url"));
		assertEquals("10", first.get("enclosure_len"));
		assertEquals("audio/mpeg", first.get("enclosure_typ"));

		RSSParser atom = new RSSParser();
		atom.Parse(new ByteArrayInputStream("<feed><title>Atom</title></feed>".getBytes()), new URL("http://a.example/atom"));
		assertEquals("false", atom._FeedData.get("_is_rss"));
	}

	@Test
	public void aFeedDescribedAsRssErrorIsNotAdded() throws Exception {
		FeedServer server = new FeedServer();
		try {
			String url = server.put("/error.xml",
					"<rss><channel><title>Oops</title><description>RSS Error</description></channel></rss>");
			// A channel whose description is "RSS Error" counts as not RSS. The server stops in
			// finally so its port closes even when the assertion fails.
			assertEquals(RSSFeedManageCore.Insert_New_URL_add_Feed_Not_Rss, TestSupport.addFeed(url));
		} finally {
			server.stop();
		}
	}

	@Test
	public void theDatabaseRefusesEmptyAndDuplicateUrlsAndMovesTheActiveFeedOnDelete() throws Exception {
		DBHelper dbh = new DBHelper(_Util._ApplicationContext, true);
		SQLiteDatabase db = dbh.getDb();
		try {
			dbh._Add_New_URL(db, "http:");
			fail();
		} catch (MalformedURLException expected) {
		}
		dbh._Add_New_URL(db, "a.example/rss");
		dbh._Add_New_URL(db, "b.example/rss");
		dbh._Add_New_URL(db, "c.example/rss");
		try {
			// The stored name is normalized, so the full form with protocol and slash matches
			// "b.example/rss" and is refused as a duplicate.
			dbh._Add_New_URL(db, "http://b.example/rss/");
			fail();
		} catch (RSSDuplicateURLException expected) {
		}
		assertEquals("c.example/rss", dbh.select_metadata_active_feed_URL(db));

		assertEquals(0, dbh._Delete_URL_by_Name(db, "missing.example/rss"));
		assertEquals("c.example/rss", dbh.select_metadata_active_feed_URL(db));
		// Deleting a missing name returns 0 and leaves the active feed as it was. Deleting a
		// stored one returns -1, and the assertions give the feed that becomes active after each
		// delete.
		assertEquals(-1, dbh._Delete_URL_by_Name(db, "b.example/rss"));
		assertEquals("a.example/rss", dbh.select_metadata_active_feed_URL(db));
		assertEquals(-1, dbh._Delete_URL_by_Name(db, "a.example/rss"));
		assertEquals("c.example/rss", dbh.select_metadata_active_feed_URL(db));
		dbh.CloseDb(db);
	}

	@Test
	public void aChangedDetailReplacesOnlyItsOwnRow() throws Exception {
		DBHelper dbh = new DBHelper(_Util._ApplicationContext, true);
		SQLiteDatabase db = dbh.getDb();
		SortedMap<String, String> details = new TreeMap<>();
		details.put("description", "About");
		details.put("title", "Old");
		long id = dbh._Add_New_URL(db, "a.example/rss", details);

		dbh._Add_URL_Details(db, "a.example/rss", "title", "New");

		String[][] title = dbh.get_Data_Detail(db, id, "title");
		// The first cell reads "1" while the feed has one title row, and cell [2][3] holds its
		// value. So the new title replaced the old row without touching the description.
		assertEquals("1", title[0][0]);
		assertEquals("New", title[2][3]);
		assertEquals("About", dbh.get_Data_Detail(db, id, "description")[2][3]);
		dbh.CloseDb(db);
	}

	@Test
	public void opmlOutlinesNeedTextTypeAndUrl() throws Exception {
		OPMLParser parser = new OPMLParser();
		parser.Parse(new ByteArrayInputStream(("<opml version=\"1.0\"><body><outline text=\"Folder\">"
				+ "<outline text=\"A\" type=\"rss\" xmlUrl=\"http://a.example/rss\"/>"
				+ "<outline text=\"B\" xmlUrl=\"http://b.example/rss\"/>"
				+ "</outline></body></opml>").getBytes()));
		assertTrue(parser._is_OPML);
		// Only outline A counts: the folder outline has no xmlUrl and B has no type.
		assertEquals(1, parser._ItemList.size());
		assertEquals("http://a.example/rss", parser._Get_All_URLs(parser._ItemList)[0]);

		OPMLParser unversioned = new OPMLParser();
		unversioned.Parse(new ByteArrayInputStream("<opml><body/></opml>".getBytes()));
		assertFalse(unversioned._is_OPML);
	}
}
