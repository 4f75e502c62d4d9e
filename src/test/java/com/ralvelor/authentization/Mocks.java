/*
 * Builds Mockito mocks of servlet container objects for filter tests. A FilterConfig answers from
 * name-value pairs. A session and a request are backed by their own HashMaps, so attributes a
 * filter sets can be read back later. A helper checks how often a chain ran and returns the
 * request from its last call.
 */
package com.ralvelor.authentization;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.mockito.ArgumentCaptor;

/*
 * container objects for driving filters as web.xml sets them up
 */
class Mocks {

    /* filter config with init parameters given as name, value, name, value ... */
    static FilterConfig config(String... params) {
        Map<String, String> map = new HashMap<>();
        // Arguments are read in pairs, so an odd count fails with an index error on the last name.
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        FilterConfig config = mock(FilterConfig.class);
        // Names not given answer null, as a missing init parameter does on a real config.
        when(config.getInitParameter(anyString())).thenAnswer(inv -> map.get(inv.getArgument(0)));
        return config;
    }

    /* session keeping its attributes */
    static HttpSession session() {
        Map<String, Object> attributes = new HashMap<>();
        HttpSession session = mock(HttpSession.class);
        when(session.getAttribute(anyString())).thenAnswer(inv -> attributes.get(inv.getArgument(0)));
        // setAttribute writes into the same map that getAttribute reads, so a login a filter
        // stores is visible to later calls and asserts; other session methods keep Mockito
        // defaults.
        doAnswer(inv -> attributes.put(inv.getArgument(0), inv.getArgument(1))).when(session)
                .setAttribute(anyString(), any());
        // Removing an attribute makes the next getAttribute give null, which the session-cleanup
        // tests rely on.
        doAnswer(inv -> attributes.remove(inv.getArgument(0))).when(session).removeAttribute(anyString());
        return session;
    }

    /* request keeping its attributes, in the given session */
    static HttpServletRequest request(HttpSession session) {
        Map<String, Object> attributes = new HashMap<>();
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getAttribute(anyString())).thenAnswer(inv -> attributes.get(inv.getArgument(0)));
        doAnswer(inv -> attributes.put(inv.getArgument(0), inv.getArgument(1))).when(request)
                .setAttribute(anyString(), any());
        when(request.getSession()).thenReturn(session);
        // Both forms of getSession give the same session, so filters that do not create sessions
        // still find one.
        when(request.getSession(false)).thenReturn(session);
        return request;
    }

    /* request that the chain got with response, on the last of its calls */
    static HttpServletRequest passed(FilterChain chain, int calls, ServletResponse response) throws Exception {
        ArgumentCaptor<ServletRequest> captor = ArgumentCaptor.forClass(ServletRequest.class);
        // times demands an exact count, so an extra or missing chain call fails here.
        verify(chain, times(calls)).doFilter(captor.capture(), eq(response));
        // getValue gives the last captured request, for example the third when calls is 3.
        return (HttpServletRequest) captor.getValue();
    }
}
