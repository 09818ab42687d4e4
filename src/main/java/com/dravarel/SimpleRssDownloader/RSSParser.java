/*
 * Downloads a feed from a URL and turns its XML into string maps: one case-insensitive map of
 * channel values plus bookkeeping flags, and one map per <item>. _Normalize_and_Parse_Feed drives
 * the flow. It normalizes the raw address first with the requested trailing-slash setting and then
 * with the opposite one. Each attempt builds a fresh parser, opens the URL and runs the stream
 * through an XmlPull event loop. The loop hands start tags, end tags and text to handlers that
 * share context flags (channel, image, item) and the current tag name, and text is filed under the
 * lowercased tag. The first attempt whose root element is <rss> wins, and a flipped slash choice
 * is written to the database.
 */
package com.dravarel.SimpleRssDownloader;

import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RSSParser {
	static private String tag = "RSSParser";
	/**
	 * Lowercased key names that match what the handlers file, e.g. <pubDate> text lands under
	 * "pubdate" and an enclosure's length attribute under "enclosure_len".
	 */
	public static final String[] Common_Parsed_Data_Elements
		= new String[] {	"author",
							"category",
							"copyright",
							"description",
							"duration",
							"enclosure",
							"enclosure_url",
							"enclosure_typ",
							"enclosure_len",
							"guid",
							"itunes:author",
							"itunes:duration",
							"itunes:subtitle",
							"itunes:summary",
							"language",
							"link",
							"pubdate",
							"subtitle",
							"summary",
							"title",
						};
	
	public static boolean 	_result_with_Protocol_True	=  true;
	public static boolean 	_result_with_Protocol_Fals	=  true;
	public static boolean 	_result_Trailing_Slash_True	=  true;
	public static boolean 	_result_Trailing_Slash_Fals	= false;
	
	/**
	 * Case-insensitive ordering lets get("Title") and get("title") reach the same entry. Besides
	 * channel text, it carries "feed_URL", "_is_rss" and, after a successful attempt,
	 * "_Trailing_Slash_on_off".
	 */
	public SortedMap<String,String> _FeedData = new TreeMap<String,String>(new StringCompareNoCase()); // Holds Key Value pairs from the <Channel>
	/**
	 * Items keep document order. Each map uses plain case-sensitive key order, which works because
	 * every key is lowercased before insertion.
	 */
	public ArrayList <SortedMap<String,String>> _ItemList = new ArrayList <SortedMap<String,String>> (); // List or Feed _Items with Key Value pairs for each.
	/**
	 * Repointed at the last map in _ItemList on every write, so it always refers to the newest
	 * item.
	 */
	private SortedMap<String,String> _item; // Current _Item collecting Key Value Pairs 
	
	public ArrayList _Get_All_Titles() {
		return _Get_All("title");
	}
	
	/**
	 * Adds one entry per item, with null where the item lacks the key, so positions stay aligned
	 * with _ItemList. With three items where the second has no title, _Get_All("title") gives [t1,
	 * null, t3]. An exception stops the loop and returns what was collected so far.
	 */
	public ArrayList _Get_All(String _Item_Data_Key) {
		String _Title;
		int _ItemList_size = _ItemList.size();
		SortedMap<String,String> _I;
		ArrayList<String> _Result = new ArrayList<String>();
		for (int i=0; i < _ItemList_size; i++ ) {
			try {
				_I = _ItemList.get(i);
				_Title = _I.get(_Item_Data_Key);
				_Result.add(_Title);
			}
			catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
		return _Result;
	}
	
	
	/**
	 * Returns at most one value: the first item's value for the key (possibly null). With no
	 * items, get(0) throws, the catch breaks out, and the list comes back empty.
	 */
	public ArrayList _Get_First(String _Item_Data_Key) {
		String _Title;
		SortedMap<String,String> _I;
		ArrayList<String> _Result = new ArrayList<String>();
		
		for (int i=0; i < 1; i++ ) {
			try {
				_I = _ItemList.get(i);
				_Title = _I.get(_Item_Data_Key);
				_Result.add(_Title);
			}
			catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
		return _Result;
	}
	
	
	
    /**************************************************************************************************
	 *  return RSSParser Object (the last attempt if no attempt is RSS); rethrows on error
	 *  Normalized feed_URL : Returned in RSSParser._FeedData.Key = "feed_URL"
	 **************************************************************************************************/
	public static RSSParser _Normalize_and_Parse_Feed(	boolean _result_with_Protocol,
														boolean _Trailing_Slash_Requested,
														String _feed_URL_raw)
			throws 	MalformedURLException,
					IOException,
					Exception					// Catch All
	{
		RSSParser _parser = null;
		
		// The requested setting is tried first and its opposite second, so a call makes at most
		// two downloads.
		boolean []_Trailing_Slash_Choices =	new boolean[] {	_Trailing_Slash_Requested,
															(!_Trailing_Slash_Requested)		};
		
		try {
			for (boolean _Trailing_Slash_Value : _Trailing_Slash_Choices) {
				
				// A fresh parser per attempt keeps a failed attempt's maps out of the next one. An
				// exception ends the loop and is rethrown, so the second choice is never tried
				// after a failure on the first.
				_parser = _Parse_Attempt(_result_with_Protocol, _Trailing_Slash_Value, _feed_URL_raw);
				// "_is_rss" is absent when the URL was not found, because Parse(URL) absorbs that
				// error before any parsing. Boolean.parseBoolean(null) is false, so that case
				// simply moves on to the next choice.
				boolean _is_rss = Boolean.parseBoolean(_parser._FeedData.get("_is_rss"));
				if (_is_rss) { 
					_parser._FeedData.put("_Trailing_Slash_on_off", String.valueOf(_Trailing_Slash_Value));
					String _feed_URL=_parser._FeedData.get("feed_URL");
					String msg = String.format(" OK: %s _Trailing_Slash=%s",_feed_URL,_Trailing_Slash_Value); 
					RSSDebug.LogI(tag, "_Normalize_and_Parse_Feed "+msg);
					// The setting is always recorded in the returned map, but the database is
					// written only when the working choice differs from the requested one.
					if (_Trailing_Slash_Value != _Trailing_Slash_Requested) {
						_Set_Trailing_Slash_on_off(_feed_URL, _Trailing_Slash_Value);
						RSSDebug.LogI(tag,"_Normalize_and_Parse_Feed Trailing Slash Flipped");
					}
					break; // Success
				}
			}
		}
		catch (Exception e) {
			RSSDebug.LogI(tag, "_Normalize_and_Parse_Feed "+e.getMessage());
			e.printStackTrace();
			throw e;			// Throw back up the stack
		}
		
		
		// If neither attempt saw an <rss> root, this is the second attempt's parser, whose
		// "_is_rss" is "false" or absent, so callers must check it.
		return _parser;
	}
	
	
	/**************************************************************************************************
	 *  Helper: normalizes the URL and returns the parsed RSSParser Object; rethrows on error
	 **************************************************************************************************/
	private static RSSParser _Parse_Attempt(boolean _result_with_Protocol, boolean _Trailing_Slash_on_off, String _feed_URL_raw) 
			throws	MalformedURLException,
					Exception,
					XmlPullParserException
	{
		String _feed_URL;
		RSSParser _parser;
		URL _url;
		try {
			// The normalized string, not the raw input, is what ends up as "feed_URL" in the
			// resulting parser.
			_feed_URL = _Util._URL_Normalize(_feed_URL_raw, _result_with_Protocol,_Trailing_Slash_on_off);
			_url = new URL(_feed_URL);
			_parser = new RSSParser();
			_parser.Parse(_url);

		}
		catch (MalformedURLException e) {
			e.printStackTrace();
			throw e;
		}
		catch (XmlPullParserException e) {
			e.printStackTrace();
			throw e;
			
		}
		catch (Exception e) {				// Catch All
			e.printStackTrace();
			throw e;	
		}
		
		return _parser;
	}
	
	
	/**************************************************************************************************
	 *  Sets the _Trailing_Slash_on_off as a String in the Data_Details.  Key = _Trailing_Slash_on_off   *
	 **************************************************************************************************/
	private static void _Set_Trailing_Slash_on_off(String _feed_URL, boolean _Trailing_Slash_Setting) throws Exception {
		RSSDebug.LogI(tag,"_Set_Trailing_Slash_on_off");
		DBHelper DBH = null;
		SQLiteDatabase _DB = null;
		try {
			DBH = new DBHelper(_Util._ApplicationContext, true);
			_DB = DBH.getDb();
			// Passes the choice as the string "true" or "false", together with the key name and
			// the feed URL it belongs to.
			DBH._Insert_or_Replace_Data_Details(_DB, "_Trailing_Slash_on_off", String.valueOf(_Trailing_Slash_Setting), _feed_URL);
		}
		catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
		finally {
			// Close failures are only logged, so they never replace an exception already thrown
			// from the try block. This includes DBH still being null when its constructor failed.
			try {
				DBH.CloseDb(_DB);
			}
			catch (Exception e) {
				RSSDebug.LogE(tag,"Failed CloseDb "+e.getMessage());
			}
		}
		return;
	}
	
	
	/**********************************************************************************************************
	 *  Attempt to load an InputStream from a URL and parse as RSS
	 **********************************************************************************************************/
	public void Parse(URL _URL) 
			throws 		IOException, 
						XmlPullParserException,
						Exception				// Catch All
	{
		RSSDebug.LogO(tag,"Parse(_URL) ");
		InputStream _InputStream = null;
		try {
			_InputStream = _URL.openStream();
			// available() reports only the bytes readable without blocking, not the feed's total
			// size.
			RSSDebug.LogI(tag,"Parse(_URL) _InputStream.available()="+_InputStream.available());
			Parse(_InputStream,_URL);
		} 
		catch (FileNotFoundException e) {
			RSSDebug.LogE(tag, "Parse(_URL) FileNotFoundException: "+e.getMessage());
			// Conditional catch trap: Just absorb - caller checks is_rss for result
		}
		catch (IOException e) {
			e.printStackTrace();
			throw e;
			
		}
		catch (XmlPullParserException e) {
			e.printStackTrace();
			throw e;
		
		}					// Catch All
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		} 	
		finally {
			// If openStream threw, _InputStream is still null, and the resulting close exception
			// is only logged.
			try {
				_InputStream.close();
			} catch (Exception e) {
				RSSDebug.LogE(tag, "Parse(_URL) _InputStream.close() fail: "+e.getMessage());
			}
		}

		return;
	}
	
	
	/**********************************************************************************************************
	 *  Parse Starting with an XMLPullParser  (called by Parse(URL))
	 **********************************************************************************************************/
	public void Parse(InputStream _INPUT, URL _URL) 
			throws 	XmlPullParserException,
					IOException,
					Exception					// Catch All
	{
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser xpp = factory.newPullParser();
		RSSDebug.LogO(tag,"Parse ( InputStream )");
		try {
			String _Feed_URL = _URL.toString();
			// Stored before parsing starts, so the key is present even when the XML turns out to
			// be invalid.
			_FeedData.put("feed_URL", _Feed_URL);	// Capture the feed_URL as a Key so we can Relate Attribs to Feed
			InputStreamReader _ISR = new InputStreamReader(_INPUT);
			BufferedReader _BRD = new BufferedReader(_ISR, 9000);
			xpp.setInput(_BRD); 					// Parser takes a BufferedReader input
			// Each pass handles the current event and then advances with next(), which reports
			// CDATA sections as TEXT, so CDATA-wrapped descriptions still reach _TEXT.
			int eventType = xpp.getEventType();
			
			/************** <Tag> Handling Callbacks **********************************************************/
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT: 	_START_DOCUMENT(xpp);	break;
					case XmlPullParser.END_DOCUMENT: 	_END_DOCUMENT(xpp);		break;
					case XmlPullParser.START_TAG: 		_START_TAG(xpp);		break;
					case XmlPullParser.END_TAG: 		_END_TAG(xpp);			break;
					case XmlPullParser.TEXT: 			_TEXT(xpp);				break;
					default:{ RSSDebug.LogI("Event type unknown",""); }
				}
				eventType = xpp.next();
			}
		}
		catch (XmlPullParserException e) {
			e.printStackTrace();
			throw e;
		}
		catch (IOException e) {
			e.printStackTrace();
			throw e;
		}				// Catch All
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		finally {
			// Runs even when parsing throws, so a document whose root <rss> was seen before a
			// later parse error still records "true".
			_FeedData.put("_is_rss", String.valueOf(_is_rss)); 	// Record whether an <rss> root was seen
		}
   
		return;
	}
	
	
	
	
    /**********************************************************************************************************
     *	Parse a Feed  	is_rss :  Exposed for the Caller to interpret as needed
     **********************************************************************************************************/
    
    private boolean _is_rss 		= false;
    /**
     * Start tags set these flags. No end tag clears _in_channel or _in_item, and _in_channel is
     * cleared only when an <item> starts. After the first <item>, text of any later element,
     * including channel elements that follow the items, goes to the last item.
     */
    private boolean _in_channel		= false;
    private boolean _in_image		= false;
    private boolean _in_item 		= false;
    /**
     * _in_END_TAG stays true from an end tag until the next start tag. _TEXT uses it to skip text
     * that follows a closing tag, such as whitespace between sibling elements.
     */
    private boolean _in_START_TAG	= false;
    private boolean _in_END_TAG 	= false;
    private boolean _isWhitespace 	= false;
   	private StringBuilder _Input_Text 		
   								= new StringBuilder();
   	private String _Line 		= "";

   	// XML debug
    private int 	_current_depth 		= 0;
    private int		_current_LineNumber = 0;
    private String 	_current_tag 		= "";
      
   
    /************** <Tag> Handling Callbacks ************************************************************************/
    int _TEXT_Line = 0;
    /**
     * Only text that directly follows an opening tag is kept, filed under that tag's lowercased
     * name. A later value for the same key overwrites the earlier one, so with two <category>
     * elements in one item only the second remains.
     */
    private void _TEXT(XmlPullParser xpp) throws Exception {
    	try {
			String text = xpp.getText();
			if (RSSDebug._Log_D_On) {
				String _msg = String.format("%d inChan=%-5s inItem=%-5s inStart=%-5s inEnd=%-5s tag=%s text=%s", 
									(_TEXT_Line++),
									_in_channel,
									_in_item, 
									_in_START_TAG,
									_in_END_TAG,
									_current_tag,
									text);
				RSSDebug.LogD("_TEXT ",_msg);
			}

			// The factory is used with its defaults, so names keep their prefix and
			// <itunes:author> becomes the key "itunes:author".
			String _Lower_Tag = _current_tag.toLowerCase();
			_isWhitespace = xpp.isWhitespace();
			
			if (	(!_in_END_TAG) ) {
				// Channel text is kept only when not whitespace. Keys are lowercased, so <pubDate>
				// lands under "pubdate" as in Common_Parsed_Data_Elements. Inside <image> they get
				// an "image_" prefix, so its title and link leave the channel's own alone.
				if (_in_channel && (!_isWhitespace)) {
					_FeedData.put(_in_image ? "image_" + _Lower_Tag : _Lower_Tag, text); 		// Stuff the _Feed Hashmap Array
				}

				// Item text is kept even when it is only whitespace. In
				// "<item>\n<title>A</title>", the newline after <item> is stored under the key
				// "item" before "title" gets "A".
				if (_in_item) {
					_Current_Item_Add_Key_Value(_Lower_Tag, text);
				}
			}
				
    	} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
    }
    

    
    /**
     * Turns enclosure attributes into item keys: url becomes "enclosure_url", length
     * "enclosure_len", type "enclosure_typ", and any other attribute "enclosure_" plus its
     * lowercased name. It writes to the last item in _ItemList, so an <enclosure> before any
     * <item> throws an index exception that aborts the parse.
     */
    private void Process_Enclosure(XmlPullParser xpp) throws Exception {	
    	int _C = xpp.getAttributeCount();
    	if (RSSDebug._Log_D_On) RSSDebug.LogD("Process_Enclosure", ""+_C);
    	try {
	    	for (int i=0; i<_C; i++) {
				String AN = xpp.getAttributeName(i);
				String AV = xpp.getAttributeValue(i);
				
				// Merge in the Enclosure Elements
				String _Key = AN.toLowerCase();	
				 // Override for length and type
				if (_Key.equalsIgnoreCase("length"))		 { _Current_Item_Add_Key_Value("enclosure_len", AV); 			}
				else if (_Key.equalsIgnoreCase("type"))	 { _Current_Item_Add_Key_Value("enclosure_typ", AV); 				}
				else 										   _Current_Item_Add_Key_Value("enclosure_"+_Key, AV);	// Set all other enclosure attributes
	    	}
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    		throw e;
    	}
    }    	

    
    /**
     * Records the tag name and depth, then sets context flags. The depth check means only a root
     * <rss> element marks the document as RSS, not a nested one.
     */
    private void _START_TAG(XmlPullParser xpp) throws Exception {
    	_in_START_TAG = true;
		_in_END_TAG = false;
		_current_tag = xpp.getName();
		_current_depth = xpp.getDepth();
		_current_LineNumber = xpp.getLineNumber();
		if (RSSDebug._Log_D_On) RSSDebug.LogD("_START_TAG",_current_tag);
		try {
			if ((_current_tag.equalsIgnoreCase("rss"))&&(_current_depth==1)) { _is_rss = true; 							}
			if (_current_tag.equalsIgnoreCase("channel"))                    { _in_channel = true;							}
			if (_current_tag.equalsIgnoreCase("image"))                      { _in_image = true;							}
			if (_current_tag.equalsIgnoreCase("item")) {
																				// Runs before the new map is appended, so the debug
																				// dump shows the item just finished.
																				_Current_Item_Dump();
																				_in_channel = false;
																				_in_item 		= true;
																				_item 			= new TreeMap<String,String>();
																				_ItemList.add(_item);
																				
																				// Always add a fresh TreeMap as to not clobber the current
																				// to distinctly capture the Key/value pairs in between the tags
																				}
			if (_current_tag.equalsIgnoreCase("enclosure")) { Process_Enclosure(xpp); }
					
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
		
    }

    
    /**
     * Sets _in_END_TAG so following text is ignored. Closing <image> sends later title and link
     * text back to unprefixed channel keys.
     */
    private void _END_TAG(XmlPullParser xpp) throws Exception {
		try {
			_in_START_TAG = false;
			_in_END_TAG = true;
			_current_tag = xpp.getName();
			if (_current_tag.equalsIgnoreCase("image")) { _in_image = false; }
			if (RSSDebug._Log_D_On) RSSDebug.LogD("_END_TAG",_current_tag);
		
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
    }
	
    
    private void _START_DOCUMENT(XmlPullParser xpp) {
    	RSSDebug.LogD("_START_DOCUMENT","");
    	
    }
    
    
    private void _END_DOCUMENT(XmlPullParser xpp) {
    	RSSDebug.LogD("_END_DOCUMENT","");
    	
    }
    
    
    /**
     * Writes to the last map in _ItemList whatever _in_item says. With an empty list, get(-1)
     * throws and the exception is rethrown to the parse loop.
     */
    private void _Current_Item_Add_Key_Value(String _Key, String _Value) throws Exception {
		try {
			int _Item_Index = _ItemList.size()-1;  // Location of Current Item
			_item = _ItemList.get(_Item_Index);    // Current Item
			_item.put(_Key, _Value); 			   // Stuff it Current Item with the Key value
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
    }
	
    
    /**
     * Logs the last item's pairs only when debug logging is on. On the first <item> the list is
     * still empty, and the resulting exception is only printed.
     */
    private void _Current_Item_Dump() {
		boolean _ON = RSSDebug._Log_D_On; // Change Here to force trace from any location in the project
		try {
			if (_ON) {
				int _Item_Index = _ItemList.size()-1;
				SortedMap<String,String>_item = _ItemList.get(_Item_Index);
				Set<Map.Entry<String, String>> _Set = _item.entrySet();
				Iterator<Map.Entry<String, String>> j = _Set.iterator();
				while(j.hasNext()) { // K Columns for the Item cells
					Map.Entry<String, String> me = j.next(); 
					String _K = me.getKey();
					String _V = me.getValue();
					String msg = String.format("K: %-17s V: %s", _K, _V); 
					RSSDebug.LogD("_Item "+_Item_Index, msg);
				}
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    
    /**
     * Orders _FeedData keys ignoring case. A comparison that throws, such as on a null string, is
     * printed and treated as equal (0).
     */
    static class StringCompareNoCase implements Comparator<String> {
		public int compare(String str1, String str2) {
			int _result = 0;
			try {
				_result = str1.compareToIgnoreCase(str2);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return _result;
		}
    }
    

}
