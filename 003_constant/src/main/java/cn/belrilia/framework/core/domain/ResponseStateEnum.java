/*
 * Status codes paired with messages. Codes below 1000 follow HTTP numbers, apart from fail at 0.
 * Codes from 1001 cover token and account errors. Lombok's getName returns the message, while the
 * enum's own name() returns the constant name.
 */
package cn.belrilia.framework.core.domain;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 响应状态枚举：value 为状态码，name 为提示信息
 */
@Getter
@AllArgsConstructor
public enum ResponseStateEnum {

    /**
     * Spelled in lower case, so name() and CSV test values use "fail".
     */
    fail(0, "操作失败"),
    BAD_REQUEST(400, "请求参数错误"),
    UNAUTHORIZED(401, "未授权，请重新登录"),
    UNAUTHENTICATED(402, "用户未登录"),
    FORBIDDEN(403, "没有访问权限"),
    HTTP_BAD_METHOD(405, "不支持的请求方法"),
    INTERNAL_SERVER_ERROR(500, "服务器内部错误"),
    SERVICE_UNAVAILABLE(503, "服务不可用"),
    SERVICE_TIMEOUT(504, "服务调用超时"),
    INVALID_TOKEN(1001, "无效的令牌"),
    TOKEN_EXPIRED(1002, "令牌已过期"),
    CONCURRENT_LOGIN(1003, "账号已在其他地方登录"),
    ACCOUNT_EXPIRED(1004, "账号已过期"),
    ACCOUNT_LOCKED(1005, "账号已锁定"),
    ACCOUNT_DISABLED(1006, "账号已禁用"),
    CREDENTIALS_EXPIRED(1007, "密码已过期"),
    USERNAME_OR_PASSWORD_ERROR(1008, "用户名或密码错误"),
    EXCESSIVE_ATTEMPTS(1009, "登录失败次数过多，请稍后再试");

    /**
     * 状态码
     */
    private final Integer value;

    /**
     * 提示信息
     */
    private final String name;
}
