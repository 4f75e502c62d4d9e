/*
 * Servlet filter that attaches a user principal to HTTP requests. It takes the user id from the
 * session or, when that is missing or expired, from a GET to a configured auth server that gets
 * the caller's user agent and cookies. doFilter tries, in order, a bypass request attribute set by
 * an earlier filter, an already wrapped request, an existing principal and the session, before it
 * calls validateUser. A confirmed id and the current time are stored in the session, so later
 * requests skip the server until loginTimeout passes. A failed check redirects to loginFailUrl,
 * and init must run first to load the settings.
 */
package com.ralvelor.authentization;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/*
 * passes request on with principal of user confirmed by auth server
 */
public class AuthLoginFilter extends BaseFilter {

    final static Logger LOGGER = Logger.getLogger(AuthLoginFilter.class.getName());

    /* URL for validation against auth server (e.g. CAS) */
    private String authServerUrl;

    /* URL to redirect if auth server does not confirm authentization */
    private String loginFailUrl;

    /* timeout in seconds 0 - never timeout */
    private int loginTimeout;

    /* ignore attribute and continue if auth attribute inserted by previous filter */
    private boolean ignoreNestedAuth;

    /* key to check if value exists when login shoud be bypassed - may be used by previous filters */
    private String bypassKey;

    /* value for bypassKey */
    private String bypassValue;

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // The bypass applies only when both settings are configured and the request attribute
        // equals bypassValue, such as one written by MarkingFilter earlier in the chain.
        if (bypassKey != null && bypassValue != null && bypassValue.equals(request.getAttribute(bypassKey))) {
            chain.doFilter(request, response);
            return;
        }
        // A request already wrapped with a principal passes unchanged while the session's stored
        // login time is within the timeout.
        if (request instanceof PrincipalHttpRequestWrapper && isLoginStillValid(request)) {
            chain.doFilter(request, response);
            return;
        }

        if (request instanceof HttpServletRequest) {
            HttpServletRequest req = (HttpServletRequest) request;
            // A principal set elsewhere is accepted only when ignoreNestedAuth is on (its default)
            // and, with a timeout configured, the session also holds a current login time.
            if (ignoreNestedAuth && req.getUserPrincipal() != null && isLoginStillValid(req)) {
                chain.doFilter(request, response);
                return;
            }
            // getSession() creates a session when none exists, so the attributes written below
            // always have a session to live in.
            HttpSession session = req.getSession();
            Object authSession = session.getAttribute(SESSION_AUTH_ATRIBUTE);
            List<String> roles = null;
            // A missing id or an expired time both force a new server check, and the old id is
            // replaced rather than reused.
            if (authSession == null || !isLoginStillValid(req)) {
                if (DEBUG && authSession != null) LOGGER.info("login timeout");
                authSession = validateUser(req);
                if (authSession == null) {
                    HttpServletResponse httpResponse = (HttpServletResponse) response;
                    // With no id from the server the request ends here with a redirect, and the
                    // chain is not called.
                    httpResponse.sendRedirect(loginFailUrl);
                    return;
                }
                session.setAttribute(SESSION_AUTH_ATRIBUTE, authSession);
                // The time is stored as a boxed Long, the only type isLoginStillValid accepts.
                session.setAttribute(SESSION_AUTH_TIME_ATRIBUTE, System.currentTimeMillis());
            }
            // The wrapper gets the stored id, and roles stays null because no role lookup happens
            // here.
            chain.doFilter(new PrincipalHttpRequestWrapper((String) authSession, roles, req), response);
        } else {
            chain.doFilter(request, response);
        }
    }

    private boolean isLoginStillValid(ServletRequest request) {
        // A timeout of zero or below, which is the default when the parameter is absent, means a
        // stored login never expires.
        if (loginTimeout <= 0) {
            return true;
        }
        HttpServletRequest req = (HttpServletRequest) request;
        Object authSessionTime = req.getSession().getAttribute(SESSION_AUTH_TIME_ATRIBUTE);
        // Example: with loginTimeout 600 and a login at time t ms, the login is valid while now <
        // t + 600000. A missing or non-Long time counts as expired. The 1000L makes the product a
        // long, so large second counts do not overflow int.
        return authSessionTime instanceof Long && System.currentTimeMillis() < (loginTimeout * 1000L
                + (long) authSessionTime);
    }
    
    /* copy user-agent and cookie headers from request */
    BiConsumer<HttpURLConnection, HttpServletRequest> configurer = (con, req) -> {
        con.setRequestProperty(HEADER_USER_AGENT, req.getHeader(HEADER_USER_AGENT));
        String reqCookie = req.getHeader(HEADER_COOKIE);
        // Forwarding the browser's cookies lets the auth server see that browser's own login, and
        // the header is copied only when the request has one.
        if (reqCookie != null) con.setRequestProperty(HEADER_COOKIE, reqCookie);
    };

    /* Return user id if user is logged or null if not */
    private String validateUser(HttpServletRequest originalRequest) {
        try {
            // Connection and read failures raise IOException, which is logged and ends in a null
            // result.
            URL url = new URL(authServerUrl);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod(METHOD_GET);
            configurer.accept(con, originalRequest);
            int responseCode = con.getResponseCode();
            // follow one redirect of auth server
            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                // Only one 301 or 302 is followed, and a further redirect leaves a non-200 code
                // and so null. Location must be an absolute URL, or MalformedURLException, an
                // IOException, gives null.
                url = new URL(con.getHeaderField(HEADER_LOCATION));
                con.disconnect();
                con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod(METHOD_GET);
                configurer.accept(con, originalRequest);
                responseCode = con.getResponseCode();
            }
            if (responseCode == HttpURLConnection.HTTP_OK) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                    // The user id is the first line of a 200 body, and an empty body or empty
                    // first line yields null, which doFilter treats as a failed login.
                    String userId = reader.readLine();
                    return userId == null || userId.isEmpty() ? null : userId;
                }
            }
            // Reached only when the final code was not 200.
            con.disconnect();
            if (DEBUG) LOGGER.info("login response code:" + responseCode);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "validateUser", e);
        }
        return null;
    }

    @Override
    public void init(FilterConfig fConfig) throws ServletException {
        super.init(fConfig);
        authServerUrl = fConfig.getInitParameter("authServerUrl");
        loginFailUrl = fConfig.getInitParameter("loginFailUrl");
        String ignoreNestedAuthStr = fConfig.getInitParameter("ignoreNestedAuth");
        // With the parameter absent the flag defaults to true, and any value other than "true"
        // (ignoring case) gives false.
        ignoreNestedAuth = ignoreNestedAuthStr == null ? true : Boolean.parseBoolean(ignoreNestedAuthStr);
        bypassKey = fConfig.getInitParameter("bypassKey");
        bypassValue = fConfig.getInitParameter("bypassValue");
        String timeoutStr = fConfig.getInitParameter("loginTimeout");
        if (timeoutStr != null) {
            // A non-numeric value makes init throw NumberFormatException.
            loginTimeout = Integer.parseInt(timeoutStr);
        }
        if (DEBUG) LOGGER.info(
                MessageFormat.format("filter init authServerUrl={0}, loginFailUrl={1}", authServerUrl, loginFailUrl));
    }

}
