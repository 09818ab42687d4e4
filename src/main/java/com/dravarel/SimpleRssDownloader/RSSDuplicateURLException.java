/*
 * Checked exception holding a caller-supplied message, which getMessage and getError both return
 * unchanged.
 */
package com.dravarel.SimpleRssDownloader;

public class RSSDuplicateURLException extends Exception{

	String _Message = "";
	
	public RSSDuplicateURLException(String msg){
		_Message = msg;
	}
	
	public String getMessage(){

		return _Message;
	}
	
	public String getError(){

		return _Message;
	}
	
	
}
