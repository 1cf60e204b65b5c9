package dorsafen.otv.sdk;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import dorsafen.otv.sdk.utility.Utils;

/**
 * <p>
 * {@link OTVLog} provides access to utility logging routines.
 * </p>
 */
public final class OTVLog {

    public static final String ENTER = "Enter";
    public static final String LEAVE = "Leave";
    public static final String ENTER_AND_LEAVE = "Enter & Leave";

    static final int MAX_LOG_LENGTH = 512;
    private static final String TAG = "OTVLog";

    // Messages of this length or longer are split into chunks locally before logging.
    private static final int MAX_LOG_SIZE = 900;

    public static final int LOG_LEVEL_INFO = 1;
    public static final int LOG_LEVEL_DEBUG = 2;
    public static final int LOG_LEVEL_VERBOSE = 3;
    /**
     * A higher number means more verbose output. v, d and i are filtered against this level. w and
     * e ignore it. always() ignores both the level and the unit-test check.
     */
    private static int mLogLevel = LOG_LEVEL_INFO;

    /**
     * Log priority used when writing message chunks.
     */
    private enum LogType {
        VERBOSE, DEBUG, INFO, WARN, ERROR
    }

    /**
     * Private constructor prevents instantiation.
     */
    private OTVLog() {
        // NO IMPLEMENTATION
    }

    /**
     * {@code checkTag} checks if TAG passed to OTVLog exceeds 23 chars
     * @param tag
     */
    public static void checkTag(@NonNull String tag) {
        // Over-long tags are only warned about, and the message is still logged. The warning's own
        // tag, "OTVLog", is 6 characters, so this never recurses.
        if (tag.length() > 23) {
            w(TAG, "TAG passed to OTVLog exceeds 23 chars, please consider revision of " + tag);
        }
    }

    /**
     * Low-level verbose log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     * the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void v(String tag, String msg) {
        // The header is built before the level check, so a stack trace is captured even for
        // messages that are then filtered out.
        String logMsg = generateMsg(msg);
        checkTag(tag);
        if (logMsg != null) {
            if (checkLogLevel(LOG_LEVEL_VERBOSE)) {
                if (!Utils.isUTTest()) {
                    // Messages of 900 characters or more, including the method/line header, go
                    // through createLongMessage instead.
                    if (logMsg.length() < MAX_LOG_SIZE) {
                        Log.v(tag, logMsg);
                    } else {
                        createLongMessage(logMsg, tag, LogType.VERBOSE);
                    }
                }
            }
        }
    }

    /**
     * Low-level verbose logging tool that accepts exception
     * @param tag Used to identify the source of a log message.  It usually identifies
     * the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param throwable An exception to log
     */
    public static void v(String tag, String msg, Throwable throwable) {
        // The stack trace is appended to the message, which often pushes it past 900 characters
        // and into chunked output. The header then names this overload, not its caller.
        v(tag, msg + '\n' + Log.getStackTraceString(throwable));
    }

    /**
     * Low-level debug log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     * the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void d(String tag, String msg) {
        String logMsg = generateMsg(msg);
        checkTag(tag);
        if (logMsg != null) {
            if (checkLogLevel(LOG_LEVEL_DEBUG)) {
                if (!Utils.isUTTest()) {
                    if (logMsg.length() < MAX_LOG_SIZE) {
                        Log.d(tag, logMsg);
                    } else {
                        createLongMessage(logMsg, tag, LogType.DEBUG);
                    }
                }
            }
        }
    }

    /**
     * Low-level debug log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     * the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param throwable An exception to log
     */
    public static void d(String tag, String msg, Throwable throwable) {
        d(tag, msg + '\n' + Log.getStackTraceString(throwable));
    }

    /**
     * Low-level info log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     * the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void i(String tag, String msg) {
        String logMsg = generateMsg(msg);
        checkTag(tag);
        if (logMsg != null) {
            if (checkLogLevel(LOG_LEVEL_INFO)) {
                if (!Utils.isUTTest()) {
                    if (logMsg.length() < MAX_LOG_SIZE) {
                        Log.i(tag, logMsg);
                    } else {
                        createLongMessage(logMsg, tag, LogType.INFO);
                    }
                }
            }
        }
    }

    /**
     * Low-level info log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     * the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param throwable An exception to log
     */
    public static void i(String tag, String msg, Throwable throwable) {
        i(tag, msg + '\n' + Log.getStackTraceString(throwable));
    }

    /**
     * Low-level warning log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     * the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void w(String tag, String msg) {
        String logMsg = generateMsg(msg);
        checkTag(tag);
        if (logMsg != null) {
            if (!Utils.isUTTest()) {
                if (logMsg.length() < MAX_LOG_SIZE) {
                    Log.w(tag, logMsg);
                } else {
                    createLongMessage(logMsg, tag, LogType.WARN);
                }
            }
        }
    }

    /**
     * Low-level warning log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     * the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param throwable An exception to log
     */
    public static void w(String tag, String msg, Throwable throwable) {
        w(tag, msg + '\n' + Log.getStackTraceString(throwable));
    }

    /**
     * Low-level error log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     * the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void e(String tag, String msg) {
        String logMsg = generateMsg(msg);
        checkTag(tag);
        if (logMsg != null) {
            if (!Utils.isUTTest()) {
                if (logMsg.length() < MAX_LOG_SIZE) {
                    Log.e(tag, logMsg);
                } else {
                    createLongMessage(logMsg, tag, LogType.ERROR);
                }
            }
        }
    }

    /**
     * Low-level error logging call that accepts exception
     * @param tag Used to identify the source of a log message.  It usually identifies
     * the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param throwable An exception to log
     */
    public static void e(String tag, String msg, Throwable throwable) {
        e(tag, msg + '\n' + Log.getStackTraceString(throwable));
    }

    /**
     * Log message regardless of the log level
     * @param tag Used to identify the source of a log message.  It usually identifies
     * the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void always(String tag, String msg) {
        String logMsg = generateMsg(msg);
        checkTag(tag);
        if (logMsg != null) {
            if (logMsg.length() < MAX_LOG_SIZE) {
                Log.i(tag, logMsg);
            } else {
                createLongMessage(logMsg, tag, LogType.INFO);
            }
        }
    }

    /**
     * Split a long message into chunks of MAX_LOG_SIZE length and log each
     * chunk with a "(n/total) " prefix.
     * @param message The message you would like log.
     * @param tag To identify the source of a log message.
     * @param type Identify the type of log message: VERBOSE, DEBUG, INFO, WARN, ERROR
     */
    private static void createLongMessage(String message, String tag, LogType type){
        List<String> splitMessage = new ArrayList<>();
        // Example: a 2000-character message gives loop = 2, which yields chunks [0,900),
        // [900,1800) and [1800,2000), logged as (1/3), (2/3) and (3/3).
        int loop = ((message.length() - 1)/MAX_LOG_SIZE);

        for (int i = 0; i <= loop; i++){
            splitMessage.add(message.substring((i * MAX_LOG_SIZE),
                    (i + 1) * MAX_LOG_SIZE > message.length() ?
                            message.length() : (i + 1) * MAX_LOG_SIZE));
        }

        for (int i = 0; i < splitMessage.size(); i++) {
            // The prefix is added after splitting, so each logged line is up to 900 characters
            // plus the prefix.
            String prefix = String.format("(%d/%d) ", i + 1, splitMessage.size());

            switch (type) {
                case VERBOSE:
                    Log.v(tag, prefix + splitMessage.get(i));
                    break;
                case DEBUG:
                    Log.d(tag, prefix + splitMessage.get(i));
                    break;
                case INFO:
                    Log.i(tag, prefix + splitMessage.get(i));
                    break;
                case WARN:
                    Log.w(tag, prefix + splitMessage.get(i));
                    break;
                case ERROR:
                    Log.e(tag, prefix + splitMessage.get(i));
                    break;
            }
        }
    }

    /**
     * Prefix the message with the calling method name and line number
     * @param msg The message you would like log.
     * @return The prefixed message, or null if the caller cannot be determined.
     */
    private static String generateMsg(String msg){
        StackTraceElement[] ste = new Exception().getStackTrace();
        // ste[0] is generateMsg, ste[1] is the OTVLog method and ste[2] is its caller. So
        // generateMsg must be called directly from the public method, or the header names the
        // wrong frame. A null return suppresses logging entirely.
        if (ste != null && ste.length >= 3) {
            StackTraceElement stackTrace = ste[2];
            String msgHeader = new StringBuilder(stackTrace.getMethodName())
                    .append(": ")
                    .append(stackTrace.getLineNumber())
                    .append(" ").toString();
            return msgHeader + msg;
        }
        return null;
    }

    /**
     * Set log level
     * @param level can be one of LOG_LEVEL_INFO, LOG_LEVEL_DEBUG, LOG_LEVEL_VERBOSE
     */
    public static void setLogLevel(int level) {
        // The level is not range-checked. A value of 0 or below silences v, d and i but not w, e
        // or always().
        mLogLevel = level;
    }

    /**
     * Get current log level
     * @return one of LOG_LEVEL_INFO, LOG_LEVEL_DEBUG, LOG_LEVEL_VERBOSE
     */
    public static int logLevel() {
        return mLogLevel;
    }

    /**
     * Validate if current log level is lower or equal to the desired target log level
     * Target log level can be one of LOG_LEVEL_INFO, LOG_LEVEL_DEBUG, LOG_LEVEL_VERBOSE
     * @param targetLevel
     * @return true if the target log level is lower or equal to the current log level
     */
    private static boolean checkLogLevel(int targetLevel) {
        // Example: with mLogLevel 2, INFO (1) and DEBUG (2) pass and VERBOSE (3) is dropped.
        return targetLevel <= mLogLevel;
    }

    /**
     * Log a long message line by line, splitting lines longer than 512 characters
     * @param tag The tag to use for the log line(s)
     * @param theLongMessage The long message to log
     */
    public static void longMessage(String tag, @NonNull final String theLongMessage) {

        // The text is walked one line at a time. An empty line between two newlines is still
        // logged as an empty message, while a trailing newline adds no extra entry. Example:
        // "ab\n\ncd" logs "ab", "" and "cd".
        for(int curPosition = 0, nextNewline = 0, theLength = theLongMessage.length(); curPosition < theLength; curPosition = nextNewline + 1) {
            nextNewline = theLongMessage.indexOf((int)'\n', curPosition);
            if(nextNewline == -1) {
                nextNewline = theLength;
            }

            int nextPosition;
            do {
                // Lines longer than 512 characters are cut into 512-character pieces. Example: a
                // 1200-character line logs pieces of 512, 512 and 176.
                nextPosition = Math.min(nextNewline, curPosition + 512);
                // Each piece goes through i(), so it is subject to the log level and gets a header
                // naming longMessage, which makes the logged line longer than 512.
                i(tag, theLongMessage.substring(curPosition, nextPosition));
                curPosition = nextPosition;
            } while(nextPosition < nextNewline);
        }

    }
}
