/*
 * Base for the app's screens: log.d tags each message with the running subclass's simple name,
 * such as MeasureMainActivity, and post queues work on a main-looper handler.
 */
package com.torridor.ilucir.activity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class BaseActivity extends Activity {

	protected final Logger log = new Logger();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public class Logger {
		public void d(String msg) {
			Log.d(BaseActivity.this.getClass().getSimpleName(), msg);
		}
	}

	// Runs the runnable on the main thread, whichever thread calls this.
	public void post(Runnable runnable) {
		handler.post(runnable);
	}
}
