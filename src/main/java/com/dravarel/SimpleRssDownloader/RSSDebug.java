package com.dravarel.SimpleRssDownloader;

import android.util.Log;

public class RSSDebug {

	/**
	 * These switches are public and mutable, and each log call reads them, so flipping one takes
	 * effect on the next call.
	 */
	public static boolean _Log_O_On = true;
	public static boolean _Log_I_On = false;
	public static boolean _Log_D_On = false;
	public static boolean _Log_E_On = true;
	public static boolean _Log_W_On = true;
	
	public static boolean _adsTracing_On = false;

	public static boolean _MethodTracing_On = false;

	/**
	 * Flips the debug switch and returns its new value: if it was false, it becomes true and true
	 * is returned.
	 */
	public static boolean _Toggle_LogD(){
		boolean _result =_Log_D_On;
		try{
			_Log_D_On = ! _Log_D_On;
			_result =_Log_D_On;
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return _result;
	}
	
	public static boolean _Toggle_LogI(){
		boolean _result =_Log_I_On;
		try{
			_Log_I_On = ! _Log_I_On;
			_result =_Log_I_On;
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return _result;
	}
	
	/**
	 * Checked on every call rather than cached, so attaching a debugger mid-run turns on the gated
	 * output from then on.
	 */
	static boolean Active()
	{
		return android.os.Debug.isDebuggerConnected();
	}
	
	static void LogAds(String tag, StringBuilder msg){
		
		String _String = msg.toString();
		LogAds(tag, _String);
	}
	
	static void LogAds(String tag, String msg){

		if (_adsTracing_On){
			Log.i(tag,msg);
		}
	}
	
	static void LogD(String tag, StringBuilder msg){
		
		String _String = msg.toString();
		LogD(tag, _String);
	}
	
	static void LogD(String tag, String msg){
		if (Active() && _Log_D_On) {
			Log.d(tag,msg);
		}
	}	
	
	static void LogE(String tag, StringBuilder msg){
		
		String _String = msg.toString();
		LogE(tag, _String);
	}
	
	static void LogE(String tag, String msg){
		if (Active() && _Log_E_On)
		Log.e(tag,msg);
	}	
	

	static void LogO(String tag, StringBuilder msg){
		LogO(tag, msg, false);
	}
	
	static void LogO(String tag, StringBuilder msg, boolean _Force){
		
		String _String = msg.toString();
		LogO(tag, _String, _Force);
	}
	
	static void LogO(String tag, String msg){
		LogO(tag, msg, false);
	}
	
	/**
	 * Output goes to Log.w. With _Force true it logs even with no debugger attached and _Log_O_On
	 * false.
	 */
	static void LogO(String tag, String msg, boolean _Force){
			if (_Force || (Active() && _Log_O_On))
		Log.w(tag,msg);
	}	
	
	static void LogI(String tag, StringBuilder msg){
		LogI(tag, msg, false);
	}
	
	static void LogI(String tag, StringBuilder msg, boolean _Force){
		
		String _String = msg.toString();
		LogI(tag, _String, _Force);
	}
	
	
	static void LogI(String tag, String msg){
		LogI(tag, msg, false);
	}
	
	static void LogI(String tag, String msg, boolean _Force){
			if (_Force || (Active() && _Log_I_On))
		Log.i(tag,msg);
	}	
	
	static void LogW(String tag, StringBuilder msg){
		
		String _String = msg.toString();
		LogW(tag, _String);
	}
	
	/**
	 * Unlike LogD and LogE, there is no debugger check, so warnings appear whenever _Log_W_On is
	 * set.
	 */
	static void LogW(String tag, String msg){
		if (_Log_W_On)
			Log.w(tag,msg);
	}	
	

	
	
};
