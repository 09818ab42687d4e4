package com.dravarel.SimpleRssDownloader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Shared steps of the screen tests. */
class TestSupport {
	static final File DOWNLOAD = new File(_Util._Download_Root_Folder);

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; background tasks run on real threads. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Adds a feed the way the manage screen does; it becomes the active one. */
	static int addFeed(String url) throws Exception {
		_Util._ApplicationContext = RuntimeEnvironment.getApplication();
		return new RSSFeedManageCore().Insert_New_URL(url, "test");
	}

	/** Starts the main screen and accepts the EULA through its dialog. */
	static SimpleRssDownloader startMain() {
		SimpleRssDownloader main = Robolectric.buildActivity(SimpleRssDownloader.class).setup().get();
		AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return main;
	}

	/**
	 * Robolectric's activity task service drops what startActivityIfNeeded starts; this records it
	 * as a start for a result, as a device would start it.
	 */
	@Implements(Activity.class)
	public static class ShadowStartIfNeeded extends ShadowActivity {
		@Implementation
		protected boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
			realActivity.startActivityForResult(intent, requestCode, options);
			return true;
		}
	}

	static void clearDownloads() {
		deleteUnder(DOWNLOAD);
	}

	private static void deleteUnder(File dir) {
		File[] files = dir.listFiles();
		if (files == null) return;
		for (File f : files) {
			deleteUnder(f);
			f.delete();
		}
	}
}
