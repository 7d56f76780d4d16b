/*
 * Registers ShiroExceptionHandler as a Spring bean through Boot auto-configuration, so any
 * application that includes this module gets its Shiro exception mapping without declaring it.
 */
package cn.belrilia.framework.shiro.config;

import cn.belrilia.framework.shiro.handler.ShiroExceptionHandler;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.annotation.Bean;

/**
 * <p>Title: ShiroAutoConfig
 * <p>Description: Shiro 自动装配
 */
@AutoConfiguration
public class ShiroAutoConfig {


    /**
     * <p>Title: shiroExceptionHandler
     * <p>Description: 注入异常处理器
     */
    @Bean
    public ShiroExceptionHandler shiroExceptionHandler() {
        return new ShiroExceptionHandler();
    }

}
