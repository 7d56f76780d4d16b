/*
 * Registers a servlet filter, built from the management port and credentials, in the management
 * context only when management.enabled is "true". The filter is mapped to every URL and given the
 * first position in the chain.
 */
package cn.belrilia.framework.prometheus.config;

import cn.belrilia.framework.prometheus.filter.ActuatorAuthFilter;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.autoconfigure.web.ManagementContextConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;

@Slf4j
@ManagementContextConfiguration
@ConditionalOnProperty(name = "management.enabled", havingValue = "true")
public class ActuatorFilterConfig {

    /**
     * No default here or for the password, so startup fails if management.server.port or
     * management.password is unset while management.enabled is true.
     */
    @Value("${management.server.port}")
    private int managementPort;
    /**
     * Falls back to admin when management.username is unset.
     */
    @Value("${management.username:admin}")
    private String username;
    @Value("${management.password}")
    private String password;

    /**
     * 自定义 FilterRegistrationBean 配置拦截所有URL
     *
     * @return /
     */
    @Bean
    public FilterRegistrationBean<ActuatorAuthFilter> actuatorAuthFilter() {
        log.info("初始化 ActuatorAuthFilter 配置");
        FilterRegistrationBean<ActuatorAuthFilter> registration = new FilterRegistrationBean<>();
        // Port and credentials are passed through the constructor, so they are fixed when the bean
        // is created.
        registration.setFilter(new ActuatorAuthFilter(managementPort, username, password));
        registration.addUrlPatterns("/*");
        registration.setName("actuatorAuthFilter");
        // Integer.MIN_VALUE is the highest precedence, placing this filter ahead of filters with
        // any greater order.
        registration.setOrder(Integer.MIN_VALUE);
        return registration;
    }
}
