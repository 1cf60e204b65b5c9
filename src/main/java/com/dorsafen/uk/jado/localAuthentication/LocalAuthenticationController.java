/*
 * Exposes device-credential confirmation to JavaScript through a React Native bridge module.
 * isSupported reports whether a secure lock is set up, and only on API 23 or later. authenticate
 * starts the keyguard's confirm-credential screen with request code 0 and keeps the JavaScript
 * callback in authCallback. The activity listener registered in the constructor later answers that
 * callback once with a Responses code and clears it. Because there is a single authCallback field,
 * a second authenticate call before a result arrives replaces the stored callback.
 */
package com.dorsafen.uk.jado.localAuthentication;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class LocalAuthenticationController extends ReactContextBaseJavaModule  {
    /**
     * Integer codes sent to JavaScript callbacks; this class only ever sends SUCCESSFUL,
     * NOT_SUPPORTED, TOUCH_ID_NOT_AVAILABLE and AUTHENTICATION_CANCELLED.
     */
    private interface Responses{
        int SUCCESSFUL = 1;
        int NOT_SUPPORTED = 2;
        int USER_LOCKED_OUT = 3;
        int NOT_ENROLLED = 4;
        int TOO_MANY_FAILED_ATTEMPTS = 5;
        int TOUCH_ID_NOT_AVAILABLE = 6;
        int TOUCH_ID_NOT_ENROLLED = 7;
        int INVALID_CREDENTIALS = 8;
        int AUTHENTICATION_CANCELLED = 9;
        int INVALID_CONTEXT = 10;
        int NOT_INTERACTIVE = 11;
        int PASSCODE_NOT_SET = 12;
        int UNKNOWN = 13;
    }

    private KeyguardManager keyguardManager;

    /**
     * Callback of the pending authenticate call; null whenever no request is waiting for a result.
     */
    private Callback authCallback;

    private static LocalAuthenticationController instance = null;

    private LocalAuthenticationController(ReactApplicationContext reactContext) {
        super(reactContext);
        keyguardManager = (KeyguardManager) reactContext.getSystemService(Context.KEYGUARD_SERVICE);
        // Field initialisers run before this constructor body, so activityEventListener is already
        // built here even though it is declared further down.
        reactContext.addActivityEventListener(activityEventListener);
        // getInstance returns the module built for the latest context, and null until one is
        // built.
        instance = this;
    }

    public static LocalAuthenticationController getInstance() {
        return instance;
    }

    public static LocalAuthenticationController create(ReactApplicationContext reactContext) {
        // Each context gets its own module.
        return new LocalAuthenticationController(reactContext);
    }

    private final ActivityEventListener activityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            // A result with no pending request, or with another request code, is ignored.
            if(authCallback == null || requestCode != 0) { return;  }
            // Any other result code invokes nothing, but the callback is still cleared below.
            switch (resultCode) {
                case Activity.RESULT_CANCELED:
                    authCallback.invoke(Responses.AUTHENTICATION_CANCELLED);
                    break;
                case Activity.RESULT_OK:
                    authCallback.invoke(Responses.SUCCESSFUL);
                    break;
            }
            authCallback = null;
        }
    };

    @ReactMethod
    public void authenticate(String message, Callback callback) {
        Activity activity = getCurrentActivity();
        authCallback = callback;
        try {
            // An empty title is passed and the caller's message is the description. With no
            // current activity, the call on activity throws and the catch answers instead.
            Intent intent = keyguardManager.createConfirmDeviceCredentialIntent("", message);
            activity.startActivityForResult(intent, 0);

        } catch (Exception ex) {
            // Any failure to start the screen answers at once and clears the callback, so a later
            // activity result is ignored.
            authCallback.invoke(Responses.TOUCH_ID_NOT_AVAILABLE);
            authCallback = null;
        }
    }

    @ReactMethod
    public void isSupported(Callback callback) {
        // The && short-circuit keeps isDeviceSecure, which needs API 23, from being called on
        // older versions.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && keyguardManager.isDeviceSecure()) {
            callback.invoke(Responses.SUCCESSFUL);
        } else {
            callback.invoke(Responses.NOT_SUPPORTED);
        }
    }

    @Override
    public String getName() {
        // Name under which JavaScript reaches this module.
        return "LocalAuthenticationController";
    }
}
