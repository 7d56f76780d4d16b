/*
 * Extends hutool's Jakarta servlet helpers with lookups for the current request and for a
 * request's User-Agent header and URI.
 */
package cn.belrilia.framework.core.utils;

import cn.hutool.extra.servlet.JakartaServletUtil;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 客户端工具类
 */
public class ServletUtils extends JakartaServletUtil {

    /**
     * 当前请求，不在请求线程中时为 null
     */
    public static HttpServletRequest getRequest() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        // RequestContextHolder is bound to the current thread. Off a request thread, or with
        // attributes that are not servlet-based, this yields null, so callers must check.
        return attributes instanceof ServletRequestAttributes servletAttributes ? servletAttributes.getRequest() : null;
    }

    /**
     * 请求的 User-Agent
     */
    public static String getUserAgent(HttpServletRequest request) {
        // getHeader gives null when the client sent no User-Agent.
        return request.getHeader("User-Agent");
    }

    /**
     * 请求地址
     */
    public static String getRequestUri(HttpServletRequest request) {
        return request.getRequestURI();
    }
}
