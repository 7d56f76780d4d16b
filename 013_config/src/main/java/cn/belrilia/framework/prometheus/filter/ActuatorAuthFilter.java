/*
 * Servlet filter that guards only the management port with HTTP Basic; requests arriving on any
 * other local port go down the chain untouched. On the management port the Authorization header is
 * decoded and compared byte for byte with username:password. On a mismatch the chain is never
 * called, and the response ends as a 401 carrying a Basic challenge.
 */
package cn.belrilia.framework.prometheus.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Actuator 鉴权过滤器：到达管理端口的请求须携带与 management.username / management.password 一致的
 * HTTP Basic 凭据，否则返回 401；其他端口的请求直接放行
 */
@Slf4j
@RequiredArgsConstructor
public class ActuatorAuthFilter extends HttpFilter {

    private static final String BASIC = "Basic ";

    private final int managementPort;
    private final String username;
    private final String password;

    @Override
    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // The port is tested first, so ordinary application traffic never has its header parsed.
        if (request.getLocalPort() != managementPort || authorized(request.getHeader("Authorization"))) {
            chain.doFilter(request, response);
            return;
        }
        log.warn("[Actuator] [Auth] [failure] [warn] [web] uri={} remote={}", request.getRequestURI(), request.getRemoteAddr());
        response.setHeader("WWW-Authenticate", "Basic realm=\"actuator\"");
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    }

    private boolean authorized(String header) {
        // The scheme name is matched without regard to case, so both "Basic dXM6cHc=" and "basic
        // dXM6cHc=" go on to decoding.
        if (header == null || !header.regionMatches(true, 0, BASIC, 0, BASIC.length())) {
            return false;
        }
        byte[] given;
        try {
            // Malformed Base64 makes decode throw, and that is answered with a 401 here rather
            // than escaping as a server error.
            given = Base64.getDecoder().decode(header.substring(BASIC.length()).trim());
        } catch (IllegalArgumentException e) {
            return false;
        }
        // MessageDigest.isEqual checks the whole arrays instead of stopping at the first differing
        // byte; the expected side is UTF-8, so a client must encode non-ASCII credentials the same
        // way.
        return MessageDigest.isEqual(given, (username + ":" + password).getBytes(StandardCharsets.UTF_8));
    }
}
