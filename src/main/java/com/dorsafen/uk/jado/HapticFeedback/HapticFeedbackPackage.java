/*
 * Registers the haptic module with React Native: each createNativeModules call builds one new
 * HapticFeedback bound to the given context, and no view managers are supplied.
 */
package com.dorsafen.uk.jado.HapticFeedback;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class HapticFeedbackPackage implements ReactPackage {

	@Override
	public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
		return Arrays.<NativeModule>asList(
			new HapticFeedback(reactContext)
		);
	}

	@Override
	public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
		return Collections.emptyList();
	}

}
