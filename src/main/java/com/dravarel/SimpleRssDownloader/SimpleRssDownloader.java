/*
 * Shows the items of the active feed as a list and downloads their files in a background task
 * while each visible row shows its progress. At start and on refresh, _Display_Writer reads the
 * active feed URL and its trailing-slash setting from the database, parses the feed through
 * RSSParser and hands the titles to MyAdapter. The menu starts _Download_All, which runs
 * _Download_Background_Loop over every item, or only over the leading run of items whose pubdate
 * text matches item 0. Each item's state, byte count, expected size and output path sit in four
 * parallel arrays indexed by list position, guarded by set_items_backg_Sync and the activity lock.
 * The background loop writes those arrays and publishes progress, and onProgressUpdate and getView
 * read them to redraw the spinner, byte caption and Open action of the matching row.
 */
package com.dravarel.SimpleRssDownloader;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;
import com.mobclix.android.sdk.MobclixIABRectangleMAdView;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.SortedMap;

import org.apache.http.client.ClientProtocolException;

public class SimpleRssDownloader extends Activity
	implements AdapterView.OnItemClickListener, MobclixAdViewListener
{
	/**
	 * Runtime simple class name, used as the log tag and as the display name handed to Eula.show.
	 */
	private final String tag = this.getClass().getSimpleName();

	private final String _Display_Name = tag;
	/**
	 * Static reference set in onCreate; the Open click handler passes it to
	 * RSSDownloadCore._Open_File_with_Intent.
	 */
	private static Activity _this_activity = null;

	/**
	 * Bundle key under which _Download_All passes "all" or "date" to the background task, where
	 * doInBackground reads it back from its first argument.
	 */
	private static final String _Choice_Key = "AllorDateChoice";

	/**
	 * These ids are both the menu item ids and the case labels in onOptionsItemSelected, so each
	 * value must stay distinct.
	 */
	static final int  // menu items indexes
		 _menu_idx_refresh	= 1
		,_menu_idx_allDT	= 2
		,_menu_idx_manage	= 3
		,_menu_idx_quit		= 4
		,_menu_idx_dump		= 5
		,_menu_idx_LogD		= 6
		,_menu_idx_LogI		= 7
		,_menu_idx_select	= 8
		,_menu_idx_all		= 9
		,_menu_idx_help		= 10
			;
	/**
	 * Filled from string resources each time onCreateOptionsMenu runs and empty before that; being
	 * static, they are shared by every instance of the activity.
	 */
	static String
		 _menu_msg_refresh	= ""
		,_menu_msg_allDT	= ""
		,_menu_msg_manage	= ""
		,_menu_msg_quit		= ""
		,_menu_msg_dump		= ""
		,_menu_msg_LogD		= ""
		,_menu_msg_LogI		= ""
		,_menu_msg_select	= ""
		,_menu_msg_all		= ""
		,_menu_msg_help		= ""
			;
	/**
	 * Set in UpdateDisplay; onProgressUpdate uses it to find the on-screen row for a position.
	 */
	private ListView	_LV;

	/**
	 * Parsed feed: _FeedData holds channel fields and _ItemList holds one map per item in list
	 * order, so row i of the list always stands for item i.
	 */
	private RSSParser	_MyFeed;

	MenuItem _menu_ITM_LogD, _menu_ITM_LogI;

	/**
	 * The adapter's backing list, stored by the MyAdapter constructor; getView reads each row
	 * label from it.
	 */
	ArrayList items;

	/**
	 * Scratch text for log messages, overwritten by each user.
	 */
	private String msg;

	/**
	 * Four parallel arrays indexed by item position: output path, bytes written, bytes expected
	 * and state ordinal. They stay null until _Init_Background_Data sizes all four to the item
	 * count.
	 */
	private String[]	_items_backg_FileFull;
	private long[]		_items_backg_byte, _items_backg_bytExp;
	private int[]		_items_backg_state;
	/**
	 * Current download task; _Download_All starts no new one until this one reports FINISHED, and
	 * the quit menu cancels it.
	 */
	AsyncTask _BackG = null;
	/**
	 * False means the arrays must be sized on the next _Display_Writer; onActivityResult clears it
	 * when the user switches to another feed.
	 */
	boolean _items_backg_init = false;
	/**
	 * The order of these constants is stored as ordinals in the int state array.
	 */
	private static enum _items_backg_states { unstarted, running, ended };
	/**
	 * Held around grouped writes to the arrays, on top of the synchronized accessors, which lock
	 * the activity itself.
	 */
	Object set_items_backg_Sync = new Object();

	/**
	 * Only the banner is looked up: _init_MobClix finds it and onSuccessfulLoad finds it again.
	 */
	MobclixMMABannerXLAdView adview_banner;
	MobclixIABRectangleMAdView adview_rectang;
	/**
	 * Copied from the banner after requesting an ad and after each successful load; they are only
	 * logged.
	 */
	boolean 
		_isEnabled = false,
		_isFlipping = false,
		_isShown = false;
	/**
	 * Label for the code of the last failed ad load: null before any failure and "" for codes with
	 * no label.
	 */
	String _Mobclix_Error = null;

	/**
	 * Passed to startActivityIfNeeded in _Manage_Feeds and matched in onActivityResult to
	 * recognise the feed manager's reply.
	 */
	int _Manage_Feeds_Request_Code = _Util._Request_Code_Manage_Feeds;

	/**
	 * The whole-array setters and getters lock the activity, so a reader never sees a
	 * half-replaced set. The getters hand out the live arrays, so callers work on the shared data.
	 */
	synchronized void set_items_backg_byte( long[] _items_backg_byte){
		this._items_backg_byte = _items_backg_byte;
	}
	synchronized void set_items_backg_bytExp( long[] _items_backg_bytExp){
		this._items_backg_bytExp = _items_backg_bytExp;
	}
	synchronized void set_items_backg_FileFull( String[] _items_backg_FileFull){
		this._items_backg_FileFull = _items_backg_FileFull;
	}
	synchronized void set_items_backg_state( int[] _items_backg_state){
		this._items_backg_state = _items_backg_state;
	}

	synchronized long[] get_items_backg_byte(){
		return _items_backg_byte;
	}
	synchronized long[] get_items_backg_bytExp(){
		return _items_backg_bytExp;
	}
	synchronized String[] get_items_backg_FileFull(){
		return _items_backg_FileFull;
	}
	synchronized int[] get_items_backg_state(){
		return _items_backg_state;
	}

	/**
	 * Per-position accessors; before _Init_Background_Data the arrays are null and a call throws
	 * NullPointerException, and a position past the array length throws
	 * ArrayIndexOutOfBoundsException.
	 */
	synchronized void set_item_backg_byte( int _Position, long _value)
	{
		_items_backg_byte[_Position] = _value;
	}
	synchronized void set_item_backg_bytExp( int _Position, long _value)
	{
		_items_backg_bytExp[_Position] = _value;
	}
	synchronized void set_item_backg_FileFull( int _Position, String _value)
	{
		_items_backg_FileFull[_Position] = _value;
	}
	/**
	 * Logs the whole row after the write; the nested getters take the same activity monitor again,
	 * which Java allows because monitors are reentrant.
	 */
	synchronized void set_item_backg_state( int _Position, int _value)
	{
		_items_backg_state[_Position] = _value;
		String _M = String.format("set_item_backg_state %d %d %d %d %s"
			, _Position
			, get_item_backg_state( _Position)
			, get_item_backg_byte( _Position)
			, get_item_backg_bytExp( _Position)
			, get_item_backg_FileFull( _Position)
			);
		RSSDebug.LogW( tag, _M);
	}

	synchronized long get_item_backg_byte( int _Position)
	{
		return _items_backg_byte[_Position];
	}
	synchronized long get_item_backg_bytExp( int _Position)
	{
		return _items_backg_bytExp[_Position];
	}
	synchronized String get_item_backg_FileFull( int _Position)
	{
		return _items_backg_FileFull[_Position];
	}
	synchronized int get_item_backg_state( int _Position)
	{
		return _items_backg_state[_Position];
	}
	/**
	 * Returns the state value at the position, the same as get_item_backg_state.
	 */
	synchronized int get_item_backg_sum( int _Position)
	{
		return _items_backg_state[_Position];
	}
	/**
	 * Writes one warning-level line with the caller tag, a label and the row's four values; it is
	 * used at open, close, end and after cancel.
	 */
	synchronized void _item_backg_status_message( String _tag2, int _Position, String _Text)
	{
		String _M = String.format("%s %s :  %d %d %d %d %s"
			, _tag2, _Text
			, _Position
			, get_item_backg_state( _Position)
			, get_item_backg_byte( _Position)
			, get_item_backg_bytExp( _Position)
			, get_item_backg_FileFull( _Position)
		);
		RSSDebug.LogW( tag, _M);
	}
	/**
	 * All downloads every item; Date downloads items from index 0 until the first item whose
	 * pubdate text differs from item 0's.
	 */
	enum _Choice_Made
	{
		 All
		,Date
	};
	/**
	 * Held only by _Convert_Progress_to_Visible, so row redraws from getView and from
	 * onProgressUpdate never interleave.
	 */
	Object _Convert_Progress_to_Visible_Sync = new Object();

	@Override
	public void onCreate(Bundle icicle) {
		try {
			super.onCreate(icicle);
			// Tracing starts only when the debug flag is on; the quit menu stops it under the same
			// flag.
			if( RSSDebug._MethodTracing_On) Debug.startMethodTracing( tag);
			Eula.show( this, _Display_Name );
			_this_activity = this;
			// Stored statically in _Util so the toasts, including those raised from the background
			// task, have a context.
			_Util._ApplicationContext = getApplicationContext();
			setTitle( _Util.get_Myapplication_Title( getApplicationContext()));
			_Display_Writer(); // starts from the saved active feed
			// Must follow _Display_Writer, because finding the banner view needs the layout that
			// _Display_Writer loads through setContentView. Any exception in onCreate is logged
			// and leaves whatever was already displayed.
			_init_MobClix();
		} catch( Exception e) {
			String _msg = e.getMessage();
			RSSDebug.LogI( tag, "onCreate : e.getMessage() = " + _msg );
			e.printStackTrace();
		}
	}
	/**
	 * Registers this activity as the ad listener, so onSuccessfulLoad and onFailedLoad arrive
	 * here, then requests an ad and logs the view's flags.
	 */
	private void _init_MobClix(){
		adview_banner = (MobclixMMABannerXLAdView) findViewById(R.id.advertising_banner_view);
		adview_banner.addMobclixAdViewListener(this);
		adview_banner.getAd();
		_isEnabled = adview_banner.isEnabled();
		_isFlipping = adview_banner.isFlipping();
		_isShown = adview_banner.isShown();
		String msg = String.format( "mobclix EN=%b, FL=%b, SH=%b", _isEnabled, _isFlipping, _isShown);
		RSSDebug.LogAds( tag, msg);
		RSSDebug.LogAds(tag, "mobclix _isEnabled=" + _isEnabled);
		RSSDebug.LogAds(tag, "mobclix _isFlipping=" + _isFlipping);
		RSSDebug.LogAds(tag, "mobclix _isShown=" + _isShown);
	}
	/**
	 * On success the ad view is shown and the banner's flags are read again for the log.
	 */
	public void onSuccessfulLoad( MobclixAdView view) {
		view.setVisibility( View.VISIBLE);
		adview_banner = (MobclixMMABannerXLAdView) findViewById(R.id.advertising_banner_view);
		_isEnabled = adview_banner.isEnabled();
		_isFlipping = adview_banner.isFlipping();
		_isShown = adview_banner.isShown();

		String msg = "";
		msg = String.format( "mobclix onSuccessfulLoad OK EN=%b, FL=%b, SH=%b", _isEnabled, _isFlipping, _isShown);
		RSSDebug.LogAds( tag, msg);
	}
	/**
	 * A failed load hides the view with GONE so it takes no space. The code is mapped to a label
	 * for the log, for example -503 gives "UNAVAILABLE" and any unlisted code gives "".
	 */
	public void onFailedLoad( MobclixAdView view, int errorCode) {
		view.setVisibility( View.GONE);
		if( errorCode == 0)
			_Mobclix_Error = "UNKNOWN_ERROR";
		else if (errorCode == -503)
			_Mobclix_Error = "UNAVAILABLE";
		else if (errorCode == -750)
			_Mobclix_Error = "SUBALLOCATION_ADMOB";
		else if (errorCode == -10100)
			_Mobclix_Error = "SUBALLOCATION_GOOGLE";
		else if (errorCode == -999999)
			_Mobclix_Error = "ADSIZE_DISABLED";
		else
			_Mobclix_Error = "";
		RSSDebug.LogAds( tag, "mobclix onFailedLoad: " + errorCode + " " + _Mobclix_Error);
	}
	public void onCustomAdTouchThrough( MobclixAdView adView, String _Custom_Text){
		RSSDebug.LogI( tag, "mobclix onCustomAdTouchThrough, Custom ad responded with '" + _Custom_Text + "' when touched!", true);
	}
	/**
	 * Listener callbacks: keywords supplies a fixed comma-separated string and query supplies
	 * null.
	 */
	public String keywords() {
		return "podcast, podcatcher, rss, download, downloader, economist, ny times";
	}
	public String query() {
		return null;
	}

	/**
	 * Returns 1 when the feed is RSS with at least one title, else -1 (fetch or parse failure, not
	 * RSS, or no items). Each call runs setContentView, so the whole view tree, list and ad view
	 * included, is rebuilt.
	 */
	private int _Display_Writer()
	{
		int _result = -1;
		// The RSSParser default applies unless the database holds a trailing-slash setting for the
		// active feed.
		boolean _Slash_preference = RSSParser._result_Trailing_Slash_True;
		setContentView(R.layout.main);
		// select metadata .active_feed_URL from metadata;
		DBHelper DBH = null;
		SQLiteDatabase _DB = null;
		String _feed_URL_raw="";
		try{
			try {
				// Reads the active feed URL and number, then that feed's "_Trailing_Slash_on_off"
				// detail. Any failure here leaves the URL as "" and the default slash preference.
				DBH = new DBHelper(getApplicationContext(), true);
				_DB	= DBH.getDb();
				_feed_URL_raw = DBH.select_metadata_active_feed_URL(_DB);
				int _URL_ID = DBH.select_metadata_active_feed_number( _DB);
				String[][] _Detail = DBH.get_Data_Detail(
					_DB
					,_URL_ID
					,"_Trailing_Slash_on_off"
					);
				// A positive count in [0][0] is taken as a found record, and the flag text is read
				// from [2][3]; Boolean.parseBoolean gives true only for "true" in any case.
				if( 0 < Long.parseLong(_Detail[0][0]))// exists
					_Slash_preference = Boolean.parseBoolean( _Detail[2][3]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
			// If the DBHelper constructor failed, DBH is null and this close throws; the exception
			// is caught and logged like any other close failure.
			try {
				DBH.CloseDb(_DB);
			} catch (Exception e) {
				RSSDebug.LogE( tag, "Failed CloseDb " + e.getMessage());
			}
		}
		// The header shows the loading text with the URL until the parse result or the error
		// message below replaces it.
		String _Msg_Loading = String.format( getString( R.string._Main_LoadingFormat)
			, _feed_URL_raw);
		TextView feedtitle = (TextView) findViewById(R.id.feedtitle);
		feedtitle.setText( _Msg_Loading);
		feedtitle.requestFocus();
		ArrayList _Title_List = null;
		try {
			msg = String.format( "_Normalize_and_Parse_Feed=%s", _feed_URL_raw );
			RSSDebug.LogI(tag, msg);
			_MyFeed = RSSParser._Normalize_and_Parse_Feed(
				 RSSParser._result_with_Protocol_True
				,_Slash_preference
				,_feed_URL_raw
			);
			_Title_List = _MyFeed._Get_All_Titles();
			// Arrays are sized only on first display or after a feed switch, so a refresh of the
			// same feed keeps earlier progress and the rows redraw it.
			if( ! _items_backg_init ) // first or new feed...
			{
				_Init_Background_Data( _Title_List.size());
				_items_backg_init = true; // done
			}
		    // UpdateDisplay rethrows its errors, which land in the catch below: the not-processed
		    // message is shown and -1 returned.
		    boolean _result_UpdateDisplay = UpdateDisplay(
				 _MyFeed._FeedData
				,_MyFeed._ItemList
				,_Title_List // pass a list of titles for the adapter
			);
		    RSSDebug.LogI( tag, "_result_UpdateDisplay=" + _result_UpdateDisplay);
		} catch ( Exception e) {
			// the feed could not be fetched or read, so there is nothing to show
			e.printStackTrace();
			feedtitle.setText( String.format( getString( R.string._Main_NotProcessFormat)
				, _feed_URL_raw));
			return _result;
		}
		// _is_rss is stored as text; a missing key or any value other than "true" shows the
		// not-RSS message.
		if( ! Boolean.parseBoolean( _MyFeed._FeedData.get("_is_rss") ) )
		{
			String _msg = String.format( getString( R.string._Main_NotRssFormat)
				, _feed_URL_raw);
			feedtitle.setText( _msg);
		} else if( _Title_List.size() == 0 ) {
			String _msg = String.format( getString( R.string._Main_NotProcessFormat)
				, _feed_URL_raw);
			feedtitle.setText( _msg );
		} else _result = 1;
		return _result;
	}
	/**
	 * Allocates four fresh arrays rather than clearing the old ones: states start at 0, the
	 * unstarted ordinal, counts at 0 and paths at null. Called by _Display_Writer and again at the
	 * start of every background run.
	 */
	private void _Init_Background_Data( int size)
	{
		// initialize background data
		synchronized( set_items_backg_Sync)
		{
			set_items_backg_state( new int[size]);
			set_items_backg_byte( new long[size]);
			set_items_backg_bytExp( new long[size]);
			set_items_backg_FileFull( new String[size]);
		}
	}

	/**
	 * Puts the channel title and date in the header and the item titles in the list, with this
	 * activity as the click listener. The date is PubDate if non-empty, else lastBuildDate, else
	 * "".
	 */
	private boolean UpdateDisplay(
		 SortedMap<String, String> _FeedData
		,ArrayList<SortedMap<String, String>> _ItemList
		,ArrayList _Title_List)
			throws Exception
	{
		try
		{
			TextView feedtitle = (TextView) findViewById(R.id.feedtitle);
			TextView feedpubdate = (TextView) findViewById(R.id.feedpubdate);
			_LV = (ListView) findViewById(R.id.itemlist);

			String	 _Title		= _FeedData.get("title")
					,_PubDate	= _FeedData.get("PubDate")
					,_LBDate	= _FeedData.get("lastBuildDate")
					;
			String _Date_Disp = "";
			String _Title_Disp = String.format( "%s %s", _Title, "");
			if( _PubDate != null && _PubDate.length() > 0 )
				_Date_Disp = _PubDate;
			else if( _LBDate != null && _LBDate.length() > 0 )
				_Date_Disp = _LBDate;
			if( _Title_Disp != null )
				feedtitle.setText( _Title_Disp );
			if( _Date_Disp != null )
				feedpubdate.setText( _Date_Disp );

			// an empty label for each null title, so rows and items keep the same positions
			ArrayList<String> _Title_List_For_Display_Patch = _Title_List_Patch( _Title_List);

			ArrayAdapter adapter = new MyAdapter(
				_Title_List_For_Display_Patch
			);
			// The click listener is this activity, so a row tap reaches onItemClick with the row
			// position; setSelection(0) scrolls the list to the top.
			_LV.setAdapter(	adapter	);
			_LV.setOnItemClickListener(this );
			_LV.setSelection(0);
		}
		catch ( Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		return true; // end of UpdateDisplay
	}
	/**
	 * Returns a new list and leaves the parser's list untouched; the first loop keeps the size, so
	 * ["A", null, "C"] becomes ["A", "", "C"].
	 */
	private ArrayList<String> _Title_List_Patch( ArrayList<String> _Title_List)
	{
		String tag2 = "_Title_List_Patch";
		ArrayList<String> _Result = new ArrayList<String>();
		int _Title_List_Size = _Title_List.size();
		// A null title becomes an empty label, so row i still shows item i.
		for (int i = 0; i < _Title_List_Size; i++) {
			String _Temp = _Title_List.get(i);
			if (_Temp != null) {
				_Result.add(_Temp);
			} else {
				_Result.add("");
			}
		}
		for (int i = 0; i < _Result.size(); i++) {
			String _Temp = _Result.get(i);
			if (_Temp == null) {
				_Result.remove(i);
			}
		}
		if (_Title_List_Size != _Result.size()) {
			String msg = String.format("Title List cut from %d to %d",
					_Title_List_Size, _Result.size());
			RSSDebug.LogW(tag, tag2 + msg);
		}
		return _Result;
	}

	/**
	 * ArrayAdapter over the row layout; the constructor also stores the list in the outer field
	 * items, which getView reads.
	 */
	class MyAdapter extends ArrayAdapter
	{
		Object getView_Lock = new Object();

		MyAdapter( ArrayList _items
				) {
					super( SimpleRssDownloader.this
								,R.layout.row
								,_items
								);
					items = _items;
		}
		/**
		 * Inflates a new row on every call and ignores _ConvertView, so each row starts from the
		 * layout's default texts, including the "-1" position marker that
		 * _Convert_Progress_to_Visible replaces. Exceptions are logged and the row is still
		 * returned with whatever was set.
		 */
		public View getView(final int _Position, View _ConvertView, ViewGroup _ViewGroup)
		{
			RSSDebug.LogI(tag, "getView " + _Position);
			final View _ROW_VIEW = getLayoutInflater().inflate( R.layout.row, _ViewGroup, false);
			try{
				TextView _Label = (TextView) _ROW_VIEW.findViewById(R.id.label);
				_Label.setText(items.get(_Position).toString());
				// The position doubles as the caller instance, so log lines from getView show the
				// row index.
				_Convert_Progress_to_Visible( _Position, _ROW_VIEW, "getView", _Position);
			} catch( Exception e)
			{
				e.printStackTrace();
			}
			return _ROW_VIEW;
		}
	}// End of class MyAdapter
	/**
	 * Titles are reloaded from resources each time. Six items are always added, ordered 1 to 6;
	 * the dump and log items, ordered from 90, appear only while a debugger is attached, and only
	 * then are _menu_ITM_LogD and _menu_ITM_LogI assigned.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		_menu_msg_refresh	= getString(R.string._menu_msg_refresh);
		_menu_msg_select	= getString(R.string._menu_msg_select);
		_menu_msg_manage	= getString(R.string._menu_msg_manage);
		_menu_msg_quit		= getString(R.string._menu_msg_quit);
		_menu_msg_dump		= getString(R.string._menu_msg_dump);
		_menu_msg_LogD		= getString(R.string._menu_msg_LogD);
		_menu_msg_LogI		= getString(R.string._menu_msg_LogI);
		_menu_msg_allDT		= getString(R.string._menu_msg_allDT);
		_menu_msg_all		= getString(R.string._menu_msg_all);
		_menu_msg_help		= getString(R.string._menu_msg_help);
		menu.add( Menu.NONE, _menu_idx_refresh	 ,1 , _menu_msg_refresh);
		menu.add( Menu.NONE, _menu_idx_manage	 ,2 , _menu_msg_manage);
		menu.add( Menu.NONE, _menu_idx_allDT	 ,3 , _menu_msg_allDT);
		menu.add( Menu.NONE, _menu_idx_all		,4 , _menu_msg_all);
		menu.add( Menu.NONE, _menu_idx_help		,5 , _menu_msg_help);
		menu.add( Menu.NONE, _menu_idx_quit		,6 , _menu_msg_quit);
		// debug-only items
		if (Debug.isDebuggerConnected()) {
			menu.add(Menu.NONE, _menu_idx_dump, 90, _menu_msg_dump);
			menu.add(Menu.NONE, _menu_idx_LogD, 91, _menu_msg_LogD);
			menu.add(Menu.NONE, _menu_idx_LogI, 92, _menu_msg_LogI);
			_menu_ITM_LogD = menu.findItem(_menu_idx_LogD);
			_menu_ITM_LogI = menu.findItem(_menu_idx_LogI);
			_Menu_Item_Set_Text(_menu_ITM_LogD, RSSDebug._Log_D_On, "LogD");
			_Menu_Item_Set_Text(_menu_ITM_LogI, RSSDebug._Log_I_On, "LogI");
		}
		RSSDebug.LogI( tag, "onCreateOptionsMenu");
		return true;
	}
	/**
	 * Returns true for every handled id; an unknown id logs a warning and returns false.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean _result = false;
		switch( item.getItemId())
		{
			case _menu_idx_refresh :
			{
				RSSDebug.LogI( tag, _menu_msg_refresh);
				// Reparses the feed; the init flag is still true, so the progress arrays keep
				// their values.
				_Display_Writer();
				_result = true;
			} break;
			case _menu_idx_allDT :
				RSSDebug.LogI( tag, _menu_msg_allDT);
				_Download_All( _Choice_Made.Date);
				_result = true;
				break;
			case _menu_idx_manage :
				RSSDebug.LogI( tag, _menu_msg_manage);
				_Manage_Feeds( _menu_msg_manage );
				_result = true;
				break;
			case _menu_idx_quit :
				RSSDebug.LogI( tag, _menu_msg_quit);
				if( RSSDebug._MethodTracing_On) Debug.stopMethodTracing();
				// cancel(true) may interrupt the worker; both copy loops also check isCancelled,
				// so they stop at the next item or byte.
				if( _BackG != null)
				{
					_BackG.cancel( true);
				}
				finish();
				_result = true;
				break;
			case _menu_idx_dump :
				RSSDebug.LogI( tag, _menu_msg_dump);
				DBHelper._Dump_Tables_to_Log( tag);
				_result = true;
				break;
			case _menu_idx_LogD :
				RSSDebug.LogI( tag, _menu_msg_LogD);
				RSSDebug._Toggle_LogD();
				_Menu_Item_Set_Text( _menu_ITM_LogD, RSSDebug._Log_D_On, "LogD");
				_result = true;
				break;
			case _menu_idx_LogI :
				RSSDebug.LogI( tag, _menu_msg_LogI);
				RSSDebug._Toggle_LogI();
				_Menu_Item_Set_Text( _menu_ITM_LogI, RSSDebug._Log_I_On, "LogI");
				_result = true;
				break;
			case _menu_idx_all :
				RSSDebug.LogI( tag, _menu_msg_all);
				_Download_All( _Choice_Made.All);
				_result = true;
				break;
			case _menu_idx_help :
				RSSDebug.LogI( tag, _menu_msg_help);
				startActivity(
					new Intent(Intent.ACTION_VIEW
							, _Util._Help_Page_URI)
				);
				_result = true;
				break;
			default:
				RSSDebug.LogW( tag, "Unexpected default in menu processing");
		} // End of Case On Menu Item

		return _result;
	}
	/**
	 * Refuses to start when there is no feed, no items, or a run still in progress. Item 0 must
	 * carry a pubdate for both choices, so even the All choice is refused without one.
	 */
	private void _Download_All( _Choice_Made _Choice)
	{
		// nothing to download without items, and one download run at a time
		if( _MyFeed == null || _MyFeed._ItemList.isEmpty()) return;
		if( _BackG != null && _BackG.getStatus() != AsyncTask.Status.FINISHED) return;
		// Only item 0 is checked for a pubdate, and the same check is repeated in the background
		// task.
		boolean _PD
			= (_MyFeed._ItemList.get(0).containsKey("pubdate"));
		RSSDebug.LogI( tag, "Item 0 pubdate=" + _PD);
		if( ! _PD)
		{
			Toast.makeText(_Util._ApplicationContext, getString( R.string._DL_no_pubdate), Toast.LENGTH_LONG).show();
		} else {
			String _Choice_String;
			if( _Choice_Made.Date == _Choice)
			{
				_Choice_String = "date";
				Toast.makeText( _Util._ApplicationContext, getString( R.string._DL_Starting), Toast.LENGTH_LONG).show();
			} else
			{
				_Choice_String = "all";
				Toast.makeText( _Util._ApplicationContext, getString( R.string._menu_msg_all), Toast.LENGTH_LONG).show();
			} 
			Bundle _Bundle = new Bundle();
		 	_Bundle.putString(
		 		 _Choice_Key
		 		,_Choice_String
		 	);
			_BackG = new _Download_Background_Loop();
			// wait until the _BackG instance is available
			int _BackG_Settle_Limit = 20;
			int _BackG_Settle_Count = 0;
			while(	_BackG == null
				&&	_BackG_Settle_Count < _BackG_Settle_Limit
				){
				_BackG_Settle_Count++;
				if( _BackG == null)
				{
					RSSDebug.LogW( tag, "_BackG_Settle_Count= " + _BackG_Settle_Count);
					Thread.yield();
					try {
						Thread.sleep(50); // *20 = 1 second
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}// End of wait for _BackG instance before executing background task
			// The bundle becomes the task's only argument, read as _Input[0]. An AsyncTask
			// instance can execute only once, which is why a new one is created for each run.
			_BackG.execute( _Bundle);
		}// End of "if pubdate available"
	}
	/**
	 * doInBackground runs on a worker thread and shares _MyFeed, _BackG and the progress arrays
	 * with the UI thread. Its fields keep the choice and item 0's pubdate across loop iterations.
	 */
	class _Download_Background_Loop extends AsyncTask<Object, Object, Object>
	{
		String tag2 = "_Download_Background_Loop";
		String _Choice_String	= "date";
		_Choice_Made _Choice	= _Choice_Made.Date;
		Bundle _Bundle			= null;
		String _IZ_Pubdate		= null;
		int  _COMP = 0;
		long _Enclosure_Len = -1;
		String _Enclosure_Len_String = "";

		@Override
		protected Object doInBackground(Object... _Input) {
			String tag2 = "doInBackground";
			RSSDebug.LogI(tag, tag2+ " START");
			// Every return path hands back this same exception object; onPostExecute only logs its
			// message, so the result carries no success signal.
			Exception _result = new Exception( "FAIL");
			try{
				// The choice defaults to date, and only the exact text "all" switches it. A
				// missing key gives null, and the equals call then throws into the outer catch,
				// ending the run.
				if( _Input[0] instanceof Bundle)
				{
					_Bundle = (Bundle)_Input[0];
					_Choice_String = _Bundle.getString( _Choice_Key);
					if( _Choice_String.equals( "all"))
						_Choice = _Choice_Made.All;
				}
				if( _Choice_Made.Date == _Choice)
				{
					// The match is a case-insensitive text comparison, not a date parse. Example:
					// if items 0 and 1 share the pubdate text and item 2 differs, items 0 and 1
					// download and the task returns at i = 2.
					SortedMap<String,String> _Item_Zero = _MyFeed._ItemList.get( 0); // index 0 is taken as the most recent
					_IZ_Pubdate = _Item_Zero.get( "pubdate");
					boolean _PD
						= (_Item_Zero.containsKey("pubdate"));
					RSSDebug.LogI( tag, "Item 0 pubdate=" + _PD);
					if( ! _PD)
					{
						Toast.makeText(
							_Util._ApplicationContext
							, getString( R.string._DL_no_pubdate)
							, Toast.LENGTH_LONG)
							.show();
						return _result;
					}
				}
				// initialize background data
				_Init_Background_Data( _MyFeed._ItemList.size());
				for(
					int i = 0
					; i < _MyFeed._ItemList.size()
					  && ! _BackG.isCancelled() // check for cancel state
					; i++
				){
					// A failure on one item is logged and the loop moves on to the next item.
					try { // to preclude death on exception
						SortedMap<String, String> _current_ItemList
							= _MyFeed._ItemList.get( i);
						_Util._Dump_Map_to_Log(
							 _current_ItemList
							,tag
							,tag2
						);
						if( _Choice_Made.Date == _Choice)
						{
							// An item without a pubdate gives null here, and the call throws
							// NullPointerException; the per-item catch skips that item.
							_COMP = _current_ItemList.get("pubdate")
								.compareToIgnoreCase( _IZ_Pubdate);
							if( _COMP != 0)
							{
								RSSDebug.LogI( tag, "Background Date Match End at " + i);
								return _result;
							}
						}
						String _Title = _current_ItemList.get("title");
						String _Msg = String.format("%d %d DT=%s title=%s", i, _COMP, _IZ_Pubdate, _Title);
						RSSDebug.LogI( tag, _Msg);
						// Reset for each item, so a missing or unparsable "enclosure_len" gives -1
						// instead of the previous item's value.
						_Enclosure_Len = -1;
						_Enclosure_Len_String = "";
						try{
							_Enclosure_Len_String
							 = _current_ItemList.get( "enclosure_len");
							if( _Enclosure_Len_String != null)
								_Enclosure_Len = Long.parseLong( _Enclosure_Len_String);
						} catch( Exception e) {
							e.printStackTrace();
						}
						String 
							_feed_Url		= _MyFeed._FeedData.get( "feed_URL");
						String
							_Feed_Link		= _MyFeed._FeedData.get( "link")
							,_title			= _MyFeed._FeedData.get( "title")
							,_Item_Link		= _current_ItemList.get( "link")
							,_enclosure_url	= _current_ItemList.get( "enclosure_url")
								;
						// _Open_URL runs before the state is set to running, so an item whose URL
						// fails to open stays unstarted and is skipped by the per-item catch.
						int _Position		= i;
						String _Download_URL
							= RSSDownloadCore._calc_URI_String(
								 _Item_Link
								,_enclosure_url
							)	;
						RSSDownloadCore _RDC = new RSSDownloadCore(); // for side effect on content sizes
						BufferedInputStream _Input_Stream
							= _RDC._Open_URL( _Download_URL);
						// Mark the start of this feeds download
						synchronized( set_items_backg_Sync)
						{
							set_item_backg_state( _Position, _items_backg_states.running.ordinal());
						}
						RSSDebug.LogI(
							 tag
							,tag2
							+" call _Download_URL_to_File"
						);
						_Download_URL_to_File(
							 _feed_Url
							,_Download_URL
			   				,_title
							,_Item_Link
			   				,_Feed_Link
							,_enclosure_url
							,_Enclosure_Len
							,_Position
							,_Input_Stream
							,_RDC
							,_current_ItemList
						);// end of call to download remote to Output File
						RSSDebug.LogI(
							 tag
							,tag2
							+" return from _Download_URL_to_File"
						);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				} // End of Loop Through File
			}// End of Try
			catch( Exception e)
			{
				e.printStackTrace();
			}
			return _result;
		}
		/**
		 * Computes the output path, records it with the expected size taken from _RDC, opens the
		 * output file and copies the input one byte at a time. The state becomes ended when the
		 * copy stops. Returns the bytes copied; errors are logged and rethrown to the per-item
		 * catch, and the output is closed in finally.
		 */
		public long _Download_URL_to_File(
			String _feed_Url,
			String _Download_URL,
			String _Feed_Title,
			String _Item_Link,
			String _Feed_Link,
			String _enclosure_url,
			Long _enclosure_len,
			int _Position,
			BufferedInputStream _Input,
			RSSDownloadCore _RDC,
			SortedMap<String, String> _ItemList
			)
		  throws Exception
		{
			long _byte_count = 0;
			BufferedOutputStream _Output = null;
			String
				tag  = "SimpleRssDownloader",
				tag2 = "_Download_URL_to_File";
			long _nanoTime_Start = 0
				,_nanoTime_Elapsed = 0
				,_nanoTime_Progress = 0;
			String msg = String.format( "%s %s", tag2, _Download_URL);
			RSSDebug.LogI( tag, msg);
			try
			{
				String _Output_FileFull
					= RSSDownloadCore._calc_FileFull(
						 _feed_Url
						,_Download_URL
						,_Feed_Title
						,_Item_Link
						,_Feed_Link
						,_ItemList
					);
				synchronized( set_items_backg_Sync)
				{
					set_item_backg_bytExp( _Position, _RDC._ContentLength);
					set_item_backg_FileFull( _Position, _Output_FileFull);
				}
				_Output
					= RSSDownloadCore._Open_Output_File(
						 _Output_FileFull
						,_RDC._buffer_size
						,_RDC._ContentLength
						,_RDC._ContentEncoding
						,_RDC._ContentType
					);
				_item_backg_status_message( tag2, _Position, "Open");
				int _Input_Byte;
				// The byte count is stored on every iteration, so a redraw at any moment sees the
				// latest figure.
				do {
					_Input_Byte = _Input.read(); // -1 marks end of stream
					if( _Input_Byte >= 0)
					{
						_Output.write(_Input_Byte);
						_byte_count++;
					}
					synchronized( set_items_backg_Sync)
					{
						set_item_backg_byte( _Position, _byte_count);
					}

					long _nanoTime_Now = System.nanoTime();
					// publish progress at most every 0.45 seconds
					if(
						(		_nanoTime_Progress
						+ 450000000L
						<= _nanoTime_Now
						)
					)
					{
						_nanoTime_Progress = _nanoTime_Now;
						_nanoTime_Elapsed = _nanoTime_Now - _nanoTime_Start;
						publishProgress( // receives and formats for user show
							 _Position // str trim->int(Position)
							,_Download_URL // original
							,_Output_FileFull // file writing to
							,_byte_count // long trim->long(byte_count)
							,_RDC._ContentLength // bytes expected NOT for status
							,_nanoTime_Start
							,_nanoTime_Progress
							,_nanoTime_Elapsed
						);

					}
					synchronized( set_items_backg_Sync)
					{
						set_item_backg_byte( _Position, _byte_count);
					}
				} while(     _Input_Byte >= 0	// check end of stream
						&& ! _BackG.isCancelled() // respect the menu quit state
				); // end of loop
				RSSDebug.LogW( tag,
					 tag2
					+" complete: "
					+ _Position
				);
				// Reached on end of stream and on cancel alike, so a cancelled, partial file is
				// also marked ended and its row offers Open.
				synchronized( set_items_backg_Sync)
				{
					set_item_backg_byte( _Position, _byte_count);
					set_item_backg_state( _Position, _items_backg_states.ended.ordinal());
				}
				// After a cancel the final publish is skipped, but the ended state is already
				// stored, so the row shows it on its next redraw.
				if( ! _BackG.isCancelled()) // respect the menu quit state
				{
					publishProgress( // receives and formats for user show
						 _Position // str trim->int(Position)
						,_Download_URL // original
						,_Output_FileFull // file writing to
						,_byte_count // long trim->long(byte_count)
						,_RDC._ContentLength // bytes expected NOT for status
						,_nanoTime_Start
						,_nanoTime_Progress
						,_nanoTime_Elapsed
					);
				}
			}
			catch (ClientProtocolException e)
			{
				e.printStackTrace();
				throw e;
			}catch (IOException e)
			{
				e.printStackTrace();
				throw e;
			}
			catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
			finally {
				// If the output was never opened, _Output is null and close throws; the exception
				// is swallowed and the Close message is not logged.
				try{
					_Output.close();
					_item_backg_status_message( tag2, _Position, "Close");
				} catch( Exception ee){
				}
			}
			return _byte_count;
		}
		/**
		 * Runs on the UI thread after a cancel instead of onPostExecute; it logs the bundle, then
		 * finishes the activity.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			Bundle _Bundle = this._Bundle;
			Log.w(
				 tag
				,tag2
				+"onCancelled bundle "
				+_Bundle.toString()
			);
			RSSDebug.LogI(
				tag
				, tag2
				+" onCancelled"
			);
			finish(); // go back to caller
			
		}// End of onCancelled
		/**
		 * Runs on the UI thread after doInBackground returns without a cancel. It logs an
		 * Exception result's message or each entry of a String[] result.
		 */
		@Override
		protected void onPostExecute(Object _result) {
			super.onPostExecute(_result);
			RSSDebug.LogI(
				tag
				, tag2
				+ " onPostExecute"
			);
			try {
				if( _result instanceof Exception)
				{
					Exception _RE
						= (Exception)_result ;
					RSSDebug.LogI( tag, "onPostExecute _result instanceof Exception: " + _RE.getMessage());
				}
				if( _result instanceof String [])
				{
					String [] _RS = (String [])_result;
					RSSDebug.LogI( tag, "onPostExecute _result instanceof String[]: ");
					for( int i=0; i < _RS.length; i++)
					{
						String _M = String.format("%d %s", i, _RS[i]);
						RSSDebug.LogI( tag, _M);
					}
				}
			} catch( Exception e) {
				e.printStackTrace();
			}
		}// End of onPostExecute

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			RSSDebug.LogI(
				tag
				, tag2
				+" onPreExecute"
			);
		}// End of onPreExecute
		/**
		 * Serialises progress handling; onProgressUpdate itself runs on the UI thread.
		 */
		Object onProgressUpdate_Sync = new Object();

		/**
		 * The values arrive as boxed Objects, so the position (slot 0) and byte count (slot 3) are
		 * read back through toString and parse. Only a row currently on screen is redrawn; an
		 * off-screen row picks up its state from the arrays in getView when it scrolls in.
		 */
		@Override
		protected void onProgressUpdate( Object... _OBJ
/*
			 int Position // manually handled LV View update
			,String _Download_URL // original
			,String _FileName // file writing to
			,long ContentLength //byte_count // long
			,long ContentLength2 //
			,long nanoTime_Start
			,long nanoTime_Progress
			,long nanoTime_Elapsed
 */
		) {
			super.onProgressUpdate( _OBJ);
			tag2 = "onProgressUpdate";
			RSSDebug.LogI( tag, tag2);

			synchronized( onProgressUpdate_Sync)
			{
				// Position
				int _Position = Integer.parseInt( _OBJ[0].toString().trim());
				long _byte_count = Long.parseLong( _OBJ[3].toString().trim());
				try{
					View _LV_CA = _Get_Child_at_Position_If_Visible( _LV, _Position);
					if( _LV_CA != null)
					{
						// The byte count is passed as the caller instance, so the log lines show
						// how far the copy had got.
						_Convert_Progress_to_Visible( _Position, _LV_CA, tag2, _byte_count);
					}
					if(_BackG.isCancelled())
						_item_backg_status_message( tag2, _Position, "After Cancel");
				}catch( NumberFormatException e){
					e.printStackTrace();
				} catch( Exception e) {
					e.printStackTrace();
				}
			}
		} // End of onProgressUpdate
	}// End of class _Download_Background_Loop extends AsyncTask<Object, Object, Object>
	/**
	 * Turns an adapter position into a child index by subtracting the first visible position.
	 * Example: first visible 5, last visible 12, position 7 gives child 2; position 13 gives null.
	 */
	synchronized
	private View _Get_Child_at_Position_If_Visible( ListView _LV, int _Position)
	{
		View _result = null;

		try{
			int _LV_FVP = _LV.getFirstVisiblePosition();
			int _LV_LVP = _LV.getLastVisiblePosition();
	
			if(	_Position >= _LV_FVP
				&&	_Position <= _LV_LVP
				)
			{
				int _LV_Pos = _Position - _LV_FVP;
				View _LV_CA = _LV.getChildAt( _LV_Pos);
	
				_result
					 = _LV_CA;
			}
		}catch( Exception e) {
			e.printStackTrace();
		}
		return _result;
	}// 

	/**
	 * Sets the given position to the ended ordinal directly in the passed array, without taking
	 * any lock.
	 */
	private void _Background_Thread_Kill( int Position, int[] _items_backg_state) {
		_items_backg_state[Position] = _items_backg_states.ended.ordinal();
	}// End of  _Background_Thread_Kill
        /**
         * These lifecycle overrides only log; nothing is saved or restored in them.
         */
        @Override
        public void onStart() {
                super.onStart();
				RSSDebug.LogI( tag, "onStart");
        }

        @Override
        protected void onRestart() {
                super.onRestart();
				RSSDebug.LogI( tag, "onRestart");
        }

        @Override
        protected void onResume() {
                super.onResume();
				RSSDebug.LogI( tag, "onResume");
        }

        @Override
        protected void onPause() {
                super.onPause();
				RSSDebug.LogI( tag, "onPause");
        }

        @Override
        protected void onStop() {
                super.onStop();
				RSSDebug.LogI( tag, "onStop");
        }

        @Override
        protected void onDestroy() {
                super.onDestroy();
				RSSDebug.LogI( tag, "onDestroy");
        }
	/**
	 * Sets a title such as "LogD true" or "LogD false", since %b prints the boolean.
	 */
	private void _Menu_Item_Set_Text(
		MenuItem _menu_ITEM
		,boolean _State
		,String _msg_prefix
	) {
		String _menu_Title
			= String.format( "%s %b"
				, _msg_prefix
				, _State
			);
		_menu_ITEM.setTitle( _menu_Title);
	}// End of _Menu_Item_Set_Text
	/**
	 * Opens RSSFeedManage with a bundle naming the caller under "bundleID", nested inside
	 * EXTRA_INTENT. Failures to start are logged only.
	 */
	private void _Manage_Feeds( String myThreadName )
	{
		try {
			Intent itemintent = new Intent( this, RSSFeedManage.class);
			Bundle addBundle = new Bundle();
			addBundle.putString( "bundleID", tag + "." + myThreadName);
			itemintent.putExtra( Intent.EXTRA_INTENT, addBundle );
			// The request code routes the result back to onActivityResult.
			startActivityIfNeeded( itemintent, _Manage_Feeds_Request_Code );
		} catch( Exception e) {
			String _msg = String.format("Can't start: %s Please report this bug !", myThreadName);
			RSSDebug.LogI( tag, _msg);
			_msg = e.getMessage();
			RSSDebug.LogI( tag, "onItemClick : e.getMessage() = " + _msg );
			e.printStackTrace();
		}
	}
	// When this user item is clicked use position pass to RSSItemView with Intent
	public void onItemClick(AdapterView parent, View v, int position, long id)
	{
		String _Feed_Title = ""; // TOP OF FUNC for easy error msg
		try {
			RSSDebug.LogI( tag, "onItemClick");
			Intent itemintent = new Intent(this, RSSItemView.class);
			Bundle b = new Bundle();
			// The row position indexes _ItemList directly, which holds because the title list has
			// the same order and size. The bundle built from the item's map replaces the empty one
			// created above.
			SortedMap<String, String> _I = _MyFeed._ItemList.get(position);
			b = _Util._Map_to_Bundle( _I );
			for( int i=0; i < RSSParser.Common_Parsed_Data_Elements.length; i++)
			{
				_Util._LoadBundle(_I, b, RSSParser.Common_Parsed_Data_Elements[i]);
			}
			_Util._Dump_Bundle_to_Log( b, "onItemClick2");
			// Feed-level values are added under feed_URL, feed_link and feed_title so RSSItemView
			// gets them alongside the item fields.
			String _Feed_URL = _MyFeed._FeedData.get( "feed_URL");
			b.putString( "feed_URL", _Feed_URL);
			String _Feed_Link = _MyFeed._FeedData.get( "link");
			b.putString( "feed_link", _Feed_Link);
			_Feed_Title = _MyFeed._FeedData.get( "title");
			b.putString( "feed_title", _Feed_Title);
			_Util._Dump_Bundle_to_Log( b, "onItemClick3");
			itemintent.putExtra( Intent.EXTRA_INTENT, b);
			startActivity(itemintent);
		}
		catch( Exception e) {
			String _msg = String.format("Can't start: %s Please report this bug !", _Feed_Title);
			RSSDebug.LogI( tag, _msg);
			_msg = e.getMessage();
			RSSDebug.LogI( tag, "onItemClick : e.getMessage() = " + _msg );
			e.printStackTrace();
		}
	}


	@Override
	protected void onActivityResult(
		int requestCode, int resultCode, Intent _intent) {
		try {
			// Missing extras read as 0. The feed is redisplayed only when the two ids differ:
			// display 3 with active 5 clears the init flag and reloads, which resizes the arrays.
			// Equal ids or a cancelled result change nothing.
			if (requestCode == _Manage_Feeds_Request_Code
					&& resultCode == Activity.RESULT_OK) {
				int _active_feed_ID = _intent
						.getIntExtra(
								"com.dravarel.SimpleRssDownloader._active_feed_ID", 0);
				int _display_feed_ID = _intent
						.getIntExtra(
								"com.dravarel.SimpleRssDownloader._display_feed_ID", 0);
				String msg = String.format(
						"_display_feed_ID=%d, _active_feed_ID=%d",
						_display_feed_ID, _active_feed_ID);
				RSSDebug.LogI("SimpleRssDownloader", msg);
				if (_display_feed_ID != _active_feed_ID) {
					// switching to another feed: drop the old feed's background data
					_items_backg_init = false;
					_Display_Writer();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Locks both the activity and its own lock, then reads the row's state, bytes and expected
	 * size. It stores the position in the row once, draws the spinner or Open through
	 * _NO_Convert_Progress_to_Visible, then the icon caption. Errors are rethrown; the return
	 * value is the icon's visibility.
	 */
	public synchronized int _Convert_Progress_to_Visible(
		int _Position
		,View _LV_CA
		,String _callby
		,long _caller_instance
	)
	 throws Exception
	{

		synchronized( _Convert_Progress_to_Visible_Sync) // synch is just for rows convert progress
		{
			RSSDebug.LogI( tag, "_Convert_Progress_to_Visible " + _Position );
			int _IC_Visible;
			try {
					int
						_backg_state_Value;
					long
						_backg_byte_Value
						, _Bytes_Expected;
							_backg_state_Value = get_item_backg_state( _Position);
							_backg_byte_Value = get_item_backg_byte( _Position);
							_Bytes_Expected = get_item_backg_bytExp( _Position);
						// Redraws from getView skip this log.
						if( ! _callby.equals( "getView")
							&& _backg_state_Value == _items_backg_states.ended.ordinal()
						)
							_item_backg_status_message( "_Convert_Progress_to_Visible", _Position, "Ended");
							TextView _Position_in_Parent = (TextView) _LV_CA.findViewById(R.id.rowPositionInParent);
							String _Pos_in_Parent = (String) _Position_in_Parent.getText();
							// The position is written only while the marker is "-1", so a row
							// keeps the first position it was given; the Open click handler reads
							// it back from the row.
							if( _Pos_in_Parent.equals("-1"))
								_Position_in_Parent.setText( String.valueOf( _Position));
							_NO_Convert_Progress_to_Visible(
								 _Position
								,_LV_CA
								,_backg_state_Value
								,_callby
								, _caller_instance
							);
							LinearLayout _IC = (LinearLayout) _LV_CA.findViewById(R.id.rowIcon);
							_IC_Visible
								= _IC_Convert_Progress_to_Visible(
									 _Position
									,_IC //View
									,0 // Percentage never assigned
									,_backg_byte_Value
									,_Bytes_Expected
									,_backg_state_Value
									,_callby
									, _caller_instance
								);
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
			// View.VISIBLE or View.GONE, from _IC_Convert_Progress_to_Visible.
			return _IC_Visible;
		}
	}
	/**
	 * Unstarted rows are left as inflated. Running advances the spinner, whose index is kept as
	 * text in rowNotifyState; ended shows Open and attaches the click handler to the whole row.
	 */
	private void _NO_Convert_Progress_to_Visible(
		int _Position
		,View _LV_CA
		,int _backg_state_Value
		,String _callby
		,long _caller_instance
	){
		TextView _NO = null, _NS = null;
		String [] _NO_Chars = { "/", "-", "\\", "|" }; // spinner glyphs
		// Row views are looked up only for running and ended. Those are the only states used
		// below.
		if( _backg_state_Value != _items_backg_states.unstarted.ordinal() )
		{
			_NO = (TextView) _LV_CA.findViewById(R.id.rowNotify);
			_NS = (TextView) _LV_CA.findViewById(R.id.rowNotifyState);
		}
		if( _backg_state_Value == _items_backg_states.running.ordinal()
		){
			// advance the spinner glyph
			String _NS_State
				= (String)_NS.getText();
			int _NS_State_Int
				= Integer.valueOf( _NS_State);
			int _NS_State_New;
			// The index cycles 0 to 3: "1" becomes 2 and shows a backslash, "3" wraps to 0 and
			// shows "/". Text that does not parse as an integer throws NumberFormatException to
			// the caller.
			if( _NS_State_Int < _NO_Chars.length -1 )

				_NS_State_New = _NS_State_Int + 1;
			else
				_NS_State_New = 0;

			String _new_char = _NO_Chars[_NS_State_New];

				_NO.setText( _new_char);
				_NS.setText( String.valueOf(_NS_State_New));
				_NO.setVisibility( View.VISIBLE);
		}
		if( _backg_state_Value == _items_backg_states.ended.ordinal()
		){
			_NO.setText( getString( R.string._Open));
			_NO.setVisibility( View.VISIBLE);
			_init_Open_Click( _LV_CA);
		}
	}
	// invoked in UI thread via _NO_Convert_Progress_to_Visible
	private void _init_Open_Click( View _View) {
		_View.setOnClickListener( new View.OnClickListener()
	 		{
				public void onClick(View _V)
		   		{
					try {
						final TextView _Position_in_Parent = (TextView) _V.findViewById(R.id.rowPositionInParent);
						String _Pos_in_Parent
							= (String) _Position_in_Parent.getText();
						if( ! _Pos_in_Parent.equals("-1"))
						{
							String _FileFull
								= get_item_backg_FileFull(
									Integer.valueOf( _Pos_in_Parent)
								)	;
							RSSDownloadCore._Open_File_with_Intent(
								 _this_activity
								,_FileFull
							);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

		   		}
	 		}
		);// End of set onclick
	}
	/**
	 * For any state other than unstarted, fills the caption, shows the icon area and caption, and
	 * returns VISIBLE; ended also paints the image background green. Unstarted leaves the views
	 * untouched and returns GONE.
	 */
	private int _IC_Convert_Progress_to_Visible(
		int _Position
		,View _IC // LinearLayout _IC
		,int _Percent
		,long _Bytes
		,long _Bytes_Expected
		,int _items_backg_state_Value
		,String _callby
		, long _caller_instance
		)
	{
		// The default is View.GONE. It becomes View.VISIBLE only when the item has left the
		// unstarted state.
		int _result = View.GONE;
		RSSDebug.LogI( tag, "_IC_Convert_Progress_to_Visible " + _Position );
		TextView _IC_Cap;
		ImageView _IC_Img = null;

		try{
			if( _items_backg_state_Value != _items_backg_states.unstarted.ordinal()
				){ // only set the caption when there is progress to show
				_IC_Cap = (TextView) _IC.findViewById(R.id.rowIconCaption);
				_IC_Img = (ImageView) _IC.findViewById(R.id.rowIconImage);
				String _IC_Cap_Text = _IC_Cap_Format_Progress_Text(
					 _Position
					,_Percent
					,_Bytes
					,_Bytes_Expected
					,_items_backg_state_Value
					,_callby
					, _caller_instance
				);
				_IC_Cap.setText( _IC_Cap_Text);
				_IC.setVisibility( View.VISIBLE);
				_IC_Cap.setVisibility( View.VISIBLE);
				_result = View.VISIBLE;
			}
			if( _items_backg_state_Value == _items_backg_states.ended.ordinal())
			{
				_IC_Img.setBackgroundColor( Color.GREEN);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return _result;
	} // End of _IC_Convert_Progress_to_Visible
	/**
	 * A positive percent gives a locale percent text, otherwise an abbreviated byte count; the
	 * only caller passes 0, so the byte count is used. Example of the warning below: ended with
	 * 900 of 1000 expected bytes logs it, while an expected size of -1 or 0 does not.
	 */
	private String _IC_Cap_Format_Progress_Text(
		int _Position
		,int _Percent
		,long _Bytes
		,long _Bytes_Expected
		,int _items_backg_state_Value
		,String _callby
		, long _caller_instance
		)

	 throws Exception
	{
		RSSDebug.LogI(
			tag, "_IC_Cap_Format_Progress_Text "
			+ _Position);
		String _Text;
		try {
			if( _Percent > 0)
			{
				_Text
					= _Util._Number_to_Locale(
						 _Percent
						,_Util._Locale_Format.Percent
					);
			} else {
				_Text
					= _Util._Abbrev_Number(_Bytes);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		if( // ended with a byte count different from the expected size
				_items_backg_state_Value == _items_backg_states.ended.ordinal()
				&&	_Bytes != _Bytes_Expected
				&&	100 != _Percent
				&&	-1L != _Bytes_Expected
				&&	0L != _Bytes_Expected
		  ) {
				msg = String.format(" %s %s %d %d '%s' %d %d %d %d"
					,"_IC_Cap_Format_Progress_Text"
					,_callby
					, _caller_instance
					, _Position
					,_Text
					,_Percent
					,_Bytes
					,_Bytes_Expected
					,_items_backg_state_Value
						);
				RSSDebug.LogW( tag, msg);
		}
		return _Text;
	} // End of _IC_Cap_Format_Progress_Text

}
