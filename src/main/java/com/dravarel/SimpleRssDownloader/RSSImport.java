/*
 * Lists the .opml files in a fixed download folder and, when one is tapped, imports its rss
 * entries in the background. onResume rebuilds the layout and list, using _Get_Folder_FileList to
 * filter the folder. onItemClick packs the chosen item's fields into a Bundle under the _Key_
 * constants and starts _Background_Task, which reads them back and parses the file with
 * OPMLParser. The task inserts each rss URL through RSSFeedManageCore and publishes each insert
 * code, so onProgressUpdate can toast it on the UI thread before onPostExecute shows a final
 * toast.
 */
package com.dravarel.SimpleRssDownloader;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

public class RSSImport extends Activity implements AdapterView.OnItemClickListener {
	private final String tag = "SimpleRssDownloader";
	private final String tag2 = "RSSImport";
	/**
	 * Bundle keys shared by onItemClick, which writes them, and doInBackground, which reads them
	 * back.
	 */
	static final String _Key_Count = "Count";
	static final String _Key_AbsolutePath = "AbsolutePath";
	static final String _Key_Path = "Path";
	static final String _Key_Name = "Name";

	private static final String _Download_Root_Folder = "/sdcard/download/";
	private static final String _Feedlist_FileName = "feedlist.txt";
	private static String _ImportHint = "";

	@Override
	protected void onResume() {
		super.onResume();
		RSSDebug.LogI(tag, "RSSImport onResume");
		{
			// Done on every resume, so files added to the folder while the activity was away show
			// up.
			setContentView(R.layout.rssimport);
			_init_ui();
		}
	}

	private void _init_ui() {
		// For example, the button text followed by "/sdcard/download/...".
		_ImportHint = String.format("%s %s...",
				getString(R.string._DetailButtonImport),
				_Download_Root_Folder
				);

		// make array adapter
		ArrayAdapter<_RSS_Import_Item> _Adapter = new ArrayAdapter<_RSS_Import_Item>(this,
				android.R.layout.simple_list_item_single_choice
				);

		// make ui adapt
		ListView _List = (ListView)findViewById(R.id.ImportFilelist);

		//Get all files
		int _Adapter_Count = 0;
		{
			File[] _FileList = _Get_Folder_FileList(_Download_Root_Folder);

			// the returned array keeps null slots past the matching files
			for (File _F : _FileList) {
				_RSS_Import_Item _I = new _RSS_Import_Item();
				if (_F != null) {
					// Only non-null files are counted, so counts run 0 to n-1 in the same order as
					// adapter positions.
					_I.set_Count(_Adapter_Count);
					_I.set_AbsolutePath(_F.getAbsolutePath());
					_I.set_Path(_F.getPath());
					_I.set_Name(_F.getName());
					_Adapter.add(_I);
					_Adapter_Count++;
				}
			}
		}
		// A null here means the layout lacks the list id; the list then stays unbound and no
		// clicks arrive.
		if (_List!=null) {
			Log.i("SimpleRssDownloader", "listview OK");
			_List.setAdapter(_Adapter);
			_List.setOnItemClickListener(this);
		}else{
			Log.i("SimpleRssDownloader", "listview BAD");
		}
	}

	/**
	 * Matches are packed at the front in listing order, and the array keeps the full listing
	 * length. For example, a.OPML, b.txt, c.opml gives [a.OPML, c.opml, null]. The match ignores
	 * case.
	 */
	public static File[] _Get_Folder_FileList(String _DirName) {
		File _FileDir = new File(_DirName);
		File[] _listFiles = _FileDir.listFiles();
		// null when the folder is missing or can not be read
		if (_listFiles == null) { _listFiles = new File[0]; }
		File[] _temp = new File[_listFiles.length];
		boolean _is_OPML = false;
		int _temp_Count = 0;
		for (File _F : _listFiles) {
			String _FN = _F.getName();
			if(_FN.toLowerCase().equals(_Feedlist_FileName)) {
				// Both branches assign, so no value carries over from the previous file.
				_is_OPML = false;
			}else{
				_is_OPML = _FN.toLowerCase().endsWith(".opml");
			}
			if(_is_OPML) {
				_temp[_temp_Count] = _F;
				_temp_Count++;
			}
		}
		return _temp;
	}

	public void onItemClick(AdapterView<?> list_parent,View view,
			int position,long id) {
		String itemClass = "";
		{
			int _Count = 0;
			String _AbsolutePath = "";
			String _Path = "";
			String _Name = "";
			// If the item can't be read, the defaults stay: 0 and empty strings. The empty name
			// then fails the .opml test in doInBackground, so nothing is imported.
			try{
				_RSS_Import_Item _R = (_RSS_Import_Item)list_parent.getItemAtPosition(position);
				_Count = _R.get_Count();
				_AbsolutePath = _R.get_AbsolutePath();
				_Path = _R.get_Path();
				_Name = _R.get_Name();
			}
			catch( Exception E) {
				E.printStackTrace();
			}
			if(RSSDebug._Log_I_On){
				Log.i("SimpleRssDownloader", "list_parent="+list_parent.toString());
				Log.i("SimpleRssDownloader", "list_parent_item_class="+itemClass);
				Log.i("SimpleRssDownloader", "view="+view.toString());
				Log.i("SimpleRssDownloader", "position="+position);
				Log.i("SimpleRssDownloader", "id="+id);
			}

			if(RSSDebug._Log_W_On){
				String msg = String.format("%d %s %s %s"
						, _Count
						, _AbsolutePath
						, _Path
						, _Name);
				Log.w(tag,msg);
			}
			Bundle _Bundle = new Bundle();
			{
				_Bundle.putInt(_Key_Count, _Count);
				_Bundle.putString(_Key_AbsolutePath, _AbsolutePath);
				_Bundle.putString(_Key_Path, _Path);
				_Bundle.putString(_Key_Name, _Name);
			}
			// execute returns at once and doInBackground runs off the UI thread. By the time the
			// status is read, the task has already left PENDING.
			AsyncTask _AT = new _Background_Task().execute(_Bundle);
			if(RSSDebug._Log_I_On){
				AsyncTask.Status _AT_Status = _AT.getStatus();
				Log.i("SimpleRssDownloader", "_AT_Status="+_AT_Status);
			}
		}
	}// end onItemClick

	/**
	 * A raw AsyncTask, so the parameters, progress values and result are all plain Object.
	 */
	class _Background_Task extends AsyncTask {
		Object onProgressUpdate_Sync = new Object();

		protected Object doInBackground(Object... _Input) {

			RSSDebug.LogI(tag, "RSSImport _Background_Task START");

			Object _result = null;

			// Expects the Bundle built in onItemClick as the only argument.
			Bundle _Bundle = (Bundle) _Input[0];

			int _Count = _Bundle.getInt(_Key_Count);
			String _AbsolutePath = _Bundle.getString(_Key_AbsolutePath);
			String _Path = _Bundle.getString(_Key_Path);
			String _Name = _Bundle.getString(_Key_Name);

			{
				String msg = String.format("%d %s %s %s"
						, _Count
						, _AbsolutePath
						, _Path
						, _Name);
				Log.i(tag,tag2+" _Background_Task "+msg);
			}

			boolean _is_OPML = false;
			{
				// The same name test as the folder listing, so only .opml names reach the import.
				if(_Name.toLowerCase().equals(_Feedlist_FileName)) {
					_is_OPML = false;
				}else{
					_is_OPML = _Name.toLowerCase().endsWith(".opml");
				}
			}

			if(_is_OPML) {
				_Import_OPML_File(_AbsolutePath);
			}

			// This stays null, so onPostExecute skips its result log.
			return _result;
		}

		@SuppressWarnings("unchecked")
			private int _Import_OPML_File(String _Input_File_Name) {
				int _result = 0;
				// Any exception here, including one from parsing, ends the whole import, and the
				// count of feeds added so far is returned.
				try {
					InputStream _OPML_Stream= new FileInputStream(_Input_File_Name);
					OPMLParser _OPML = new OPMLParser();
					try {
						_OPML.Parse(_OPML_Stream);
					} finally {
						// In finally, so the stream is closed even when Parse throws.
						_OPML_Stream.close();
					}
					ArrayList<Map<String, String[][]>> _My_ItemList = _OPML._ItemList;

					long _Seconds = 0;
					float _per = 0f;
					int _size = 0;

					RSSFeedManageCore _RFMC = new RSSFeedManageCore();
					if(_My_ItemList != null) {
						_size = _My_ItemList.size();
						// _Seconds is always 0, so with 12 feeds per is 0/12 = 0.0. An empty list
						// gives 0f/0, which is NaN rather than an exception.
						_per = (float)_Seconds/_size;
					}

					{
						String msg = String.format("elapsed=%d feeds=%d per=%f, _is_OPML=%b, %s"
								, _Seconds
								, _size
								, _per
								, _OPML._is_OPML
								, _Input_File_Name
								);
						Log.i(tag, msg);
					}
					// A null list makes this loop throw, and the catch below then returns 0.
					for(Map<String, String[][]> _ItemList_OBJ: _My_ItemList) {
						for (Map.Entry<String, String[][]> _ItemList_OBJ_Entry: _ItemList_OBJ.entrySet()) {
							String _K = _ItemList_OBJ_Entry.getKey();
							String[][] _V = _ItemList_OBJ_Entry.getValue();
							// Rows 1, 2 and 3 of each value are read at column 1 as text, type and
							// URL. A shorter array throws and stops the import.
							String _Text = _V[1][1];
							String _Type = _V[2][1];
							String _Url_ = _V[3][1];
							// Exact, case-sensitive match, so other types are skipped silently.
							if (_Type.equals("rss")) {
								{
									String msg = String.format("%s Insert_New_URL START R: %d K: %-17s V: '%s', '%s', '%s'"
											, tag2
											, _result
											, _K
											, _Text
											, _Type
											, _Url_
											);
									Log.i(tag,msg);
									RSSDebug.LogI(tag,msg);
								}
								int _RFMC_result = _RFMC.Insert_New_URL(_Url_,tag);
								{
									String msg = String.format("%s Insert_New_URL END   R: %d K: %-17s V: '%s', '%s', '%s'"
											, tag2
											, _result
											, _K
											, _Text
											, _Type
											, _Url_
											);
									Log.i(tag,msg);
									RSSDebug.LogI(tag,msg);
								}
								// Only added feeds are counted. Other codes are still published,
								// so each one gets its toast.
								if(_RFMC_result == RSSFeedManageCore.Insert_New_URL_add_Feed_Added) {
									_result++;
								}
								// onProgressUpdate reads these by index: 0 is the code, 1 the key,
								// 3 the text, 4 the type and 5 the URL.
								Object[] msg = new Object[] {_RFMC_result, _K, _V, _Text, _Type, _Url_};
								// Posts the values to the UI thread, where onProgressUpdate shows
								// the toast.
								this.publishProgress(msg);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return _result;
			}

		protected void onProgressUpdate(Object... _OBJ) {
			super.onProgressUpdate(_OBJ);
			{
				String tag2 = "onProgressUpdate";
				{
					RSSDebug.LogI(tag, tag2);
				}
				synchronized(onProgressUpdate_Sync){
					try {
						// The boxed Integer is turned back into an int through its text.
						int _RFMC_result = Integer.parseInt(_OBJ[0].toString().trim());
						String _K = _OBJ[1].toString().trim();
						String _Text = _OBJ[3].toString().trim();
						String _Type = _OBJ[4].toString().trim();
						String _Url_ = _OBJ[5].toString().trim();
						// Only the result code and URL go into the toast.
						RSSFeedManage._Insert_New_URL_Toast_Results(_RFMC_result,_Url_,tag);
					}catch(NumberFormatException E){
						E.printStackTrace();
					}catch (Exception E){
						E.printStackTrace();
					}
				}
			}
		}

		/**
		 * Runs on the UI thread after doInBackground returns.
		 */
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if(result != null) {
				// Toast uses the application context held by _Util, not this activity.
				Log.i(tag,"onPostExecute result="+result);
			}
			//make The text
			String msg = String.format("%s ",getString(R.string._import_count));
			//Display the message
			Toast.makeText(_Util._ApplicationContext, msg, Toast.LENGTH_SHORT).show();
		}
	}
}
