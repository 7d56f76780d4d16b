/*
 * Turns MyBatis failures in servlet requests into a generic error response. Duplicate-key
 * violations and MyBatis system exceptions each have their own handler, but both follow the same
 * steps. Each logs the client IP, user agent and URI when a request is present, or a shorter line
 * otherwise, and passes the exception as the last argument so SLF4J prints its stack trace. Each
 * then builds an internal-server-error body. Ordering one step above lowest precedence puts this
 * advice before advice left at the default order.
 */
package cn.belrilia.framework.mybatisPlus.handler;

import cn.belrilia.framework.core.domain.ResponseData;
import cn.belrilia.framework.core.domain.ResponseStateEnum;
import cn.belrilia.framework.core.utils.ServletUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.mybatis.spring.MyBatisSystemException;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * <p>MyBatis异常处理器 </p>
 */
@Slf4j
@Order(Ordered.LOWEST_PRECEDENCE - 1)
@RestControllerAdvice
public class MybatisExceptionHandler {

    /**
     * <p>unique作用的字段重复时返回的异常信息</p>
     */
    @ExceptionHandler(value = DuplicateKeyException.class)
    public ResponseData<Object> handleDuplicateKeyException(DuplicateKeyException e, HttpServletRequest request) {
        if (Objects.nonNull(request)) {
            log.error("[MyBatis] [主键冲突] [failure] [error] [web] ip={} userAgent={} requestUri={} exceptionClass={} message={}",
                    ServletUtils.getClientIP(request), ServletUtils.getUserAgent(request), ServletUtils.getRequestUri(request),
                    e.getClass().getSimpleName(), e.getMessage(), e);
        } else {
            log.error("[MyBatis] [主键冲突] [failure] [error] [unknown] exceptionClass={} message={}",
                    e.getClass().getSimpleName(), e.getMessage(), e);
        }
        // Without a request no body is built and null is returned, after the log line above.
        if (Objects.isNull(request)) {
            return null;
        }
        ResponseData<Object> responseData = new ResponseData<>();
        // The client sees only the generic internal-server-error state and name, never the
        // database message, which stays in the log. A duplicate key is reported to the client the
        // same way as a system failure.
        responseData.setState(ResponseStateEnum.INTERNAL_SERVER_ERROR.getValue());
        responseData.setMessage(ResponseStateEnum.INTERNAL_SERVER_ERROR.getName());
        return responseData;
    }

    /**
     * <p> MyBatis系统异常 </p>
     */
    @ExceptionHandler(value = MyBatisSystemException.class)
    public ResponseData<Object> handleMyBatisSystemException(MyBatisSystemException e, HttpServletRequest request) {
        if (Objects.nonNull(request)) {
            log.error("[MyBatis] [系统异常] [failure] [error] [web] ip={} userAgent={} requestUri={} exceptionClass={} message={}",
                    ServletUtils.getClientIP(request), ServletUtils.getUserAgent(request), ServletUtils.getRequestUri(request),
                    e.getClass().getSimpleName(), e.getMessage(), e);
        } else {
            log.error("[MyBatis] [系统异常] [failure] [error] [unknown] exceptionClass={} message={}",
                    e.getClass().getSimpleName(), e.getMessage(), e);
        }
        if (Objects.isNull(request)) {
            return null;
        }
        ResponseData<Object> responseData = new ResponseData<>();
        responseData.setState(ResponseStateEnum.INTERNAL_SERVER_ERROR.getValue());
        responseData.setMessage(ResponseStateEnum.INTERNAL_SERVER_ERROR.getName());
        return responseData;
    }

}
