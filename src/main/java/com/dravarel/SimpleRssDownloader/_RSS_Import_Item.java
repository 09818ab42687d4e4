/*
 * Holds a count, an absolute path, a path and a name for one entry, with plain getters and
 * setters; fields start at 0 and empty strings.
 */
package com.dravarel.SimpleRssDownloader;

public class _RSS_Import_Item {
	private int    __Count        = 0;
	private String __AbsolutePath = "";
	private String __Path         = "";
	private String __Name         = "";
	
	_RSS_Import_Item() {
	}
	
	_RSS_Import_Item(	int _Count,
						String _AbsolutePath,
						String _Path, 
						String _Name)
	{
		this.__Count = _Count;
		this.__AbsolutePath = _AbsolutePath;
		this.__Path = _Path;
		this.__Name = _Name;
	}
	
	public void set_AbsolutePath(String _AbsolutePath) {
		this.__AbsolutePath = _AbsolutePath;
	}
	
	public String get_AbsolutePath() {
		return this.__AbsolutePath;
	}
	
	public void set_Path(String _Path) {
		this.__Path = _Path;
	}
	
	public String get_Path() {
		return this.__Path;
	}

	public void set_Name(String _Name) {
		this.__Name = _Name;
	}
		
	public String get_Name() {
		return this.__Name;
	}
	
	public void set_Count(int _Count) {
		this.__Count = _Count;
	}
	
	public int get_Count()  {
		return this.__Count;
	}
	
	/**
	 * Shows only the name, so an item built with the no-argument constructor displays as an empty
	 * string.
	 */
	@Override 
	public String toString() {
		return this.__Name;
	}
 
	
}
