/*
 * Stand-in: replaces another product's exception (javax.smarthse.framework.exception.ServiceException),
 * which cannot be had. Only the members this project calls.
 */
package javax.smarthse.framework.exception;

import lombok.Getter;

@Getter
public class ServiceException extends RuntimeException {

    private final Integer code;

    private final Object result;

    public ServiceException(Integer code, String message, Object result) {
        super(message);
        this.code = code;
        this.result = result;
    }
}
