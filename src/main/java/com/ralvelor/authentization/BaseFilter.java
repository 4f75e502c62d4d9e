/*
 * Base for this package's filters. It holds the shared header names, the GET method and the two
 * session keys that AuthLoginFilter writes and CasSessionFilter clears. Its init reads the debug
 * flag, and subclasses call it first through super.init.
 */
package com.ralvelor.authentization;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

/*
 * Base of filters for login handling of user to CAS server
 */
public abstract class BaseFilter implements Filter {

    public static final String HEADER_LOCATION = "Location";

    public static final String HEADER_COOKIE = "Cookie";

    public static final String HEADER_USER_AGENT = "User-Agent";

    /**
     * Both keys come from AuthLoginFilter's class name, so every filter here reads and writes the
     * same session entries.
     */
    public static final String SESSION_AUTH_ATRIBUTE = AuthLoginFilter.class.getCanonicalName() + ".auth";

    public static final String SESSION_AUTH_TIME_ATRIBUTE = AuthLoginFilter.class.getCanonicalName() + ".authtime";

    public static final String METHOD_GET = "GET";

    public boolean DEBUG = false;

    public void init(FilterConfig fConfig) throws ServletException {
        // An absent or non-"true" value leaves debug logging off.
        DEBUG = Boolean.parseBoolean(fConfig.getInitParameter("debug"));
    }

    public void destroy() {
        // not used
    }

}
