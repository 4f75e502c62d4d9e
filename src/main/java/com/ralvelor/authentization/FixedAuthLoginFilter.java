/*
 * Filter that attaches a principal carrying a configured fixed user name to HTTP requests, with no
 * server check. Requests already wrapped, requests holding a principal while ignoreNestedAuth is
 * on, and non-HTTP requests pass unchanged. init reads the name and the flag.
 */
package com.ralvelor.authentization;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.logging.Logger;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/*
 * passes request on with principal of configured user name
 */
public class FixedAuthLoginFilter extends BaseFilter {

    /* user name to insert into principal */
    private String login;

    /* ignore attribute and continue if auth attribute inserted by previous filter */
    private boolean ignoreNestedAuth;

    final static Logger LOGGER = Logger.getLogger(MarkingFilter.class.getName());

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        if (request instanceof PrincipalHttpRequestWrapper) {
            chain.doFilter(request, response);
        } else if (request instanceof HttpServletRequest) {
            HttpServletRequest req = (HttpServletRequest) request;
            // ignoreNestedAuth defaults to true as in AuthLoginFilter, so an existing principal is
            // kept unless the parameter is set to a value other than "true".
            if (ignoreNestedAuth && req.getUserPrincipal() != null) {
                chain.doFilter(request, response);
                return;
            }
            // The wrapper gets null roles.
            chain.doFilter(new PrincipalHttpRequestWrapper(getUserName(), null, req), response);
        } else {
            chain.doFilter(request, response);
        }
    }

    private String getUserName() {
        // Without a "login" init parameter the name falls back to "demouser".
        return login == null ? "demouser" : login;
    }

    @Override
    public void init(FilterConfig fConfig) throws ServletException {
        super.init(fConfig);
        login = fConfig.getInitParameter("login");
        String ignoreNestedAuthStr = fConfig.getInitParameter("ignoreNestedAuth");
        ignoreNestedAuth = ignoreNestedAuthStr == null ? true : Boolean.parseBoolean(ignoreNestedAuthStr);
        if (DEBUG) LOGGER.info(MessageFormat.format("filter init login={0}", login));
    }

}
