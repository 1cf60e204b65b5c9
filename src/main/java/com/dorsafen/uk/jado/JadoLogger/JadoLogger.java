/*
 * Forwards log messages from JavaScript to java.util.logging at three levels, with error mapped to
 * severe, and drops null or empty messages. create makes one shared instance on its first call and
 * returns it after that.
 */
package com.dorsafen.uk.jado.JadoLogger;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.logging.Logger;

public class JadoLogger extends ReactContextBaseJavaModule {

  private static final Logger LOGGER = Logger.getLogger(JadoLogger.class.getName());

  public static JadoLogger create(ReactApplicationContext context) {
      // Later calls return the first instance even when given a different context.
      if (instance == null) {
          instance = new JadoLogger(context);
      }
      return instance;
  }

  public static boolean isNullOrEmpty(String string) {
    return string == null || string.isEmpty();
  }

  private JadoLogger(ReactApplicationContext reactContext) {
      super(reactContext);
  }

  @Override
  public String getName() {
    return "JadoLogger";
  }

  private static JadoLogger instance;

  @ReactMethod
  public void error(String message) {
    if (!isNullOrEmpty(message)) {
        LOGGER.severe(message);
    }
  }

  @ReactMethod
  public void info(String message) {
    if (!isNullOrEmpty(message)) {
      LOGGER.info(message);
    }
  }

  @ReactMethod
  public void warning(String message) {
    if (!isNullOrEmpty(message)) {
      LOGGER.warning(message);
    }
  }
}
