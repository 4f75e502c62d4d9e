/*
 * Runs the TestDB servlet's GET against an in-memory MongoDB started on a free port for each test,
 * with both database host properties pointing at it and a sessions collection seeded with two
 * users. The response body and standard output are captured. The test checks that the page names
 * both databases, shows u10001's nested session data and u10002's email, and that the device and
 * board of u10001 are printed.
 */
package com.ralvelor.authentization.test;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

class TestDBTest {

    private MongoServer mongo;

    private final PrintStream stdout = System.out;

    @BeforeEach
    void startMongo() {
        mongo = new MongoServer(new MemoryBackend());
        // bind with no arguments picks a free local port.
        InetSocketAddress address = mongo.bind();
        String host = "localhost:" + address.getPort();
        System.setProperty("testdb.brnoHost", host);
        // Both host properties point at the one server, so both sections of the page read the same
        // seeded data.
        System.setProperty("testdb.dismainHost", host);
        try (MongoClient client = new MongoClient(host)) {
            // u10001 has nested session data with a device and board, while u10002 has only an
            // email, so the page must handle a document without session_data.
            client.getDatabase("mfact").getCollection("sessions").insertMany(Arrays.asList(
                    Document.parse("{email: 'u10001', session_data: [{mfact: {device: 'phone-7', board: 'board-3'}}]}"),
                    Document.parse("{email: 'u10002'}")));
        }
    }

    @AfterEach
    void stopMongo() {
        // Standard output and the host properties are restored even after a failure, so later
        // tests see neither.
        System.setOut(stdout);
        System.clearProperty("testdb.brnoHost");
        System.clearProperty("testdb.dismainHost");
        mongo.shutdownNow();
    }

    @Test
    void listsSessionsAndPrintsDeviceOfU10001() throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        HttpServletResponse response = mock(HttpServletResponse.class);
        // Only write(int) is overridden, so every byte the servlet writes lands in body.
        when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
            public void write(int b) {
                body.write(b);
            }

            public boolean isReady() {
                return true;
            }

            public void setWriteListener(WriteListener listener) {
            }
        });
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getServletContext()).thenReturn(mock(ServletContext.class));
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes printed lines show up in the buffer before it is read.
        System.setOut(new PrintStream(printed, true));

        new TestDB().doGet(request, response);

        String out = body.toString();
        assertTrue(out.contains("Test Mongo DB Brno"), out);
        assertTrue(out.contains("Test Mongo DB dismain"), out);
        // The expected text is the exact JSON form of u10001's session_data element, so the field
        // order and spacing must match.
        assertTrue(out.contains("{\"mfact\": {\"device\": \"phone-7\", \"board\": \"board-3\"}}"), out);
        assertTrue(out.contains("\"email\": \"u10002\""), out);
        assertTrue(printed.toString().contains("phone-7"), printed.toString());
        assertTrue(printed.toString().contains("board-3"), printed.toString());
    }
}
