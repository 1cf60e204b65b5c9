/*
 * Logging front end whose public methods each format a message and pass it, with a level and a
 * tag, to writeLog. writeLog drops messages below the shared logLevel threshold and builds a
 * prefixed tag. Overloads without a tag use playerTagPrefix as the tag. Overloads with an error
 * code either append the code after a comma (errors and warnings) or lead with ybvrEerrorCode and
 * the code (exceptions and fatal errors).
 */
package com.privaza.ybvrlib;

public class YBVRLog {






    private static void writeLog(LogType level,String tag, String message){
        // Drops messages ranked below logLevel. With logLevel at error, info and warning return
        // here, while error, fatalError and exception continue.
        if (level.getValue()<YBVRLog.logLevel.getValue()){return;}
            // Normalizes the tag to end in a dash. For example, Player becomes Player-, which
            // gives YBVR-MobileSDK-Player- once prefixed.
            if (!tag.endsWith("-")){tag = tag +"-";}
        // Builds the prefixed tag; no output is written
        String prefixedTag = sdkTagPrefix + tag;
    }

    public static void log(String message){
        // Untagged calls use ExoplayerSupport- as the tag, which already ends in a dash.
        writeLog(LogType.info,playerTagPrefix,message);
    }



    public static void logError(String message){
        writeLog(LogType.error,playerTagPrefix, message);
    }



    public static void logException(String message){
        writeLog(LogType.exception,playerTagPrefix, message);

    }



    public static void logFatalError(String message){

        writeLog(LogType.fatalError,playerTagPrefix, message);
    }



    public static void logWarning(String message){
        writeLog(LogType.warning,playerTagPrefix, message);

    }



    ///// VERSION WITH TAG SPECIFICATION


    public static void log(String tag,String message){
        writeLog(LogType.info,tag,message);
    }


    public static void logError(String tag,String message){
        writeLog(LogType.error,tag, message);
    }


    public static void logException(String tag,String message){
        writeLog(LogType.exception,tag, message);
    }



    public static void logFatalError(String tag,String message){

        writeLog(LogType.fatalError,tag, message);
    }



    public static void logWarning(String tag,String message){
        writeLog(LogType.warning,tag, message);
    }



    //version with code explanation

    public static void logError(String message, int explicitErrorCode){
        // Error and warning variants put the code last, as in msg,42. The exception and fatalError
        // variants below lead with ybvrEerrorCode:42,msg instead.
        writeLog(LogType.error,playerTagPrefix, message+","+explicitErrorCode);
    }



    public static void logException(String message, int explicitErrorCode){
        writeLog(LogType.exception,playerTagPrefix, "ybvrEerrorCode:"+explicitErrorCode+","+message);

    }



    public static void logFatalError(String message, int explicitErrorCode){
        writeLog(LogType.fatalError,playerTagPrefix, "ybvrEerrorCode:"+explicitErrorCode+","+message);
    }



    public static void logWarning(String message, int explicitErrorCode){
        writeLog(LogType.warning,playerTagPrefix, message+","+explicitErrorCode);
    }



    ///// VERSION WITH TAG SPECIFICATION AND EXPLICIT CODE


    public static void logError(String tag,String message, int explicitErrorCode){
        writeLog(LogType.error,tag, message+","+explicitErrorCode);
    }



    public static void logException(String tag,String message, int explicitErrorCode){
        writeLog(LogType.exception,tag, "ybvrEerrorCode:"+explicitErrorCode+","+message);

    }



    public static void logFatalError(String tag,String message, int explicitErrorCode){
        writeLog(LogType.fatalError,tag, "ybvrEerrorCode:"+explicitErrorCode+","+message);
    }



    public static void logWarning(String tag,String message, int explicitErrorCode){
        writeLog(LogType.warning,tag, message+","+explicitErrorCode);
    }


    public static void logException(String message, Throwable exception){
        // The Throwable is appended through its toString after a space.
        writeLog(LogType.exception,playerTagPrefix, message+" "+exception);

    }

    public static void logException(String tag,String message,Throwable exception){
        writeLog(LogType.exception,tag, message+" "+exception);

    }


    public static void logException(String message, Throwable exception,  int explicitErrorCode){
        // When a code is given, the text holds only the code and the message, not the Throwable.
        writeLog(LogType.exception,playerTagPrefix, "ybvrEerrorCode:"+explicitErrorCode+","+message);

    }


    public static void logException(String tag,String message, Throwable exception,  int explicitErrorCode){
        writeLog(LogType.exception,tag, "ybvrEerrorCode:"+explicitErrorCode+","+message);

    }


    /**
     * Shared, mutable threshold. YBVRUnityConfigBridge sets it by index into LogType.values(), so
     * the declared order below also fixes that mapping.
     */
    public static LogType logLevel = LogType.info;
    /**
     * Values rise with severity. No method logs at none, so setting logLevel to none silences
     * everything.
     */
    public enum LogType
    {
        info(0),
        warning(1),
        error(2),
        fatalError(3),
        exception(4),
        none(5);
        private final int value;
        private LogType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
    private static String sdkTagPrefix = "YBVR-MobileSDK-";
    private static String playerTagPrefix = "ExoplayerSupport-";
}
