/*
 * Wraps a servlet request so that its principal, remote user and role checks answer from the given
 * name and role list instead of from the container; every other call goes to the wrapped request.
 */
package com.ralvelor.authentization;

import java.security.Principal;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/*
 * request with principal of given user and roles
 */
public class PrincipalHttpRequestWrapper extends HttpServletRequestWrapper {

    private final String user;

    /* roles of user - may be null */
    private final List<String> roles;

    public PrincipalHttpRequestWrapper(String user, List<String> roles, HttpServletRequest request) {
        super(request);
        this.user = user;
        this.roles = roles;
    }

    @Override
    public Principal getUserPrincipal() {
        // Each call builds a new Principal whose getName gives the stored user.
        return () -> user;
    }

    @Override
    public String getRemoteUser() {
        return user;
    }

    @Override
    public boolean isUserInRole(String role) {
        // A null role list makes every role check false.
        return roles != null && roles.contains(role);
    }

}
