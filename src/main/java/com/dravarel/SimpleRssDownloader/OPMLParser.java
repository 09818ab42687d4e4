/*
 * Pulls feed subscriptions out of an OPML document. Parse walks a pull parser's events and passes
 * each start tag to _START_TAG, which checks a depth-1 opml tag for a version attribute and turns
 * each outline tag carrying text, type and xmlurl attributes into a one-entry map appended to
 * _ItemList. Text and end events only update tag state and write debug logs. The list and flags
 * are instance fields, so further Parse calls on the same object append to the existing list.
 * _Get_All_URLs and _Dump_ItemList then read the stored attribute arrays by fixed slot.
 */
package com.dravarel.SimpleRssDownloader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class OPMLParser {

	String tag = "OPMLParser";
	String tag2 = "OPMLParser";
			
	private boolean _in_channel = false ;
	private boolean _in_item = false ;
	private boolean _in_START_TAG = false ;
	private boolean _in_END_TAG = false ;

	/**
	 * Set to the result of _Validate_OPML_Tag when a depth-1 start tag is named opml in any case,
	 * so it ends true only if that tag is exactly lowercase "opml" with a non-empty version
	 * attribute.
	 */
	public boolean _is_OPML = false ;
	
	private boolean _isWhitespace = false ;

	private int _current_depth = 0 ;
	private int _current_LineNumber = 0 ;
	private String _current_tag = "" ;

	// List of accepted outlines, one map per outline.
	// Each map holds the outline key mapped to a String[4][2]:
	//     [0][0] number of accepted attributes
	//     [1] {"text", value}, [2] {"type", value}, [3] {"xmlurl", value}

    public ArrayList<Map<String,String[][]>> _ItemList = new ArrayList<Map<String,String[][]>>() ;
    
    /**
     * Counts text events only while debug logging is on, to number the debug lines.
     */
    int _TEXT_Line = 0 ;

	OPMLParser() {
	}

	/**
	 * Returns one URL per list entry by reading slot [3][1] of each map value; maps built by
	 * _Process_Outline hold exactly one entry, so index i gets outline i's xmlurl. On any
	 * exception the stack trace is printed and the partly filled array is returned; a null list
	 * fails before the array exists, so null is returned.
	 */
	public String[] _Get_All_URLs( ArrayList<Map<String, String[][]>> _IL ) {
		String[] _result = null ;
		
		try {
			int _S = _IL.size() ;
			
			_result =  new String[_S] ;
			
			for (int i = 0; i < _S; i++) {
				Map<String, String[][]> _I = _IL.get(i) ;
				
				Set<Map.Entry<String, String[][]>> _Set = _I.entrySet();
				for ( Map.Entry<String, String[][]> entry : _Set) {

					String _Url_ = entry.getValue()[3][1]; 

					_result[i] = _Url_ ;

				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return _result ;
	}
	
	/**
	 * Logs key, text, type and URL for each stored outline; unlike _Get_All_URLs it catches
	 * nothing, so an exception here reaches the caller.
	 */
	public void _Dump_ItemList( ArrayList<Map<String, String[][]>> _IL ) {
				
		int _S = _IL.size() ;
		
		for (int i = 0; i < _S; i++) {
			Map<String, String[][]> _I = _IL.get(i) ;
			
			Set<Map.Entry<String, String[][]>> _Set = _I.entrySet();
			for ( Map.Entry<String, String[][]> entry : _Set) {
			
			String _K = entry.getKey();
			String[][] _V = entry.getValue();
			String _Text = _V[1][1] ;
			String _Type = _V[2][1] ;
			String _Url_ = _V[3][1] ;

			String msg = String.format("K: %-17s V: %s, %s, %s", _K, _Text, _Type, _Url_);

			RSSDebug.LogI(tag,	msg ) ;
			}
		}
		
	}
	
	
	/**
	 * Drives the pull parser until END_DOCUMENT, dispatching each event to its handler before
	 * advancing with next(); parse and read errors are printed and rethrown unchanged, so the
	 * caller sees the original exception.
	 */
	public void Parse( InputStream _INPUT ) 
				throws XmlPullParserException,
					   IOException,
					   Exception {
        

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        
        XmlPullParser xpp = factory.newPullParser();
        
        try {
			InputStreamReader _ISR = new InputStreamReader( _INPUT ) ;
			// The stream is decoded with the platform default charset and buffered 9000 characters
			// at a time before reaching the parser.
			BufferedReader _BRD = new BufferedReader( _ISR, 9000 ) ;
			
			xpp.setInput(_BRD) ;
			
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					_START_DOCUMENT(xpp) ;
					break;
				case XmlPullParser.END_DOCUMENT:
					_END_DOCUMENT(xpp) ;
					break;
				case XmlPullParser.START_TAG:
					_START_TAG(xpp) ;
					break;
				case XmlPullParser.END_TAG:
					_END_TAG(xpp) ;
					break;
				case XmlPullParser.TEXT:
					_TEXT(xpp) ;
					break;
				default:
					RSSDebug.LogI(tag, "Event type unknown " + eventType) ;
					break ;
				}
				eventType = xpp.next();
			}
        }
        catch ( XmlPullParserException e) {
        	e.printStackTrace() ;
            throw e;
        }
        catch ( IOException e) {
        	e.printStackTrace() ;
            throw e;
        }
        catch ( Exception e) {
        	e.printStackTrace() ;
            throw e;
        }
        
	} // End Parse
	
	/**
	 * Only writes debug logs; outline data comes from attributes read in _START_TAG, so text
	 * content is never stored.
	 */
	private void _TEXT(XmlPullParser xpp) throws XmlPullParserException {
		 String text = xpp.getText();

		if (RSSDebug._Log_D_On) {
		 	_TEXT_Line += 1;
		 	
		    String _msg = String.format("_TEXT %d tag=%s text=%s", _TEXT_Line, _current_tag, text ) ;
		    RSSDebug.LogD(tag, _msg) ;
		    
		    _msg = String.format("_TEXT %d inChan=%-5s inItem=%-5s inStart=%-5s inEnd=%-5s tag=%s text=%s", 
	    				_TEXT_Line, _in_channel, _in_item, _in_START_TAG, _in_END_TAG, _current_tag, text ) ;
	    	RSSDebug.LogD(tag, _msg) ;
		}

		_isWhitespace = xpp.isWhitespace() ;

		if (!_in_END_TAG) { // not an END TAG, log this text data while in channel or item
			// Channel 
			if (_in_channel) {
				if (!_isWhitespace) {
					if (RSSDebug._Log_D_On) {
						String _msg = String.format("_TEXT _CH _WH text=%s", text ) ;
						RSSDebug.LogD(tag, _msg) ;
					}
				}
			}
				
			// Items 
			if (_in_item) {
				if (RSSDebug._Log_D_On) {
					String _msg = String.format("_TEXT _IT tag=%s text=%s", _current_tag, text ) ;
					RSSDebug.LogD(tag, _msg) ;
				}
			}
			
		}
		
	}
	
	/**
	 * Records the closing tag name and flips the start/end flags, so a following text event is
	 * treated as trailing text and skipped by the content logging in _TEXT.
	 */
	private void _END_TAG(XmlPullParser xpp) {
		_in_START_TAG = false ;
		_in_END_TAG = true ;
		
		_current_tag = xpp.getName();

		if (RSSDebug._Log_D_On) {
			String _msg = "_END_TAG " + _current_tag ;
			RSSDebug.LogD(tag, _msg ) ;
		}

	}
	
	private void _START_DOCUMENT(XmlPullParser xpp) {
		RSSDebug.LogD(tag, "_START_DOCUMENT") ;
	}

	private void _END_DOCUMENT(XmlPullParser xpp) {
		RSSDebug.LogD(tag, "_END_DOCUMENT") ;
	}
	
	private void _START_TAG(XmlPullParser xpp) {	
		_in_START_TAG = true ;
		_in_END_TAG = false ;
		
		_current_tag =  xpp.getName() ;
		_current_depth = xpp.getDepth() ;
		_current_LineNumber = xpp.getLineNumber() ;
		if (RSSDebug._Log_D_On) {
			RSSDebug.LogD(tag, "_START_TAG " + _current_tag ) ;
		}

		// Start Tag main processing starts here
		try {
			// Only the root element at depth 1 is validated; this name test ignores case, but
			// _Validate_OPML_Tag compares exactly.
			if (_current_tag.equalsIgnoreCase("opml") && 
				_current_depth == 1) {
				// Validate top tag of document is an OPML tag
				_is_OPML = _Validate_OPML_Tag(xpp, _current_tag ) ;
			}

			if (_current_tag.equalsIgnoreCase("outline")) {
				// Process the outline tags for this item
				int _current_ColNumber = xpp.getColumnNumber() ;
				String _Item_Key = String.format( "%s.%d.%d.%d",
								_current_tag,
								_current_depth,
								_current_LineNumber,
								_current_ColNumber ) ;
			
				_Process_Outline (_Item_Key, xpp) ;
			}
		}
		catch (Exception e) {
			// An error in one tag is printed and swallowed so parsing continues with the next
			// event.
			e.printStackTrace() ;
		}
		
		
	}

	/**
	 * Returns true only for an exactly lowercase "opml" tag whose version attribute is non-empty.
	 */
	private boolean _Validate_OPML_Tag(
			XmlPullParser xpp,
			String _current_tag2) {

		boolean _result = false ;
		
		if ("opml".equals(_current_tag2)) {

			String _VER = _Get_Attribute_Value(xpp, "version" ) ;

			if (_VER.length() > 0) {
				_result = true ;
			}
			
		}
		
		return (_result) ;
	}

	/**
	 * Looks up attribute _S in the namespace of the first attribute, or in no namespace when that
	 * namespace is empty; if a call throws, the stack trace is printed and "" is returned.
	 */
	private String _Get_Attribute_Value(XmlPullParser xpp, String _S) {
		
		String _result = "" ;
		String _Attrib_Namespace = null ;
		
		try {
			String _attrib_NS = xpp.getAttributeNamespace(0) ;
			
			if (_attrib_NS.length() > 0) {
				_Attrib_Namespace = _attrib_NS ;
			}
			
			_result = xpp.getAttributeValue(_Attrib_Namespace, _S) ;
		
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return (_result) ;
	}

	
	// Used to process outline tags
	private void _Process_Outline(String _Item_Key, XmlPullParser xpp ) {
		try {
			
			String[][] _Temp = _Process_Outline_Extract_Attributes(xpp) ;
			
			// An outline is kept only when the three attributes were counted exactly three times,
			// e.g. text, type and xmlUrl give "3"; an outline without type gives "2" and one
			// repeating text gives "4", and both are dropped.
			if (
					_Temp[0][0].equals("3") &&
					_Temp[1][0].equals("text") &&
					_Temp[2][0].equals("type" ) &&
					_Temp[3][0].equals("xmlurl")) {
				
				
				// Each list element gets its own map holding that single outline's key and
				// attribute array.
				TreeMap<String, String[][]> _item = new TreeMap<String, String[][]>();
				
				_item.put(_Item_Key, _Temp );
				
				_ItemList.add(_item) ;
				
				if (RSSDebug._Log_D_On) {
					String _Msg = String.format("_ItemList Add = %s", _Item_Key) ;
					RSSDebug.LogD(tag, _Msg) ;
				}
	
			}

		}
		catch (Exception e) {
			e.printStackTrace() ;
		}
	
		
	}
	
	/**
	 * Fills the [4][2] array described above, starting every cell as an empty string and the count
	 * at "0"; names are lowercased before matching, so xmlUrl and XMLURL both fill slot 3, and all
	 * other attributes are ignored.
	 */
	private String[][] _Process_Outline_Extract_Attributes(XmlPullParser xpp) {
		int _Attributes_Accepted = 0 ;
		String[][] _result = new String[4][2] ;
		_result[0][0] = new String ("0") ;
		_result[0][1] = new String ("") ;
		
		_result[1][0] = new String ("") ;
		_result[1][1] = new String ("") ;
		
		_result[2][0] = new String ("") ;
		_result[2][1] = new String ("") ;

		_result[3][0] = new String ("") ;
		_result[3][1] = new String ("") ;
		
		int _AC= 0 ;

		if  (RSSDebug._Log_D_On) {			
			RSSDebug.LogD(tag, "_AC = " + _AC ) ;
		}
		try {
			_AC = xpp.getAttributeCount();
			
			for ( int x = 0 ; x < _AC ; x += 1) {
				String AN = xpp.getAttributeName(x) ;
				String AV = xpp.getAttributeValue(x) ;
				String _Key = AN.toLowerCase() ;
				
				if (RSSDebug._Log_D_On) {
					String _Msg = String.format( "Attrib %d '%s', '%s'", x, _Key, AV ) ;
					RSSDebug.LogD(tag, _Msg) ;
				}
				
				if (_Key.equals("text")) {
					_result[1][0] = _Key ;
					_result[1][1] = AV ;
					// The running count is stored as a string after each match, so [0][0] ends as
					// the number of matched attributes, duplicates included.
					_result[0][0] = String.valueOf(_Attributes_Accepted += 1) ;
				}
				
				if (_Key.equals("type")) {
					_result[2][0] = _Key ;
					_result[2][1] = AV ;
					_result[0][0] = String.valueOf(_Attributes_Accepted += 1) ;					
				}
				
				if (_Key.equals("xmlurl")) {
					_result[3][0] = _Key ;
					_result[3][1] = AV;
					_result[0][0] = String.valueOf(_Attributes_Accepted += 1) ;					
				}
				
			}
			
			
		}
		catch ( Exception e ) {
			e.printStackTrace() ;
		}
		
		return (_result) ;
	}
	
} // End OPMLParser
