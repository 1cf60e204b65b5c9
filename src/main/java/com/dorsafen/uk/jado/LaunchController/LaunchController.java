/*
 * Lets JavaScript ask whether the app was opened from outside. Launch details stored in default
 * shared preferences under MainActivity's keys are read, reset to the empty marker, and then
 * passed to a callback.
 */
package com.dorsafen.uk.jado.LaunchController;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.dorsafen.uk.jado.MainActivity;

public class LaunchController extends ReactContextBaseJavaModule {

	public static LaunchController create(ReactApplicationContext context) {
		  return new LaunchController(context);
	  }

	private LaunchController(ReactApplicationContext reactContext) {
		super(reactContext);
	}

	@Override
	public String getName() {
		return "LaunchController";
	}

  @ReactMethod
  public void wasLaunchedExternally(Callback callback) {

    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getReactApplicationContext());
    // Each value falls back to the empty marker when its key is absent.
    final String originalContentId = sharedPref.getString(MainActivity.LAUNCH_CONTENT_ID, MainActivity.EMPTY_CONTENT_ID);
    final String contentType = sharedPref.getString(MainActivity.LAUNCH_CONTENT_TYPE, MainActivity.EMPTY_CONTENT_ID);
    final String launchType = sharedPref.getString(MainActivity.LAUNCH_TYPE, MainActivity.EMPTY_CONTENT_ID);
    final String launchUri = sharedPref.getString(MainActivity.LAUNCH_URI, MainActivity.EMPTY_CONTENT_ID);
    // isReminder is true only when a content id other than the empty marker was stored; the other
    // three values are passed on as read.
    boolean isReminder = !originalContentId.contentEquals(MainActivity.EMPTY_CONTENT_ID);
    // The values are cleared before the callback runs, so a second call reports false with
    // empty-marker values and each launch is reported once.
    clearContentId();

    callback.invoke(isReminder, originalContentId, contentType, launchType, launchUri);
  }

  @ReactMethod
  public void clearContentId(){
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getReactApplicationContext());
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putString(MainActivity.LAUNCH_CONTENT_ID, MainActivity.EMPTY_CONTENT_ID);
    editor.putString(MainActivity.LAUNCH_CONTENT_TYPE, MainActivity.EMPTY_CONTENT_ID);
    editor.putString(MainActivity.LAUNCH_TYPE, MainActivity.EMPTY_CONTENT_ID);
    editor.putString(MainActivity.LAUNCH_URI, MainActivity.EMPTY_CONTENT_ID);
    // apply writes to disk in the background, but the in-memory preferences change at once, so a
    // read right after this sees the cleared values.
    editor.apply();
  }
}
