/*
 * Keeps a SQLite store of feed URLs: table data maps an integer id to a normalized URL,
 * data_details holds name/value pairs per feed id, and meta holds an 'active' row naming the
 * current feed's id. The constructor opens the file through OpenHelper and, when asked, creates
 * missing tables and seeds three sample feeds, because OpenHelper.onCreate creates nothing. Adding
 * a URL inserts it, makes it active, then stores each parsed detail. Deleting one first moves
 * 'active' to a neighbouring id. Both run in transactions that roll back on failure. Methods work
 * on the SQLiteDatabase passed in, which getDb exposes, and several lookups return a String[][]
 * grid: row 0 holds the row and column counts, row 1 the column names, and later rows the values.
 */
package com.dravarel.SimpleRssDownloader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;

/**
 * DBHelper is used to open, close and manage the feed database.
 */

public class DBHelper
{ 
  /**
   * Holds one row per setting name, since name is its primary key; the 'active' row stores the
   * current feed's data id as text.
   */
  public  static final String     TABLE_meta    = "meta";         // general properties
  /**
   * Maps an auto-assigned integer id to a normalized feed URL in name; that id is the key the
   * other tables use.
   */
  public  static final String     TABLE_data    = "data";         // RSS/Atom Index
  /**
   * Holds name/value detail pairs per feed, linked to data only through its id column.
   */
  public  static final String     TABLE_data_details  = "data_details";// RSS/Atom Index Details  
  private static final String     tag           = "DBHelper";
  /**
   * Passed to SQLiteOpenHelper; OpenHelper.onUpgrade only logs, so raising this number changes the
   * stored version without altering any table.
   */
  private static final int        DATABASE_VERSION = 1;
  
  /**
   * Set once in the constructor; stays null if opening failed, because the constructor swallows
   * every exception.
   */
  private SQLiteDatabase db;
  /**
   * Static, so each DBHelper constructed overwrites these with the path and version of the
   * database it opened.
   */
  public  static String db_Path;
  public  static int    db_Version;  
  
  /**
   * Also the name passed to OpenHelper and to Context.deleteDatabase, so opening and deleting
   * address the same file.
   */
  public  static String get_DATABASE_NAME ()
  {
    return DBHelper.get_package_loworder_name ();
  }
  
  /**
   * The database name is the third dot-separated segment of this class's package, so
   * "com.dravarel.SimpleRssDownloader" gives "SimpleRssDownloader". Fewer than three segments give
   * "default". Moving the package opens a different database file.
   */
  private static String get_package_loworder_name ()
  {
    String _result = "default"; // Package Name Low Order String
    
    Package _package    = DBHelper.class.getPackage();
    String  _pn         = _package.getName(); 
    // The dot is escaped because split takes a regular expression, in which a bare dot matches any
    // character.
    String  _pn_split[] = _pn.split("\\.");
    if (_pn_split.length >= 3)
    {
      _result = _pn_split[2];
    }
    return _result;
  }
  
  /**
   * Opens the writable database and records its path and version in the static fields. With
   * _create_tables_when_new it measures each table through _Table_Exists_Columns. data_details is
   * created alone whenever it is absent. data and meta are created together, with the sample feeds
   * loaded, only when both are absent, so a database holding just one of them gets neither. Every
   * exception is logged and swallowed, leaving db null if opening failed.
   */
  public DBHelper(Context context, boolean _create_tables_when_new)
  {
    String _msg;
    RSSDebug.LogI (tag, "DBHelper Constructor");
    try
    {
      OpenHelper openHelper = new OpenHelper(context);
      if (null != this.db) 
      {
        try 
        {
          if (true == db.isOpen())
          {
            db.close();
            RSSDebug.LogI (tag, "DBHelper Constructor Closed improperly open DB");
          }
        }
        catch(Exception e)
        {
          RSSDebug.LogI (tag, "DBHelper Constructor COULD NOT Close improperly open DB");
          e.printStackTrace();
        }
      }
      // getWritableDatabase creates the file on first use and runs OpenHelper.onCreate, which
      // creates no tables; the tables come from the block further down.
      this.db             = openHelper.getWritableDatabase();
      DBHelper.db_Path    = this.db.getPath ();
      DBHelper.db_Version = this.db.getVersion ();
      _msg                = String.format(" DB Open version=%d path=%s", db_Version, db_Path);
      
      RSSDebug.LogI (tag, "DBHelper Constructor" + _msg);
      
      boolean _inTransaction          = db.inTransaction();
      boolean _DbLockedByCurrentThread= db.isDbLockedByCurrentThread();
      boolean _DbLockedByOtherThreads = db.isDbLockedByOtherThreads();
      boolean _DbOpen                 = db.isOpen();
      boolean _DbReadOnly             = db.isReadOnly();      
      _msg = String.format("\n- %b %s\n- %b %s\n- %b %s\n- %b %s\n- %b %s\n", 
        _inTransaction, "inTransaction          ",
        _DbLockedByCurrentThread, "DbLockedByCurrentThread", 
        _DbLockedByOtherThreads, "DbLockedByOtherThreads ",
        _DbOpen, "DbOpen                 ",
        _DbReadOnly, "DbReadOnly             ");
      RSSDebug.LogI (tag, "DBHelper Constructor" + _msg);
      // Lock states are logged through RSSDebug above; a lock held by any thread is also written
      // with Log.i directly.
      if (   true == _DbLockedByCurrentThread
          || true == _DbLockedByOtherThreads)
      {
        Log.i (tag, "DBHelper Constructor" + _msg);        
      }
      if (_create_tables_when_new)
      {
        int _TE_meta  = _Table_Exists_Columns (db, TABLE_meta);
        int _TE_data  = _Table_Exists_Columns (db, TABLE_data);
        int _TE_data_details = _Table_Exists_Columns (db, TABLE_data_details); 
        // Runs before the data/meta pair so that a fresh database already has data_details when
        // _Load_Sample_Data stores feed details into it.
        if (0 == _TE_data_details)  {_Create_Table_data_details (db);}
        // Example: a fresh file gives 0, 0 and 0, so all three tables are created and three sample
        // feeds are loaded. An existing file with data and meta, 2 columns each, skips both steps.
        if (0 == _TE_data && 0 == _TE_meta)
        {
          _Create_Tables (db);
          _Load_Sample_Data (db);
        }
      }
    }
    catch (Exception e)
    {
      RSSDebug.LogI (tag, "DBHelper Constructor");
      e.printStackTrace();      
    }    
  }

  /**
   * Adds eighteen columns to data in one transaction. Any failing ALTER, such as one naming a
   * column already present, rethrows the SQLException. endTransaction without
   * setTransactionSuccessful then rolls back every column added before it.
   */
  private void _data_add_columns (SQLiteDatabase _DB)
  {
    RSSDebug.LogI (tag, "_data_add_columns");
    try
    {
      _DB.beginTransaction();
      _DB.execSQL("ALTER TABLE data ADD COLUMN description       TEXT ");
      _DB.execSQL("ALTER TABLE data ADD COLUMN docs              TEXT ");
      _DB.execSQL("ALTER TABLE data ADD COLUMN link              TEXT ");
      _DB.execSQL("ALTER TABLE data ADD COLUMN language          TEXT ");
      _DB.execSQL("ALTER TABLE data ADD COLUMN title             TEXT ");
      _DB.execSQL("ALTER TABLE data ADD COLUMN image_url         TEXT ");
      _DB.execSQL("ALTER TABLE data ADD COLUMN image_width       TEXT ");
      _DB.execSQL("ALTER TABLE data ADD COLUMN image_height      TEXT ");
      _DB.execSQL("ALTER TABLE data ADD COLUMN image_title       TEXT ");      
      _DB.execSQL("ALTER TABLE data ADD COLUMN itunes_author     TEXT ");
      _DB.execSQL("ALTER TABLE data ADD COLUMN itunes_category   TEXT ");
      _DB.execSQL("ALTER TABLE data ADD COLUMN itunes_explicit   TEXT ");
      _DB.execSQL("ALTER TABLE data ADD COLUMN itunes_image      TEXT ");
      _DB.execSQL("ALTER TABLE data ADD COLUMN itunes_subtitle   TEXT ");
      _DB.execSQL("ALTER TABLE data ADD COLUMN itunes_summary    TEXT ");
      _DB.execSQL("ALTER TABLE data ADD COLUMN prefer_trailing_slash BOOLEAN ");
      _DB.execSQL("ALTER TABLE data ADD COLUMN Spare_1  BOOLEAN ");
      _DB.execSQL("ALTER TABLE data ADD COLUMN Spare_2  BOOLEAN ");
      _DB.setTransactionSuccessful();
    } 
    catch (SQLException e)
    {
      Log.e(tag, "_data_add_columns");
      e.printStackTrace();
      throw e;
    } 
    finally
    {
      _DB.endTransaction();
      SQLiteDatabase.releaseMemory ();
    }   
  }

  public SQLiteDatabase getDb()
  {
    SQLiteDatabase _result = null;
    RSSDebug.LogI (tag, "SQLiteDatabase");
    try
    {
      _result = db;
    }
    catch (Exception e)
    {
      RSSDebug.LogI (tag, "SQLiteDatabase");
      e.printStackTrace();      
    }
    return _result;
  }

  /**
   * Closes the given handle if it is still open. A null handle is ignored, and close errors are
   * logged rather than thrown.
   */
  public void CloseDb(SQLiteDatabase _DB)
  {
    if (null != _DB)
    {
      try
      {
        boolean _isOpen = _DB.isOpen();
        if (_isOpen)
        {
          _DB.close();
        }
        RSSDebug.LogI (tag, "CloseDb DB Closed");
      }
      catch (Exception e)
      {
        RSSDebug.LogI (tag, "CloseDb");
        e.printStackTrace();      
      }
    }
  }  
  /**
   * Closes the database and deletes it.
   */
  public void deleteDB(SQLiteDatabase _DB, Context _Context)
  { 
    RSSDebug.LogI (tag, "deleteDB");
    try
    {  
      // Close failures are ignored so that the delete below still runs.
      _DB.close();
    }
    catch (Exception e){    
    }
    try
    {
      // Deletes the file named by get_DATABASE_NAME.
      _Context.deleteDatabase (get_DATABASE_NAME());
    }
    catch (Exception e)
    {
      RSSDebug.LogI (tag, "deleteDB");
      e.printStackTrace();      
    }    
  }

  /**
   * Resolves the active feed in two steps: first the id stored under meta 'active', then the name
   * column of the data row with that id. Returns an empty string when no data row has that id,
   * such as 0, which _Delete_URL_by_Name stores after removing the last feed. Errors, including a
   * non-numeric 'active' value, are rethrown.
   */
  public String select_metadata_active_feed_URL (SQLiteDatabase _DB) throws Exception
  {
    final String tag2 = "select_metadata_active_feed_URL";
    
      String  _result = "";
      int     _num    = 0;
    RSSDebug.LogI (tag, tag2);
    try
    {   
      _num         = select_metadata_active_feed_number (_DB);
      
      String _num_string = String.format("%d", _num);
      
      RSSDebug.LogI (tag2, "active_feed_number= " + _num_string);
      
      // The id is bound as text; the column's INTEGER affinity makes SQLite compare "7" as the
      // number 7.
      Cursor cursor = _DB.query( TABLE_data,
                                new String[] {"name"},
                                "id=?", new String[] {_num_string}, null, null, null);
      int _row_count = cursor.getCount ();
      RSSDebug.LogI (tag2, "TABLE_datalist _row_count=" + _row_count);      
      // id is the primary key, so at most one row matches; the loop keeps the last name read.
      if(cursor.moveToFirst())
      {
        do
        {
          String _active_string = cursor.getString (0);
          _result = _active_string;          
        }
        while(cursor.moveToNext());
      }
      if (null != cursor)
      {
        if (false == cursor.isClosed())
        {
          cursor.close();
        }             
      }
    }
    catch (Exception e)
    {
      RSSDebug.LogI (tag, tag2);
      e.printStackTrace();
      throw e;
    } 
    RSSDebug.LogI (tag2, "_result=" + _result);
    
    return _result;    
  }

  /**
   * Reads meta's 'active' value and parses it as an int, returning 0 when the row is missing. name
   * is meta's primary key, so at most one row is read. A value that is not an integer makes
   * parseInt throw NumberFormatException, which is rethrown.
   */
  public int select_metadata_active_feed_number (SQLiteDatabase _DB) throws Exception
  {
    RSSDebug.LogI (tag, "select_metadata_active_feed_number");
    
    int     _result = 0;
    
    try
    {   
      // The projection is the single string "name, value", which ends up as two columns in the
      // SELECT, so index 1 below is value.
      Cursor cursor = _DB.query( TABLE_meta,
                                new String[] {"name, value"},
                                "name='active'", null, null, null, null);
      int _row_count = cursor.getCount ();
      RSSDebug.LogI (TABLE_meta, "_row_count=" + _row_count);      
      if(cursor.moveToFirst())
      {
        do
        {
          String _active_string = cursor.getString (1);
          // _Set_Active_URL writes the id as a long into this TEXT column, and SQLite stores it as
          // text such as "7", so it parses back to 7.
          _result = Integer.parseInt (_active_string);
        }
        while(cursor.moveToNext());
      }
      if (null != cursor)
      {
        if (false == cursor.isClosed())
        {
          cursor.close();
        }             
      }
    }
    catch (Exception e)
    {
      RSSDebug.LogI (tag, "select_metadata_active_feed_number " + e.getMessage());
      e.printStackTrace();
      throw e;
    }    
    return _result;
  }

  /**
   * Adds the URL through the two-argument overload, which also makes it active. It then stores
   * each map entry as a data_details row via _Add_URL_Details, in the map's sorted key order. The
   * URL insert is committed by its own transaction before any detail is written, unless the caller
   * holds an enclosing transaction, so a failing detail rethrows while the URL row stays. Returns
   * the new data id.
   */
  public long _Add_New_URL(SQLiteDatabase _DB, String _URL, SortedMap<String,String> _FeedData) throws Exception
  {  
    long    _result = 0;
    try
    {
      _result = _Add_New_URL (_DB, _URL);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw e;
    }
    try
    {
      Set<String> _KS = _FeedData.keySet ();
      Iterator<String> _KS_iterator = _KS.iterator ();
      while (_KS_iterator.hasNext ())
      {
        String _KEY = _KS_iterator.next ();
        String _NAME = _KEY;
        String _VALUE = _FeedData.get (_KEY);
        
        _Add_URL_Details (_DB, _URL, _NAME, _VALUE);
        
        String msg = String.format ("%s - %s, %s, %s", "_Add_New_URL", _URL, _NAME, _VALUE);        
        RSSDebug.LogI (tag, msg);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw e;
    }
    return _result;
  }

  /**
   * Validates and normalizes the URL. Then, inside one transaction, it rejects duplicates, inserts
   * the row, reads back its id and makes it active in meta. Returns that id. Each failure is
   * logged and rethrown, and the transaction then rolls back the insert.
   */
  public long _Add_New_URL(SQLiteDatabase _DB, String name) throws MalformedURLException, RSSDuplicateURLException, Exception
  {
    long    new_row_id  = 0;
    boolean _setTransactionSuccessful = false;    
      
    String _URL_Input = null;
            
    RSSDebug.LogI (tag, "_Add_New_URL URL='" + name);

    String _URL;
    try
    {
      _URL_Input = name;
      
      String _URL_Trim = _URL_Input.trim();
      // Rejects an input whose trimmed form is exactly five characters, the length of "http:",
      // with a MalformedURLException carrying the app's _db_zero_url text.
      if ((null == _URL_Input) || ("http:".length()== _URL_Trim.length()))
      {
        Context _Context = _Util._ApplicationContext;
        String _msg = String.format(" %s '%s'", _Context.getString(R.string._db_zero_url), name);
          RSSDebug.LogI (tag, "_Add_New_URL" + _msg);        
        throw new MalformedURLException (_msg);
      }
      
      // The normalized form is what gets stored, and later lookups must match it exactly, because
      // select_single_URL compares name with =.
      _URL = _Util._URL_Normalize (_URL_Trim, false, false);          
    }
    catch (Exception e)
    {
      RSSDebug.LogI (tag, "_Add_New_URL");
      e.printStackTrace();
      throw e;
    } 
    
    long new_row_id_temp = 0;
    try
    {
      _DB.beginTransaction();      
      
      // [0][0] of the select_single_URL grid is the match count. A count of 1 means the normalized
      // URL is already stored; it raises RSSDuplicateURLException, which rolls the transaction
      // back.
      long _Existing_URL_ID = Long.parseLong(select_single_URL (_DB, _URL)[0][0]);
      if(1 == _Existing_URL_ID)
      {
        String _msg = String.format(" Can not add duplicate URL='%s'", name);
        RSSDebug.LogW (tag, "_Add_New_URL" + _msg);
        throw new RSSDuplicateURLException(_msg);
      }
      
      // insert the new URL
      _DB.execSQL("INSERT into data(name) values (?)", new String[] {_URL});
      
      // Re-reads the grid to get the id SQLite assigned. With one match the grid has 3 rows: row 1
      // is {"name","id"} and row 2 is {url, id}, so [2][1] is the id, for example "7".
      new_row_id_temp = Long.parseLong(select_single_URL (_DB, _URL)[2][1]);  
    
      // Updates meta's 'active' row. If that row is missing, the update counts 0 rows, and the
      // exception below rolls back the insert as well.
      int _result_Set_Active_URL = _Set_Active_URL (_DB, new_row_id_temp);
      
      if (0 == _result_Set_Active_URL)
      {
        String msg = "Could not set new active URL";
        Log.e (tag, "_Add_New_URL" + msg);
        throw new Exception (msg);   
      }      
      _DB.setTransactionSuccessful();
      _setTransactionSuccessful = true;
    }
    catch (Exception e)
    {
      String _msg = String.format (" Exception adding URL='%s'", _URL);    
      Log.e (tag, "_Add_New_URL" + _msg); 
      e.printStackTrace();
      throw e;            
    }
    finally
    {
      // Commits only if setTransactionSuccessful was reached; otherwise the insert and the
      // 'active' change are undone.
      _DB.endTransaction();
      SQLiteDatabase.releaseMemory ();
    }
    
    // The id is copied out only after the commit step, so a rolled-back insert never yields a
    // returned id.
    if (_setTransactionSuccessful) 
    {
      new_row_id  = new_row_id_temp;    
    }
    return new_row_id;
  }

  /**
   * Normalizes the URL the same way _Add_New_URL stored it, looks up its data id, and writes one
   * name/value detail through the long overload inside a transaction. When no data row matches, it
   * logs and returns 0 without writing. It returns the detail's rowid, or -1 when the long
   * overload swallowed an error. Its own errors are logged and rethrown.
   */
  public long _Add_URL_Details(SQLiteDatabase _DB, String _URL, String _NAME, String _VALUE) throws Exception
  {
    long          new_row_id     = 0;
    
    RSSDebug.LogI (tag, "_Add_URL_Details"
                + "  name='" + _NAME +
                  " value='" + _VALUE  );
    try
    {   
      String _URL_norm = _Util._URL_Normalize (_URL, false, false);
      String[][] _Existing_URL = select_single_URL (_DB, _URL_norm);
      // More than two rows means at least one match row after the count and column-name rows.
      // [2][1] is the lowest matching id, because the query orders by ID.
      if (2 < _Existing_URL.length)
      {
        // URL_ID
        String _URL_ID = _Existing_URL[2][1];
        // Put into long value
        long _URL_ID_long = Long.parseLong (_URL_ID);
    
        _DB.beginTransaction();
      
        long new_row_id_temp = _Insert_or_Replace_Data_Details (_DB, _NAME, _VALUE, _URL_ID_long);
      
        _DB.setTransactionSuccessful();
      
        new_row_id   = new_row_id_temp  ;
      }
      else
      {
        RSSDebug.LogI (tag, "_Add_URL_Details " + 
         " called before parent URL exists");
      }
    }
    catch (Exception e)
    {
      String _msg = String.format (" Exception adding data_details='%s, %s, %s'", _URL, _NAME, _VALUE);    
      Log.e (tag, "_Add_URL_Details " + _msg); 
      e.printStackTrace();
      throw e;            
    }
    finally
    {
      // Guarded because the no-match branch never began a transaction, and endTransaction without
      // a current transaction throws.
      if (_DB.inTransaction()) {_DB.endTransaction();}
      SQLiteDatabase.releaseMemory ();
    }
    return new_row_id;
  }
  
  /**
   * Looks up the data id for a URL and delegates to the long overload. Unlike _Add_URL_Details, it
   * opens no transaction of its own. Returns -1 when the URL is not stored or any exception
   * occurs, since exceptions are only printed here.
   */
  public long _Insert_or_Replace_Data_Details (SQLiteDatabase _DB, 
                                               String         _NAME, 
                                               String         _VALUE, 
                                               String         _URL
                                               )
  {
    RSSDebug.LogI (tag, "_Insert_or_Replace_Data_Details _URL");
    
    long _result = -1;
    
    try
    {
      String _URL_norm = _Util._URL_Normalize (_URL, false, false);
      String[][] _Existing_URL = select_single_URL (_DB,_URL_norm);
      if (2 < _Existing_URL.length)
      {
        // URL_ID
        String _URL_ID = _Existing_URL[2][1];
        // Put into long value
        long _URL_ID_long = Long.parseLong (_URL_ID);
    
        // the long variant does the work
        _result =  _Insert_or_Replace_Data_Details (_DB, _NAME, _VALUE, _URL_ID_long);
      }
      else
      {
        RSSDebug.LogI (tag, "_Insert_or_Replace_Data_Details _URL called before parent URL exists");        
      }
      
    } catch (Exception e)
    {
      e.printStackTrace();
    }
    
    return _result;
  }
  
  /**
   * Keeps at most one data_details row per (id, name). With no existing row it inserts one and
   * reads back its rowid. With a row whose value differs it rewrites that row in place. With an
   * equal value it writes nothing and returns the existing rowid. Any exception is only printed
   * and gives -1.
   */
  public long _Insert_or_Replace_Data_Details (SQLiteDatabase _DB, 
                                               String         _NAME, 
                                               String         _VALUE, 
                                               long           _URL_ID)
  {
    RSSDebug.LogI (tag, "_Insert_or_Replace_Data_Details _URL_ID");
    
    long _result = -1;
    
    String    _URL_ID_String = String.valueOf (_URL_ID);
    try
    {
      String[][] _Detail = select_single_details (_DB, _URL_ID_String, _NAME);      
      
      // [0][0] of the select_single_details grid is the match count. Row 2, when present, is the
      // first match as {rowid, id, name, value}.
      long _row_count = Long.parseLong (_Detail[0][0]);
      
      // not found insert new row
      long _row_id = 0;
      if (0 == _row_count)
      {
        _DB.execSQL("INSERT into data_details(id, name, value) values (?,?,?)",
                 new String[] {_URL_ID_String, _NAME, _VALUE });
        
        // Example: after inserting ("7","title","News"), the re-read grid has 3 rows and [2][0] is
        // the new rowid, such as "12".
        _row_id = Long.parseLong (select_single_details (_DB, _URL_ID_String, _NAME)[2][0]);        
      }
      else
      {
        // found update row
        _row_id = Long.parseLong (_Detail[2][0]);
            
        String old_VALUE = _Detail[2][3];
        
        // Column 3 of the match row is the stored value; an equal value skips the write.
        if (false == old_VALUE.equals (_VALUE))
        {
           String  nullColumnHack = null;       
          ContentValues _Values   = new ContentValues();
                        // Supplying the existing rowid makes replace conflict on the primary key.
                        // SQLite then deletes that row and inserts the new one under the same
                        // rowid instead of adding a second row.
                        _Values.put ("rowid", _row_id );
                        _Values.put ("id"   , _URL_ID );          
                        _Values.put ("name" , _NAME   );
                        _Values.put ("value", _VALUE  );                            
          _row_id = _DB.replace (TABLE_data_details, nullColumnHack, _Values);
        }
      }
      _result = _row_id;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return _result;
  }
  
  
  /**
   * Sets meta 'active' to the given data id and returns the number of rows updated. That is 1 when
   * the seeded 'active' row exists, and 0 if it is missing or an exception occurred; every caller
   * in this class treats 0 as failure. The id is not checked against data, so 0 is accepted, which
   * _Delete_URL_by_Name uses after removing the last feed.
   */
  public int _Set_Active_URL (SQLiteDatabase _DB, long new_row_id_temp)
  {
    int    update_rowcount   = 0;
    try
    {
      String whereStmt = "name=?";
      String[] whereArgs = {"active"};      
      
      ContentValues vals = new ContentValues();
                    vals.put("value", new_row_id_temp);
                    
      update_rowcount = _DB.update(TABLE_meta, vals, whereStmt, whereArgs);    
      String _msg = String.format(" ID='%d' _row_count=%d", new_row_id_temp, update_rowcount);
      RSSDebug.LogI (tag, "_Set_Active_URL by ID" +_msg);              
    } catch (Exception e)
    {
      RSSDebug.LogE (tag, "_Set_Active_URL by ID " + e.getMessage());
      e.printStackTrace();
    }    
    return update_rowcount;
  }

  /**
   * Activates a feed by its stored name, compared exactly with no normalization. Inside a
   * transaction it takes the lowest id whose name equals _URL, then calls the long overload. The
   * transaction commits only when that update touched a row. Returns 1 on success and 0 when the
   * name is not stored or the update failed.
   */
  public int _Set_Active_URL (SQLiteDatabase _DB, String _URL)
  {
    String _L  = null;
    
    int    _result = 0;
    int    _result_row_id   = 0;
    try
    {
      _DB.beginTransaction();
  
      Cursor cursor = _DB.query( TABLE_data,
                                new String[] {"name", "id"},
                                "name=?", new String[] {_URL}, null, null, "id");
 
      long _row_id = 0;
      int _row_count = cursor.getCount ();
      _L = String.format(" URL='%s' _row_count=%d", _URL, _row_count);
      RSSDebug.LogI (tag, "_Set_Active_URL by URL" +_L);      
      if ( cursor.moveToFirst() )
      {
        do
        {
          _row_id = cursor.getLong (1);
          // The break keeps the first row, which is the lowest id because the query orders by id.
          break;          
        }
        while(cursor.moveToNext());
      }
      if (null != cursor)
      {
        if (false == cursor.isClosed())
        {
          cursor.close();
        }             
      }
      // SQLite assigns ids from 1 upward, so 0 here means no row matched and nothing is updated.
      if (0 < _row_id)
      {
        _result_row_id = _Set_Active_URL (_DB, _row_id);   
      }
      if (0 < _result_row_id)
      {
        _DB.setTransactionSuccessful();
        _result = _result_row_id;
      }
      
    } catch (Exception e)
    {
      _L = String.format(" URL='%s' ", _URL);
      RSSDebug.LogE (tag, "_Set_Active_URL by URL" +
          _L + e.getMessage());
      e.printStackTrace();
    }
    finally
    {
      _DB.endTransaction();
      SQLiteDatabase.releaseMemory ();
    }    
    return _result;
  }

  /**
   * Removes the whole database file through deleteDB rather than emptying tables.
   */
  public void deleteAll(SQLiteDatabase _DB, Context _Context)
  { 
    try
    {  
      deleteDB (_DB, _Context);
    }
    catch (Exception e){
      Log.e(tag, "deleteAll");
      e.printStackTrace();
    } 
  
  }

  /**
   * Deletes a feed and its details by exact stored name, after moving 'active' to a neighbour, all
   * in one transaction. The new active id is the largest id below the deleted one, else the
   * smallest above it, else 0. Example: with ids 3, 5 and 9, deleting 5 activates 3 and deleting 3
   * activates 5; deleting the only remaining feed stores 0. The deletes run only if meta was
   * updated.
   */
  public int _Delete_URL_by_Name (SQLiteDatabase _DB, String name)
  {
    // Set default values;
    int     _result         = 0;
    boolean _setTransactionSuccessful  = false;    
    long    feed_url_row_id_new     = 0;    
    String  feed_url_row_id_string  = "";      
    // Log what is to be removed
    RSSDebug.LogI (tag, "_Delete_URL_by_Name URL='"+name+"'");
    Cursor cursor;
    try
    {    
      _DB.beginTransaction();
      cursor = _DB.query( TABLE_data
                        , new String[] {"name", "id"}
                        ,"name=?", new String[] {name},
                         null, null, "id");
      int _row_count = cursor.getCount ();
      
      // What rows will be deleted 
      RSSDebug.LogI(TABLE_data, "_row_count="+_row_count);

      // If the row to be deleted is found.
      if (cursor.moveToFirst())
      { 
        // Capture needed fields
        long feed_url_row_id = cursor.getLong (1);
        // Save String forms of the values needed to be deleted
        feed_url_row_id_string = String.format("%d", feed_url_row_id);        
      }
      if (null != cursor)
      { 
        // Remember to close new cursor
        if (false == cursor.isClosed())
        {
          cursor.close();
        }             
      }      
            
      // Try to find another row to become the active one.
      
      // try to find a row prior to the row to be deleted.
      // this is assumed to be the preferred next active row.
      cursor = _DB.query( TABLE_data
                        , new String[] {"ID"}
                        , "id<?", new String[] {feed_url_row_id_string},
                          null, null, "id desc");     
      // Ordering by id desc puts the nearest lower id first, for example 3 before 1 when 5 is
      // being deleted.
      int _prior_row_count = cursor.getCount ();
      RSSDebug.LogI (TABLE_data, "_prior_row_count="+_prior_row_count);

      // If a prior row is found.
      if (cursor.moveToFirst())
      { 
        // Save and set the new row id.
        feed_url_row_id_new   = cursor.getLong (0);
      }
      if (null != cursor)
      { 
        // Remember to close new cursor
        if (false == cursor.isClosed())
        {
          cursor.close();
        }             
      }      

      if (0 == feed_url_row_id_new)
      {
        // if a row prior to the current row is not found,
        // look after the to be deleted row.
        cursor = _DB.query( TABLE_data
                          , new String[] {"ID"}
                          , "id>?", new String[] {feed_url_row_id_string},
                            null, null, "id");     
        // Ordered ascending, so the first row is the nearest higher id.
        int _following_row_count = cursor.getCount ();
        RSSDebug.LogI (TABLE_data, "_following_row_count="+_following_row_count);
        // If a following row is found.
        if (cursor.moveToFirst())
        { 
          feed_url_row_id_new   = cursor.getLong (0);
        }
        if (null != cursor)
        { 
          // Remember to close new cursor
          if (false == cursor.isClosed())
          {
            cursor.close();
          }             
        }      
      }
    
      // set the new active row.
      int _result_Set_Active_URL = _Set_Active_URL (_DB, feed_url_row_id_new);
             
      // The deletes run only after meta accepted the new id. When 0 rows were updated they are
      // skipped, and the transaction ends uncommitted.
      if (0 < _result_Set_Active_URL)
      {
        int _rows_deleted         = _DB.delete(TABLE_data,         "name=?", new String[] {name});
            
        // Details are removed by the deleted feed's id captured earlier, because data_details
        // links to data only through id.
        int _rows_deleted_details = _DB.delete(TABLE_data_details, "id=?", new String[] {feed_url_row_id_string});
            
        // No data row removed means the name was not stored. The exception skips the commit, so
        // the change to 'active' is rolled back as well.
        if (0 >= _rows_deleted) 
        {
            String msg = String.format (" _rows_deleted=%d, _rows_deleted_details=%d",
                                            _rows_deleted, _rows_deleted_details);
            Log.e (tag, "_Delete_URL_by_Name" + msg);
            throw new Exception (msg);  
        }
        
        _DB.setTransactionSuccessful();
        _setTransactionSuccessful   = true;        
      }
    }
    catch (Exception e)
    { 
      String _msg = String.format(" URL='%s'", name);
      Log.e(tag, "_Delete_URL_by_Name" + _msg);
      e.printStackTrace();
      
    } 
    finally
    {
      // Rolls back unless setTransactionSuccessful ran above.
      _DB.endTransaction();
      SQLiteDatabase.releaseMemory ();
    }

    // -1 signals success, 0 failure
    if (_setTransactionSuccessful) 
    {
      _result = -1;
    }
    else
    {
      _result = 0;
    }
    return _result;
  }

  /**
   * Converts the id to text and delegates. The String overload already returns the default grid
   * {"0","0"} on error, which reads as a count of zero.
   */
  public String[][] get_Data_Detail (SQLiteDatabase _DB, long _Data_ID, String _Detail_Key) throws Exception
  {    
    RSSDebug.LogI (tag, "get_Data_Detail long _Data_ID");

    String[][]        _result = new String[1][2];
        _result[0][0]         = new String("0");
        _result[0][1]         = new String("0");
    try
    {
      String _Data_ID_String = String.valueOf (_Data_ID);
      _result = get_Data_Detail (_DB, _Data_ID_String, _Detail_Key);
    }
    catch (Exception e)
    {
      e.printStackTrace();      
    }
    return _result;
  }
  
  /**
   * Returns the detail rows for one feed id and detail name as a grid from
   * _Cursor_Dump_to_String_Array. Row 0 holds the counts, row 1 the column names rowid, id, name
   * and value, and later rows the matches. On any error the 1x2 grid {"0","0"} is returned.
   */
  public String[][] get_Data_Detail (SQLiteDatabase _DB, String _Data_ID, String _Detail_Key) throws Exception
  {
    RSSDebug.LogI (tag, "get_Data_Detail String _Data_ID");

    String[][]        _result = new String[1][2];
        _result[0][0]         = new String("0");
        _result[0][1]         = new String("0");
    String Query = 
      "SELECT DD.rowid, DD.id, DD.name, DD.value"
       + "      FROM " + TABLE_data_details + " DD"
       + "  WHERE DD.id   = ?"
       + "   AND DD.name = ? "
       + "order by DD.name  ";
    try
    {
      Cursor cursor = _DB.rawQuery(Query, new String[] {String.valueOf(_Data_ID), String.valueOf(_Detail_Key)});
      _result = _Cursor_Dump_to_String_Array (cursor);
    }
    catch (Exception e)
    {
      e.printStackTrace();      
    }
    return _result;
  }
  
  
  /**
   * Lists every feed in id order with its 'title' and 'description' detail values beside it. The
   * LEFT OUTER JOINs keep feeds that lack either detail, with null in those cells. Example: feed 7
   * with only a title gives one row {7, url, "title", its title, null}. Errors return the default
   * {"0","0"} grid.
   */
  public String[][] Select_Data_by_ID (SQLiteDatabase _DB) throws Exception
  {
    String[][]        _result = new String[1][2];
        _result[0][0]   = new String("0");
        _result[0][1]   = new String("0");

    RSSDebug.LogI (tag, "Select_Data_by_ID ");
    
      String      _Query = 
       "SELECT data.id, data.name, DD.name, DD.value, EE.value"
          + "   FROM data "
          + "                                   "
          + " LEFT OUTER JOIN data_details DD ON data.id = DD.id AND"
          + " ( DD.name = 'title'       )"
          + " LEFT OUTER JOIN data_details EE ON data.id = EE.id AND"
          + " ( EE.name = 'description' )"
          
          + " order by data.id "
          + "                            ";
  try
  {
      Cursor cursor = _DB.rawQuery(_Query, null);
    
      _result = _Cursor_Dump_to_String_Array (cursor);
  }
  catch (Exception e)
  {
    e.printStackTrace();      
  }
  return _result;  
  }

  /**
   * Dumps the database state and all tables to the log
   * @param _DB
   * @throws Exception 
   */ 
  public void dump_all_to_log(SQLiteDatabase _DB) throws Exception
  {
    final String tag2 = "dump_all_to_log";
    try
    {
      boolean _inTransaction          = _DB.inTransaction();
      boolean _isDbLockedByCurrentThread = _DB.isDbLockedByCurrentThread();
      boolean _isDbLockedByOtherThreads = _DB.isDbLockedByOtherThreads();
      boolean _isOpen               = _DB.isOpen();
      boolean _isReadOnly           = _DB.isReadOnly();
      // releaseMemory frees memory SQLite can spare and returns the number of bytes freed, which
      // is logged below.
      int      _releaseMemory         = SQLiteDatabase.releaseMemory();

      RSSDebug.LogI(tag, tag2 + " _inTransaction             =" + _inTransaction);      
      RSSDebug.LogI(tag, tag2 + " _isDbLockedByCurrentThread =" + _isDbLockedByCurrentThread);      
      RSSDebug.LogI(tag, tag2 + " _isDbLockedByOtherThreads  =" + _isDbLockedByOtherThreads);     
      RSSDebug.LogI(tag, tag2 + " _isOpen                    =" + _isOpen);      
      RSSDebug.LogI(tag, tag2 + " _isReadOnly                =" + _isReadOnly);     
      RSSDebug.LogI(tag, tag2 + " _releaseMemory             =" + _releaseMemory);      

      // SQLITE_MASTER lists each table's CREATE statement. Each dump catches its own errors, so a
      // missing table is logged and the remaining tables still print.
      _Table_Dump_to_Log(_DB, "SQLITE_MASTER");
      _Table_Dump_to_Log(_DB, "meta");
      _Table_Dump_to_Log(_DB, "data");
      _Table_Dump_to_Log(_DB, "data_details");
    }
    catch (Exception e)
    {
      Log.e(tag, tag2);
      e.printStackTrace();
      throw e;      
    }
        
  }

  /**
   * Opens its own helper with table creation on. On a database without data and meta, this call
   * therefore also creates them and loads the sample feeds before dumping. The tag parameter hides
   * the class tag and is used only for the close-failure message.
   */
  public static void _Dump_Tables_to_Log(String tag)
  {
    DBHelper          DBH = null;
    SQLiteDatabase    _DB = null;
    try
    {
      DBH = new DBHelper(_Util._ApplicationContext,true);
      _DB = DBH.getDb ();
      DBH.dump_all_to_log (_DB);      
    }    
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {       
      try {
        // CloseDb ignores a null handle, so a failed open still gets through this step.
        DBH.CloseDb (_DB);
      } catch (Exception e) {
        RSSDebug.LogE (tag , "Failed CloseDb " + e.getMessage());
      }
    }
  }
  
  /**
   * _Table_Exists checks the existence of the given table
   * 
   * @param _DB
   * @param _Table
   * @throws Exception 
   */
  public boolean _Table_Exists (SQLiteDatabase _DB, String _Table) throws Exception
  {    
    boolean _result = false;    
    try
    {
      int _Columns = _Table_Exists_Columns (_DB, _Table);
      // Any positive comma-based column count counts as existing; errors are logged and give
      // false.
      if ( 0 < _Columns) {_result = true;}
        
    }
    catch (Exception e)
    {
      Log.e (tag , "_Table_Exists " + e.getMessage());
      e.printStackTrace();
    }
    return _result;    
  }
  
  /**
   * Returns the column count of the given table, 0 when it does not exist
   * 
   * @param _DB
   * @param _Table
   * @throws Exception 
   */
  public int _Table_Exists_Columns (SQLiteDatabase _DB, String _Table) throws Exception
  {
    final String tag2   = "_Table_Exists";
    
    Cursor   cursor     = null;
    int     _result     = 0;
    try
    {
      // Selects all SQLITE_MASTER columns, in the order type, name, tbl_name, rootpage and sql, so
      // index 4 is the CREATE statement text.
      cursor = _DB.query( "SQLITE_MASTER",
                                null,
                                "type='table' AND tbl_name=?", new String[] {_Table}, null, null, null);
      
      int _col_count = cursor.getColumnCount ();

      int _col_count_table = 0; // default value     
      int Create_stmt_index = 4; // 4 is the sql creation statement.
     
      if( cursor.moveToFirst() )
      {
        do
        {
          for (int i = 0; i < _col_count; i++) 
          {
            String x = cursor.getString (i);
            // pick the columns that have the sql creation statement.
            if (i == Create_stmt_index)
            {
              String newx = x.replace (",", "");
              int Diff    = x.length()-newx.length();
              // Counts columns as commas plus one. Example: data's statement has one comma, giving
              // 2, and data_details has three, giving 4. Any other comma in the statement, such as
              // one inside a type or a default value, is counted too.
              _col_count_table = (Diff+1);
            }
          }       
        }
        while(cursor.moveToNext());                              
      }
      // No matching row leaves 0, which the constructor reads as a missing table.
      _result = _col_count_table;
    }
    catch (Exception e)
    {
      RSSDebug.LogI (tag, tag2);
      e.printStackTrace();
      throw e;            
    }
    finally
    {
      if (null != cursor)
      {
        try
        {
          if (false == cursor.isClosed())
          {
            cursor.close();
          }
        } catch (Exception e)
        {
        }
      }        
    }
    return _result;
  }

  

  /**
   * _Table_Dump_to_String
   * @param _DB 
   * @param _TABLE
   * @throws Exception 
   */
  public String[][] _Table_Dump_to_String(SQLiteDatabase _DB, String _TABLE) throws Exception
  {
    String[][] _result = new String[1][2];
        _result[0][0]   = new String("0");
        _result[0][1]   = new String("0");
    try
    {
      // Returns every row of the named table in the _Cursor_Dump_to_String_Array grid format;
      // errors are rethrown.
      Cursor cursor = _DB.query( _TABLE,
                                null,
                                null, null, null, null, null);
      return  _Cursor_Dump_to_String_Array (cursor);
      
    } catch (Exception e){
      e.printStackTrace();
      throw e;      
    } 
  }
  
  /**
   * Copies a cursor into a grid. Row 0 holds the row count and column count as text, row 1 the
   * column names, and each later row one record, with NULL cells as null. Example: 2 rows of 3
   * columns give a 4x3 array whose row 0 is {"2","3",""}. A one-column cursor throws when [0][1]
   * is written, and that is rethrown. The cursor is closed before returning, so callers must not
   * reuse it.
   */
  public String[][] _Cursor_Dump_to_String_Array (Cursor cursor) throws Exception
  {
    String[][]  _result = new String[1][2];
                _result[0][0]   = new String("0");
                _result[0][1]   = new String("0");
    int         _row_now    = 0;
    try
    {
      int _row_count = cursor.getCount ();
      // The two extra rows hold the counts and the column names.
      int _row_overhead = 2;
      int _col_count = cursor.getColumnCount ();
      
     String[][] _result_temp = new String[_row_count+_row_overhead][_col_count];
     // initialize
     for (int x = 0; x < _row_count+_row_overhead; x++) 
     {
       for (int y = 0; y < _col_count; y++) 
       {
         _result_temp[x][y] = new String();
       }
     }
     // set header
     _result_temp[0][0] = String.format("%d",_row_count);
     _result_temp[0][1] = String.format("%d",_col_count);
      
     _row_now = _row_now + 1;
      for (int i = 0; i < _col_count; i++) 
      {
        String x = cursor.getColumnName (i);
        _result_temp[_row_now][i]=x;
      }

      if( cursor.moveToFirst() )
      {
        do
        {
         _row_now = _row_now + 1;
         for (int i = 0; i < _col_count; i++) 
         {
           String x = cursor.getString (i);
           _result_temp[_row_now][i]=x;
         }
        }
        while(cursor.moveToNext());                              
      }
      if (null != cursor)
      {
        if (false == cursor.isClosed())
        {
          cursor.close();
        }             
      }
      _result = _result_temp;
    }
    catch (Exception e)
    {
      Log.e (tag, "_Table_Dump_to_String");
      e.printStackTrace();
      throw e;            
    }
    finally
    {
      if (null != cursor)
      {
        try
        {
          if (false == cursor.isClosed())
          {
            cursor.close();
          }
        } catch (Exception e)
        {
        }
      }        
    }
    return _result;
   
  }
  
  /**
   * _Table_Dump_to_Log
   * @param _DB 
   * @param _TABLE
   * @throws Exception 
   */
  public void _Table_Dump_to_Log(SQLiteDatabase _DB, String _TABLE) throws Exception
  {
    final String tag2 = "_Table_Dump_to_Log";
    try
    {
      Cursor cursor = _DB.query( _TABLE,
                                null,
                                null, null, null, null, null);
      _Cursor_Dump_to_Log(_TABLE, cursor);
    } catch (Exception e){
      // Errors such as a missing table are logged here and not rethrown, so dump_all_to_log moves
      // on to the next table.
      Log.e(tag, tag2);
      e.printStackTrace();
    } 
  }
  /**
   * _Cursor_Dump_to_Log
   * @param _TABLE
   * @throws Exception 
   */
  public void _Cursor_Dump_to_Log(String _TABLE, Cursor cursor) throws Exception
  {
    final String tag2 = "_Cursor_Dump_to_Log";
    try
    {
      int       _row_now    = 0;
      
      int _row_count = cursor.getCount ();
      int _col_count = cursor.getColumnCount ();
      
      Log.i(tag, _TABLE+ "============");
      Log.i(tag, _TABLE+ " _row_count=" + _row_count);
      Log.i(tag, _TABLE+ " _col_count=" + _col_count);
      String _M = "    ";
      for (int i = 0; i < _col_count; i++) 
      {
        String x = cursor.getColumnName (i);       
        _M = _M + x + ", ";
      }
      Log.i(tag, _M);
      if( cursor.moveToFirst() )
      {
        do
        {
         _row_now = _row_now + 1;
         // Each row is logged as its 1-based number followed by every column value with a trailing
         // comma, for example "1 - 7, title, ".
         _M = "" + _row_now + " - ";
         for (int i = 0; i < _col_count; i++) 
         {
           String x = cursor.getString (i);
           _M = _M + x;
           _M = _M + ", ";
         }
         Log.i(tag, tag2 + ", " + _M);
        }
        while(cursor.moveToNext());                              
      }
    }
    catch (Exception e){
      RSSDebug.LogI (tag, tag2);
      e.printStackTrace();      
      throw e;
    }
    finally
    {
      // The cursor is closed even on error, so passing it in hands it over for good.
      if (null != cursor)
      {
        try
        {
          if (false == cursor.isClosed())
          {
            cursor.close();
          }
        } catch (Exception e)
        {
        }
      }
    }
  }
  
  /**
   * Logs each grid row joined by ", " through Log.i, only when RSSDebug has info or debug logging
   * on. Errors, such as a null grid, are printed rather than thrown.
   */
  public void _Dump_DB_String_Table_to_Log (String[][] _S)
  {
    // Size scan
    try
    {
      int _size = _S.length;
      if (RSSDebug._Log_I_On || 
          RSSDebug._Log_D_On
          ) 
      {
        for (int i=0; i< _size; i++)
        {
          String[]  _I  = _S[i];
          int       _Is = _I.length;
          String _Msg = "";
          for (int j=0; j<_Is; j++)
          {
            _Msg = _Msg + _I[j];
            if (j<_Is-1) {_Msg = _Msg + ", ";}
          }
          Log.i(tag, _Msg);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Finds data rows whose name equals _URL exactly and returns them as a grid: row 0 is {count,
   * "2"}, row 1 is {"name","id"}, then one {name, id} row per match ordered by ID. Callers
   * normalize first, since no normalization happens here. Example: a stored URL with id 7 gives
   * {{"1","2"},{"name","id"},{url,"7"}}. No match gives two rows with count "0".
   */
  public String[][] select_single_URL (SQLiteDatabase _DB, String _URL) throws Exception
  { 
    
    RSSDebug.LogI (tag, "select_single_URL URL=" + _URL);
    
    String[][]        _result = new String[1][2];
        _result[0][0]         = new String("0");
        _result[0][1]         = new String("0");    
    Cursor _C           = null;
    try
    {
      _C = _DB.query( TABLE_data
                    , new String[] {"name", "id"}
                    , "name=?"
                    , new String[] {_URL}
                    , null, null, "ID");
      
      int _row_now        = 0;
      int _row_count      = _C.getCount ();
      int _row_overhead   = 2;
      int _col_count      = _C.getColumnCount ();
      
     String[][] _result_temp = new String[_row_count+_row_overhead][_col_count];
     // initialize
     for (int x = 0; x < _row_count+_row_overhead; x++) 
     {
       for (int y = 0; y < _col_count; y++) 
       {
         _result_temp[x][y] = new String();
       }
     }
     // set header
     _result_temp[0][0] = String.format("%d",_row_count);
     _result_temp[0][1] = String.format("%d",_col_count);
      
     _row_now = _row_now + 1;
      for (int i = 0; i < _col_count; i++) 
      {
        String x = _C.getColumnName (i);
        _result_temp[_row_now][i]=x;
      }

      if( _C.moveToFirst() )
      {
        do
        {
         _row_now = _row_now + 1;
         // Values are read by column name, so each grid row keeps name at 0 and id at 1, matching
         // the header row.
         _result_temp[_row_now][0]=_C.getString(_C.getColumnIndex("name"));
         _result_temp[_row_now][1]=_C.getString(_C.getColumnIndex("id"));
        }
        while(_C.moveToNext());                              
      }      
      _result = _result_temp;
    }
    catch (Exception e)
    {
      Log.e (tag, "select_single_URL");
      e.printStackTrace();
      throw e;            
    }
    finally
    {
      if (null != _C)
      {
        try
        {
          if (false == _C.isClosed())
          {
            _C.close();
          }
        } catch (Exception e)
        {
        }
      }        
    }
    return _result;
  }

  /**
   * Same grid layout as select_single_URL, with four columns rowid, id, name and value in the
   * header row. Each match row holds its rowid, id, name and value in that order.
   */
  public String[][] select_single_details (SQLiteDatabase _DB, String id, String _NAME) throws Exception
  { 
    
    RSSDebug.LogI (tag, "select_single_details id=" + id + " _NAME="+_NAME);
    
    String[][]        _result = new String[1][2];
        _result[0][0]         = new String("0");
        _result[0][1]         = new String("0");    
    Cursor _C           = null;
    try
    {
      // id arrives as text; the column's INTEGER affinity makes SQLite compare a numeric string
      // such as "7" as the number 7.
      _C = _DB.query( TABLE_data_details
                    , new String[] {"rowid","id","name","value"}
                    , "id=? AND name=?"
                    , new String[] {id, _NAME}
                    , null, null, "ID");
      
      int _row_now        = 0;
      int _row_count      = _C.getCount ();
      int _row_overhead   = 2;
      int _col_count      = _C.getColumnCount ();
      
     String[][] _result_temp = new String[_row_count+_row_overhead][_col_count];
     // initialize
     for (int x = 0; x < _row_count+_row_overhead; x++) 
     {
       for (int y = 0; y < _col_count; y++) 
       {
         _result_temp[x][y] = new String();
       }
     }
     // set header
     _result_temp[0][0] = String.format("%d",_row_count);
     _result_temp[0][1] = String.format("%d",_col_count);
      
     _row_now = _row_now + 1;
      for (int i = 0; i < _col_count; i++) 
      {
        String x = _C.getColumnName (i);
        _result_temp[_row_now][i]=x;
      }

      if( _C.moveToFirst() )
      {
        do
        {
         _row_now = _row_now + 1;
         _result_temp[_row_now][0]=_C.getString(_C.getColumnIndex("rowid"));
         _result_temp[_row_now][1]=_C.getString(_C.getColumnIndex("id"));
         _result_temp[_row_now][2]=_C.getString(_C.getColumnIndex("name"));
         _result_temp[_row_now][3]=_C.getString(_C.getColumnIndex("value"));
        }
        while(_C.moveToNext());                              
      }      
      _result = _result_temp;
    }
    catch (Exception e)
    {
      Log.e (tag, "select_single_details");
      e.printStackTrace();
      throw e;            
    }
    finally
    {
      if (null != _C)
      {
        try
        {
          if (false == _C.isClosed())
          {
            _C.close();
          }
        } catch (Exception e)
        {
        }
      }        
    }
    return _result;
  }    

  /**
   * Creates the data and meta tables
   * @param _local_db
   */  
  private static void _Create_Tables(SQLiteDatabase _local_db)
  {   
    RSSDebug.LogI (tag, "_Create_Tables");

    try
    {      
      // All three statements share one transaction, so a failure leaves neither table nor the
      // 'active' seed row. _Set_Active_URL only updates that seed row, so adding a feed needs it.
      // A SQLException is rethrown to the constructor, which catches it.
      _local_db.beginTransaction ();
      

      // RSS/Atom key
      // ID(k)            into RSS/Atom url field
      _local_db.execSQL (
        "CREATE TABLE " + TABLE_data + "("

          + "  id    INTEGER PRIMARY KEY"
          + ", name   TEXT"
          + ")");
      // name/value table where metadata such as "active" is stored
      _local_db.execSQL (
              "CREATE TABLE " + TABLE_meta + "("
           
            + " name   TEXT PRIMARY KEY"
            + ", value  TEXT            "            
            + ")");        
      // metadata to capture and remember the current active feed.
      _local_db.execSQL (
              "INSERT INTO " + TABLE_meta + " (name, value) values ('active','0')");
               
      _local_db.setTransactionSuccessful();
    } 
    catch (SQLException e)
    {
      Log.e(tag, "_Create_Tables");
      e.printStackTrace();
      throw e;
    } 
    finally
    {
      _local_db.endTransaction();
      SQLiteDatabase.releaseMemory ();
    }
  }  
  
  /**
   * Creates the data_details table
   * @param _DB
   */
  public int _Create_Table_data_details(SQLiteDatabase _DB)
  {
    int       _result = 0;
    
    RSSDebug.LogI (tag, "_Create_Table_data_details");
    try
    {
      // No unique constraint covers (id, name); _Insert_or_Replace_Data_Details keeps one row per
      // pair by looking up before it writes. Always returns 0; a failing CREATE is rolled back and
      // rethrown.
      _DB.beginTransaction ();
      _DB.execSQL (
        "CREATE TABLE " + TABLE_data_details + "("

          + " rowid  INTEGER PRIMARY KEY " // alias for the SQLite rowid
          + ", id     INTEGER             " // foreign key to data to associate details with given url
          + ", name   TEXT                " // name of a detail
          + ", value  TEXT                " // value of detail
          + ")");
      
      _DB.setTransactionSuccessful();
    } 
    catch (SQLException e)
    {
      Log.e(tag, "_Create_Table_data_details");
      e.printStackTrace();
      throw e;
    } 
    finally
    {
      _DB.endTransaction();
      SQLiteDatabase.releaseMemory ();
    }  
    return _result;
  }   
   /**
     * Load RSS Sample Data  
   * @param _DB 
   * @return 
     */
  public int _Load_Sample_Data(SQLiteDatabase _DB)
  {
    String tag2 = "_Load_Sample_Data";
                
    RSSDebug.LogI (tag, tag2);
    Toast.makeText (_Util._ApplicationContext, "Deleting all feeds.", Toast.LENGTH_LONG).show ();
    
    boolean _Trailing_Slash_Preference = false;
    
    // Each call catches its own errors and returns 0, so a sample that fails to load does not stop
    // the others. Every _Add_New_URL activates its feed, so the last sample added successfully
    // ends up active. The trailing spaces are removed by the trim in _Add_New_URL before the URL
    // is stored.
    try
    {
      _Load_Sample_Data_with_Details (_DB, 
            "http://www.wired.com/rss/index.xml                      "
          , _Trailing_Slash_Preference);

      _Load_Sample_Data_with_Details (_DB, 
            "http://www.npr.org/rss/podcast.php?id=1095              "
          , _Trailing_Slash_Preference);

      _Load_Sample_Data_with_Details (_DB, 
            "http://www.nytimes.com/services/xml/rss/nyt/Business.xml"
          , _Trailing_Slash_Preference);
    }
    catch (Exception e)
    {
      e.printStackTrace();      
    }

    return 0;    
  }
  
  
  /**
   * Parses the given feed and stores it with its details
   * @param _DB
   * @param _URL
   * @param _Trailing_Slash_Preference
   * @return
   */
  public int _Load_Sample_Data_with_Details (SQLiteDatabase _DB
                                            ,String       _URL
                                            ,boolean      _Trailing_Slash_Preference
                                            )
  {
    String tag2 = "_Load_Sample_Data";
    try
    {
      // Parsing comes first. The feed's name/value pairs in _FeedData become data_details rows
      // once the URL has been added. Any exception, including a duplicate URL, is printed and the
      // method still returns 0.
      SortedMap<String,String> _FeedData = RSSParser._Normalize_and_Parse_Feed (RSSParser._result_with_Protocol_True
                                                                , _Trailing_Slash_Preference
                                                                , _URL)._FeedData;

      
      long _ANU_result = _Add_New_URL (_DB, 
                              _URL, 
                              _FeedData);

      RSSDebug.LogI(tag, tag2 + " _ANU_result=" + _ANU_result);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return 0;
  }
  /**
   * Supplies the file name and version to SQLiteOpenHelper. onCreate and onUpgrade only log, so
   * the schema is built by DBHelper's constructor rather than by this helper.
   */
  private static class OpenHelper extends SQLiteOpenHelper
  {
    OpenHelper(Context context)
    {
      super(context, get_DATABASE_NAME(), null, DATABASE_VERSION);
      RSSDebug.LogI (tag, "OpenHelper");
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
      RSSDebug.LogI (tag, "onCreate");
    }
  
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
      RSSDebug.LogI (tag, "onUpgrade onUpgrade not implemented.");
    }
  }
}
