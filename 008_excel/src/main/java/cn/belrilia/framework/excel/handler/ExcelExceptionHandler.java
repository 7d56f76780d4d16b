/*
 * Catches every ExcelRuntimeException thrown from a Spring MVC controller. It logs the client IP,
 * user agent, request URI and message as a warning, then returns a ResponseData in the fail state.
 * Its order sits one step ahead of the lowest precedence.
 */
package cn.belrilia.framework.excel.handler;

import cn.belrilia.framework.core.domain.ResponseData;
import cn.belrilia.framework.core.domain.ResponseStateEnum;
import cn.belrilia.framework.core.utils.ServletUtils;

import com.alibaba.excel.exception.ExcelRuntimeException;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Mvc 异常处理器
 *
 */
@Slf4j
@Order(Ordered.LOWEST_PRECEDENCE - 1)
@RestControllerAdvice
public class ExcelExceptionHandler {

    /**
     * Excel 异常
     */
    @ExceptionHandler(ExcelRuntimeException.class)
    public ResponseData<Object> dealException(ExcelRuntimeException e, HttpServletRequest request) {

        log.warn("[EasyExcel] [ExcelRuntimeException] [failure] [warn] [web] ip={} userAgent={} requestUri={} exceptionClass={} message={}",
                ServletUtils.getClientIP(request), ServletUtils.getUserAgent(request),
                ServletUtils.getRequestUri(request), e.getClass().getSimpleName(), e.getMessage()
        );

        ResponseData<Object> responseData = new ResponseData<>();
        responseData.setState(ResponseStateEnum.fail.getValue());
        // A cause's message is preferred when one is present, so a wrapped converter error such as
        // the column NumberFormatException shows its own text instead of the wrapper's.
        responseData.setMessage(Objects.nonNull(e.getCause()) ? e.getCause().getMessage() : e.getMessage());
        return responseData;
    }

}
