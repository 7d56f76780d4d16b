/*
 * Generic serializable response body holding a status code, a message and a result; Lombok
 * generates accessors, equals, hashCode and toString.
 */
package cn.belrilia.framework.core.domain;

import java.io.Serializable;

import lombok.Data;

/**
 * 统一响应体
 *
 * @param <T> 结果类型
 */
@Data
public class ResponseData<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 状态码
     */
    private Integer state;

    /**
     * 提示信息
     */
    private String message;

    /**
     * 结果
     */
    private T result;
}
