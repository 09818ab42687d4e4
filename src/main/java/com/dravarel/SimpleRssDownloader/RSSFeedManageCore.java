package com.dravarel.SimpleRssDownloader;

import android.database.sqlite.SQLiteDatabase;

public class RSSFeedManageCore {

	/**
	 * Result codes of Insert_New_URL. Added is the only positive value, and failure is 0.
	 */
	static final int Insert_New_URL_add_Feed_Failure = 0; // Unknown failure of
															// some sort.
	static final int Insert_New_URL_add_Feed_Added = 1; // We were able to add
														// it
	static final int Insert_New_URL_add_Feed_Not_Rss = -1; // It's not an RSS
															// feed
	static final int Insert_New_URL_add_Feed_Not_Dup = -2; // It's a duplicate
															// of one in our
															// database

	public int Insert_New_URL(String _URL, String tag) throws Exception {

		// Stays at Failure if an RSSDuplicateURLException is caught below.
		int _result = Insert_New_URL_add_Feed_Failure;
		boolean _is_rss = false;
		DBHelper DBH = null;
		SQLiteDatabase _DB = null;
		
		try {

			DBH = new DBHelper(_Util
					._ApplicationContext, true);

			// The duplicate check runs before the feed is fetched, so known URLs never cause a
			// network fetch.
			_DB = DBH.getDb();

			// Is this URL a duplicate?
			if (_URL_Exists_Check(_URL, DBH, _DB) == false) {
				// Possible RSS Feed, fetch it and check

				RSSParser _MyFeed = RSSParser
						._Normalize_and_Parse_Feed(
								RSSParser._result_with_Protocol_True,
								RSSParser._result_Trailing_Slash_True,
								_URL);

				// A missing "_is_rss" key or an unparseable value leaves the URL treated as not
				// RSS.
				if (_MyFeed != null && _MyFeed._FeedData != null
						&& _MyFeed._FeedData.get("_is_rss") != null)
					_is_rss = Boolean.parseBoolean(_MyFeed._FeedData
							.get("_is_rss"));

				if (_is_rss) {

					// double check whether the description from RSS is the
					// string indicating error.
					// If it is, we'll treat it as not RSS
					String _DESC = _MyFeed._FeedData
							.get("description");

					// A feed whose description is "RSS Error", in any case, is rejected even when
					// flagged as RSS.
					if (_DESC != null
							&& _DESC.equalsIgnoreCase("RSS Error")) {
						_Util._Dump_Map_to_Log(_MyFeed._FeedData,
								tag, " RSSFeedManageCore Insert_New_URL");
						_is_rss = false;
					}

				}

				// Just in case: have one last check...

				if (_is_rss == false) {
					// It's not an RSS feed
					_result = Insert_New_URL_add_Feed_Not_Rss;
				} else {
					// It's not a duplicate, and it *is* an RSS Feed
					DBH._Add_New_URL(_DB, _URL, _MyFeed._FeedData);
					_result = Insert_New_URL_add_Feed_Added;
				}

			}else
			{
				_result = Insert_New_URL_add_Feed_Not_Dup;
			}
		} catch (RSSDuplicateURLException e1) {
				// Only logged, not rethrown. The caller receives Insert_New_URL_add_Feed_Failure.
				RSSDebug.LogI(tag,	e1.getMessage());
		}catch (Exception e) {
			e.printStackTrace();
			throw e;
		}finally{
			// Runs on every path. If DBHelper construction failed, the resulting exception is
			// logged here rather than raised.
			try{DBH.CloseDb(_DB);}
			catch (Exception e2) {
				RSSDebug.LogE(tag,"Failed CloseDb " + e2.getMessage());
			}
		}
		return _result;
	}

	/** Check whether this is a repeat URL or not. */
	private boolean _URL_Exists_Check(String _URL, DBHelper DBH,
			SQLiteDatabase _DB) {
		// Any exception counts as "not found", so a failed lookup lets the URL go on to be
		// fetched.
		boolean _result = false;
		long _count = 0;
		String _URL_Norm = "";

		try {

			// Normalize URL for Database records, (no http:// or trailing
			// slash)

			_URL_Norm = _Util
					._URL_Normalize(_URL.trim(), false, false);
			String[][] _Check = DBH.select_single_URL(_DB,
					_URL_Norm);

			_count = Long.parseLong(_Check[0][0]);
			// Counts as a duplicate only when the count is exactly 1.
			if (1 == _count) {
				_result = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return _result;
	}

};
