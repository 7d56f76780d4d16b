/*
 * Converts a Dubbo RpcException raised while Spring MVC handles a request into a ResponseData
 * whose state and message are chosen by the exception's code. The single handler first checks
 * whether a request was supplied. With one, it logs the client IP, user agent, URI and stack
 * trace, then maps the code to a ResponseStateEnum entry in a switch. Without one, it only logs
 * and returns null. Ordering one step above lowest precedence puts this advice ahead of any advice
 * left at the lowest order.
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

/**
 * Dubbo RPC 异常统一处理器。
 *
 * <p>捕获 Dubbo 客户端侧的 {@link RpcException}，
 * 并根据其 code 转换为对应的状态码，返回统一的 {@link ResponseData} 格式给前端。</p>
 *
 * <p>异常分类处理：
 * <ul>
 *   <li>code 1 / 6 / 9 → 服务不可用</li>
 *   <li>code 2 / 8 → 服务超时</li>
 *   <li>code 3 → 返回业务异常信息</li>
 *   <li>code 4 / 13 → 根据异常消息判断：包含 "No provider available" 则服务不可用，否则 FORBIDDEN</li>
 *   <li>code 12 → BAD_REQUEST</li>
 *   <li>其他 → INTERNAL_SERVER_ERROR</li>
 * </ul>
 * </p>
 *
 * @see RpcException Dubbo RPC 异常（参考 {@link org.apache.dubbo.rpc.RpcException#getCode()}）
 */
@Slf4j
@Order(Ordered.LOWEST_PRECEDENCE - 1)
@RestControllerAdvice
public class DubboExceptionHandler {

    /**
     * 处理 Dubbo RPC 调用异常。
     *
     * <p>捕获 {@link RpcException} 并根据其 code 映射到状态码。
     * 仅在请求上下文存在时记录详细请求信息，后台线程等无 HTTP 上下文场景仅打印异常堆栈。</p>
     *
     * @param e       Dubbo RPC 异常
     * @param request HTTP 请求（可能为 null，表示非 Web 上下文异常）
     * @return 统一响应数据，或 {@code null}（非 Web 上下文时）
     */
    @ExceptionHandler(RpcException.class)
    public ResponseData<Object> dealException(final RpcException e, final HttpServletRequest request) {
        // Web 请求上下文：记录详细请求信息 + 完整堆栈
        if (Objects.nonNull(request)) {
            // These three ServletUtils lookups feed only the log line below and do not influence
            // the returned state or message.
            final String clientIP = ServletUtils.getClientIP(request);
            final String userAgent = ServletUtils.getUserAgent(request);
            final String requestURI = ServletUtils.getRequestUri(request);

            // The template has five placeholders but six arguments, so SLF4J treats the trailing
            // exception as the throwable and prints its stack trace instead of filling a
            // placeholder.
            log.error("[Dubbo] [RPC异常] [failure] [error] [web] " +
                            "ip={} userAgent={} requestUri={} exceptionClass={} message={}",
                    clientIP, userAgent, requestURI,
                    e.getClass().getSimpleName(), e.getMessage(), e);

            final ResponseData<Object> responseData = new ResponseData<>();
            // Every group of case labels ends in a return, so no branch falls into the next.
            // Stacked labels simply share one mapping.
            switch (e.getCode()) {
                case RpcException.NETWORK_EXCEPTION:
                case RpcException.NO_INVOKER_AVAILABLE_AFTER_FILTER:
                case RpcException.REGISTRY_EXCEPTION:
                    // 服务不可用：提供方不可达
                    responseData.setState(ResponseStateEnum.SERVICE_UNAVAILABLE.getValue());
                    responseData.setMessage(ResponseStateEnum.SERVICE_UNAVAILABLE.getName());
                    return responseData;

                case RpcException.TIMEOUT_EXCEPTION:
                case RpcException.TIMEOUT_TERMINATE:
                    // 服务超时：调用耗时过长
                    responseData.setState(ResponseStateEnum.SERVICE_TIMEOUT.getValue());
                    responseData.setMessage(ResponseStateEnum.SERVICE_TIMEOUT.getName());
                    return responseData;

                case RpcException.BIZ_EXCEPTION:
                    // 服务提供方抛出的业务异常：直接包装返回
                    responseData.setState(ResponseStateEnum.fail.getValue());
                    // A business exception passes the provider's own message straight to the
                    // caller. Only a null message falls back to the generic fail name.
                    responseData.setMessage(e.getMessage() != null ? e.getMessage() : ResponseStateEnum.fail.getName());
                    return responseData;

                case RpcException.FORBIDDEN_EXCEPTION:
                case RpcException.AUTHORIZATION_EXCEPTION:
                    // 根据异常消息判断是无服务提供方还是访问被拒绝
                    final String msg = e.getMessage();
                    // The message text, not the code, decides between the two outcomes. A
                    // FORBIDDEN or AUTHORIZATION code whose message contains "No provider
                    // available" is reported as service unavailable. Any other message, including
                    // null, is reported as FORBIDDEN.
                    if (msg != null && msg.contains("No provider available")) {
                        responseData.setState(ResponseStateEnum.SERVICE_UNAVAILABLE.getValue());
                        responseData.setMessage(ResponseStateEnum.SERVICE_UNAVAILABLE.getName());
                    } else {
                        responseData.setState(ResponseStateEnum.FORBIDDEN.getValue());
                        responseData.setMessage(ResponseStateEnum.FORBIDDEN.getName());
                    }
                    return responseData;

                case RpcException.VALIDATION_EXCEPTION:
                    // 参数错误：返回异常信息
                    responseData.setState(ResponseStateEnum.BAD_REQUEST.getValue());
                    // As with business exceptions, the validation message is returned verbatim, so
                    // whatever the provider wrote reaches the client.
                    responseData.setMessage(e.getMessage() != null ? e.getMessage() : ResponseStateEnum.BAD_REQUEST.getName());
                    return responseData;

                // Any code not listed above, including values this switch does not know, ends up
                // as an internal server error.
                default:
                    // 其他未分类异常：内部错误
                    responseData.setState(ResponseStateEnum.INTERNAL_SERVER_ERROR.getValue());
                    responseData.setMessage(ResponseStateEnum.INTERNAL_SERVER_ERROR.getName());
                    return responseData;
            }
        }

        // 非 Web 上下文：仅打印异常堆栈，不返回响应
        log.error("[Dubbo] [RPC异常] [failure] [error] [non-web] exceptionClass={} message={}",
                e.getClass().getSimpleName(), e.getMessage(), e);
        // Reached only when no request was available. The caller then receives null instead of a
        // ResponseData.
        return null;
    }
}
