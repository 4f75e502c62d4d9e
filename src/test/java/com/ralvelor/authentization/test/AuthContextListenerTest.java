/*
 * Checks that AuthContextListener logs one FINE record on context start and one on shutdown, in
 * that order, by attaching a collecting handler to its static logger and comparing each record's
 * level and message.
 */
package com.ralvelor.authentization.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

class AuthContextListenerTest {

    @Test
    void logsStartAndStopAtFine() {
        List<String> records = new ArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                records.add(record.getLevel() + " " + record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        // The logger's level is lowered so that FINE records are not dropped before they reach the
        // handler.
        AuthContextListener.LOGGER.setLevel(Level.FINE);
        AuthContextListener.LOGGER.addHandler(handler);
        try {
            AuthContextListener listener = new AuthContextListener();
            listener.contextInitialized(null);
            // A null event is passed to both callbacks.
            listener.contextDestroyed(null);
        } finally {
            // The handler is removed even when a callback throws, so it collects no records from
            // later tests.
            AuthContextListener.LOGGER.removeHandler(handler);
        }
        assertEquals(Arrays.asList("FINE AuthContextListener context init", "FINE AuthContextListener destroy"), records);
    }
}
