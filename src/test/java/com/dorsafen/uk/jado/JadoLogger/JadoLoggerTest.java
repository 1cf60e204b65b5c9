/*
 * Routes JadoLogger calls through the test host and captures what reaches the java.util.logging
 * logger named after the JadoLogger class. error maps to SEVERE and warning to WARNING, while an
 * empty string and a null message produce no record.
 */
package com.dorsafen.uk.jado.JadoLogger;

import static org.junit.Assert.assertEquals;

import com.dorsafen.uk.jado.TestHost;
import com.facebook.react.ReactInstanceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JadoLoggerTest {
    /** Held: java.util.logging keeps loggers weakly, and a collection before JadoLogger takes it would drop the handler. */
    private final Logger logger = Logger.getLogger(JadoLogger.class.getName());

    @Test
    public void logsMessagesAtTheirLevelAndDropsEmptyOnes() throws Exception {
        List<String> records = new ArrayList<>();
        // The handler is added before the host starts. It stores level and message together, so
        // the assertion checks both and the order of the calls.
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { records.add(record.getLevel() + " " + record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        ReactInstanceManager host = TestHost.start();
        host.call("JadoLogger", "error", "[\"stream failed\"]");
        host.call("JadoLogger", "warning", "[\"\"]");
        host.call("JadoLogger", "info", "[null]");
        host.call("JadoLogger", "warning", "[\"slow\"]");
        assertEquals(List.of("SEVERE stream failed", "WARNING slow"), records);
    }
}
