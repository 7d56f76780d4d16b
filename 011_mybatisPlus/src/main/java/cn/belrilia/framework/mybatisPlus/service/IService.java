/*
 * Adds nothing to the MyBatis-Plus service interface it extends.
 */
package cn.belrilia.framework.mybatisPlus.service;

public interface IService<T> extends com.baomidou.mybatisplus.extension.service.IService<T> {
}
