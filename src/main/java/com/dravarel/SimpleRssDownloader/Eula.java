package com.dravarel.SimpleRssDownloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * This class shows the EULA for this Activity, based on the EULA text file in the assets
 * directory. 
 * 
 * The EULA file name is set for entire class _EULA_File_Name.
 * 
 * If the EULA has already been accepted, show() returns true.
 * Otherwise the dialog is shown and show() returns false;
 * if the user disagrees, the Activity is finished.
 */
class Eula {
  /** Simple interface for callbacks upon EULA agreement. */
  interface OnEulaAgreedTo {

	/** User has agree to the EULA. */
	void onEulaAgreedTo();

  }

  private static final String PREFERENCE_EULA_ACCEPTED_BASE = "eula.accepted";
  private static final String PREFERENCES_EULA_BASE = "eula";
  private static final String _EULA_File_Name = "eula.txt" ;
  private static String PREFERENCE_EULA_ACCEPTED = "eula.accepted";
  private static String PREFERENCES_EULA = "eula";
  private static String tag="testEULA";

  /**
   * Shows the EULA if necessary.
   * 
   * @param activity Activity with which the EULA is to be shown. If the user
   *          refuses the EULA, it will call {@link Activity#finish()} on this
   *          activity.
   * @return true if the EULA has been accepted in the past.
   */
  static boolean show(final Activity activity, String _Display_Name) {
	// The preference names below are static and rewritten on every call, so accept() always writes
	// under the names set by the most recent show().
	RSSDebug.LogI(tag,"show, Activity=" + activity.toString());		
	// Key the EULA preferences by the Activity's class name.
	String _Name = activity.getClass().getName() ;
	// Keyed by the Activity's class name, so each Activity keeps its own acceptance. For an
	// Activity class a.B the file is "eula.a.B" and the key is "eula.accepted.a.B".
	PREFERENCES_EULA = PREFERENCES_EULA_BASE + "." + _Name ;
    PREFERENCE_EULA_ACCEPTED = PREFERENCE_EULA_ACCEPTED_BASE + "." + _Name ;
	tag=_Name ;
	RSSDebug.LogI(tag,"show, PREFERENCES_EULA=" + PREFERENCES_EULA) ;
	RSSDebug.LogI(tag,"show, PREFERENCE_EULA_ACCEPTED=" + PREFERENCE_EULA_ACCEPTED) ;
    final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_EULA, Activity.MODE_PRIVATE);
    RSSDebug.LogI(tag,"show, PREFERENCE_EULA_ACCEPTED=" + preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false));		
    RSSDebug.LogI(tag,"getclass "+ preferences.getClass().toString()) ;		
    boolean _PREFERENCE_EULA_ACCEPTED = preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false) ;
    if (!_PREFERENCE_EULA_ACCEPTED) {  // EULA not yet Accepted Yet
      final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      
      CharSequence _title_resource = activity.getString(R.string.eula_title);
      CharSequence _title = _Display_Name + " " + _title_resource ;
      
      builder.setTitle(_title);
      // Cancelable, so the back key dismisses the dialog; onCancel below treats that as a refusal.
      builder.setCancelable(true);
      builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
        @Override
		public void onClick(final DialogInterface dialog, final int which) {
          // Acceptance is stored before the callback runs, so the callback already sees the EULA
          // as accepted.
          accept(preferences) ;
          if (activity instanceof OnEulaAgreedTo) {
            ((OnEulaAgreedTo) activity).onEulaAgreedTo();
          }
        }
      });
      builder.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
        @Override
		public void onClick(final DialogInterface dialog, final int which) {
          refuse(activity);
        }
      });
      // Dismissing without choosing counts as refusing, so the Activity is finished either way.
      builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
		public void onCancel(final DialogInterface dialog) {
          refuse(activity);
        }
      });
      builder.setMessage(readEula(activity));
      builder.create().show() ;
      // The dialog does not block. The caller gets false at once, and the user's choice arrives
      // later through the listeners.
      return false ;
    }
    return true ;
  }

  /**
   * Stores the acceptance of the EULA in the preferences, so that the
   * EULA dialog does not need to be shown again. 
   */
  private static void accept(SharedPreferences preferences) {
    // commit() writes synchronously, so the value is stored before the log line below reads it
    // back.
    preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
    
    RSSDebug.LogI(tag,"accept, PREFERENCE_EULA_ACCEPTED=" + preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false));		
  }

  /**
   * Processing when the user refuses to agree to the EULA.
   * Finish the Activity.
   */
  private static void refuse(Activity activity) {
	RSSDebug.LogI(tag,"EULA refuse") ;
	activity.finish() ;
  }

  /**
   * Read the EULA from the file in the assets directory, specified by
   * _EULA_File_Name.
   * @return the EULA text, or an empty string if it cannot be read
   */
  private static CharSequence readEula(Activity activity) {
    BufferedReader in = null ;

    try {
      in = new BufferedReader(new InputStreamReader(activity.getAssets().open(_EULA_File_Name))) ;
      String line ;
      StringBuilder buffer = new StringBuilder() ;
      // readLine() strips line terminators, so each line gets '\n' back. The text always ends with
      // a newline, and CR LF endings become LF.
      while ( ((line = in.readLine()) != null) ) {
		buffer.append(line).append('\n') ;
      }
      return buffer ;
    }
    catch (IOException e) {
      // If the file cannot be read, the dialog still shows with an empty message and both buttons.
      return "" ;
    }
    finally {
      // Runs on both return paths. in is still null if open() failed, which closeStream() allows.
      closeStream(in) ;
    }
  }

  /**
   * Close the stream. These parts of the java IO libraries require that
   * closing streams be performed in try catch blocks, even if the stream
   * is opened successfully.  It seems to be a bit clumsy. 
   */
  private static void closeStream(Closeable stream) {
    if (stream != null) {
      try {
        stream.close();
      }
      catch (IOException e) { // If closing fails, there is nothing else we
                              // can do
      }
    }
  }

} // End class Eula
