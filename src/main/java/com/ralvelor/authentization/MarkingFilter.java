/*
 * Filter that sets one configured attribute on every request before passing it on. A later
 * AuthLoginFilter can match that attribute against its bypassKey and bypassValue to skip login.
 * init reads the pair and must run first.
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

/*
 * sets configured attribute on request for following filters
 */
public class MarkingFilter extends BaseFilter {

    private String markKey;

    private String markValue;

    final static Logger LOGGER = Logger.getLogger(MarkingFilter.class.getName());

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // If either parameter is missing, nothing is set and the request passes unchanged.
        if (markKey != null && markValue != null) request.setAttribute(markKey, markValue);
        chain.doFilter(request, response);
    }

    @Override
    public void init(FilterConfig fConfig) throws ServletException {
        super.init(fConfig);
        markKey = fConfig.getInitParameter("markKey");
        markValue = fConfig.getInitParameter("markValue");
        if (DEBUG) LOGGER.info(MessageFormat.format("marking filter key={0} value={1}", markKey, markValue));
    }

}
