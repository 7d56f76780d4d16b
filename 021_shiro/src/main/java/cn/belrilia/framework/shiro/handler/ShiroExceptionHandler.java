/*
 * Turns Shiro authentication and authorization exceptions into ResponseData bodies that carry a
 * ResponseStateEnum state and a message. Every handler follows the same path. With no
 * HttpServletRequest it logs the exception class and message and returns null. Otherwise it also
 * logs the client IP, user agent and request URI, then fills a new ResponseData. Within this
 * advice, Spring picks the handler whose declared type is the nearest supertype of the thrown
 * exception, so the AuthenticationException and AuthorizationException handlers only see subtypes
 * that lack their own handler. The order one step above lowest precedence puts this advice ahead
 * of advices left at the default order.
 */
package cn.belrilia.framework.shiro.handler;

import cn.belrilia.framework.core.domain.ResponseData;
import cn.belrilia.framework.core.domain.ResponseStateEnum;
import cn.belrilia.framework.core.utils.ServletUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.ConcurrentAccessException;
import org.apache.shiro.authc.CredentialsException;
import org.apache.shiro.authc.DisabledAccountException;
import org.apache.shiro.authc.ExcessiveAttemptsException;
import org.apache.shiro.authc.ExpiredCredentialsException;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.LockedAccountException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.UnauthenticatedException;
import org.apache.shiro.authz.UnauthorizedException;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * <p>Title: ShiroExceptionHandler
 * <p>Description: Shiro异常处理器
 */
@Slf4j
@Order(Ordered.LOWEST_PRECEDENCE - 1)
@RestControllerAdvice
public class ShiroExceptionHandler {

    /**
     * <p>Title: handleConcurrentAccessException
     * <p>Description: Shiro ConcurrentAccessException 方法处理实现
     *
     * @param e       异常
     * @param request 请求
     * @return ResponseData
     */
    @ExceptionHandler(value = ConcurrentAccessException.class)
    public ResponseData<Object> handleConcurrentAccessException(final ConcurrentAccessException e, HttpServletRequest request) {
        // 非web情况下获取不到HttpServletRequest
        if (Objects.isNull(request)) {
            // With no request there is no IP, user agent or URI to read, so only the exception
            // class and message are logged.
            log.warn("[Shiro] [ConcurrentAccess] [failure] [warn] [non-web] exceptionClass={} message={}", e.getClass().getSimpleName(), e.getMessage());
            // Returns null instead of a ResponseData, so no state or message is built on this
            // branch; every handler in this class does the same.
            return null;
        }

        // 获取请求信息
        log.warn("[Shiro] [ConcurrentAccess] [failure] [warn] [web] ip={} userAgent={} requestUri={} exceptionClass={} message={}",
                ServletUtils.getClientIP(request), ServletUtils.getUserAgent(request), ServletUtils.getRequestUri(request),
                e.getClass().getSimpleName(), e.getMessage());

        // Shiro's ConcurrentAccessException is an AccountException, and AccountException has no
        // handler here. This method is what keeps it from falling through to
        // handleAuthenticationException and its UNAUTHORIZED state.
        ResponseData<Object> responseData = new ResponseData<>();
        // Only state and message are set. The message is always the enum name, so any text in the
        // exception reaches the log but never the client.
        responseData.setState(ResponseStateEnum.CONCURRENT_LOGIN.getValue());
        responseData.setMessage(ResponseStateEnum.CONCURRENT_LOGIN.getName());

        return responseData;
    }

    /**
     * <p>Title: handleExpiredCredentialsException
     * <p>Description: Shiro ExpiredCredentialsException 方法处理实现
     *
     * @param e       异常
     * @param request 请求
     * @return ResponseData
     */
    @ExceptionHandler(value = ExpiredCredentialsException.class)
    public ResponseData<Object> handleExpiredCredentialsException(final ExpiredCredentialsException e, HttpServletRequest request) {
        // 非web情况下获取不到HttpServletRequest
        if (Objects.isNull(request)) {
            // ExpiredCredentialsException is a CredentialsException, but this narrower handler
            // wins. Expired credentials get CREDENTIALS_EXPIRED, not the USERNAME_OR_PASSWORD_ERROR
            // state used by handleCredentialsException.
            log.warn("[Shiro] [ExpiredCredentials] [failure] [warn] [non-web] exceptionClass={} message={}", e.getClass().getSimpleName(), e.getMessage());
            return null;
        }

        // 获取请求信息
        log.warn("[Shiro] [ExpiredCredentials] [failure] [warn] [web] ip={} userAgent={} requestUri={} exceptionClass={} message={}",
                ServletUtils.getClientIP(request), ServletUtils.getUserAgent(request), ServletUtils.getRequestUri(request),
                e.getClass().getSimpleName(), e.getMessage());

        // Reached only on the web branch after logging. A new ResponseData is made on each call,
        // so handlers share no state between requests.
        ResponseData<Object> responseData = new ResponseData<>();
        responseData.setState(ResponseStateEnum.CREDENTIALS_EXPIRED.getValue());
        // The message is the enum name rather than the exception text, so two expired-credential
        // failures with different messages give identical bodies.
        responseData.setMessage(ResponseStateEnum.CREDENTIALS_EXPIRED.getName());

        return responseData;
    }

    /**
     * <p>Title: handleCredentialsException
     * <p>Description: Shiro CredentialsException 方法处理实现
     *
     * @param e       异常
     * @param request 请求
     * @return ResponseData
     */
    @ExceptionHandler(value = CredentialsException.class)
    public ResponseData<Object> handleCredentialsException(final CredentialsException e, HttpServletRequest request) {
        // 非web情况下获取不到HttpServletRequest
        if (Objects.isNull(request)) {
            log.warn("[Shiro] [Credentials] [failure] [warn] [non-web] exceptionClass={} message={}", e.getClass().getSimpleName(), e.getMessage());
            // The same null return applies to every CredentialsException subtype that reaches this
            // method outside a web request.
            return null;
        }

        // 获取请求信息
        log.warn("[Shiro] [Credentials] [failure] [warn] [web] ip={} userAgent={} requestUri={} exceptionClass={} message={}",
                ServletUtils.getClientIP(request), ServletUtils.getUserAgent(request), ServletUtils.getRequestUri(request),
                e.getClass().getSimpleName(), e.getMessage());

        // This handler catches CredentialsException subtypes that have no narrower handler of
        // their own. It reports a credentials error, as IncorrectCredentialsException does.
        ResponseData<Object> responseData = new ResponseData<>();
        // This is the same state and enum name used by handleIncorrectCredentialsException and
        // handleUnknownAccountException, so all three produce identical bodies.
        responseData.setState(ResponseStateEnum.USERNAME_OR_PASSWORD_ERROR.getValue());
        responseData.setMessage(ResponseStateEnum.USERNAME_OR_PASSWORD_ERROR.getName());

        return responseData;
    }

    /**
     * <p>Title: handleIncorrectCredentialsException
     * <p>Description: Shiro IncorrectCredentialsException 方法处理实现
     *
     * @param e       异常
     * @param request 请求
     * @return ResponseData
     */
    @ExceptionHandler(value = IncorrectCredentialsException.class)
    public ResponseData<Object> handleIncorrectCredentialsException(final IncorrectCredentialsException e, HttpServletRequest request) {
        // 非web情况下获取不到HttpServletRequest
        if (Objects.isNull(request)) {
            log.warn("[Shiro] [IncorrectCredentials] [failure] [warn] [non-web] exceptionClass={} message={}", e.getClass().getSimpleName(), e.getMessage());
            return null;
        }

        // 获取请求信息
        log.warn("[Shiro] [IncorrectCredentials] [failure] [warn] [web] ip={} userAgent={} requestUri={} exceptionClass={} message={}",
                ServletUtils.getClientIP(request), ServletUtils.getUserAgent(request), ServletUtils.getRequestUri(request),
                e.getClass().getSimpleName(), e.getMessage());

        // An IncorrectCredentialsException would also match handleCredentialsException. Because
        // that method sends USERNAME_OR_PASSWORD_ERROR too, the body is the same either way; only
        // the log tag differs.
        ResponseData<Object> responseData = new ResponseData<>();
        responseData.setState(ResponseStateEnum.USERNAME_OR_PASSWORD_ERROR.getValue());
        responseData.setMessage(ResponseStateEnum.USERNAME_OR_PASSWORD_ERROR.getName());

        return responseData;
    }

    /**
     * <p>Title: handleLockedAccountException
     * <p>Description: Shiro LockedAccountException 方法处理实现
     *
     * @param e       异常
     * @param request 请求
     * @return ResponseData
     */
    @ExceptionHandler(value = LockedAccountException.class)
    public ResponseData<Object> handleLockedAccountException(final LockedAccountException e, HttpServletRequest request) {
        // 非web情况下获取不到HttpServletRequest
        if (Objects.isNull(request)) {
            log.warn("[Shiro] [LockedAccount] [failure] [warn] [non-web] exceptionClass={} message={}", e.getClass().getSimpleName(), e.getMessage());
            return null;
        }

        // 获取请求信息
        log.warn("[Shiro] [LockedAccount] [failure] [warn] [web] ip={} userAgent={} requestUri={} exceptionClass={} message={}",
                ServletUtils.getClientIP(request), ServletUtils.getUserAgent(request), ServletUtils.getRequestUri(request),
                e.getClass().getSimpleName(), e.getMessage());

        // In Shiro, LockedAccountException extends DisabledAccountException, and the nearer match
        // wins. A locked account therefore gets ACCOUNT_LOCKED here instead of ACCOUNT_DISABLED
        // from handleDisabledAccountException.
        ResponseData<Object> responseData = new ResponseData<>();
        responseData.setState(ResponseStateEnum.ACCOUNT_LOCKED.getValue());
        // Unlike most handlers here, this one prefers the exception's own text. An exception built
        // with no message gets the ACCOUNT_LOCKED name, while one built with text sends that text
        // to the client unchanged.
        responseData.setMessage(Objects.nonNull(e.getMessage()) ? e.getMessage() : ResponseStateEnum.ACCOUNT_LOCKED.getName());

        return responseData;
    }

    /**
     * <p>Title: handleDisabledAccountException
     * <p>Description: Shiro DisabledAccountException 方法处理实现
     *
     * @param e       异常
     * @param request 请求
     * @return ResponseData
     */
    @ExceptionHandler(value = DisabledAccountException.class)
    public ResponseData<Object> handleDisabledAccountException(final DisabledAccountException e, HttpServletRequest request) {
        // 非web情况下获取不到HttpServletRequest
        if (Objects.isNull(request)) {
            log.warn("[Shiro] [DisabledAccount] [failure] [warn] [non-web] exceptionClass={} message={}", e.getClass().getSimpleName(), e.getMessage());
            return null;
        }

        // 获取请求信息
        log.warn("[Shiro] [DisabledAccount] [failure] [warn] [web] ip={} userAgent={} requestUri={} exceptionClass={} message={}",
                ServletUtils.getClientIP(request), ServletUtils.getUserAgent(request), ServletUtils.getRequestUri(request),
                e.getClass().getSimpleName(), e.getMessage());

        // Catches DisabledAccountException itself and any subtype other than
        // LockedAccountException, which has its own handler above.
        ResponseData<Object> responseData = new ResponseData<>();
        responseData.setState(ResponseStateEnum.ACCOUNT_DISABLED.getValue());
        // The message is always the enum name here, even though the handler for its
        // LockedAccountException subtype forwards the exception text.
        responseData.setMessage(ResponseStateEnum.ACCOUNT_DISABLED.getName());

        return responseData;
    }

    /**
     * <p>Title: handleExcessiveAttemptsException
     * <p>Description: Shiro ExcessiveAttemptsException 方法处理实现
     *
     * @param e       异常
     * @param request 请求
     * @return ResponseData
     */
    @ExceptionHandler(value = ExcessiveAttemptsException.class)
    public ResponseData<Object> handleExcessiveAttemptsException(final ExcessiveAttemptsException e, HttpServletRequest request) {
        // 非web情况下获取不到HttpServletRequest
        if (Objects.isNull(request)) {
            log.warn("[Shiro] [ExcessiveAttempts] [failure] [warn] [non-web] exceptionClass={} message={}", e.getClass().getSimpleName(), e.getMessage());
            return null;
        }

        // 获取请求信息
        log.warn("[Shiro] [ExcessiveAttempts] [failure] [warn] [web] ip={} userAgent={} requestUri={} exceptionClass={} message={}",
                ServletUtils.getClientIP(request), ServletUtils.getUserAgent(request), ServletUtils.getRequestUri(request),
                e.getClass().getSimpleName(), e.getMessage());

        // ExcessiveAttemptsException is an AccountException. Without this method it would reach
        // handleAuthenticationException and come back as UNAUTHORIZED.
        ResponseData<Object> responseData = new ResponseData<>();
        responseData.setState(ResponseStateEnum.EXCESSIVE_ATTEMPTS.getValue());
        // Uses the same fallback as handleLockedAccountException: the exception text if it is
        // non-null, otherwise the EXCESSIVE_ATTEMPTS name.
        responseData.setMessage(Objects.nonNull(e.getMessage()) ? e.getMessage() : ResponseStateEnum.EXCESSIVE_ATTEMPTS.getName());

        return responseData;
    }

    /**
     * <p>Title: handleUnknownAccountException
     * <p>Description: Shiro UnknownAccountException 方法处理实现
     *
     * @param e       异常
     * @param request 请求
     * @return ResponseData
     */
    @ExceptionHandler(value = UnknownAccountException.class)
    public ResponseData<Object> handleUnknownAccountException(final UnknownAccountException e, HttpServletRequest request) {
        // 非web情况下获取不到HttpServletRequest
        if (Objects.isNull(request)) {
            log.warn("[Shiro] [UnknownAccount] [failure] [warn] [non-web] exceptionClass={} message={}", e.getClass().getSimpleName(), e.getMessage());
            return null;
        }

        // 获取请求信息
        log.warn("[Shiro] [UnknownAccount] [failure] [warn] [web] ip={} userAgent={} requestUri={} exceptionClass={} message={}",
                ServletUtils.getClientIP(request), ServletUtils.getUserAgent(request), ServletUtils.getRequestUri(request),
                e.getClass().getSimpleName(), e.getMessage());

        // An unknown account produces the same state and message as a wrong password, so the body
        // alone does not show whether the username exists.
        ResponseData<Object> responseData = new ResponseData<>();
        responseData.setState(ResponseStateEnum.USERNAME_OR_PASSWORD_ERROR.getValue());
        responseData.setMessage(ResponseStateEnum.USERNAME_OR_PASSWORD_ERROR.getName());

        return responseData;
    }

    /**
     * <p>Title: handleAuthenticationException
     * <p>Description: Shiro AuthenticationException 方法处理实现
     *
     * @param e       异常
     * @param request 请求
     * @return ResponseData
     */
    @ExceptionHandler(value = AuthenticationException.class)
    public ResponseData<Object> handleAuthenticationException(final AuthenticationException e, HttpServletRequest request) {
        // 非web情况下获取不到HttpServletRequest
        if (Objects.isNull(request)) {
            log.warn("[Shiro] [Authentication] [failure] [warn] [non-web] exceptionClass={} message={}", e.getClass().getSimpleName(), e.getMessage());
            return null;
        }

        // 获取请求信息
        log.warn("[Shiro] [Authentication] [failure] [warn] [web] ip={} userAgent={} requestUri={} exceptionClass={} message={}",
                ServletUtils.getClientIP(request), ServletUtils.getUserAgent(request), ServletUtils.getRequestUri(request),
                e.getClass().getSimpleName(), e.getMessage());

        // Catch-all for AuthenticationException and any subtype without a nearer handler, such as
        // an AccountException subtype not listed above.
        ResponseData<Object> responseData = new ResponseData<>();
        // Authentication failures that reach this method map to UNAUTHORIZED. Unauthenticated
        // access checks instead get UNAUTHENTICATED from handleUnauthenticatedException, because
        // that exception belongs to the authorization family.
        responseData.setState(ResponseStateEnum.UNAUTHORIZED.getValue());
        // For example, a bare new AuthenticationException() has a null message and gets the
        // UNAUTHORIZED name. Any non-null message is passed through as is.
        responseData.setMessage(Objects.nonNull(e.getMessage()) ? e.getMessage() : ResponseStateEnum.UNAUTHORIZED.getName());

        return responseData;
    }

    /**
     * <p>Title: handleUnauthenticatedException
     * <p>Description: Shiro UnauthenticatedException 方法处理实现
     *
     * @param e       异常
     * @param request 请求
     * @return ResponseData
     */
    @ExceptionHandler(value = UnauthenticatedException.class)
    public ResponseData<Object> handleUnauthenticatedException(final UnauthenticatedException e, HttpServletRequest request) {
        // 非web情况下获取不到HttpServletRequest
        if (Objects.isNull(request)) {
            log.warn("[Shiro] [Unauthenticated] [failure] [warn] [non-web] exceptionClass={} message={}", e.getClass().getSimpleName(), e.getMessage());
            return null;
        }

        // 获取请求信息
        log.warn("[Shiro] [Unauthenticated] [failure] [warn] [web] ip={} userAgent={} requestUri={} exceptionClass={} message={}",
                ServletUtils.getClientIP(request), ServletUtils.getUserAgent(request), ServletUtils.getRequestUri(request),
                e.getClass().getSimpleName(), e.getMessage());

        // In Shiro, UnauthenticatedException is an AuthorizationException. This nearer handler
        // keeps it from handleAuthorizationException and its FORBIDDEN state.
        ResponseData<Object> responseData = new ResponseData<>();
        responseData.setState(ResponseStateEnum.UNAUTHENTICATED.getValue());
        // Always the enum name; the exception text appears only in the log.
        responseData.setMessage(ResponseStateEnum.UNAUTHENTICATED.getName());

        return responseData;
    }

    /**
     * <p>Title: handleUnauthorizedException
     * <p>Description: Shiro UnauthorizedException 方法处理实现
     *
     * @param e       异常
     * @param request 请求
     * @return ResponseData
     */
    @ExceptionHandler(value = UnauthorizedException.class)
    public ResponseData<Object> handleUnauthorizedException(final UnauthorizedException e, HttpServletRequest request) {
        // 非web情况下获取不到HttpServletRequest
        if (Objects.isNull(request)) {
            log.warn("[Shiro] [Unauthorized] [failure] [warn] [non-web] exceptionClass={} message={}", e.getClass().getSimpleName(), e.getMessage());
            return null;
        }

        // 获取请求信息
        log.warn("[Shiro] [Unauthorized] [failure] [warn] [web] ip={} userAgent={} requestUri={} exceptionClass={} message={}",
                ServletUtils.getClientIP(request), ServletUtils.getUserAgent(request), ServletUtils.getRequestUri(request),
                e.getClass().getSimpleName(), e.getMessage());
        // UnauthorizedException is also an AuthorizationException, and both paths end in
        // FORBIDDEN. This handler always sends the enum name, while handleAuthorizationException
        // forwards a non-null exception message.
        ResponseData<Object> responseData = new ResponseData<>();
        responseData.setState(ResponseStateEnum.FORBIDDEN.getValue());
        responseData.setMessage(ResponseStateEnum.FORBIDDEN.getName());

        return responseData;
    }

    /**
     * <p>Title: handleAuthorizationException
     * <p>Description: Shiro AuthorizationException 方法处理实现
     *
     * @param e       异常
     * @param request 请求
     * @return ResponseData
     */
    @ExceptionHandler(value = AuthorizationException.class)
    public ResponseData<Object> handleAuthorizationException(final AuthorizationException e, HttpServletRequest request) {
        // 非web情况下获取不到HttpServletRequest
        if (Objects.isNull(request)) {
            log.warn("[Shiro] [Authorization] [failure] [warn] [non-web] exceptionClass={} message={}", e.getClass().getSimpleName(), e.getMessage());
            return null;
        }

        // 获取请求信息
        log.warn("[Shiro] [Authorization] [failure] [warn] [web] ip={} userAgent={} requestUri={} exceptionClass={} message={}",
                ServletUtils.getClientIP(request), ServletUtils.getUserAgent(request), ServletUtils.getRequestUri(request),
                e.getClass().getSimpleName(), e.getMessage());

        // Receives AuthorizationException itself and any subtype other than
        // UnauthenticatedException and UnauthorizedException.
        ResponseData<Object> responseData = new ResponseData<>();
        responseData.setState(ResponseStateEnum.FORBIDDEN.getValue());
        // Follows the same pattern as the other fallbacks: a non-null exception message wins,
        // otherwise the FORBIDDEN name is used.
        responseData.setMessage(Objects.nonNull(e.getMessage()) ? e.getMessage() : ResponseStateEnum.FORBIDDEN.getName());

        // In every handler the request is read only for logging. The returned body never contains
        // the IP, user agent or URI.
        return responseData;
    }

}
