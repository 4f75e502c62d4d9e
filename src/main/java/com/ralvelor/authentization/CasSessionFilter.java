/*
 * Filter that reads a sign-on cookie and, unless that cookie shows a logged-in user, removes the
 * user id AuthLoginFilter keeps in the session, so a later AuthLoginFilter must ask the auth
 * server again. The cookie value is split at dots, and its first part is Base64-decoded and
 * searched with the configured regex. The request then always continues down the chain. init must
 * run before doFilter because it compiles the pattern.
 */
package com.ralvelor.authentization;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/*
 * Filter for login handling of user to CAS server
 */
public class CasSessionFilter extends BaseFilter {

    private static final String CAS_COOKIE_SEPARATOR = "\\."; // quoted for regex pattern

    /* name of cookie for SSO token */
    private String cookieName = "session";

    /* regex to find login session */
    private String casRegex = "\"CAS_USERNAME\"";

    /* compiled regex to find login session */
    private Pattern casUserNamePattern;

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException {
        boolean logged = false;
        if (request instanceof HttpServletRequest) {
            HttpServletRequest httpRequest = (HttpServletRequest) request;
            Cookie[] cookies = httpRequest.getCookies();
            if (cookies != null) {
                for (Cookie cookie : cookies) {
                    // Every cookie with the configured name is checked, and the last one found
                    // decides logged.
                    if (cookieName.equals(cookie.getName())) {
                        String session = cookie.getValue();
                        if (session != null) {
                            // Example: "abc.def.ghi" gives parts[0] = "abc", and split takes a
                            // regex, which is why the separator escapes the dot.
                            String[] parts = session.split(CAS_COOKIE_SEPARATOR);
                            if (parts.length > 0) {
                                byte[] decoded = Base64.decode(parts[0]);
                                // A first part that is not valid Base64 decodes to null and counts
                                // as not logged in.
                                if (decoded != null) {
                                    String jsonData = new String(decoded);
                                    Matcher m = casUserNamePattern.matcher(jsonData);
                                    // find() matches anywhere in the decoded text, so the default
                                    // pattern only needs the quoted key to appear.
                                    logged = m.find();
                                }
                            }
                        }
                    }
                }
            }
            if (!logged) {
                // getSession(false) avoids creating a session just to clear it. Only the id is
                // removed, and AuthLoginFilter revalidates whenever the id is missing.
                HttpSession session = httpRequest.getSession(false);
                if (session != null) session.removeAttribute(SESSION_AUTH_ATRIBUTE);
            }
        }
        chain.doFilter(request, response);
    }

    @Override
    public void init(FilterConfig fConfig) throws ServletException {
        super.init(fConfig);
        String cookNameLoc = fConfig.getInitParameter("cookieName");
        // The defaults are kept when the init parameters are absent.
        cookieName = cookNameLoc != null ? cookNameLoc : cookieName;
        String regexLoc = fConfig.getInitParameter("casRegex");
        if (regexLoc != null) casRegex = regexLoc;
        casUserNamePattern = Pattern.compile(casRegex);
    }
}
