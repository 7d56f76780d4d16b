/*
 * Registers the HealthException response handler as a bean through Spring Boot auto-configuration,
 * so applications get it without component scanning.
 */
package cn.belrilia.framework.web.config;

import cn.belrilia.framework.web.handler.BelriliaCDExceptionHandler;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.annotation.Bean;

@AutoConfiguration
public class GeneralCDAutoConfig {

    @Bean
    public BelriliaCDExceptionHandler belriliaCDExceptionHandler() { return new BelriliaCDExceptionHandler(); }
}
