/*
 * Turns each ExcelRuntimeException that reaches a web controller into a failure ResponseData,
 * after logging the client IP, user agent, request URI, exception class and message at warn level.
 */
package cn.belrilia.framework.excel.handler;

import cn.idev.excel.exception.ExcelRuntimeException;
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
 * Ordering one step above lowest precedence ranks this advice ahead of advice left at the default
 * lowest order.
 */
@Slf4j
@Order(value = Ordered.LOWEST_PRECEDENCE - 1)
@RestControllerAdvice
public class ExcelExceptionHandler {

    // ==================================  FastExcel 全局异常 ==================================
    //@formatter:off
    @ExceptionHandler(ExcelRuntimeException.class)
    public ResponseData<Object> dealException(ExcelRuntimeException e, HttpServletRequest request) {
        // 拼接日志
        log.warn("[FastExcel] [ExcelRuntimeException] [failure] [warn] [web] ip={} userAgent={} requestUri={} exceptionClass={} message={}"
            , ServletUtils.getClientIP(request), ServletUtils.getUserAgent(request), ServletUtils.getRequestUri(request), e.getClass().getSimpleName(), e.getMessage());

        ResponseData<Object> responseData = new ResponseData<>();
        responseData.setState(ResponseStateEnum.fail.getValue());
        // Uses the cause's message when there is one, so the client sees the wrapped underlying
        // error; otherwise it uses the exception's own message, which may be null.
        responseData.setMessage(Objects.nonNull(e.getCause()) ? e.getCause().getMessage() : e.getMessage());
        return responseData;
    }
    //@formatter:on
}
