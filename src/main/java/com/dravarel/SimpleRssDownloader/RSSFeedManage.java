/*
 * An Android screen for managing the stored list of RSS feed URLs. It loads the feeds from the
 * database into a single-choice list with the active feed checked. Users can type or paste a URL
 * to add it, long-click an entry to delete it or all feeds, or tap an entry to make it the active
 * feed and return to the caller. Export and Import buttons hand off to RSSExport and the RSSImport
 * activity. Each database operation creates a DBHelper, opens the database and closes it in a
 * finally block, and the delete menu depends on onItemLongClick having stored the pressed item
 * first.
 */
package com.dravarel.SimpleRssDownloader;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Debug;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RSSFeedManage extends Activity
implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
View.OnCreateContextMenuListener {

	public final String tag = "SimpleRssDownloader";
	public final String tag2 = "Manage";
	@SuppressWarnings("unused")
	private String msg = null;
	private DBHelper DBH = null;
	private SQLiteDatabase _DB = null;
	/**
	 * Each context item ID is paired with an order value, and the menu sorts by order, so
	 * delete-all (0) shows first, then delete (1), then cancel (3).
	 */
	private final int _menu_0_idx = 0;
	private final int MENU_ID_0_Order = 2;
	private final int _menu_1_idx = 1;
	private final int MENU_ID_1_Order = 1;
	private final int _menu_2_idx = 2;
	private final int MENU_ID_2_Order = 3;
	private final int _menu_3_idx = 3;
	private final int MENU_ID_3_Order = 0;
	private static String MENU_ID_0_Text = "";
	private static String MENU_ID_1_Text = "";
	private static String MENU_ID_2_Text = "";
	private static String MENU_ID_3_Text = "";
	/**
	 * Lock for the static toast helper, which can be called without an activity instance.
	 */
	static final Object _Insert_New_URL_Toast_Results_Sync = new Object();

	/**
	 * Filled and returned by _Done as this activity's result.
	 */
	public Intent manage_result_intent = new Intent();

	/**
	 * _active_feed_ID is re-read from database metadata by init_feed_list and onItemClick, and
	 * both IDs are sent back as extras in _Done.
	 */
	public int _active_feed_ID = 0;
	public int _display_feed_ID = 0;

	private EditText _add_Feed_URL;
	static String _add_Feed_Hint = null;

	ListView _List = null;

	/**
	 * Set by onItemLongClick just before it opens the context menu. The delete action reads the
	 * stored feed item, so they hold -1, empty or null until the first long click.
	 */
	public int _onItemLongClick_position = -1;
	public long _onItemLongClick_id = -1;
	public String _onItemLongClick_Feed_Item_String = "";
	public _RSS_Feed_Item _onItemLongClick_Feed_Item = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any failure during setup is only printed, and the activity stays up with whatever parts
		// were already wired.
		try {
			super.onCreate(savedInstanceState);
			RSSDebug.LogI(tag, "Manage onCreate");
			setTitle(_Util.get_Myapplication_Title(this.getApplicationContext()));

			setContentView(R.layout.add);
			_List = (ListView) this.findViewById(R.id.list1);
			_List.setOnItemClickListener(this);
			_List.setOnItemLongClickListener(this);

			// The list is registered for context menus before init_UI fills it, so onItemLongClick
			// can open the menu on it.
			registerForContextMenu(_List);
			init_UI();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Debug helper that logs the focus flags of a view through the shared msg field. A null view
	 * is ignored.
	 */
	@SuppressWarnings("unused")
	private void _Dump_Focus(View v) {
		if (v != null) {
			try {
				String _N = v.getClass().getSimpleName();
				boolean _isFocusable = v.isFocusable();
				boolean _isFocusableInTouchMode = v.isFocusableInTouchMode();
				boolean _isFocused = v.isFocused();
				msg = String.format("%s _isFocused= %b", _N, _isFocused);
				Log.i(tag, msg);
				msg = String.format("%s _isFocusable= %b", _N, _isFocusable);
				Log.i(tag, msg);
				msg = String.format("%s _isFocusableInTouchMode= %b", _N, _isFocusableInTouchMode);
				Log.i(tag, msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Titles are read from resources each time the menu is built. Only items 1 to 3 are added
	 * here.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu,
			View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MENU_ID_1_Text = getString(R.string._menu_delete);
		MENU_ID_2_Text = getString(R.string._menu_cancel);
		MENU_ID_3_Text = getString(R.string._menu_delALL);
		menu.add(0, _menu_1_idx, MENU_ID_1_Order, MENU_ID_1_Text);
		menu.add(0, _menu_2_idx, MENU_ID_2_Order, MENU_ID_2_Text);
		menu.add(0, _menu_3_idx, MENU_ID_3_Order, MENU_ID_3_Text);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Stays false if an exception is thrown before a case sets it.
		boolean _result = false;
		try {
			RSSDebug.LogI("onContextItemSelected", "item=" + item.toString());
			Intent _Intent = item.getIntent();
			ContextMenu.ContextMenuInfo _MenuInfo = item.getMenuInfo();
			int _ItemId = item.getItemId();
			int _Order = item.getOrder();
			CharSequence _Title = item.getTitle();
			try {
				String _msg;
				_msg = String.format("_ItemId=%d, _Order=%d, _Title=%s, _onItemLongClick_position=%d, _onItemLongClick_id=%d", 
						_ItemId, _Order, _Title, _onItemLongClick_position, _onItemLongClick_id);

				RSSDebug.LogI("onContextItemSelected", _msg);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (null != _Intent) {
				try {
					String _msg;
					_msg = String.format("_Intent=%s", _Intent.toString());
					RSSDebug.LogI("onContextItemSelected", _msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (null != _MenuInfo) {
				try {
					String _msg;
					_msg = String.format("_MenuInfo=%s", _MenuInfo.toString());
					RSSDebug.LogI("onContextItemSelected", _msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The database is opened before the switch so the finally block can close it on every
			// path, including the cancel and default cases.
			DBH = new DBHelper(this.getApplicationContext(), true);
			_DB = DBH.getDb();

			switch (item.getItemId()) {

			case _menu_0_idx:
				Toast.makeText(this, "" + _Title + getString(R.string._not_implemented), Toast.LENGTH_LONG).show();
				_result = true;
				break;
			// Deletes the entry stored by the last long click, then reloads the list so the
			// deleted row disappears.
			case _menu_1_idx:
				_Delete_Feed_URL(_DB,_ItemId, _Order, _onItemLongClick_Feed_Item_String, _onItemLongClick_position, _onItemLongClick_id, _onItemLongClick_Feed_Item);
				init_feed_list();
				_result = true;
				break;
			case _menu_2_idx:
				_result = true;
				break;
			// Removes every feed through DBHelper.deleteAll and then rebuilds the now-empty list.
			case _menu_3_idx:
				DBH.deleteAll(_DB, this.getApplicationContext());
				init_feed_list();
				_result = true;
				break;    		
			default:
				_result =  super.onContextItemSelected(item);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				DBH.CloseDb(_DB);
			} catch (Exception e) {
				RSSDebug.LogE(tag, "Failed CloseDb " + e.getMessage());
			}
		}
		// After the close attempt, a database that still reports open is logged as an error.
		if (null != _DB) {
			if (_DB.isOpen()) {
				RSSDebug.LogE(tag, "DB is still open");
			}
		}
		return _result;
	}


	/**
	 * The button is disabled before exporting, so it cannot start a second export, and nothing
	 * shown here re-enables it.
	 */
	private class myButtonListenerExport implements View.OnClickListener {
		public void onClick(View v) {
			try {
				v.setClickable(false);
				v.setEnabled(false);
				RSSExport _RE = new RSSExport();
				_RE._Export();
				String _msg = String.format("%s %s", getString(R.string._DetailButtonExport), getString(R.string._DONE));
				RSSDebug.LogI(tag, tag2 + _msg);
				Toast.makeText(RSSFeedManage.this, _msg, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Like export, the button is disabled first, so import can only be started once per visit to
	 * this screen.
	 */
	private class myButtonListenerImport implements View.OnClickListener {
		public void onClick(View v) {
			try {
				v.setClickable(false);
				v.setEnabled(false);
				String _msg = " " + RSSFeedManage.this.getString(R.string._import_start);
				RSSDebug.LogI(tag, tag2 + _msg);
				RSSFeedManage.this._RSSImport_Activity();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starts RSSImport with a Bundle stored under Intent.EXTRA_INTENT that carries a "bundleID"
	 * string made from the tag. A launch failure is only logged.
	 */
	private void _RSSImport_Activity() {
		try {
			Intent itemintent = new Intent(RSSFeedManage.this, RSSImport.class);
			Bundle addBundle = new Bundle();
			addBundle.putString("bundleID", tag + ".RSSImport_Activity");
			itemintent.putExtra(Intent.EXTRA_INTENT, addBundle);

			// The request code identifies this launch in any result passed back to this activity.
			this.startActivityIfNeeded(itemintent, _Util._Request_Code_RSSImport);

		} catch (Exception e) {
			String _msg = String.format("Can't start: %s %s","RSSImport_Activity", e.toString());
			RSSDebug.LogE(tag, _msg);
			e.printStackTrace();
		}
	}

	/**
	 * Reads the file line by line, trims each line and inserts the non-empty ones. For example,
	 * the lines "a", "" and "  b " give two insert attempts, and the count rises only for results
	 * equal to Added. The final count toast appears only when reading completes without an
	 * exception.
	 */
	private void _Import_from_File() throws FileNotFoundException, Exception {
		String _File_Name = "/sdcard/download/feedlist.txt";
		FileReader _FR = null;
		int _import_count = 0;
		try {
			_FR = new FileReader(_File_Name);
			BufferedReader _BR = new BufferedReader(_FR);
			if (null == _FR) {
				throw new FileNotFoundException("Can not open file: " + _File_Name);
			}
			while (true) {
				String _Line = _BR.readLine();
				if (_Line == null) {
					break;
				}
				_Line = _Line.trim();
				if (_Line.length() > 0) {
					// Only added feeds are counted. Blank and whitespace-only lines are skipped
					// after trimming.
					if (RSSFeedManageCore.Insert_New_URL_add_Feed_Added == _Insert_New_URL_Wrapper(_Line)) {
						_import_count++;
					}
				}
			}
		} catch (FileNotFoundException fe) {
			try {
				String _msg = String.format("%s %s. %s", getString(R.string._import_cant_open), _File_Name, getString(R.string._is_sd_present));
				Toast.makeText(RSSFeedManage.this, _msg, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
			fe.printStackTrace();
			throw fe;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// If the FileReader could not be created, _FR is still null, and the resulting close
			// failure is only logged.
			try {
				_FR.close();
			} catch (Exception e) {
				RSSDebug.LogI(tag, "Failed Close File, e.getMessage()= " + e.getMessage());
			}

		}

		String _msg = String.format("%s %d", getString(R.string._import_count), _import_count);
		Toast.makeText(RSSFeedManage.this, _msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Uses a new RSSFeedManageCore for each insert and shows the matching toast. It returns the
	 * raw result code so callers can decide whether to clear input or count the line.
	 */
	private int _Insert_New_URL_Wrapper(String _URL_to_Insert) throws Exception {
		int _result = 0;
		try{
			_result = new RSSFeedManageCore().Insert_New_URL(_URL_to_Insert, tag);
			_Insert_New_URL_Toast_Results(_result,_URL_to_Insert,tag);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return _result;
	}

	/**
	 * Result codes: Not_Dup shows the _add_Feed_Not_Dup text, Not_Rss the _add_Feed_Not_Rss text and
	 * Added the _add_Feed_Added text. Any other value is only logged, and no toast appears because
	 * msg stays empty. It uses the application context, so no activity instance is needed, and the
	 * lock serializes callers.
	 */
	public static void _Insert_New_URL_Toast_Results(int _Insert_result,String _URL_to_Insert,String tag) throws Exception {
		synchronized (_Insert_New_URL_Toast_Results_Sync) {
			String msg = "";
			try {
				switch (_Insert_result) {

				case RSSFeedManageCore.Insert_New_URL_add_Feed_Not_Dup:
					msg = String.format("%s: %s",_URL_to_Insert,_Util._ApplicationContext.getString(R.string._add_Feed_Not_Dup));
					RSSDebug.LogE(tag, msg);
					break;

				case RSSFeedManageCore.Insert_New_URL_add_Feed_Not_Rss:
					msg = String.format("%s: %s",_URL_to_Insert,_Util._ApplicationContext.getString(R.string._add_Feed_Not_Rss));
					RSSDebug.LogE(tag, msg);
					break;

				case RSSFeedManageCore.Insert_New_URL_add_Feed_Added:
					msg = String.format("%s: %s",_URL_to_Insert,_Util._ApplicationContext.getString(R.string._add_Feed_Added));
					RSSDebug.LogI(tag, msg);
					break;

				default:
					RSSDebug.LogE(tag, "_RFMC.Insert_New_URL invalid result = " + _Insert_result);
					break;
				}
				if (msg.length() != 0) {
					Toast.makeText(_Util._ApplicationContext, msg, Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * The row is chosen only by the URL of the passed feed item. The string, position, ID and
	 * order arguments are accepted but not used to pick the row. It returns the count from
	 * _Delete_URL_by_Name and shows a toast either way.
	 */
	public int _Delete_Feed_URL(SQLiteDatabase _DB, int _ItemId, int _Order, 
			String _name_to_delete_obsolete, int _onItemLongClick_position, long _onItemLongClick_id, _RSS_Feed_Item _Feed_Item) {
		int _result = 0;
		String _name_to_delete = _Feed_Item.get_URL();

		try {
			// This reassigns the DBH field and the local _DB parameter, so the database opened
			// here is the one closed in finally.
			DBH = new DBHelper(_Util._ApplicationContext,true);
			_DB = DBH.getDb();

			_result = DBH._Delete_URL_by_Name(_DB, _name_to_delete);
			// _Delete_URL_by_Name returns 0 when nothing was deleted.
			Toast.makeText(this, "" + getString(0 != _result ? R.string._del_Feed_Deleted : R.string._del_Feed_Cant) + " " + _name_to_delete, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Toast.makeText(this, "" + _name_to_delete + " " + getString(R.string._del_Feed_Cant), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		} finally {
			try {
				DBH.CloseDb(_DB);
			} catch (Exception e) {
				RSSDebug.LogE(tag, "Failed CloseDb " + e.getMessage());
			}
		}
		return _result;
	}

	/**
	 * Tapping a feed stores its URL as active, re-reads the active ID from metadata and then calls
	 * _Done, which finishes the activity. The database is closed in the outer finally, after _Done
	 * returns.
	 */
	@Override
	public void onItemClick(AdapterView<?> list_parent, View view, int position, long id) {
		RSSDebug.LogI("onItemClick", "");
		_RSS_Feed_Item _RSS_Feed_Item_Clicked = (_RSS_Feed_Item) list_parent.getItemAtPosition(position);
		String _URL_Clicked = _RSS_Feed_Item_Clicked.get_URL();
		try {
			try {
				String _msg;
				// The extra selection details are gathered and logged only while a debugger is
				// attached.
				if (Debug.isDebuggerConnected()) {
					long _SelectedItemId = list_parent.getSelectedItemId();
					int _SelectedItemPosition = list_parent.getSelectedItemPosition();
					int _id = view.getId();
					_msg = String.format("onItemClick  Position%d ID=%d URL=%s %d %d %d ", position, id, _URL_Clicked, _SelectedItemId, _SelectedItemPosition, _id);
					RSSDebug.LogI("onItemClick", _msg);
				}
				DBH = new DBHelper(_Util._ApplicationContext,true);
				_DB = DBH.getDb();
				DBH._Set_Active_URL(_DB, _URL_Clicked);
				_active_feed_ID = DBH.select_metadata_active_feed_number(_DB);
				_msg = String.format("%s %s", getString(R.string._active_URL), _URL_Clicked);
				Toast.makeText(this, _msg, Toast.LENGTH_LONG).show();
				// _Done sends the ID of the URL just made active.
				_Done();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
			try {
				DBH.CloseDb(_DB);
			} catch (Exception e) {
				RSSDebug.LogE(tag, "Failed CloseDb " + e.getMessage());
			}
		}

	}


	/**
	 * The pressed item and its position and ID are stored in fields before openContextMenu runs,
	 * so onContextItemSelected can act on them. Returning true consumes the long click.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> list_parent, View view, int position,
			long id) {
		RSSDebug.LogI("onItemLongClick", "START");
		try {
			Object _ItemAtPosition = list_parent.getItemAtPosition(position);//_RSS_Feed_Item
			// If the cast fails, the String field is already set but the item field keeps its
			// previous value.
			_onItemLongClick_Feed_Item_String = _ItemAtPosition.toString();
			_onItemLongClick_Feed_Item = (_RSS_Feed_Item)_ItemAtPosition;
			String _msg = String.format("_ItemAtPosition=%s", _ItemAtPosition.toString());
			RSSDebug.LogI("onItemLongClick", _msg);
		} catch (Exception e) {
			e.printStackTrace();
		}

		int _id = view.getId();
		String _msg = String.format("onItemLongClick %d %d %d ", _id, position, id);
		RSSDebug.LogI("onItemLongClick", _msg);
		_onItemLongClick_position = position;
		_onItemLongClick_id = id;
		this.openContextMenu(_List);
		return true;
	}


	/**
	 * Sets up the button handlers and the URL field, then fills the list from the database and
	 * gives the list focus.
	 */
	private void init_UI() {
		init_Add("init_Add");
		init_Export();
		init_Import();
		init_Feed_URL("init_Feed_URL");
		init_Paste("init_Paste ");
		init_Done("init_Done");

		init_feed_list();
		_List.requestFocus();
	}

	private void init_Export() {
		Button _button;
		_button = (Button) this.findViewById(R.id.add_Export);
		try {
			_button.setOnClickListener(new myButtonListenerExport());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void init_Import() {
		Button _button_add_Import;
		_button_add_Import = (Button) this.findViewById(R.id.add_Import);
		try {
			_button_add_Import.setOnClickListener(new myButtonListenerImport());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void init_Add(String myName) {
		try {
			Button button = (Button) this.findViewById(R.id.add_Add);
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				String _URL = "";
				try {
					_URL = _Util._URL_Normalize(_add_Feed_URL.getText().toString(),false,false);
					if (_URL.length() > "http:".length()) {
						int _result_INU = _Insert_New_URL_Wrapper(_URL);
						// Only an added feed clears the field and reloads the list, so a rejected
						// URL stays in the box.
						if (RSSFeedManageCore.Insert_New_URL_add_Feed_Added == _result_INU) {
							_add_Feed_URL.setText("");
							init_feed_list();
						}
					}else {
						Toast.makeText(RSSFeedManage.this, RSSFeedManage.this.getString(R.string._Add_URL_Empty), Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					// Any failure, including one thrown by the insert, is shown with the URL and
					// the exception message.
					Toast.makeText(RSSFeedManage.this, "" + RSSFeedManage.this.getString(R.string._Add_Fail) + "" + _URL + e.getMessage(), Toast.LENGTH_LONG).show();
					String _msg = "init_Add" + e.getMessage();
					RSSDebug.LogI(_Util.get_Myapplication_Title(RSSFeedManage.this.getApplicationContext()), _msg);
					if (RSSDebug._Log_I_On) {
						e.printStackTrace();
					}
				}
			} });
		} catch (Exception e) {
			Log.e(myName, "Please report a bug.");
			e.printStackTrace();

		}
	}

	private void init_Feed_URL(String myName) {
		try {
			_add_Feed_URL = (EditText) this.findViewById(R.id.add_Feed_URL);
			_add_Feed_Hint = getString(R.string._add_Feed_Hint);
			_add_Feed_URL.setHint(_add_Feed_Hint);
		} catch (Exception e) {
			Log.e(myName, "Please report a bug.");
			e.printStackTrace();
		}
	}

	/**
	 * Uses the older android.text.ClipboardManager API. Clipboard text replaces the field's
	 * contents and is not added at once, and with no text a toast is shown instead.
	 */
	private void init_Paste(String myName) {
		try {
			Button button = (Button) this.findViewById(R.id.add_Paste);
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				try {
					ClipboardManager clipboard = (ClipboardManager) RSSFeedManage.this.getSystemService(CLIPBOARD_SERVICE);
					boolean _hasText = clipboard.hasText();
					if (_hasText) {
						CharSequence clipText = clipboard.getText();
						_add_Feed_URL.setText(clipText);
					}else{
						Toast.makeText(RSSFeedManage.this, RSSFeedManage.this.getString(R.string._add_Clip_Null), Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					Log.e("init_Paste onClick", "Please report a bug.");
					e.printStackTrace();

				}
			} });
		} catch (Exception e) {
			Log.e(myName, "Please report a bug.");
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the other init methods, there is no try here, so a missing button throws up through
	 * init_UI into onCreate's catch.
	 */
	private void init_Done(String myName) {
		Button button = (Button) this.findViewById(R.id.manage_done);
		button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
			try {
				_Done();
			} catch (Exception e) {
				Log.e("init_Done onClick", "Please report a bug.");
				e.printStackTrace();
			}
		} });
	}

	/**
	 * setResult is called before finish so the caller receives RESULT_OK with both feed IDs.
	 */
	private void _Done() {
		manage_result_intent.putExtra("com.dravarel.SimpleRssDownloader._active_feed_ID", _active_feed_ID);
		manage_result_intent.putExtra("com.dravarel.SimpleRssDownloader._display_feed_ID", _display_feed_ID);
		this.setResult(Activity.RESULT_OK, manage_result_intent);
		String msg = String.format("_display_feed_ID=%d, _active_feed_ID=%d",_display_feed_ID,_active_feed_ID);
		RSSDebug.LogI(tag, "_Done" + msg);
		finish();
	}

	/**
	 * Rebuilds the adapter from scratch on each call. It is used at startup and after adds and
	 * deletes, and it also refreshes _active_feed_ID.
	 */
	private void init_feed_list() {
		RSSDebug.LogI(tag, "init_feed_list");
		SQLiteDatabase _DB = null;
		try{
			ArrayAdapter<_RSS_Feed_Item> _Adapter = new ArrayAdapter<_RSS_Feed_Item>(this,
					android.R.layout.simple_list_item_single_choice);
			try {
				DBH = new DBHelper(_Util._ApplicationContext,true);
				_DB = DBH.getDb();
				_active_feed_ID = DBH.select_metadata_active_feed_number(_DB);
				String msg = String.format("_display_feed_ID=%d, _active_feed_ID=%d",_display_feed_ID,_active_feed_ID);
				RSSDebug.LogI("init_feed_list", msg);
				String[][] _Data = DBH.Select_Data_by_ID(_DB);
				String _Data_Detail[][];
				// Element [0][0] holds the row count, and feed rows start at index 2. Column 0
				// holds the ID, 1 the URL and 3 the title.
				long _datalist_size = Long.parseLong(_Data[0][0]);
				String _URL;
				String _ID;
				String _Title;
				String _Descr;
				int _active_feed_index = 0;
				for (int i = 0; i < _datalist_size; i++) {
					_ID = _Data[i + 2][0];
					_URL = _Data[i + 2][1];
					if (null != _Data[i + 2][3]) {
						_Title = _Data[i + 2][3].trim();
					} else {
						_Title = "";
					}
					_Descr = "";
					// A description is looked up only for feeds with a non-blank title. It is read
					// from row 2, column 3 of the detail result, and HTML tags are then stripped.
					if (_Title.length() > 0) {
						_Data_Detail = DBH.get_Data_Detail(_DB, _ID, "description");
						try {
							if (_Data_Detail.length >= 3 && null != _Data_Detail[2][3]) {
								_Descr = _Data_Detail[2][3].trim();
								String _tmpd = String.format("URL='%s' description='%d'%s'", _URL, _Descr.length(), _Descr );
								RSSDebug.LogI(tag, _tmpd);
								_Descr = _Descr_Clean(_Descr);
							}
						} catch (Exception e) {
							String _msg = String.format("%s: description fail, _Data_Detail.length=%d",
									"init_feed_list", _Data_Detail.length);
							RSSDebug.LogI(tag, _msg);
							e.printStackTrace();
						}
					}
					String _m = String.format("_URL, _Title, _Descr, %s, %s, %s", _URL, _Title, _Descr);
					RSSDebug.LogI("init_feed_list", _m);
					_RSS_Feed_Item _Feed_Item = new _RSS_Feed_Item(_URL,_Title,_Descr);

					_Adapter.add(_Feed_Item);
					// Remembers the list index whose ID matches the active feed. For example, with
					// IDs 4, 7 and 9 and active ID 7, index 1 is checked. With no match, index 0
					// stays.
					int _idx_potential = Integer.parseInt(_ID);
					if (_idx_potential == _active_feed_ID) {
						_active_feed_index = i;
					}
				}

				// Choice mode is set before the adapter so setItemChecked can mark the active row.
				// setSelection then scrolls to that row.
				_List.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				_List.setAdapter(_Adapter);
				try {
					_List.setItemChecked(_active_feed_index, true);
					RSSDebug.LogI("init_feed_list", "setItemChecked="+_active_feed_index);
				} catch (Exception e2) {
					RSSDebug.LogE(tag, "_List.setItemChecked Failure Please report a bug.");
					e2.printStackTrace();
				}
				try {
					_List.setSelection(_active_feed_index);
					RSSDebug.LogI("init_feed_list", "setSelection="+_active_feed_index);
				} catch (Exception e2) {
					RSSDebug.LogE(tag, "setSelection Failure Please report a bug.");
					e2.printStackTrace();
				}
			} catch (Exception e1) {
				Log.e("init_feed_list", "Please report a bug.");
				e1.printStackTrace();
			}
		} catch (Exception e) {
			RSSDebug.LogE(tag, "DB Failure Please report a bug.");
			e.printStackTrace();
		}finally {
			try {
				DBH.CloseDb(_DB);
			} catch (Exception e) {
				RSSDebug.LogE(tag, "Failed CloseDb " + e.getMessage());
			}
		}	
	}

	/**
	 * Removes anything from "<" to ">" and treats quoted runs as opaque, so a ">" inside quotes
	 * does not end a tag. For example, <a href="x>y">text</a> becomes "text".
	 */
	private String  _Descr_Clean(String _Description) {

		//get rid of embedded tags
		// Compile regular expression
		Pattern _Tag_Pattern = Pattern.compile("<(?:\"[^\"]*\"['\"]*|'[^']*'['\"]*|[^'\">])+>");

		// Replace all occurrences of pattern in _Description
		Matcher _Tag_Matcher =  _Tag_Pattern.matcher(_Description);
		return _Tag_Matcher.replaceAll("");
	}


	/**
	 * The lifecycle overrides below only call super and log the event.
	 */
	@Override
	public void onStart(){
		super.onStart();
		RSSDebug.LogI("SimpleRssDownloader", "onStart");
	}

	@Override
	protected void onRestart(){
		super.onRestart();
		RSSDebug.LogI("SimpleRssDownloader", "onRestart");
	}

	@Override
	protected void onResume(){
		super.onResume();
		RSSDebug.LogI("SimpleRssDownloader", "onResume");
	}

	@Override
	protected void onPause(){
		super.onPause();
		RSSDebug.LogI("SimpleRssDownloader", "onPause");
	}

	@Override
	protected void onStop(){
		super.onStop();
		RSSDebug.LogI("SimpleRssDownloader", "onStop");
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		RSSDebug.LogI("SimpleRssDownloader", "onDestroy");
	}
}
