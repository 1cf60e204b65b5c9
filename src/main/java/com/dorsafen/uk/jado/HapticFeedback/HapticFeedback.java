/*
 * Runs one short vibration whose length is picked from a type string sent from JavaScript, and
 * registers as the HapticFeedback module.
 */
package com.dorsafen.uk.jado.HapticFeedback;

import android.content.Context;
import android.os.Vibrator;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class HapticFeedback extends ReactContextBaseJavaModule {

	ReactApplicationContext reactContext;

	public HapticFeedback(ReactApplicationContext reactContext) {
		super(reactContext);
		this.reactContext = reactContext;
	}

	public static final String HAPTIC_IMPACT_LIGHT = "light";
	public static final String HAPTIC_IMPACT_MEDIUM = "medium";
	public static final String HAPTIC_IMPACT_HEAVY = "heavy";

	@ReactMethod
	public void vibrate(String type) {
		// With no vibrator service there is nothing to drive, so the call returns without
		// vibrating.
		Vibrator vibratorService = (Vibrator) reactContext.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibratorService == null) {
			return;
		}

		// Entries are off and on durations in milliseconds: no delay, then 20 ms. This default
		// stays for any type other than the three named ones.
		long[] pattern = { 0, 20 };
		switch(type) {
			case HAPTIC_IMPACT_LIGHT:
				pattern = new long[]{ 0, 20 };
				break;
			case HAPTIC_IMPACT_MEDIUM:
				pattern = new long[]{ 0, 40 };
				break;
			case HAPTIC_IMPACT_HEAVY:
				pattern = new long[]{ 0, 60 };
		}

		vibratorService.vibrate(pattern, -1); // -1: Don't repeat
	}

	@Override
	public String getName() {
		return "HapticFeedback";
	}
}
