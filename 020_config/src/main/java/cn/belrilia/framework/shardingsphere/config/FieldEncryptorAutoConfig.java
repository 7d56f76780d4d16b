/*
 * Spring Boot auto-configuration that builds the WCSP crypto service pool only when
 * mybatis-encryptor.algorithm equals WCSP_LIGHT_DATA_SERVICE. It copies the connection, pooling
 * and default key settings from the bound properties into a WcspEncryptContext, builds the pool
 * from that context and registers it with EncryptUtils. Spring calls the pool's close method when
 * the application context shuts down.
 */
package cn.belrilia.framework.shardingsphere.config;

import cn.belrilia.encrypt.context.WcspEncryptContext;
import cn.belrilia.encrypt.pool.WcspCryptoServicePlatformPool;
import cn.belrilia.encrypt.spring.properties.FieldEncryptorProperties;
import cn.belrilia.encrypt.utils.EncryptUtils;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

/**
 * 字段加解密自动配置
 *
 */
@Slf4j
@AutoConfiguration
@RequiredArgsConstructor
@EnableConfigurationProperties(FieldEncryptorProperties.class)
public class FieldEncryptorAutoConfig {
    /**
     * Injected through the Lombok-generated constructor and bound from configuration by
     * EnableConfigurationProperties.
     */
    private final FieldEncryptorProperties fieldEncryptionProperties;

    /**
     * 配置WCSP轻数安全加解密平台
     *
     * @return 平台池
     */
    @Bean(destroyMethod = "close")
    @ConditionalOnProperty(value = "mybatis-encryptor.algorithm", havingValue = "WCSP_LIGHT_DATA_SERVICE")
    public WcspCryptoServicePlatformPool wcspCryptoServicePlatformPool() {
        log.info("初始化 WcspEncryptUtils 配置");

        // 平台连接配置
        WcspEncryptContext context = new WcspEncryptContext();
        // Values are copied as they are, with no checks, so an unset property reaches the context
        // unchanged.
        context.setUrl(fieldEncryptionProperties.getWcspUrl());
        context.setTenantId(fieldEncryptionProperties.getWcspTenantId());
        context.setAppId(fieldEncryptionProperties.getWcspAppId());
        context.setSecret(fieldEncryptionProperties.getWcspSecret());
        context.setWorkDir(fieldEncryptionProperties.getWcspWorkDir());

        // 池化基础配置
        context.setPoolMaxTotal(fieldEncryptionProperties.getWcspPoolMaxTotal());
        // Pool sizing and the wait limit are passed through unchanged, so the properties and pool
        // classes decide their meaning.
        context.setPoolMaxIdle(fieldEncryptionProperties.getWcspPoolMaxIdle());
        context.setPoolMinIdle(fieldEncryptionProperties.getWcspPoolMinIdle());
        context.setPoolMaxWaitMillis(fieldEncryptionProperties.getWcspPoolMaxWaitMillis());

        // 默认参数
        context.setVersion(fieldEncryptionProperties.getWcspVersion());
        context.setKeyId(fieldEncryptionProperties.getWcspKeyId());

        // 初始化池
        WcspCryptoServicePlatformPool wcspCryptoServicePlatformPool = new WcspCryptoServicePlatformPool(context);
        // 池化补充上下文
        EncryptUtils.wcspInitialize(wcspCryptoServicePlatformPool);

        // The instance returned here is the same one passed to EncryptUtils, so the bean Spring
        // later closes is the one the static helper uses.
        return wcspCryptoServicePlatformPool;
    }
}
