/*
 * Turns a Dubbo RpcException thrown while handling a web request into an error response body. The
 * client IP, user agent and URI are logged, then a ResponseData with the internal-server-error
 * state and a fixed message is returned. When no request is available, only the exception is
 * logged and the method returns null.
 */
package cn.belrilia.framework.dubbo.handler;

import cn.belrilia.framework.core.domain.ResponseData;
import cn.belrilia.framework.core.domain.ResponseStateEnum;
import cn.belrilia.framework.core.utils.ServletUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.dubbo.rpc.RpcException;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@Slf4j
@Order(Ordered.LOWEST_PRECEDENCE - 1)
@RestControllerAdvice
public class DubboExceptionHandler {

  @ExceptionHandler({
      RpcException.class
  })
  public ResponseData<Object> dealException(RpcException e,
                                            HttpServletRequest request) {
    // Request details are read only when a request was resolved.
    if (Objects.nonNull(request)) {
      log.error("[Dubbo] [RPC异常] [failure] [error] [web] ip={} userAgent={} requestUri={} exceptionClass={} message={}",
                ServletUtils.getClientIP(request),
                ServletUtils.getUserAgent(request),
                ServletUtils.getRequestUri(request),
                e.getClass().getSimpleName(),
                e.getMessage(),
                e);

      ResponseData<Object> responseData = new ResponseData<>();
      responseData.setState(ResponseStateEnum.INTERNAL_SERVER_ERROR.getValue());
      responseData.setMessage("RPC异常，请联系管理员确认");

      return responseData;
    } else {
      log.error("[Dubbo] [RPC异常] [failure] [error] [non-web] exceptionClass={} message={}",
                e.getClass().getSimpleName(),
                e.getMessage(),
                e);
    }

    return null;
  }
}
