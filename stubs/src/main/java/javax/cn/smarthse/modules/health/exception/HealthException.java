/*
 * Stand-in: replaces another product's exception (javax.cn.smarthse.modules.health.exception.HealthException),
 * which cannot be had. Only the members this project calls.
 */
package javax.cn.smarthse.modules.health.exception;

import lombok.Getter;

@Getter
public class HealthException extends RuntimeException {

    private final ErrorEnum error;

    public HealthException(ErrorEnum error, String message) {
        super(message);
        this.error = error;
    }
}
