/*
 * Sets a per-thread masking flag for each HTTP request, runs the rest of the chain, then always
 * removes the flag. DesensitizationHandle reads that flag while Jackson writes, so JSON serialized
 * on this thread during the chain sees the decision made here.
 */
package cn.belrilia.framework.sensitive.filter;

import cn.belrilia.framework.core.utils.SpringUtils;
import cn.belrilia.framework.core.utils.StringUtils;
import cn.belrilia.framework.sensitive.config.properties.SensitiveProperties;
import cn.belrilia.framework.sensitive.handle.DesensitizationHandle;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

/**
 * http 入口处的过滤器，用来设置请求数据脱敏的内容
 */
public class SensitiveFilter implements Filter {
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest servletRequest = (HttpServletRequest) request;
        try {
            SensitiveProperties properties = SpringUtils.getBean(SensitiveProperties.class);
            // With front-end control on, a blank or missing X-Desensitize header, or "true" in any
            // letter case, turns masking on, and any other value such as "false" or "0" turns it
            // off. When front-end control is null or false, every request is masked.
            if (Boolean.TRUE.equals(properties.getFrontEndControl())) {
                String header = servletRequest.getHeader("X-Desensitize");
                DesensitizationHandle.setEnabled(StringUtils.isBlank(header) || "true".equalsIgnoreCase(header));
            } else {
                DesensitizationHandle.setEnabled(true);
            }

            chain.doFilter(request, response);
        } catch (Exception e) {
            // Any failure from the chain, including checked IOException and ServletException,
            // reaches the caller wrapped in this unchecked exception.
            throw new RuntimeException("desensitization error", e);
        } finally {
            // Servlet threads are pooled, so without this removal a later request on the same
            // thread could inherit this request's setting.
            DesensitizationHandle.clearEnabled();
        }
    }

    @Override
    public void destroy() {
    }
}
