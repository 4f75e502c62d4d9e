/*
 * Tests AuthLoginFilter against a JDK HttpServer started on a free port before each test, whose
 * root context records the Cookie header it gets and answers with the status and body held in
 * fields that tests change between filter calls. A second context, /moved, redirects to the root.
 * filter() builds the filter from the current server URL and a fixed failure URL, plus any extra
 * parameter pairs. The tests cover these cases: the first body line becomes the principal and is
 * stored in the session; failures redirect to the failure URL; redirects are followed; a stored
 * login is reused until it times out; and marked or already authenticated requests never reach the
 * server.
 */
package com.ralvelor.authentization;

import static com.ralvelor.authentization.Mocks.config;
import static com.ralvelor.authentization.Mocks.request;
import static com.ralvelor.authentization.Mocks.session;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class AuthLoginFilterTest {

    private HttpServer server;

    /* root of the auth server */
    private String home;

    private String authServerUrl;

    /**
     * The handler reads this field on each request, so a test can set it after the filter is
     * built; 401 drives the failure case.
     */
    private int status = 200;

    /**
     * The tests expect u1, so only the first line names the user and the second line must be
     * ignored.
     */
    private String body = "u1\nsecond line";

    /* Cookie header of each request the auth server got */
    private final List<String> cookiesSeen = new ArrayList<>();

    private final HttpServletResponse response = mock(HttpServletResponse.class);

    private final FilterChain chain = mock(FilterChain.class);

    @BeforeEach
    void startAuthServer() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // getFirst gives null when the request carries no Cookie header, so a missing forward
            // shows up as a null entry.
            cookiesSeen.add(exchange.getRequestHeaders().getFirst("Cookie"));
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpExchange that no body follows, where 0 would mean a chunked
            // body of unknown length; this covers the empty-body case of
            // noUserRedirectsToLoginFailUrl.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.createContext("/moved", exchange -> {
            // home is read when a request arrives, so it already holds the port set at startup.
            exchange.getResponseHeaders().add("Location", home);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.start();
        home = "http://localhost:" + server.getAddress().getPort() + "/";
        authServerUrl = home;
    }

    @AfterEach
    void stopAuthServer() {
        server.stop(0);
    }

    private AuthLoginFilter filter(String... params) throws ServletException {
        // Every filter gets the auth server and failure URL, and extra name-value pairs are
        // appended after them.
        List<String> all = new ArrayList<>(Arrays.asList("authServerUrl", authServerUrl, "loginFailUrl", "http://fail/login"));
        all.addAll(Arrays.asList(params));
        AuthLoginFilter filter = new AuthLoginFilter();
        filter.init(config(all.toArray(new String[0])));
        return filter;
    }

    private HttpServletRequest browserRequest(HttpSession session) {
        HttpServletRequest request = request(session);
        // This is the Cookie value that the auth server must receive unchanged; the tests compare
        // cookiesSeen against it.
        when(request.getHeader("Cookie")).thenReturn("session=abc.def");
        when(request.getHeader("User-Agent")).thenReturn("curl");
        return request;
    }

    /* request that the chain got */
    private HttpServletRequest passed(int calls) throws Exception {
        return Mocks.passed(chain, calls, response);
    }

    @Test
    void userOfAuthServerPassesWithPrincipal() throws Exception {
        HttpSession session = session();
        filter().doFilter(browserRequest(session), response, chain);

        HttpServletRequest passed = passed(1);
        assertEquals("u1", passed.getUserPrincipal().getName());
        assertEquals("u1", passed.getRemoteUser());
        assertEquals("u1", session.getAttribute(BaseFilter.SESSION_AUTH_ATRIBUTE));
        // Exactly one server request, carrying the browser's Cookie header, shows that the filter
        // forwards the cookie.
        assertEquals(Arrays.asList("session=abc.def"), cookiesSeen);
        verify(response, never()).sendRedirect(anyString());
    }

    @Test
    void noUserRedirectsToLoginFailUrl() throws Exception {
        // The same filter meets three failures in turn: a 401 answer, a 200 answer with an empty
        // body, and a stopped server whose connection is refused.
        AuthLoginFilter filter = filter();
        status = 401;
        filter.doFilter(browserRequest(session()), response, chain);
        status = 200;
        body = "";
        filter.doFilter(browserRequest(session()), response, chain);
        server.stop(0);
        HttpSession session = session();
        filter.doFilter(browserRequest(session), response, chain);

        // All three failures redirect, and none lets the request through or stores a login.
        verify(response, times(3)).sendRedirect("http://fail/login");
        verifyNoInteractions(chain);
        assertNull(session.getAttribute(BaseFilter.SESSION_AUTH_ATRIBUTE));
    }

    @Test
    void redirectOfAuthServerIsFollowed() throws Exception {
        // This must be set before filter(), because the URL is handed over only as an init
        // parameter.
        authServerUrl = home + "moved";
        filter().doFilter(browserRequest(session()), response, chain);

        assertEquals("u1", passed(1).getRemoteUser());
        // The /moved handler records nothing, so the one recorded cookie shows that it reached the
        // root after the redirect.
        assertEquals(Arrays.asList("session=abc.def"), cookiesSeen);
    }

    @Test
    void storedLoginIsReusedUntilTimeout() throws Exception {
        // The backdating below shows the timeout is in seconds: 61000 ms ago is past 60 s.
        AuthLoginFilter filter = filter("loginTimeout", "60");
        HttpSession session = session();
        filter.doFilter(browserRequest(session), response, chain);
        body = "u2";
        // The body now names u2, yet the second request still passes as u1 and the server sees no
        // new request, because the login stored in the session is used.
        filter.doFilter(browserRequest(session), response, chain);
        assertEquals("u1", passed(2).getRemoteUser());
        assertEquals(1, cookiesSeen.size());

        // Backdating the stored login time by 61 s makes the next call contact the server again
        // and pick up u2.
        session.setAttribute(BaseFilter.SESSION_AUTH_TIME_ATRIBUTE, System.currentTimeMillis() - 61000L);
        filter.doFilter(browserRequest(session), response, chain);
        assertEquals("u2", passed(3).getRemoteUser());
        assertEquals(2, cookiesSeen.size());
    }

    @Test
    void markedOrAuthenticatedRequestSkipsAuthServer() throws Exception {
        // The bypass key and value match the mark the MarkingFilter sets, so requests it passes on
        // skip the auth server.
        AuthLoginFilter filter = filter("bypassKey", "public", "bypassValue", "true");
        MarkingFilter marking = new MarkingFilter();
        marking.init(config("markKey", "public", "markValue", "true"));
        HttpServletRequest marked = browserRequest(session());
        // The marking filter's chain is a lambda that hands the marked request on to the auth
        // filter.
        marking.doFilter(marked, response, (req, resp) -> filter.doFilter(req, resp, chain));
        // The chain receives the original request object, not a wrapper.
        verify(chain).doFilter(marked, response);

        HttpServletRequest authenticated = browserRequest(session());
        // A request that already has a principal goes through as it is.
        when(authenticated.getUserPrincipal()).thenReturn(() -> "other");
        filter.doFilter(authenticated, response, chain);
        verify(chain).doFilter(authenticated, response);

        // Neither skipped request may reach the auth server.
        assertTrue(cookiesSeen.isEmpty());
    }
}
