/*
 * Shows the details of one feed item and downloads its enclosure or link to a file with live
 * progress. onCreate reads the item Bundle from the starting Intent and fills the text views. It
 * also stores the computed download URI and output path back into that same Bundle, then wires the
 * buttons. The Download button hands the Bundle to _Background_Task. Its doInBackground copies the
 * stream byte by byte in _File_Downloader, posting typed progress payloads that onProgressUpdate
 * routes to the UI. onPostExecute re-enables the buttons and reports the outcome. The volatile
 * Back flag and _Network_TypeName_Start are shared between the UI thread and the download thread.
 */
package com.dravarel.SimpleRssDownloader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.text.NumberFormat;
import java.util.SortedMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

public class RSSItemView extends Activity {
	public final String tag = "SimpleRssDownloader";
	/**
	 * Log tag passed to the bundle dump in onCreate.
	 */
	public final String tag2 = "RSSItemView";
	/**
	 * Item data received from the starting Intent; onCreate adds "_URI_String" and
	 * "_Output_FileFull" to it, and the same object is later passed to the background task, so
	 * those keys must be set before a download starts.
	 */
	Bundle b = null;
	/**
	 * Stays null when no download URI could be computed; _init_ui_Handlers then skips attaching
	 * the download, default-viewer and open listeners.
	 */
	Uri _uri_for_download = null;
	/**
	 * Written on the UI thread by the Back button and polled by the download loop on the worker
	 * thread; volatile makes the write visible there, so the loop stops after its current byte.
	 */
	volatile boolean _BACK_Button_Pressed = false;
	/**
	 * Static reference set in onCreate and used by the Open button listener as the Context for
	 * opening the file.
	 */
	private static Activity _this_activity = null;
	/**
	 * Network type name captured when the download starts; the worker thread sets it, and progress
	 * callbacks on the UI thread overwrite it from each payload, so onPostExecute can name it in
	 * the final message.
	 */
	String _Network_TypeName_Start = "";
	

	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		// Any exception during setup is only printed, so the activity still appears with whatever
		// views were already filled.
		try {
			super.onCreate(icicle);


			RSSDebug.LogI(tag, "RSSItemView::onCreate");

			_this_activity = this;
			setContentView(R.layout.filedetail);

			String _enclosure_len_string = "";

			Intent startingIntent = getIntent();

			if (startingIntent == null) {
				RSSDebug.LogE("onCreate", "startingIntent == null");
			} else {
				RSSDebug.LogI(tag, "RSSItemView::startingIntent.getBundleExtra");
				// The item fields arrive as a nested Bundle under Intent.EXTRA_INTENT rather than
				// as top-level extras.
				b = startingIntent.getBundleExtra(Intent.EXTRA_INTENT);

				if (b == null) {
					RSSDebug.LogE("onCreate", "bundle == null");
				} else {
					_Util._Dump_Bundle_to_Log(b, tag2);

					// Every field is normalised to a non-null string, so the length and contains
					// checks below need no null guards.
					String _author = _Util.Convert_null_to_empty_string(b
							.getString("author"));
					String _descrip = _Util.Convert_null_to_empty_string(b
							.getString("description"));
					String _duration = _Util.Convert_null_to_empty_string(b
							.getString("duration"));
					String _enclosure = _Util
							.Convert_null_to_empty_string(b
									.getString("enclosure"));
					String _enclosure_url = _Util.Convert_null_to_empty_string(b
							.getString("enclosure_url"));
					String _enclosure_typ = _Util.Convert_null_to_empty_string(b
							.getString("enclosure_typ"));				
					String _enclosure_len = _Util.Convert_null_to_empty_string(b
							.getString("enclosure_len"));				
					String _itunes_duration = _Util
							.Convert_null_to_empty_string(b
									.getString("itunes:duration"));
					String _link = _Util.Convert_null_to_empty_string(b
							.getString("link"));
					String _pubdate = _Util.Convert_null_to_empty_string(b
							.getString("pubdate"));
					String _title = _Util.Convert_null_to_empty_string(b
							.getString("title"));
					String _feed_Url = _Util.Convert_null_to_empty_string(b
							.getString("feed_URL"));					
					String _feed_link = _Util.Convert_null_to_empty_string(b
							.getString("feed_link"));					
					String _feed_title = _Util.Convert_null_to_empty_string(b
							.getString("feed_title"));					

					setTitle(_Util.get_Myapplication_Title(this.getApplicationContext()));

					TextView detail_feed_title;
					detail_feed_title = (TextView) findViewById(R.id.detail_feed_title);
					detail_feed_title.setText(_feed_title);

					String _duration_string = _Get_Duration_String(_duration,_itunes_duration);
					
					try {
						// Formats the byte count with locale grouping, e.g. "1234567" becomes
						// "1,234,567" in an English locale; a non-numeric value is caught below
						// and leaves the string empty.
						if (_enclosure_len.length() != 0) {
							Long _enclosure_len_Long = Long.parseLong(_enclosure_len);
							_enclosure_len_string = NumberFormat.getInstance().format(_enclosure_len_Long);
						}						
					} 
					catch (NumberFormatException e1) {
						e1.printStackTrace();
					}
					// The description is shortened by _Description_Length_Limit before going into
					// the on-screen text.
					String _UI_descrip = _Util._Description_Length_Limit(_descrip);

					// ---------
					// build description
					String _Detail_DescriptionFormat = getString(R.string._DetailDescriptionFormat);
					String _DetailDurationFormat = getString(R.string._DetailDurationFormat);

					String Detail_Description_1;
					Detail_Description_1 = String.format(_Detail_DescriptionFormat, _title, _author, _UI_descrip);

					String Detail_Description_2;
					// The type-and-size line is used only when both the enclosure type and a
					// parsed length exist; otherwise the second line shows just the duration,
					// which may itself be empty.
					if ((_enclosure_typ.length() > 0) && (_enclosure_len_string.length() > 0)) {
						Detail_Description_2 = String.format(_DetailDurationFormat, _duration_string, _enclosure_typ, _enclosure_len_string);
					} else {
						Detail_Description_2 = _duration_string;
					}
					// The two parts are joined with a newline into the single text shown in the
					// story view.
					String Combined_Description = String.format("%s\n%s", Detail_Description_1,Detail_Description_2);

			        RSSDebug.LogI(tag, "Combined_Description 2 = '" + Combined_Description +"'");
					
					// --------
					TextView _UI_Description;
					_UI_Description = (TextView) findViewById(R.id.mystory);
					_UI_Description.setText(Combined_Description);

					TextView _enclosure_url_TV;
					_enclosure_url_TV = (TextView) findViewById(R.id.enclosure_url);
					_enclosure_url_TV.setText(_enclosure_url);

					TextView _enclosure_len_TV;
					_enclosure_len_TV = (TextView) findViewById(R.id.enclosure_len);
					// Shows the raw length string as received, unlike the grouped form used in the
					// description.
					_enclosure_len_TV.setText(_enclosure_len);					

					TextView item_download_len;
					item_download_len = (TextView) findViewById(R.id.item_download_len);
					item_download_len.setVisibility(View.GONE); // hide UI downloaded length for the time being




					// -------
					// calculate download URI
					String _URI_String = null;
					try {
						_URI_String = RSSDownloadCore._calc_URI_String(_link, _enclosure_url);
						// An empty result means neither link nor enclosure gave a usable address;
						// the user sees both a toast and the persistent message, and
						// _uri_for_download stays null.
						if(_URI_String.length()==0) {
							Context context = getApplicationContext();
							String _MSG = getString(R.string._DetailBothEmpty);
							Toast.makeText(context, _MSG, Toast.LENGTH_LONG).show();
							_post_UI_Message(_MSG, true);	
						} else {
							_uri_for_download = Uri.parse(_URI_String);
							// Stored in the Bundle so doInBackground can read the same URI later
							// under this key.
							b.putString("_URI_String", _URI_String);
						}
					} 
					catch (Exception e) {
						e.printStackTrace();
					}

					
					// --------
					// calculate output file name
			    	SortedMap<String,String> _ItemList = _Util._Bundle_to_Map(b);

			    	// The output path is derived from feed and item data plus the whole Bundle as
			    	// a sorted map; it is stored in the Bundle for the download and shown in
			    	// uiFileDestination, which the Open button later reads.
			    	String _Output_FileFull = RSSDownloadCore._calc_FileFull(_feed_Url,_URI_String, _feed_title,_link, _feed_link,_ItemList);
					
			        b.putString("_Output_FileFull", _Output_FileFull);

			        // --------
					TextView uiFileDestination = (TextView) findViewById(R.id.uiFileDestination);
					uiFileDestination.setText(_Output_FileFull);

				}
			}

			// Runs even when the Intent or Bundle was missing, so the Back button always works.
			_init_ui_Handlers();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Picks the first usable value in this order: duration containing a colon, itunes:duration
	 * containing a colon, non-empty duration as seconds, non-empty itunes:duration as seconds,
	 * else "". For example duration "3600" with itunes:duration "1:00:00" yields "1:00:00",
	 * because both colon checks come before any seconds conversion.
	 */
	private String _Get_Duration_String(String _duration, String _itunes_duration) {

		String _result = "";
		try {
			if (_duration.contains(":")) {
				// use the duration tag for the UI's duration string, if it has
				// colons
				_result = _duration;
			} else if (_itunes_duration.contains(":")) {
				// use the itunes:duration tag for the UI's duration string, if
				// it has colons
				_result = _itunes_duration;
			} else if (_duration.length() != 0) {
				// use the duration tag for the UI's duration string, if not
				// blank
				_result = _Util._Seconds_to_hhmmss(_duration);
			} else if (_itunes_duration.length() != 0) {
				// else use the itunes:duration tag for the UI's duration
				// string, if not blank
				_result = _Util._Seconds_to_hhmmss(_itunes_duration);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return _result;
	}

	/**
	 * Listeners that need a download URI are attached only when one exists; Back, the Wi-Fi toggle
	 * and the initial enable state are always set.
	 */
	private void _init_ui_Handlers() {
		if (_uri_for_download != null) {
			_init_ui_Download_Button();
			_init_ui_Default_Button();
			_init_ui_Open_Button();
		}
		_init_ui_Back_Button();

		_init_ui_Toggle_Wifi();
		// Initial state: Download, Default and Back enabled, Open disabled until a download
		// finishes and onPostExecute enables all four.
		_init_ui_Button_Enable(true,true,true,false);
	}

	private void _init_ui_Button_Enable(	boolean _Download_button_Enable, 
											boolean _Default_button_Enable, 
											boolean _Back_button_Enable, 
											boolean _Open_button_Enable ) {

		// Passes empty texts so no button label is changed.
		_init_ui_Button_Enable( _Download_button_Enable, _Default_button_Enable, _Back_button_Enable, _Open_button_Enable, "", "", "", "" );
	}
	/**
	 * Applies the four enable flags; of the four texts only the Back text is applied, and only
	 * when non-empty. It also re-applies Wi-Fi button visibility on every call.
	 */
	private void _init_ui_Button_Enable(	boolean _Download_button_Enable, 
											boolean _Default_button_Enable, 
											boolean _Back_button_Enable, 
											boolean _Open_button_Enable,
							  			    String  _Download_button_new_Text,
											String  _Default_button_new_Text,
											String  _Back_button_new_Text,
											String  _Open_button_new_Text) {
		
		Button _Download_button = (Button) findViewById(R.id.Download_button);
		Button _Default_button  = (Button) findViewById(R.id.Default_button);
		Button _Back_button     = (Button) findViewById(R.id.Back_button);		
		Button _Open_button     = (Button) findViewById(R.id.Open_button);
		
		_Download_button.setEnabled(_Download_button_Enable);
		_Default_button.setEnabled(_Default_button_Enable);
		_Back_button.setEnabled(_Back_button_Enable);		
		_Open_button.setEnabled(_Open_button_Enable);	
		
		if (_Back_button_new_Text.length()>0)	_Back_button.setText(_Back_button_new_Text);
		
	    Button _button_Wifi = (Button) findViewById(R.id.ButToggleWifi);
		// The Wi-Fi toggle is visible only while info or debug logging is on.
		if (RSSDebug._Log_I_On || RSSDebug._Log_D_On ) {
			_button_Wifi.setVisibility(Button.VISIBLE);
		} else {
			_button_Wifi.setVisibility(Button.GONE);
		}

	}	
	  
	/**
	 * Colours the toggle from the current Wi-Fi state, then on each click flips Wi-Fi through
	 * _Util.ToggleWiFi and recolours from the state it returns.
	 */
	private void _init_ui_Toggle_Wifi() {

		Button _button = (Button) findViewById(R.id.ButToggleWifi);
		WifiManager W = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		boolean _wifi_state = W.isWifiEnabled();
		_Set_Wifi_Button_Color(_button, _wifi_state);
		_button.setEnabled(true);

		_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {

					Button _button = (Button) findViewById(R.id.ButToggleWifi);
					WifiManager W = (WifiManager) getSystemService(Context.WIFI_SERVICE);

					boolean _wifi_state = _Util.ToggleWiFi(W);
					_Set_Wifi_Button_Color(_button, _wifi_state);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});

	}

	/**
	 * Green when Wi-Fi is reported enabled, red otherwise.
	 */
	private void _Set_Wifi_Button_Color(Button _button, boolean _wifi_state) {

		int color = Color.GRAY;
		if (_wifi_state) {
			color = Color.GREEN;
		}
		if (!_wifi_state) {
			color = Color.RED;
		}
		_button.setBackgroundColor(color);
	}

	/**
	 * Logs each focus change of the layout root as "true" or "false".
	 */
	private void _init_ui_OnFocusChangeListener() {
		// find the root view

		View RootView = findViewById(R.id.FileDetailLayoutRoot);
		RootView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				try {

					String HF = String.format("%b", hasFocus);
					RSSDebug.LogI("onFocusChange", HF);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});

	}

	/**
	 * Opens whatever path the uiFileDestination view shows at click time, which progress updates
	 * may have replaced with the destination reported by the download.
	 */
	private void _init_ui_Open_Button() {
		Button _button = (Button) findViewById(R.id.Open_button);

		_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _V) {
				try {
					TextView uiFileDestination = (TextView) findViewById(R.id.uiFileDestination);
					String _FileFull = uiFileDestination.getText().toString();
					
					
					RSSDownloadCore._Open_File_with_Intent(_this_activity, _FileFull);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});

	}

	/**
	 * Each click starts a new _Background_Task on the shared Bundle; the listener first disables
	 * every button except Back, so a second download cannot be started while one runs.
	 */
	private void _init_ui_Download_Button() {

		Button _Download_button = (Button) findViewById(R.id.Download_button);
		_Download_button.setEnabled(true);

		_Download_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				RSSDebug.LogI("_Download_button", "Start");

				try {
					_init_ui_Button_Enable(false,false,true,false);
					// Clears the secondary message left by any earlier run.
					_post_UI_Message_2("",false);
					_Background_Task t = new _Background_Task();
					t.execute(b);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

	}

	/**
	 * Hands the download URI to whichever app handles ACTION_VIEW instead of downloading it here,
	 * and disables all buttons except Back.
	 */
	private void _init_ui_Default_Button() {
		Button _button = (Button) findViewById(R.id.Default_button);

		_button.setEnabled(true);

		// Listening to button event
		_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				try {
					_init_ui_Button_Enable(false,false,true,false);
					startActivity(new Intent(Intent.ACTION_VIEW, _uri_for_download));

				} catch (Exception e) {
					e.printStackTrace();

				}

			}
		});
	}

	/**
	 * The flag is reset each time the handler is set up; a click sets it before finishing the
	 * activity so a running download loop sees it and stops.
	 */
	private void _init_ui_Back_Button() {
		Button _button = (Button) findViewById(R.id.Back_button);

		_BACK_Button_Pressed = false;

		// Listening to button event
		_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_BACK_Button_Pressed = true;

				try {
					_init_ui_Button_Enable(false,false,false,false);
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}
	
	/**
	 * Only an error changes the view's colours and visibility and writes to the error log; a
	 * non-error call just replaces the text.
	 */
	public void _post_UI_Message(String _MSG, boolean is_error) {
		
		TextView _uiMessage = (TextView) findViewById(R.id.uiMessage);
		_uiMessage.setText(_MSG);
		
		if (is_error) {
			_uiMessage.setBackgroundColor(Color.WHITE);
			_uiMessage.setTextColor(Color.BLACK);
			_uiMessage.setVisibility(View.VISIBLE);
			RSSDebug.LogE(tag, _MSG);

		}
		
	}
	
	/**
	 * Unlike _post_UI_Message, always makes the view visible, with white-on-black text for normal
	 * messages and black-on-white for errors.
	 */
	public void _post_UI_Message_2(String _MSG, boolean is_error) {
		
		TextView _uiMessage = (TextView) findViewById(R.id.uiMessage2);
		_uiMessage.setText(_MSG);
		
		if (is_error) {
			_uiMessage.setBackgroundColor(Color.WHITE);
			_uiMessage.setTextColor(Color.BLACK);
			_uiMessage.setVisibility(View.VISIBLE);
			RSSDebug.LogE(tag, _MSG);

		} else {
			_uiMessage.setBackgroundColor(Color.BLACK);
			_uiMessage.setTextColor(Color.WHITE);
			_uiMessage.setVisibility(View.VISIBLE);

		}
		
	}
	
	/**
	 * Performs the download off the UI thread; the single parameter is the item Bundle, and the
	 * result is either a String array of expected and downloaded byte counts or the exception that
	 * stopped it.
	 */
	class _Background_Task extends AsyncTask {

		/**
		 * Positions within a type-1 progress payload as built by
		 * _file_downloader_publish_progress; index 0 always holds the payload type.
		 */
		protected static final int _idx_progressPercent = 1;
		protected static final int _idx_progressBytes = 2;
		protected static final int _idx_totalBytes = 3;
		protected static final int _idx_nanoTime_Start = 4;

		protected static final int _idx_uiMessage_String = 5;
		protected static final int _idx_File_Destination = 6;
		protected static final int _idx_InBuffer = 7;
		protected static final int _idx_nanoTime_Elapsed = 8;
		protected static final int _idx_Network_TypeName_Start = 9;
		protected static final int _idx_Content_Length = 10;


		@Override
		protected Object doInBackground(Object... _Input) {
			RSSDebug.LogI("_Background_Task", "START");
			// Reads the values onCreate placed in the Bundle; keys missing from it come back null.
			Bundle _Parm = (Bundle) _Input[0];
			Object _result;
			try {

				String 		_enclosure_uri_String 	= _Parm.getString("enclosure_url");
				String 		_enclosure_len_String 	= _Parm.getString("enclosure_len");
				String 		_feed_link  			= _Parm.getString("feed_link");
				String 		_Link  					= _Parm.getString("link");
				String 		_Language  				= _Parm.getString("language");
				String 		_Copyright  			= _Parm.getString("copyright");

				String		_URI_String 			= _Parm.getString("_URI_String");
				String 		_Output_FileName 		= _Parm.getString("_Output_FileName");
				String 		_Output_FileFull 		= _Parm.getString("_Output_FileFull");
				
				
				RSSDebug.LogI(tag, "_Background_Task _URI_String='"	+ _URI_String + "'");
	
				long 		_download_len 			= 0L;
				String 		_msg;
				// Without an enclosure URL the expected length stays 0; a negative computed length
				// only posts a type-2 message, and the download still proceeds.
				if (_enclosure_uri_String != null) {
					_download_len = RSSDownloadCore._Calc_Download_Length(_enclosure_uri_String,_enclosure_len_String);
					if (0L > _download_len) {				
						_msg = getString(R.string._DetailEnclosureEmpty);
						publishProgress(onProgressUpdate_Type_2, _msg);
					}
				}
				// --------------------------
				// compute download uri
				String _download_URI = RSSDownloadCore._Calc_Download_URI(_enclosure_uri_String, _enclosure_len_String, _URI_String);

				// ------------------------
				// perform download				
				long[] _File_Downloader_Result;
				// Blocks until EOF, Back, or an exception; the returned pair is {expected length,
				// bytes written}.
				_File_Downloader_Result =   _File_Downloader(	
											_download_URI, 
											_Output_FileName, 
											_Output_FileFull, 
											_download_len,
											_feed_link,
											_Link,
											_Language,
											_Copyright
											);

				long _Bytes_Expected = _File_Downloader_Result[0];
				long _Bytes_Downloaded = _File_Downloader_Result[1];

				// Counts are returned as decimal strings, which onPostExecute parses back to
				// longs.
				String _Bytes_Expected_String = String.format("%d", _Bytes_Expected);
				String _Bytes_Downloaded_String = String.format("%d", _Bytes_Downloaded);
				String[] _Temp = {_Bytes_Expected_String, _Bytes_Downloaded_String};
				_result = _Temp;

			} catch (FileNotFoundException e) {
				_result = e;
			} catch (RSSConnectionLostException e) {			
				_result = e;
				e.printStackTrace();
			} catch (Exception e) {
				String _msg = e.getMessage();
				RSSDebug.LogE("_Background_Task", _msg);
				e.printStackTrace();
				_result = e;
			}
			return _result;
		}

		/**
		 * Payload type codes: 1 carries full download progress, 2 carries only a message at index
		 * 1.
		 */
		protected static final int onProgressUpdate_Type_1 = 1;
		protected static final int onProgressUpdate_Type_2 = 2;

		@Override
		protected void onProgressUpdate(Object... obj) {
			// The type is read through toString so any object whose text is the number works;
			// unknown types are ignored.
			int _type = Integer.parseInt(obj[0].toString().trim());

			switch( _type ) {
			case onProgressUpdate_Type_1:  onProgressUpdate_1(obj); break;
			case onProgressUpdate_Type_2:  onProgressUpdate_2(obj); break;
			default: break;
			}
		}

		/**
		 * Handles message payloads: the performance block is wrapped so a payload without those
		 * fields is only logged, and the message at index 1 is still written to both message
		 * views.
		 */
		protected void onProgressUpdate_2(Object... obj) {
			RSSDebug.LogI("onProgressUpdate_2", "");
			int _MSG_IDX = 1;

			try {

				Integer.parseInt(obj[_idx_progressPercent].toString().trim());
				long _progressBytes 	= Long.parseLong(obj[_idx_progressBytes].toString().trim());
				long _totalBytes 		= Long.parseLong(obj[_idx_totalBytes].toString().trim());
				@SuppressWarnings("unused")
				Long _InBuffer			= Long.parseLong(obj[_idx_InBuffer].toString().trim());
				long _nanoTime_Start 	= Long.parseLong(obj[_idx_nanoTime_Start].toString().trim());

				long _seconds_Elapsed = _Util._Convert_Nano_to_Seconds( System.nanoTime()-_nanoTime_Start);
				@SuppressWarnings("unused")
				int _bits_per_second = _Util._calc_bits_per_second(_progressBytes, _seconds_Elapsed);
				int _Bytes_per_second = _Util._calc_Bytes_Per_Second(_progressBytes, _seconds_Elapsed);
				@SuppressWarnings("unused")
				long _RemainBytes = _totalBytes - _progressBytes;

				_Network_TypeName_Start = obj[_idx_Network_TypeName_Start].toString().trim();

				long _Seconds_Remain = 9999L;
				if ( _Bytes_per_second != 0) {
					 _Seconds_Remain = _RemainBytes/_Bytes_per_second;
				}
				

			} catch (Exception e) {
				try {
					RSSDebug.LogE(	"onProgressUpdate_2 calculate performance", e.getMessage());
				} catch (Exception e2) {
					e2.printStackTrace();
					// Returns only if logging the first failure itself fails, skipping the message
					// display.
					return;
				}
			}

			try {
				String _MSG 		= obj[_MSG_IDX].toString().trim();
				TextView _uiMessage = (TextView) findViewById(R.id.uiMessage);
				_uiMessage.setText(_MSG);

				TextView _uiMessage2 = (TextView) findViewById(R.id.uiMessage2);
				_uiMessage2.setText(_MSG);

			} 
			catch (Exception e) {
				e.printStackTrace();

			}

		}
		

		/**
		 * Renders a type-1 payload. Parsing failures leave the remaining numbers at their defaults
		 * so the rest of the display still updates.
		 */
		protected void onProgressUpdate_1(Object... obj) {

			try {

				int _idx_uiPercent 		= 1;
				int _idx_uiBytes 		= 2;
				int _idx_uiTotalBytes 	= 3;

				int _obj_length 		= obj.length;

				int _progressPercent	= 0;
				long _progressBytes 	= 0L;
				long _totalBytes 		= 0L;
				long _InBuffer 			= 0L;
				long _nanoTime_Start	= 0L;
				long _seconds_Elapsed	= 0L;
				int _bits_per_second 	= 0;
				int _Bytes_per_second 	= 0;
				long _RemainBytes 		= 0;				
				// 9999 is shown as remaining seconds whenever the speed works out to zero.
				long _Seconds_Remain 	= 9999L;

				try {

					_progressPercent 	= Integer.parseInt(obj[_idx_uiPercent].toString().trim());
					_progressBytes 		= Long.parseLong(obj[_idx_uiBytes].toString().trim());
					_totalBytes 		= Long.parseLong(obj[_idx_uiTotalBytes].toString().trim());
					_InBuffer			= Long.parseLong(obj[_idx_InBuffer].toString().trim());
					_nanoTime_Start 	= Long.parseLong(obj[_idx_nanoTime_Start].toString().trim());
					@SuppressWarnings("unused")
					Long _Content_Length = Long.parseLong(obj[_idx_Content_Length].toString().trim());

					
					_seconds_Elapsed = _Util._Convert_Nano_to_Seconds( System.nanoTime()-_nanoTime_Start);
					_bits_per_second = _Util._calc_bits_per_second(_progressBytes, _seconds_Elapsed);
					_Bytes_per_second = _Util._calc_Bytes_Per_Second(_progressBytes, _seconds_Elapsed);
					// Remaining time is remaining bytes divided by bytes per second, e.g. 600,000
					// bytes left at 20,000 B/s gives 30 seconds.
					_RemainBytes = _totalBytes - _progressBytes;

					// Keeps the network name from the payload in the activity field for the final
					// message in onPostExecute.
					_Network_TypeName_Start = obj[_idx_Network_TypeName_Start].toString().trim();

					
					if ( _Bytes_per_second != 0) {
						 _Seconds_Remain = _RemainBytes/_Bytes_per_second;
					}					
					
				} catch (Exception e) {

					RSSDebug.LogE("onProgressUpdate_1 calculate performance", e.getMessage());

				}

				String _progressPercent_String 	= "";
				String _progressBytes_String 	= "";
				String _totalBytes_String 		= "";
				String _bits_per_second_String 	= "";
				String _Bytes_per_second_String	= "";
				String _Seconds_Elapsed_String  = "";
				String _Seconds_Remain_String	= "";
				try {

					_progressPercent_String = _Util._Number_to_Locale(_progressPercent,	_Util._Locale_Format.Percent);
					_progressBytes_String = NumberFormat.getInstance().format(_progressBytes);
					_totalBytes_String = NumberFormat.getInstance().format(_totalBytes);
					_bits_per_second_String = NumberFormat.getInstance().format(_bits_per_second);
					_Bytes_per_second_String = NumberFormat.getInstance().format(_Bytes_per_second);
					_Seconds_Elapsed_String = NumberFormat.getInstance().format(_seconds_Elapsed);
					_Seconds_Remain_String = NumberFormat.getInstance().format(_Seconds_Remain);

				} catch (Exception e) {

					e.printStackTrace();
				}

				// ------------------------------------
				// Display progress (common)
				if (_obj_length >= _idx_uiMessage_String) {
					try {
						String _uiMessage_String_Prefix = getString(R.string._DetailDownloading);
						_UI_Display_Progress_Message_1(_totalBytes,_Network_TypeName_Start,_progressPercent_String, _progressBytes_String, _Seconds_Remain_String, _uiMessage_String_Prefix);
					} catch (Exception e) {
						RSSDebug.LogE(	"onProgressUpdate_1 _idx_uiMessage_String",	e.getMessage());
					}
				}

				// ---------------------------------------
				// display current destination file
				if (_obj_length >= _idx_File_Destination) {
					try {
						String _File_Destination = obj[_idx_File_Destination].toString().trim();
						TextView _uiFile_Destination = (TextView) findViewById(R.id.uiFileDestination);
						_uiFile_Destination.setText(_File_Destination);
					} 
					catch (Exception e) {

						RSSDebug.LogE(	"onProgressUpdate_1 _idx_File_Destination", e.getMessage());
					}
				}

				// ---------------------------------
				// display bar and diagnostic display

				ProgressBar _ProgressBar01 = (ProgressBar) findViewById(R.id.ProgressBar01);
				// The bar runs 0 to 100, so the percent value from the payload is used directly.
				_ProgressBar01.setMax(100);
				_ProgressBar01.setProgress(_progressPercent);
				
				// check debugging level
				boolean _debug_progress = RSSDebug._Log_I_On; 
				// Extra per-field readouts are filled and shown only while info logging is on.
				if ( _debug_progress ) {
					// display additional debug messages
					
					TextView _ui_Percent = (TextView) findViewById(R.id.uiPercent);
					_ui_Percent.setText("Percent    : " + _progressPercent_String);

					TextView _uiBytesHdr = (TextView) findViewById(R.id.uiBytesHdr);
					_uiBytesHdr.setText("Bytes: ");

					TextView _uiBytesVal = (TextView) findViewById(R.id.uiBytesVal);
					_uiBytesVal.setText(_progressBytes_String);

					TextView _uiTotalHdr = (TextView) findViewById(R.id.uiTotalHdr);
					_uiTotalHdr.setText("Total Bytes:");

					TextView _uiTotalVal = (TextView) findViewById(R.id.uiTotalVal);
					_uiTotalVal.setText(_totalBytes_String);

					TextView _bps_Text = (TextView) findViewById(R.id.bps);
					_bps_Text.setText("bits  / sec: " + _bits_per_second_String);
					
					TextView _Bps_Text = (TextView) findViewById(R.id.Bps);
					_Bps_Text.setText("Bytes / sec: " + _Bytes_per_second_String);
					
					TextView _Elapse_Text = (TextView) findViewById(R.id.uiElapsed);
					_Elapse_Text.setText("Elapsed sec: " + _Seconds_Elapsed_String);
				
					TextView _Remain_Text = (TextView) findViewById(R.id.uiRemain);
					_Remain_Text.setText("Remain  sec: " + _Seconds_Remain_String);
					
					TextView _uiInBuffer = (TextView) findViewById(R.id.uiInBuffer);
					_uiInBuffer.setText("In Buffer  : " + _InBuffer);
					
					
					

					_ui_Percent.setVisibility(TextView.VISIBLE);
					_uiBytesHdr.setVisibility(TextView.VISIBLE);
					_uiBytesVal.setVisibility(TextView.VISIBLE);
					_uiTotalHdr.setVisibility(TextView.VISIBLE);
					_uiTotalVal.setVisibility(TextView.VISIBLE);
					_bps_Text.setVisibility(TextView.VISIBLE);
					_Bps_Text.setVisibility(TextView.VISIBLE);
					_Elapse_Text.setVisibility(TextView.VISIBLE);	
					_uiInBuffer.setVisibility(TextView.VISIBLE);
				}

			} 
			catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Chooses the format by whether a total is known: with a positive total it includes
		 * percent and remaining seconds; otherwise it shows only bytes received and the network
		 * name.
		 */
		private void _UI_Display_Progress_Message_1(long _totalBytes, String _Network_TypeName_Start, String _progressPercent_String, String _progressBytes_String, String _Remain_Secs_String,
				String _uiMessage_String_Prefix) {	
		       
		        String _uiMessage_String;
				if (0L<_totalBytes) {
		            String _DetailProgressFormat = getString(R.string._DetailProgressFormat);
		            _uiMessage_String =  String.format(_DetailProgressFormat, _uiMessage_String_Prefix,_progressBytes_String,	_progressPercent_String, _Remain_Secs_String, _Network_TypeName_Start);
				} 
				else {
		            String _DetailProgressFormat = getString(R.string._DetailProgressFormat2);					
		            _uiMessage_String =  String.format(_DetailProgressFormat, _uiMessage_String_Prefix,_progressBytes_String, _Network_TypeName_Start);	
				}
				TextView _uiMessage = (TextView) findViewById(R.id.uiMessage);
				_uiMessage.setText(_uiMessage_String);
		}

		@Override
		protected void onPreExecute() {
			RSSDebug.LogI("onPreExecute", "onPreExecute");
			
			TextView _uiMessage = (TextView) findViewById(R.id.uiMessage);
			_uiMessage.setText(getString(R.string._DetailDownloadStarting));

			TextView _uiMessage2 = (TextView) findViewById(R.id.uiMessage2);
			_uiMessage2.setText("");
		}

		@Override
		protected void onPostExecute(Object _result) {

			int _idx_Bytes_Expected = 0;

			RSSDebug.LogI("onPostExecute", "");
			
			// Re-enables all four buttons, including Open, and sets the Back label from resources
			// whatever the outcome.
			_init_ui_Button_Enable(true,true,true,true,"","",getString(R.string._DetailBack),"");
			
			
			
			
			String _progressBytes_String = "";
			long _progressBytes = 0L;
			long _totalBytes = 0L;

			// Must be checked before the general Exception branch, since FileNotFoundException is
			// also an Exception and would otherwise get the generic message.
			if (_result instanceof FileNotFoundException) {
				FileNotFoundException e =  (FileNotFoundException) _result;
				
				String _e_name = e.getClass().getSimpleName();
				String _e_msg = e.getMessage();
				
		        String _e_SysMsg = getString(R.string._DetailSystemMessage);
		        String _usr_msg = getString(R.string._DetailWriteFailSD);
								
				String _UI_Message = String.format("%s  %s %s: %s", _usr_msg, _e_SysMsg, _e_name, _e_msg);
				_post_UI_Message_2(_UI_Message, true);
				
			} else if (_result instanceof Exception) {
				Exception e =  (Exception) _result;
				
				String _e_name = e.getClass().getSimpleName();
				
				RSSDebug.LogI(tag, "RSSItemView exception name=" + _e_name);
				String _e_msg = e.getMessage();
				
		        String _e_SysMsg = getString(R.string._DetailSystemMessage);
		        String _usr_msg = getString(R.string._DetailCanNotDownload);
								
				String _UI_Message = String.format("%s  %s %s: %s", _usr_msg, _e_SysMsg, _e_name, _e_msg);
				_post_UI_Message_2(_UI_Message, true);
				
			} else {
				// Index 0 is the expected length and index 1 the bytes written; if parsing fails
				// both stay 0.
				try {

					String[] _R = (String[]) _result;

					_progressBytes_String = _R[_idx_Bytes_Expected + 1].toString();
					_progressBytes = Long.parseLong(_progressBytes_String);

					_totalBytes = Long.parseLong(_R[_idx_Bytes_Expected].toString());

				} catch (NumberFormatException e) {
				}

				ProgressBar _ProgressBar01 = (ProgressBar) findViewById(R.id.ProgressBar01);

				@SuppressWarnings({ "unused", "deprecation" })
				int _progress = _ProgressBar01.getProgress();

				@SuppressWarnings({ "unused", "deprecation" })
				int _progress_Max = _ProgressBar01.getMax();

				// Equality is tested before the zero check, so an expected length of 0 with 0
				// bytes written also counts as finished. Example: 5000 of 5000 is finished, 0 of
				// 5000 could not start, 3000 of 5000 reports a partial count.
				if (_progressBytes == _totalBytes) {

					try {
						String _uiMessage_String_Prefix = getString(R.string._DetailDownloading);
					
						_post_UI_Message_2(getString(R.string._DetailFinished),false);					
						// Fills the bar to its maximum and rewrites the progress line as 100
						// percent with 0 seconds remaining, since the last throttled update may
						// have shown less.
						_ProgressBar01.setProgress(_progress_Max);
						_UI_Display_Progress_Message_1(_totalBytes, _Network_TypeName_Start,_Util._Number_to_Locale(100L, _Util._Locale_Format.Percent), _progressBytes_String, _Util._Number_to_Locale(0L, _Util._Locale_Format.Integer),_uiMessage_String_Prefix);

					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					if (_progressBytes == 0) {
						_post_UI_Message_2("Download could not start", true);
					} else {

						// -------------------------------------------
						// Partial download: inform the user of the byte count received


						String _DetailCount_msg = getString(R.string._DetailCount);
				        String _DetailProbablyFinished_msg = getString(R.string._DetailProbablyFinished);
				        String _progressBytes_String_msg;
				        if(_progressBytes_String==null) {
				        	_progressBytes_String_msg ="0";
				        } else {
				        	_progressBytes_String_msg =_progressBytes_String;
				        }
						// A short count is reported as "probably finished", since the expected
						// length may have been an estimate.
						String _msg = String.format("%s, %s %s",_DetailProbablyFinished_msg,_DetailCount_msg,_progressBytes_String_msg  );
						_post_UI_Message_2(_msg,false);

					}

		

				}

			}

		}

		/**
		 * Streams the HTTP response body to the output file one byte at a time through 512-byte
		 * buffers. It stops at EOF or when Back is pressed, posting progress at most once a second
		 * and once at EOF. It returns {final expected length, bytes written}; if an exception is
		 * thrown, that result is never returned.
		 */
		public long[] _File_Downloader(		String _Input_uri, 
											String _Output_FileName, 
											String _Output_FileFull, 
											long  _enclosureLen,
											String _Feed_Link,
											String _Item_Link,
											String _Language,
											String _Copyright ) throws Exception { 

			BufferedInputStream _data = null;
			BufferedOutputStream _MyFile = null;

			int _buffer_size = 512; // 512 bytes per buffer

			long _byte_count = 0;

			long[] _result = { -1L, -1L };

			long _nanoTime_Start = 0;
			long _nanoTime_Elapsed = 0;
			long _nanoTime_Progress = 0; // last update time
			try {

				_nanoTime_Start = System.nanoTime();
				HttpGet _httpGet = new HttpGet(_Input_uri);
				HttpParams _httpParams = RSSDownloadCore._Http_Params();
			    DefaultHttpClient httpClient = new DefaultHttpClient(_httpParams);

			    HttpResponse _response = httpClient.execute(_httpGet);
			    // Status is checked before the body is read, so a rejected response throws before
			    // the output file is opened.
			    RSSDownloadCore._Check_Status(_response);

			    HttpEntity _Entity = _response.getEntity();
			    long _ContentLength = _Entity.getContentLength();
			    Header _ContentEncoding = _Entity.getContentEncoding();
			    Header _ContentType = _Entity.getContentType();

				InputStream _data_unbuff = _response.getEntity().getContent();
				_data = new BufferedInputStream(_data_unbuff, _buffer_size);

				_MyFile = RSSDownloadCore._Open_Output_File(	_Output_FileFull, 
																_buffer_size, 
																_ContentLength, 
																_ContentEncoding, 
																_ContentType
				);

				// The expected length and the one-percent step both combine the server's
				// Content-Length with the enclosure length from the feed.
				long _final_download_length = _Util._Calc_final_download_length(_ContentLength, _enclosureLen);

				long _byte_1_pcnt = _Util._Calc_1_Pcnt(_ContentLength, _enclosureLen);
				_Network_TypeName_Start = _Util._get_Active_Network_TypeName(RSSItemView.this.getApplicationContext());

				int _byte_data = 0;
				long _byte_boundary = 0;
				
				do {
					
			
					// A return of -1 marks EOF; the EOF pass writes nothing but still posts a
					// final progress update.
					_byte_data = _data.read();

					if ((_byte_data >= 0)) {
						_MyFile.write(_byte_data);
						_byte_count++;
					}
					
					long _nanoTime_Now = System.nanoTime();
					
					// post progress at most once per second, and at EOF
					long _nanoTime_Delta = _nanoTime_Now - _nanoTime_Progress;
		            boolean _do_Progress_Display = _nanoTime_Delta >= 1000000000L;
		            
		            if (((_byte_data < 0) || (_do_Progress_Display )) ) {

		            	// Update progress
						int _byte_pcnt = (int) (_byte_count / _byte_1_pcnt);
						long _InBuffer = _data.available();
						_nanoTime_Progress =_nanoTime_Now;
		            	// Elapsed time is recorded only here, so it reflects the last progress
		            	// post rather than the moment a failure happens.
		            	_nanoTime_Elapsed = _nanoTime_Now-_nanoTime_Start;
		            	_byte_boundary = (_byte_count % 1000) ;
		            	
		            	RSSDebug.LogD("_File_Downloader", "publishing progress at " + _byte_count);		            	
		            	_file_downloader_publish_progress( _enclosureLen, _byte_count, _InBuffer, _byte_pcnt, _byte_1_pcnt, _byte_boundary, _Output_FileFull, _nanoTime_Start, _nanoTime_Elapsed, _Network_TypeName_Start,_ContentLength);
		            		
					}
					
					if ( _byte_data == -1 ) {
						RSSDebug.LogI(tag, "Download ended by EOF.");
					}
					if ( _BACK_Button_Pressed ) {
						RSSDebug.LogI(tag, "Download ended by BACK_Button.");
					}
					
				} while ((_byte_data >= 0) && ( !_BACK_Button_Pressed));

				long[] _Temp_Result = { _final_download_length, _byte_count };
				_result = _Temp_Result;

			} catch (SocketTimeoutException e) {
				String _Network_TypeName_Curr = _Util._get_Active_Network_TypeName(RSSItemView.this.getApplicationContext());
				e.printStackTrace();	
				// A socket timeout is rethrown as RSSConnectionLostException, carrying elapsed
				// time, bytes so far, and the network names at start and now; doInBackground
				// catches that type and returns it.
				throw new RSSConnectionLostException(_nanoTime_Elapsed,_byte_count,_Network_TypeName_Start,_Network_TypeName_Curr,e);
			} catch (Exception e) {
				e.printStackTrace();	
				throw e;
			} finally {
				try {
					// If opening the file failed, _MyFile is still null and the resulting
					// exception here is swallowed, so the original exception is the one that
					// propagates.
					_MyFile.close();
				} catch (Exception e) {
					;
				}
			}
			return _result;
		}
		
		private void _file_downloader_publish_progress(long _enclosureLen, long _byte_count, long _InBuffer, int _byte_pcnt, long _byte_1_pcnt, double BYTE_boundary,  String _Output_FileFull, long _nanoTime_Start, long _nanoTime_Elapsed, String _Network_TypeName_Start, long _Content_Length) {
			// The argument order defines the type-1 payload layout that the _idx constants and
			// onProgressUpdate_1 read: type, percent, bytes, expected length, start time, message,
			// file, buffered bytes, elapsed, network name, Content-Length.
			publishProgress(onProgressUpdate_Type_1,
		    		_byte_pcnt, 
		    		_byte_count, 
		    		_enclosureLen, 
		    		_nanoTime_Start,
		    		getString(R.string._DetailDownloading),
		    		_Output_FileFull,
		    		_InBuffer,
		    		_nanoTime_Elapsed,
		    		_Network_TypeName_Start,
		    		_Content_Length
		    );			
		}
		
		/////////////////////////////////////////////////////

		protected void onStart() {
		    onStart();
		    RSSDebug.LogI(tag, "onStart");
		}
		protected void onRestart() {
		    onRestart();
		    RSSDebug.LogI(tag, "onRestart");
		}
		protected void onResume() {
		    onResume();
		    RSSDebug.LogI(tag, "onResume");  
		}
		protected void onPause() {
		    onPause();
		    RSSDebug.LogI(tag, "onPause");
		}
		protected void onStop() {
		    onStop();
		    RSSDebug.LogI(tag, "onStop");
		}
		protected void onDestroy() {
		    onDestroy();
		    RSSDebug.LogI(tag,"onDestroy");
		
		}

		
	}
}
