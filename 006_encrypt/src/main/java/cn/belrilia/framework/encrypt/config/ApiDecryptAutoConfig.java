/*
 * Registers the API crypto servlet filter only when api-decrypt.enabled is exactly "true". The
 * filter gets the bound ApiDecryptProperties, so its header flag and key pair come from
 * configuration.
 */
package cn.belrilia.framework.encrypt.config;

import cn.belrilia.framework.encrypt.config.properties.ApiDecryptProperties;
import cn.belrilia.framework.encrypt.filter.CryptoFilter;

import jakarta.servlet.DispatcherType;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;

/**
 * API 加解密配置
 */
@Slf4j
@AutoConfiguration
@EnableConfigurationProperties(ApiDecryptProperties.class)
@ConditionalOnProperty(
        value = {"api-decrypt.enabled"},
        havingValue = "true"
)
public class ApiDecryptAutoConfig {

    @Bean
    public FilterRegistrationBean<CryptoFilter> cryptoFilterRegistration(ApiDecryptProperties properties) {
        log.info("初始化 CryptoFilter 配置");
        final FilterRegistrationBean<CryptoFilter> registration = new FilterRegistrationBean<>();
        // Only the first client request reaches the filter, so forward, include and error
        // dispatches inside the same request do not run it again.
        registration.setDispatcherTypes(DispatcherType.REQUEST);
        registration.setFilter(new CryptoFilter(properties));
        registration.addUrlPatterns("/*");
        registration.setName("cryptoFilter");
        // The lowest possible order value makes this filter run before any filter registered with
        // a higher order.
        registration.setOrder(Integer.MIN_VALUE);
        return registration;
    }

}
