package com.dravarel.SimpleRssDownloader;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ParseException;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class _Util {

	/////////////////////////////////////////////////////////////////////////////////////////////////
	public static final String _Version = "Alpha";
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private static final boolean _Screen_Shot_Mode =
			//////////////////////////////////////////////////////////////////////////////////////////////////////////////
			//////////////////////////////////////////////////////////////////////////////////////////////////////////////
			//////////////////////////////////////////////////////////////////////////////////////////////////////////////
			false;
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static final String _svn_Date = "$Date: 2010-06-13 22:57:49 -0700 (Sun, 13 Jun 2010) $";
	/**
	 * Keyword strings whose second space-separated token is parsed by get_Date_Revision and by the
	 * _Revision initializer below.
	 */
	public static final String _svn_LastChangedDate = "$LastChangedDate: 2010-06-13 22:57:49 -0700 (Sun, 13 Jun 2010) $";
	public static final String _svn_LastChangedRevision = "$LastChangedRevision: 689 $";
	public static final String _svn_Revision = "$Revision: 689 $";
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static Context _ApplicationContext;
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	static String tag = "SimpleRssDownloader";
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static final Uri _Help_Page_URI = Uri.parse("http://www.rss-help.example/android");
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private static final String _Revision = _svn_Revision.split(" ")[1];
	/**
	 * Reassigned to the same literal on every get_MyApplication_Name call, so any other value set
	 * here does not last.
	 */
	private static String _MyApplicationName = "SimpleRssDownloader Alpha";
	/**
	 * Initial title without a revision; get_Myapplication_Title rebuilds it with the installed
	 * package's versionName.
	 */
	private static String _MyApplicationTitle = get_MyApplication_Name() + " r.";
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static final int _Request_Code_Manage_Feeds = 1;
	/**
	 * Request codes 1, 2 and 3 are distinct so a result handler can tell which request returned.
	 */
	public static final int _Request_Code_ItemView = 2;
	public static final int _Request_Code_RSSImport = 3;
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static final String _Output_FilePath_Root = "/sdcard/download/";
	/**
	 * Same root as _Output_FilePath_Root; _calc_FileFull builds paths only from
	 * _Output_FilePath_Root.
	 */
	public static final String _Download_Root_Folder = "/sdcard/download/";
	/**
	 * Platform line separator read once from the system property.
	 */
	public static final String _NewLine = System.getProperty("line.separator");
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static String _Description_Length_Limit(String _descrip){
		// Starts as the input so that if length() throws on null, the catch returns null rather
		// than a cut string.
		String _result = _descrip;
		int _Max_Description_Length = 80 ;// display string length max
		try{
			int _descrip_Length = _descrip.length();
			// Cut point is capped at 80: a 120-character string keeps characters 0 to 79, and a
			// 30-character string comes back whole.
			int _descrip_Length_Truncated = Math.min(_descrip_Length, _Max_Description_Length) ;
			String _UI_descrip = _descrip.substring(0, _descrip_Length_Truncated);
			_result = _UI_descrip;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return _result;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static String _Abbrev_Number(float i) {
	    final float factor1k = 1000; 
        final float factor1m = factor1k*factor1k; 
        final float factor1g = factor1m*factor1k; 
        final float factor1t = factor1g*factor1k; 
        // Unit suffixes come from resources through the shared context, which must be set
        // beforehand or this line throws.
        String _SI_Tera = _ApplicationContext.getString(R.string._SI_Tera);
        String _SI_Giga = _ApplicationContext.getString(R.string._SI_Giga);
        String _SI_Mega = _ApplicationContext.getString(R.string._SI_Mega);
        String _SI_Kilo = _ApplicationContext.getString(R.string._SI_Kilo);
        // Twelve zeroes: T
        // Nine zeroes: G
        // Six zeroes: M
        // Three zeroes: k
	    String _result = "";
	    // Largest threshold first, so each value takes exactly one unit: 1536000 is below 1e9 but
	    // at least 1e6, giving 1.536 and "1.5 " plus the mega suffix.
	    if (i >= factor1t) {
            float n = (i / factor1t);
            // String.format uses the default locale, so the decimal separator may be a comma.
            _result = String.format("%.1f %s", n, _SI_Tera);
        }
        else if (i >= factor1g) {
            float n = (i / factor1g);
            _result = String.format("%.1f %s", n, _SI_Giga);
        }
        else if (i >= factor1m) {
            float n = (i / factor1m); 
            _result = String.format("%.1f %s", n, _SI_Mega);
        }
        else if (i >= factor1k) {
            float n = (i / factor1k); 
            _result = String.format("%.1f %s", n, _SI_Kilo);
        }
        else {
	    	// Values under 1000 print as a float without a unit, e.g. 999 becomes "999.0".
	    	_result = String.valueOf(i);
	    }
	    return _result;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public enum _Locale_Format {Default, Integer, Currency, Percent} ;
	public static String _Number_to_Locale(
			long _IN
			, _Locale_Format _as_Format) throws Exception{
		// Logs each call before formatting.
		RSSDebug.LogI("_Number_to_Locale", "_Number_to_Locale");
		// Plain digits are the fallback if the switch fails with an android.net.ParseException,
		// which is caught and not rethrown.
		String _result = String.valueOf(_IN);
		try {
			Locale _My_Locale = Locale.getDefault();
			String _R ;
			switch (_as_Format) {
				case Default:
					NumberFormat _NF = NumberFormat.getInstance(_My_Locale) ;
					_R = _NF.format(_IN);
					break;
				case Integer:
					 _NF = NumberFormat.getIntegerInstance(_My_Locale) ;
					 _R = _NF.format(_IN);
					break ;	
				case Currency:
					 _NF = NumberFormat.getCurrencyInstance(_My_Locale) ;
					 _R = _NF.format(_IN);
					break ;	
				case Percent:	
					// Input is treated as a whole percentage: 35 becomes 0.35, which the percent
					// format shows as 35 percent.
					float _F = (float)_IN/100 ; // e.g. 35 => 35%
					 _NF = NumberFormat.getPercentInstance(_My_Locale) ;
					 _R = _NF.format(_F);
					break ;
				default:
					 _NF = NumberFormat.getInstance(_My_Locale) ;
					 _R = _NF.format(_IN);
					break;
			}
			_result = _R;
		} 
		catch (ParseException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			// Any other exception is printed and then passed on to the caller.
			throw e;
		}
		return _result ;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static String get_Date_Revision(){
		// Token 1 is the date part; the year keeps its last two digits, then month and day follow,
		// giving a six-character YYMMDD string.
		String _Date_Part = _svn_Date.split(" ")[1];
		String[] _parts_dash = _Date_Part.split("-");
		String _result = _parts_dash[0].substring(2) + _parts_dash[1] + _parts_dash[2];
		return _result;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static String _Get_Mime_type(Uri uri){
		String _result = "*/*";
		try{
		    MimeTypeMap mime = MimeTypeMap.getSingleton();
		    String _Ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
		    boolean _hasExtension = mime.hasExtension(_Ext);
		    // Only a non-empty extension that MimeTypeMap does not know goes to the fallback
		    // table.
		    if(_Ext.length() > 0){
		    	if(!_hasExtension){
		    		_result = _Get_Alternate_Mime_Type(_Ext);
		    	}
		    }
		    // A known extension always takes the platform answer, overriding the fallback.
		    if(_hasExtension){
		    	_result = mime.getMimeTypeFromExtension(_Ext);
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return _result;
	}
	private static String _Get_Alternate_Mime_Type(String _Ext) {
		String _result = "*/*";
		if(_Ext.equals("htm"))
			_result = "text/html";
		if(_Ext.equals("html"))
			_result = "text/html";
		if(_Ext.equals("gif"))
			_result = "image/gif";
		if(_Ext.equals("png"))
			_result = "image/png";
		if(_Ext.equals("txt"))
			_result = "text/plain";
		if(_Ext.equals("text"))
		_result = "text/plain";
		if(_Ext.equals("exe"))
			_result = "application/octet-stream";
		if(_Ext.equals("zip"))
			_result = "application/zip";
		//
		// to Do: Add more as needed!
		//
		return _result;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static String get_MyApplication_Name(){
		// Resets the shared name each call, then returns it.
		_MyApplicationName = "SimpleRssDownloader Alpha";
		return _MyApplicationName;
	}
	public static String get_Myapplication_Title(Context _Context ){
		// Also stores the built title in _MyApplicationTitle; an empty revision leaves the title
		// ending in " r.".
		_MyApplicationTitle = get_MyApplication_Name() + " r." + getRevision(_Context) ;
		return _MyApplicationTitle;
	}
	/**
	 * Returns the installed versionName, or "" if the package lookup throws.
	 */
	public static String getRevision(Context _Context){
		String _result = "";
		try{
	        String _PackageName = _Context.getPackageName();
	    	PackageInfo _PackageInfo = _Context.getPackageManager()
	    			.getPackageInfo(_PackageName, 0);
	    	String _VersionName = _PackageInfo.versionName;
	    	RSSDebug.LogI("","versionName: " + _PackageInfo.versionName );
	    	RSSDebug.LogI("","versionCode: " + _PackageInfo.versionCode );
			_result = _VersionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return _result;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static boolean ToggleWiFi(WifiManager W){
		// Flips the current state, then reads isWifiEnabled again and returns whatever it reports
		// right after the request.
		boolean _isWifiEnabled = W.isWifiEnabled();
		boolean _setWifiEnabled = !_isWifiEnabled;
		W.setWifiEnabled(_setWifiEnabled);
		_isWifiEnabled = W.isWifiEnabled();
		return _isWifiEnabled;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static String _get_Active_Network_TypeName(Context _CON){
		String _result = "";
		try {
			ConnectivityManager _CS  = (ConnectivityManager) 
				_CON.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
	        // getActiveNetworkInfo returns null when there is no active network; the call on it
	        // then throws and the catch leaves "".
	        NetworkInfo _ANI = _CS.getActiveNetworkInfo();
	        String _getTypeName = _ANI.getTypeName(); // WIFI
	        boolean _isConnected = _ANI.isConnected() ; // true
	        // A network that is active but not connected also yields "", so a non-empty result
	        // means a connected network type name.
	        if(_isConnected){
	        	_result = _getTypeName;
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return _result;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static String _URL_Normalize(
			String _IN_URL
			, boolean _result_with_Protocol
			, boolean _result_with_Trailing_Slash
			) throws Exception{
		// Only plain http is stripped or added; an https address is kept as it is through every
		// step.
		String _Protocol = "http";
		String _result = _IN_URL;
		String _No_Trailing_Slash = "";
		String _Trimmed = "";
		String _No_Protocol = "";
		try{

			// noTrailing slash
			if(_IN_URL.endsWith("/")){
				_No_Trailing_Slash = _IN_URL.substring(0,_IN_URL.length()-1);
			} else {
				_No_Trailing_Slash = _IN_URL;
			}
			
			// no whitespace
			_Trimmed = _No_Trailing_Slash.trim(); 
			
			// no protocol			
			_No_Protocol = _URL_Normalize_Strip_Protocol(_Trimmed, _Protocol + "://");
			
			// with protocol; an https address keeps its own
			URL _URL = new URL(_No_Protocol.startsWith("https://") ? _No_Protocol : _Protocol + "://" + _No_Protocol);
			String _URL_String = _URL.toString();

			// with Trailing slash
			if(_result_with_Trailing_Slash){
				_URL_String = (_URL_String + "/");
				_result = _URL_String;
			}
			
			// final stripping of protocol
			if(! _result_with_Protocol){
				_result = _URL_Normalize_Strip_Protocol(_URL_String, _Protocol + "://");
			} else {
				_result = _URL_String;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e ;
		}
		return _result;
	}
	private static String _URL_Normalize_Strip_Protocol(String _IN_URL,
			String _protocol) throws Exception {
		String _result = "";
		try{
			// replace removes every occurrence of the protocol text, not only the leading one.
			if(_IN_URL.startsWith(_protocol)){
				_result =_IN_URL.replace(_protocol, "");
			}else{
				_result = _IN_URL;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} 
		return _result;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static String Convert_null_to_empty_string(String _input) throws Exception {
		String _result = "";
		// Null becomes "", and any other string, empty included, is returned unchanged.
		if(_input != null){
			_result = _input;
		}
		return _result;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public String _calc_FileFull( 
			String _feed_Url
			, String _URI_String
			, String _title
			, String _Item_Link
			, String _Feed_Link ){
		// Instance method, unlike most helpers here; a null argument throws inside the try and
		// yields "".
		String _Output_FileFull = "";
		String _Output_FilePath  = _Output_FilePath_Root;
		String _Output_Domain_Source = "" ;
		String _result = "";
		try{
			boolean  _bool_feed_Url = _feed_Url.length() > 0;
			boolean  _bool_Item_Link = _Item_Link.length() > 0;
			// Domain source preference: feed URL, then item link, then feed link; if all are empty
			// the domain is "" and the path becomes the root plus "/".
			if(_bool_feed_Url){
				_Output_Domain_Source = _feed_Url;
			} else 
			if(_bool_Item_Link){
				_Output_Domain_Source = _Item_Link;
			}else if(_Feed_Link.length() > 0){
				_Output_Domain_Source = _Feed_Link;
			}
			String _DomainName = _Get_uri_DomainName(_Output_Domain_Source);
			_Output_FilePath += _DomainName;
			_Output_FilePath += "/";
			File subdir = new File(_Output_FilePath, "");
			// Creates the per-domain folder before the name is appended.
			subdir.mkdirs();
			String _Output_FileName = _calc_FileName(_URI_String, _title);
			_Output_FileFull = _Output_FilePath + _Output_FileName;
			_result = _Output_FileFull;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return _result;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////	
	public String  _calc_FileName( String _URI_String,	String _title){
		String _result = "";
		try{
			String _Output_FileName;
			// A non-empty URI uses its last path segment; otherwise the title plus ".html" is
			// used.
			if(_URI_String.length() > 0){
				_Output_FileName = _String_Normalize(_Get_uri_FileName(_URI_String));
			} else {
				_Output_FileName = (_Convert_Title_to_FileName(_title));
			}
			_result =_Output_FileName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return _result ;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////	
	public static long _Calc_final_download_length(long _ContentLength, long _enclosureLen){
		long _final_download_length ;
		// A positive server-reported length wins; zero or negative falls back to the feed's
		// enclosure length, which may itself be 0 or -1.
		if(_ContentLength > 0){ // get readback of real file fize
			_final_download_length = _ContentLength ;
		} else {
			_final_download_length = _enclosureLen ;
		}
		long _result = _final_download_length;
		return _result;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////	
	public static long _Calc_1_Pcnt(
			long _ContentLength
			, long _enclosureLen){
		// -1 marks that neither length is positive.
		long _result = -1;
		long _final_download_length;
		if(_ContentLength > 0){ // get readback of real file fize
			_final_download_length = _ContentLength ;
			} else {
				_final_download_length = _enclosureLen ;
			}
			if (0 < _final_download_length) {
				// Integer division: 250000 bytes give 2500 per percent, and any length below 100
				// gives 0.
				long _byte_1_pcnt = _final_download_length/100 ;
				_result = _byte_1_pcnt;
			}
		return _result;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static String _Convert_Title_to_FileName(String string) {
		// Same character rules as _String_Normalize, with ".html" appended.
		String _result = _String_Normalize(string);
		_result = _result + ".html";		
		return _result;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////	
	public static String _String_Normalize(String string) {
		/*
		 * replace every character outside letters, digits, '.' and '_' with an underscore
		 */
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789._" ;
		String replacer = "_";
		// new StringBuffer throws on null and nothing here catches it, so null input propagates
		// the exception.
		StringBuffer sb = new StringBuffer(string);
		String curr ;
		for (int i =0; i<sb.length(); i++){
			curr = sb.substring(i, i+1 );
			// Replacing one char with one char keeps indexes stable, so the loop never skips a
			// position: "My Show-1!" becomes "My_Show_1_".
			if(   -1==     chars.indexOf(curr)  ){
				sb.replace(i, i+1, replacer);	
			}
		}
		return (sb.toString());
	}
	/////////////////////////////////////////////////// SPEED MGMT START /////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static long _Convert_Nano_to_Seconds(long _nanoTime_Elapsed) {
		long _result = 0 ;
		try {
			long nano = _nanoTime_Elapsed ;
			// Each step divides by 1000 and truncates, so 2999999999 ns gives 2 seconds.
			long micro = nano/1000 ;
			long milli = micro/1000 ;
			long seconds = milli/1000 ;
			_result= seconds;
			} catch (Exception e) {
			e.printStackTrace();
		}
		return _result;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static int _calc_bits_per_second(
			long _byte_count
			, long _seconds_Elapsed){
		int _result = 0;
		try {
			// Built from the whole bytes-per-second figure, so the truncation there carries
			// through before the multiply by 8.
			long _bps = _calc_Bytes_Per_Second(_byte_count, _seconds_Elapsed) * 8 ;
			_result = (int)_bps;
			} catch (Exception e) {
		}
		return _result;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static int _calc_Bytes_Per_Second(
			 long _byte_count
			 , long _seconds_Elapsed) {
		int _result  = 0;
		try {
			// Long division truncates (1500 bytes over 2 s gives 750); zero seconds throws
			// ArithmeticException, caught so the result stays 0.
			long _Bps = (_byte_count/_seconds_Elapsed);
			// The int cast keeps only the low 32 bits of rates beyond Integer.MAX_VALUE.
			_result = (int) _Bps;
		} catch (Exception e) {
			// divide by zero leaves the result at 0
		}
		return _result;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static String _Seconds_to_hhmmss(String _sec){
		int _int_seconds = 0;
		try {
			// Null or non-numeric text parses as 0, which formats as "00:00".
			_int_seconds = Integer.parseInt(_sec);
	  		} catch (Exception e) {
	   }
	 return _Seconds_to_hhmmss(_int_seconds);
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static String _Seconds_to_hhmmss(
	  int _sec){

		int _seconds = _sec;
		int _hh;
		int _mm;
		int sec_in_hh = 60 * 60 ;  // hh : 60 minutes, 60 seconds minute
		int sec_in_mm = 60 ;     // mm : 60 seconds minute
			
		/*
Let us be given, t, the number of seconds. To calculate a time representation expressed as hours (h), minutes (m) and seconds (s), use:
h = t / 3600 (the “/” is integer division, throwing away any remainder)
m = (t / 60) % 60
s = t % 60
		*/	
		
		_hh = _seconds / sec_in_hh ;
		// Remainder after whole hours feeds the minute step: 3725 gives 1 hour and 125 seconds
		// left.
		_seconds = _seconds % sec_in_hh ;
		
		_mm = _seconds / sec_in_mm ;
		// 125 seconds give 2 minutes and 5 seconds, so 3725 prints "01:02:05".
		_seconds = _seconds % sec_in_mm;
		
		String _result ;
		// The hours field is shown only when non-zero, so 125 prints "02:05"; hours above 99 print
		// with more digits.
		if( _hh != 0){
			_result = String.format("%02d:%02d:%02d", _hh, _mm, _seconds);
		}else {
			_result= String.format("%02d:%02d", _mm, _seconds);
		}
		
	       String string_seconds = Integer.toString(_sec);
	       // Logs with the input seconds as the tag and the formatted text as the message.
	       RSSDebug.LogI( string_seconds, _result);

		return _result;
	}
		
	//////////////////////////////////////////////////////// SPEED MGMT END ////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static String _Get_uri_DomainName(String uri){
		String _result = "";
		try {
    		String _raw_DN = _Get_uri_Parts(uri)[2];
			String _DN_Delim = "\\.";
			String[] _DN_parts = _raw_DN.split(_DN_Delim);
			// Keeps the last two dot-separated labels: "a.b.c" gives "b.c"; a single-label host
			// gives "", and a port stays attached to the last label.
			if( 2<= _DN_parts.length ){
				_result = _DN_parts[_DN_parts.length -2 ];
				_result += ".";
				_result += _DN_parts[_DN_parts.length -1 ];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return _result;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static String _Get_uri_FileName(String uri){
		String _result = "";
		try {
			String[] _parts = _Get_uri_Parts(uri);
			_result = _parts[_parts.length-1];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return _result;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static String[] _Get_uri_Parts(String uri){
		String _Delim = "/";
		String[] _parts = uri.split(_Delim);
		return _parts;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static void _Dump_Map_to_Log(
			SortedMap<String, String> _M
			, String tag
			, String tag2){
		Set<String> _KS = _M.keySet();
		// SortedMap yields keys in ascending order; this method's tag parameter hides the class
		// field of the same name.
		for(String _KEY :_KS){
			String _VALUE = _M.get(_KEY);
			String msg = String.format("%s Dump_Map %s, %s", tag2, _KEY, _VALUE) ;
			RSSDebug.LogI(tag, msg);
		}
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static Bundle _Map_to_Bundle(Map<String,String> _M){
		Bundle _result = new Bundle();
		try{
			Set<String> _KS = _M.keySet();
			for(String _KEY :_KS){
				String _VALUE;
					// A null value throws on toString, and the catch returns the Bundle holding
					// only the entries copied before it.
					_VALUE = _M.get(_KEY).toString();
				_result.putString(_KEY ,_VALUE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return _result;
	}	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static SortedMap<String, String> _Bundle_to_Map(Bundle _b){
		SortedMap<String, String> _result = null;
		try{
			TreeMap<String, String> _resultM = new TreeMap<String, String>();
			// A null Bundle throws here and the method returns null instead of an empty map.
			Set<String> _K = _b.keySet();
			Iterator<String> _KI = _K.iterator();
			while(_KI.hasNext()){
				String key = _KI.next();
				// getString gives null for a missing key or a non-String value; the next line
				// turns that into "".
				String value = _b.getString(key);
				value = Convert_null_to_empty_string(value);
				_resultM.put(key, value);
			}
			_result = _resultM;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return _result;
	}	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static void _LoadBundle(
			SortedMap<String,String> _I
			, Bundle _b, String _Key){
		
		// The Bundle counts as holding data only if the key maps to a non-null value whose text is
		// non-empty.
		boolean _containsKey = _b.containsKey(_Key);
		boolean _containsData = false;
		if(_containsKey){
			Object _bData = _b.get(_Key);
			if(_bData != null){
				if(_bData.toString().length() != 0){
					_containsData = true;
				}else {
					_containsData = false;
				}
			}else {
				_containsData = false;
			}
		}
		
		// Otherwise the map value is copied in, overwriting any empty value; a key absent from the
		// map stores null.
		if(! _containsData){
			String _Data = _I.get(_Key);
			_b.putString(_Key, _Data);
		}
		
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static void _Dump_Bundle_to_Log(Bundle _b, String tag2){
		try {
			Set<String> _KS = _b.keySet();
			// Null values print as ""; logging uses the class field tag, unlike _Dump_Map_to_Log,
			// and %-17s pads keys into a column.
			for(String _Key : _KS){
				String _Value;
				Object _Object = _b.get(_Key);
				if(_Object != null){
					_Value = _b.get(_Key).toString();
				} else{
					_Value = "";
				}
				String msg = String.format("Dump_Bundle %s K: %-17s V: %s", tag2, _Key, _Value) ;
				RSSDebug.LogI(tag, msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
}
