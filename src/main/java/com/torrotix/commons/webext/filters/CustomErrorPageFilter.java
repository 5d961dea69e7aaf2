/*
 * Wraps the rest of the chain so that failures end on a configured page instead of propagating.
 * init must run before doFilter, since the forward target is the page it reads; Validate rejects a
 * missing or empty exceptionPage parameter with IllegalArgumentException, so the filter fails to
 * start.
 */
package com.torrotix.commons.webext.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.commons.lang.Validate;

/**
 * This filter catches the exception, saves it in the request and forwards
 * to the exception jsp with the exception in the request.
 */
public class CustomErrorPageFilter implements Filter {

    private String exceptionPage = null;

    public void init(FilterConfig config) throws ServletException {
        exceptionPage = config.getInitParameter("exceptionPage");
        Validate.notEmpty(exceptionPage, "Exception Page can not be empty");
    }

    public void destroy() {
        // do nothing
    }

    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain filterChain) throws IOException, ServletException {
        Throwable cause;

        try {
            filterChain.doFilter(request, response);
        } 
        catch (RuntimeException e) {
            cause = e;
            request.setAttribute("exception", cause);
            request.getRequestDispatcher(exceptionPage).forward(request, response);
        } 
        catch (ServletException e){
            // A ServletException is unwrapped one level to its cause when it has one, so the page
            // sees the exception that the wrapper carries; an IOException is not caught and still
            // propagates to the container.
            cause = e.getCause() != null ? e.getCause() : e;
            request.setAttribute("exception", cause);
            request.getRequestDispatcher(exceptionPage).forward(request, response);                
        }
    }
}
