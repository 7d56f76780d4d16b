/*
 * Turns the three Sa-Token authorization failures raised during request handling into ResponseData
 * bodies instead of letting them propagate. Each handler logs the failure with the client IP, user
 * agent and URI read through ServletUtils, then fills a fresh ResponseData with a state and
 * message from ResponseStateEnum. Permission and role failures both map to FORBIDDEN, while login
 * failures map to UNAUTHORIZED and pick a message by the exception's type code. When no request is
 * bound, a handler only logs and returns null.
 */
package cn.belrilia.framework.satoken.handler;

import cn.dev33.satoken.exception.NotLoginException;
import cn.dev33.satoken.exception.NotPermissionException;
import cn.dev33.satoken.exception.NotRoleException;
import cn.belrilia.framework.core.domain.ResponseData;
import cn.belrilia.framework.core.domain.ResponseStateEnum;
import cn.belrilia.framework.core.utils.ServletUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Sa-Token异常处理
 */
@Slf4j
@Order(Ordered.LOWEST_PRECEDENCE - 1)
@RestControllerAdvice
public class SaTokenExceptionHandler {

    /**
     * 无权限
     */
    @ExceptionHandler(NotPermissionException.class)
    public ResponseData<Object> handleNotPermissionException(final NotPermissionException e, final HttpServletRequest request) {
        // With no request there is nothing to read the IP, user agent or URI from, so only the
        // exception class and message are logged, and the method returns null before any body is
        // built.
        if (Objects.isNull(request)) {
            log.warn("[SaToken] [NotPermission] [failure] [warn] [non-web] exceptionClass={} message={}",
                    e.getClass().getSimpleName(), e.getMessage());
            return null;
        } else {
            log.warn("[SaToken] [NotPermission] [failure] [warn] [web] ip={} userAgent={} requestUri={} exceptionClass={} message={}",
                    ServletUtils.getClientIP(request), ServletUtils.getUserAgent(request), ServletUtils.getRequestUri(request),
                    e.getClass().getSimpleName(), e.getMessage());
        }
        // State and message both come from FORBIDDEN, so a permission failure and a role failure
        // produce identical bodies; only the log tag tells them apart.
        final ResponseData<Object> responseData = new ResponseData<>();
        responseData.setState(ResponseStateEnum.FORBIDDEN.getValue());
        responseData.setMessage(ResponseStateEnum.FORBIDDEN.getName());
        return responseData;
    }

    /**
     * 无角色权限
     */
    @ExceptionHandler(NotRoleException.class)
    public ResponseData<Object> handleNotRoleException(final NotRoleException e, final HttpServletRequest request) {
        // Same null-request path as the permission handler: it logs without client data and
        // returns null.
        if (Objects.isNull(request)) {
            log.warn("[SaToken] [NotRole] [failure] [warn] [non-web] exceptionClass={} message={}",
                    e.getClass().getSimpleName(), e.getMessage());
            return null;
        } else {
            log.warn("[SaToken] [NotRole] [failure] [warn] [web] ip={} userAgent={} requestUri={} exceptionClass={} message={}",
                    ServletUtils.getClientIP(request), ServletUtils.getUserAgent(request), ServletUtils.getRequestUri(request),
                    e.getClass().getSimpleName(), e.getMessage());
        }
        final ResponseData<Object> responseData = new ResponseData<>();
        responseData.setState(ResponseStateEnum.FORBIDDEN.getValue());
        responseData.setMessage(ResponseStateEnum.FORBIDDEN.getName());
        return responseData;
    }

    /**
     * 未登录
     */
    @ExceptionHandler(NotLoginException.class)
    public ResponseData<Object> handleNotLoginException(final NotLoginException e, final HttpServletRequest request) {
        if (Objects.isNull(request)) {
            log.warn("[SaToken] [NotLogin] [failure] [warn] [non-web] exceptionClass={} message={}",
                    e.getClass().getSimpleName(), e.getMessage());
            return null;
        } else {
            log.warn("[SaToken] [NotLogin] [failure] [warn] [web] ip={} userAgent={} requestUri={} exceptionClass={} message={}",
                    ServletUtils.getClientIP(request), ServletUtils.getUserAgent(request), ServletUtils.getRequestUri(request),
                    e.getClass().getSimpleName(), e.getMessage());
        }
        final ResponseData<Object> responseData = new ResponseData<>();
        // The state stays UNAUTHORIZED for every login failure; only the message chosen below
        // varies with the type code.
        responseData.setState(ResponseStateEnum.UNAUTHORIZED.getValue());
        // NotLoginException's type is compared to its codes NOT_TOKEN ("-1") to NO_PREFIX ("-7"),
        // so a type value outside that set falls through to the generic unauthorized
        // message.
        final String code = e.getType();
        // Each check calls equals on the constant with the type as its argument, so a null type
        // matches no branch and reaches the final else. For example, a TOKEN_TIMEOUT type yields
        // state UNAUTHORIZED with the TOKEN_EXPIRED message.
        if (NotLoginException.NOT_TOKEN.equals(code)) {
            responseData.setMessage(ResponseStateEnum.UNAUTHENTICATED.getName());
        } else if (NotLoginException.INVALID_TOKEN.equals(code)) {
            responseData.setMessage(ResponseStateEnum.INVALID_TOKEN.getName());
        } else if (NotLoginException.TOKEN_TIMEOUT.equals(code)) {
            responseData.setMessage(ResponseStateEnum.TOKEN_EXPIRED.getName());
        } else if (NotLoginException.BE_REPLACED.equals(code)) {
            // BE_REPLACED and KICK_OUT both set the CONCURRENT_LOGIN message, so a client cannot
            // tell them apart from the body.
            responseData.setMessage(ResponseStateEnum.CONCURRENT_LOGIN.getName());
        } else if (NotLoginException.KICK_OUT.equals(code)) {
            responseData.setMessage(ResponseStateEnum.CONCURRENT_LOGIN.getName());
        } else if (NotLoginException.TOKEN_FREEZE.equals(code)) {
            responseData.setMessage(ResponseStateEnum.ACCOUNT_EXPIRED.getName());
        } else if (NotLoginException.NO_PREFIX.equals(code)) {
            // NO_PREFIX gets the same UNAUTHORIZED message as the else branch, so listing it
            // separately does not change the result.
            responseData.setMessage(ResponseStateEnum.UNAUTHORIZED.getName());
        } else {
            responseData.setMessage(ResponseStateEnum.UNAUTHORIZED.getName());
        }
        return responseData;
    }

}
