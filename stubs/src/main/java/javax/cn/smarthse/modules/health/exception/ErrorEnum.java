/*
 * Stand-in: replaces another product's error enum (javax.cn.smarthse.modules.health.exception.ErrorEnum),
 * which cannot be had. Only the members this project calls.
 */
package javax.cn.smarthse.modules.health.exception;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum ErrorEnum {

    defaultError(-1, "系统异常"),
    businessError(10001, "业务异常");

    private final Integer code;

    private final String message;
}
