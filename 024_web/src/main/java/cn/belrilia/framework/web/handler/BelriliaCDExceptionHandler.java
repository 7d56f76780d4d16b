/*
 * Turns HealthException thrown from controllers into a ResponseData body for REST responses. It
 * logs the client IP, user agent and URI. It then takes the response state from the exception's
 * ErrorEnum: a missing enum or the default error becomes the generic fail state, and any other
 * code is passed through as the state. The exception message fills both the message and result
 * fields.
 */
package cn.belrilia.framework.web.handler;

import cn.belrilia.framework.core.domain.ResponseData;
import cn.belrilia.framework.core.domain.ResponseStateEnum;
import cn.belrilia.framework.core.utils.ServletUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Objects;

import javax.cn.smarthse.modules.health.exception.ErrorEnum;
import javax.cn.smarthse.modules.health.exception.HealthException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@Slf4j
@Order(Ordered.LOWEST_PRECEDENCE - 1)
@RestControllerAdvice
public class BelriliaCDExceptionHandler {

    @ExceptionHandler(value = HealthException.class)
    public ResponseData<Object> dealException(HealthException e, HttpServletRequest request) {

        if (Objects.nonNull(request)) {
            log.warn("[Business] [HealthException] [failure] [warn] [web] ip={} userAgent={} requestUri={} exceptionClass={} message={}",
                    ServletUtils.getClientIP(request),
                    ServletUtils.getUserAgent(request),
                    ServletUtils.getRequestUri(request),
                    e.getClass().getSimpleName(),
                    e.getMessage());

            ResponseData<Object> responseData = new ResponseData<>();
            ErrorEnum errorEnum = e.getError();
            if (Objects.isNull(errorEnum)) {
                responseData.setState(ResponseStateEnum.fail.getValue());
            } else {
                Integer code = errorEnum.getCode();
                // For example, an exception built with ErrorEnum.defaultError yields the fail
                // state rather than its own code, while any other ErrorEnum's code becomes the
                // state unchanged.
                if (Objects.equals(code, ErrorEnum.defaultError.getCode())) {
                    responseData.setState(ResponseStateEnum.fail.getValue());
                } else {
                    responseData.setState(code);
                }
            }

            responseData.setMessage(e.getMessage());
            responseData.setResult(e.getMessage());
            return responseData;
        } else {
            // 非Web请求场景：仅记录日志，返回null
            log.warn("[Business] [HealthException] [failure] [warn] [non-web] exceptionClass={} message={}",
                    e.getClass().getSimpleName(),
                    e.getMessage());
            return null;
        }
    }

}
