/*
 * Tests FixedAuthLoginFilter in two ways. A request without a principal reaches the chain carrying
 * the configured login as its principal, or demouser when no login parameter is set. A request
 * that already has a principal, from the container or from a PrincipalHttpRequestWrapper, is
 * passed on as the same object.
 */
package com.ralvelor.authentization;

import static com.ralvelor.authentization.Mocks.config;
import static com.ralvelor.authentization.Mocks.request;
import static com.ralvelor.authentization.Mocks.session;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

class FixedAuthLoginFilterTest {

    private final HttpServletResponse response = mock(HttpServletResponse.class);

    private final FilterChain chain = mock(FilterChain.class);

    /* user of the request that the chain got */
    private String passedUser(FixedAuthLoginFilter filter, HttpServletRequest request) throws Exception {
        // A fresh chain for each call lets passed check for exactly one call without counting
        // earlier ones.
        FilterChain next = mock(FilterChain.class);
        filter.doFilter(request, response, next);
        return Mocks.passed(next, 1, response).getUserPrincipal().getName();
    }

    @Test
    void configuredOrDefaultLogin() throws Exception {
        FixedAuthLoginFilter configured = new FixedAuthLoginFilter();
        configured.init(config("login", "alice"));
        assertEquals("alice", passedUser(configured, request(session())));

        FixedAuthLoginFilter unconfigured = new FixedAuthLoginFilter();
        unconfigured.init(config());
        assertEquals("demouser", passedUser(unconfigured, request(session())));
    }

    @Test
    void existingPrincipalIsKept() throws Exception {
        FixedAuthLoginFilter filter = new FixedAuthLoginFilter();
        filter.init(config("login", "alice"));
        HttpServletRequest authenticated = request(session());
        // The mock's own principal counts as existing, so alice must not replace bob.
        when(authenticated.getUserPrincipal()).thenReturn(() -> "bob");
        filter.doFilter(authenticated, response, chain);
        verify(chain).doFilter(authenticated, response);

        // The wrapped mock request has no principal, so only the wrapper supplies carol, and that
        // still counts as existing.
        HttpServletRequest wrapped = new PrincipalHttpRequestWrapper("carol", null, request(session()));
        filter.doFilter(wrapped, response, chain);
        verify(chain).doFilter(wrapped, response);
    }
}
