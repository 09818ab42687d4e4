/*
 * Writes the subscribed feeds as an OPML file on external storage, taking entries either from the
 * database table or from a ListAdapter of feed items. Both _Export variants open the file, then
 * call the header, body and footer writers in that order. The header opens the opml, body and a
 * wrapping outline element, and the footer closes them. Each feed becomes one empty outline
 * element with text, xmlUrl and type attributes. Helper errors are printed and rethrown, and
 * _Export catches them, so callers get no error signal.
 */
package com.dravarel.SimpleRssDownloader;

import android.database.sqlite.SQLiteDatabase;
import android.widget.ListAdapter;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import org.xml.sax.helpers.AttributesImpl;

import com.megginson.sax.XMLWriter;

public class RSSExport {

	static final String tag = "SimpleRssDownloader";
	static final String tag2 = "RSSExport";

	private DBHelper DBH = null;
	private SQLiteDatabase _DB = null;

	void _RSSExport() {
	}


	/**Easy Export method that just fetches full DB from DB*/
	void _Export() {
		RSSDebug.LogW(tag, "RSSExport Export START");

		BufferedWriter _BW = null;

		try {
			// The whole table is fetched into a String array and dumped to the log before the
			// export file is opened.
			DBH = new DBHelper(_Util._ApplicationContext, true);
			_DB = DBH.getDb();
			String[][] _Data = DBH.Select_Data_by_ID(_DB);
			DBH._Dump_DB_String_Table_to_Log(_Data);
		
			try {
				String _File_Name = "/sdcard/download/SimpleRssDownloader.opml";
				_BW =  _RSSExport_FileOpen(_File_Name);

				XMLWriter _XW =new XMLWriter(_BW);

					_RSSExport_Headers(_XW, _BW);

					_RSSExport_Body( _XW, _BW,_Data);

				    _RSSExport_Footer(_XW, _BW); 
		
			} catch (Exception e) {
				e.printStackTrace();
			} finally{
				try{_BW.close();	
			RSSDebug.LogW(tag, "RSSExport Export END");
				}catch (Exception e) {}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			DBH.CloseDb(_DB);
		}
	}
	
	private void _RSSExport_Body(XMLWriter _XW,BufferedWriter _BW, String[][] _Data) throws Exception
	{
		try {
			
			// Starts at index 2, so the first two rows of the array are never written. Columns 1,
			// 3 and 4 are read as URL, title and description.
			for (int i = 2; i < _Data.length;i++)
			{
			      String[] _R = _Data[i];

					String _Descr =	_R[4];
					String _Title = _R[3];
					String _URL = _R[1];
					
					// Fallback for a missing title: a null title with description "Tech news"
					// yields "Tech news", and if both are null the URL itself becomes the text.
					if (_Title == null){
						if (_Descr != null)
							_Title =_Descr;
						else
							_Title =_URL;
							
					}

				_Write_Outline_Element(_XW,_Title,_Util._URL_Normalize(_URL, true, false),"rss");
				
			}

		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	
	/**This version supports the old ListAdapter interface*/
	void _Export(ListAdapter _List) {
		BufferedWriter _BW = null;

		try {

				String _File_Name = "/sdcard/download/SimpleRssDownloader.opml";
				_BW =  _RSSExport_FileOpen(_File_Name);

				XMLWriter _XW =new XMLWriter(_BW);

					_RSSExport_Headers(_XW, _BW);

					_RSSExport_Body( _XW, _BW,_List);

				    _RSSExport_Footer(_XW, _BW); 
		
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
				try{_BW.close();	
				}catch (Exception e) {}
		}
	}

	/**
	 * Leaves the opml, body and Uncategorized outline elements open, so _RSSExport_Footer must run
	 * afterwards to close them.
	 */
	private void _RSSExport_Headers(XMLWriter _XW, BufferedWriter _BW) throws Exception
	{
		try{

			String _title = "SimpleRssDownloader Feeds";
			Date date = new Date();
			// One timestamp serves as both dateCreated and dateModified, formatted in GMT by
			// Date.toGMTString.
			String _GMT = date.toGMTString(); 
		
			_XW.startDocument();
			_Write_startElement_with_Attribute(_XW,"opml","version","1.1");
			_Write_startElement_NewLine(_XW,"head");
			_Write_dataElement_NewLine(_XW,"title",_title);
			_Write_dataElement_NewLine(_XW,"dateCreated",_GMT);
			_Write_dataElement_NewLine(_XW,"dateModified",_GMT);
			_Write_endElement_NewLine(_XW,"head");
			_Write_startElement_NewLine(_XW,"body");
			_Write_startElement_with_Attribute(_XW,"outline","text","Uncategorized");
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
	}

	/**
	 * Each adapter item is cast to _RSS_Feed_Item, so an item of another type throws
	 * ClassCastException. That escapes the IOException catch and is caught in _Export. No fallback
	 * for a null title is applied here.
	 */
	private void _RSSExport_Body(XMLWriter _XW,BufferedWriter _BW, ListAdapter _Adapter) throws Exception
	{
		try {
			
			int _A_Count = _Adapter.getCount();

			for (int i = 0; i < _A_Count; i++)
			{
			      _RSS_Feed_Item _R = (_RSS_Feed_Item) _Adapter.getItem(i);

					String _Descr =	_R.get_Descr();
					String _Title = _R.get_Title();
					String _URL = _R.get_URL();

				_Write_Outline_Element(_XW,_Title,_Util._URL_Normalize(_URL, true, false),"rss");
				
			}

		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Closes the header's three open elements in reverse nesting order, then closes the writer in
	 * finally, so nothing more can be written after this call.
	 */
	private void _RSSExport_Footer(XMLWriter _XW, BufferedWriter _BW) throws Exception
	{
		try{
			
			_XW.endElement("outline");
			_XW.characters("\n");
			_XW.endElement("body");
			_XW.characters("\n");
			_XW.endElement("opml");
			_XW.endDocument();

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally{
			
			try{_BW.close();}
			catch(Exception e){}
		}

	}
	
	/**
	 * The _Write helpers each add a newline after the element, giving one element per line with no
	 * indentation.
	 */
	private void _Write_dataElement_NewLine(XMLWriter _XW, String _Element_Name,String _Element_Value) throws Exception
	{
		try {
			_XW.dataElement(_Element_Name,_Element_Value);
			_XW.characters("\n");
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	private void _Write_startElement_NewLine(XMLWriter _XW,String _Element_Name) throws Exception
	{
		try {
			_XW.startElement(_Element_Name);
			_XW.characters("\n");
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	private void _Write_endElement_NewLine(XMLWriter _XW,String _Element_Name) throws Exception
	{
		try{
			_XW.endElement(_Element_Name);
			_XW.characters("\n");
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Namespace URI, qualified name and attribute type are left empty; only the local name and the
	 * value are given.
	 */
	private void _Write_startElement_with_Attribute(XMLWriter _XW,String _Element_Name,String _Attribute_Name,String _Attribute_Value) throws Exception
	{
			try {
				AttributesImpl _AI = new AttributesImpl();
				_AI.addAttribute("", _Attribute_Name, "", "", _Attribute_Value);
				_XW.startElement("", _Element_Name, "", _AI);
				_XW.characters("\n");
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
	}
	
	/**Write the standard ENTERY Element.  This gets called over and over again*/
	private void _Write_Outline_Element(XMLWriter _XW,String _Text, String _xmlURL,String _type) throws Exception 
	{
		try{
			
			AttributesImpl _AI = new AttributesImpl();
			_Put_Outline_Attributes(_AI, _Text, _xmlURL, _type);
			// For a feed titled "Daily" this writes a single self-closing outline element carrying
			// text="Daily", its xmlUrl and type="rss".
			_XW.emptyElement("","outline","",_AI);
			_XW.characters("\n");
		}catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	};
	
	/**Put all the attributes of the Outline element on the AttributesImpl collection passed in.
	 * @param _Text          Title of the feed
	 * @param _xmlURL        URL
	 * @param _type         rss or atom or other */
	private void _Put_Outline_Attributes(AttributesImpl _AI,String _Text, String _xmlURL,String _type) 
	{
		_AI.addAttribute("", "text", "", "", _Text);
		_AI.addAttribute("", "xmlUrl", "", "", _xmlURL);
		_AI.addAttribute("", "type", "", "", _type);		
	}

	/**
	 * Reads the file one character at a time until read returns -1, then logs the whole text in
	 * one LogI call. That call prints only with a debugger attached and _Log_I_On set. Failures,
	 * including a missing file, are printed and swallowed.
	 */
	public void _Dump_File_to_Log(File _File){
		
	    FileReader _f = null;
	    
		try {
			_f = new FileReader(_File);			
			int _Byte = 0;
			char[] _Char =new char[1];
			
			StringBuilder _SB = new StringBuilder();

			while(_Byte >= 0){
				_Byte = _f.read(_Char, 0, 1);
				if (_Byte > 0)
					_SB.append(_Char, 0, 1);
			}

			RSSDebug.LogI(RSSExport.tag,_SB.toString());
				 
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			
			try {
				_f.close();
			} catch (Exception e2) {
				}
		}
	}


	/**Open the Export File
	 * @param _File_Name        Name of the file to be opened
	 * @return                  BufferedWriter for the opened file
	 * @throws Exception */
	private BufferedWriter _RSSExport_FileOpen(String _File_Name) throws Exception
	{
		FileWriter _FW = null;
		BufferedWriter _BW = null;

		try {
			// FileWriter creates or truncates the file, so a previous export is overwritten. It
			// throws FileNotFoundException when the path cannot be opened, for example if the
			// download directory is absent.
			_FW = new FileWriter(_File_Name);
			_BW = new BufferedWriter(_FW);

		} catch (FileNotFoundException e) {

			// Can't open file

			try {
				
				// The user sees a long Toast combining the localized cannot-open text, the path
				// and the SD card prompt, then the original exception is rethrown.
				String _msg = String.format("%s %s. %s",_Util._ApplicationContext.getString(R.string._import_cant_open),_File_Name, _Util._ApplicationContext.getString(R.string._is_sd_present));
				Toast.makeText( _Util._ApplicationContext,_msg		,
									Toast.LENGTH_LONG).show();	
				
				throw e;
			} catch (Exception e2) {
				e2.printStackTrace();
				throw e2;
			}
		} catch (Exception e1) {
			try {
				e1.printStackTrace();
				throw e1;
			} catch (Exception e) {
					e.printStackTrace();
					throw e;
			}
		} 
		
		if (_FW != null)
			return _BW;
		else {
			try {	
				throw new FileNotFoundException("Can not open file: "+_File_Name);
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}

	}
};
