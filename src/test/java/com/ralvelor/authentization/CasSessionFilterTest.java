/*
 * Tests CasSessionFilter on requests whose session already holds the login u1. The stored login
 * stays when the Base64 JSON part of the session cookie names a CAS user. It is removed when that
 * name is missing, when there are no cookies at all, or when the cookie part is not valid Base64.
 * The request reaches the chain unchanged in every case, which filter() checks before returning
 * the session.
 */
package com.ralvelor.authentization;

import static com.ralvelor.authentization.Mocks.config;
import static com.ralvelor.authentization.Mocks.request;
import static com.ralvelor.authentization.Mocks.session;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import javax.servlet.FilterChain;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;

class CasSessionFilterTest {

    private final HttpServletResponse response = mock(HttpServletResponse.class);

    private final FilterChain chain = mock(FilterChain.class);

    /* filters a request of a session logged in as u1, with the given cookies; gives that session */
    private HttpSession filter(Cookie... cookies) throws Exception {
        CasSessionFilter filter = new CasSessionFilter();
        filter.init(config());
        HttpSession session = session();
        session.setAttribute(BaseFilter.SESSION_AUTH_ATRIBUTE, "u1");
        HttpServletRequest request = request(session);
        when(request.getCookies()).thenReturn(cookies);
        filter.doFilter(request, response, chain);
        // Every test passes through this check, so no cookie content may stop the request.
        verify(chain).doFilter(request, response);
        return session;
    }

    private static Cookie casCookie(String json) {
        // The JSON is Base64 encoded and followed by a dot and an arbitrary second part, which the
        // tests vary freely.
        return new Cookie("session", Base64.encode(json.getBytes()) + ".signature");
    }

    @Test
    void casUserInCookieKeepsStoredLogin() throws Exception {
        // An unrelated cookie comes first, so the filter must pick the session cookie out of
        // several.
        HttpSession session = filter(new Cookie("other", "x"), casCookie("{\"CAS_USERNAME\":\"u1\",\"_CAS_TOKEN\":\"ST-1\"}"));
        assertEquals("u1", session.getAttribute(BaseFilter.SESSION_AUTH_ATRIBUTE));
    }

    @Test
    void cookieWithoutCasUserOrNoCookieRemovesStoredLogin() throws Exception {
        assertNull(filter(casCookie("{\"_CAS_TOKEN\":\"ST-1\"}")).getAttribute(BaseFilter.SESSION_AUTH_ATRIBUTE));
        // The cast passes a null array rather than an array holding one null, matching getCookies
        // on a request without cookies.
        assertNull(filter((Cookie[]) null).getAttribute(BaseFilter.SESSION_AUTH_ATRIBUTE));
    }

    @Test
    void cookieThatIsNotBase64PassesOnAndRemovesStoredLogin() throws Exception {
        // "e" and "a=" have lengths that no whole Base64 group gives, and é is outside the Base64
        // alphabet; each part is also the assertion message, so a failure names its case.
        for (String part : new String[] { "e", "a=", "\u00e9abc" }) {
            assertNull(filter(new Cookie("session", part + ".x")).getAttribute(BaseFilter.SESSION_AUTH_ATRIBUTE), part);
        }
    }
}
