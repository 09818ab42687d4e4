/*
 * Holds a feed's URL, title and optional description, and builds a single display string from
 * them.
 */
package com.dravarel.SimpleRssDownloader;

public class _RSS_Feed_Item {
	private String __URL; 
	private String __Title; 
	private String __Descr;

	_RSS_Feed_Item(		String _URL,
						String _Title,
						String _Descr)
	{
		__URL   = _URL; 
		__Title = _Title; 
		__Descr = _Descr;	
	}
	
	
	/**
	 * Leaves the description null, which toString treats as absent.
	 */
	_RSS_Feed_Item(		String _URL, 
						String _Title)
	{
		__URL = _URL;
		__Title = _Title;
	}
	
	public void set_Title(String _Title) {
		this.__Title = _Title;
	}
	
	public String get_Title() {
		return this.__Title;
	}
	
	public void set_Descr(String _Descr) {
		this.__Descr = _Descr;
	}
	
	public String get_Descr() {
		return this.__Descr;
	}
	
	 
	 public String get_URL() {
		 return this.__URL;
	 }
	 
	 /**
	  * Prefers a non-empty title over the URL and appends ", " plus the description when one is
	  * set. URL "u", an empty title and description "d" give "u, d".
	  */
	 @Override
	 public String toString() {
		 String _result = __URL;
		 
		 try {
			 if ((__Title != null)&&(__Title.length() > 0)) _result = __Title;
		 }
		 catch (Exception e1) {
			 // Absorbed;
		 }
		 
		 try {
			 if ((__Descr != null)&&(__Descr.length() > 0)) {
				 _result = _result + ", ";
				 _result = _result + __Descr;
			 }
		 }
		 catch (Exception e1) {
			 // Absorbed;
		 }
		 
		 return _result;
		 
	 }
	
	
}
