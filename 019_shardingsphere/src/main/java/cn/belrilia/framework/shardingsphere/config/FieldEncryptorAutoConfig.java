/*
 * Builds the pooled client for the WCSP light data service, but only when
 * mybatis-encryptor.algorithm equals WCSP_LIGHT_DATA_SERVICE and no pool bean is already defined.
 * This configuration runs after the configuration class named in afterName. It copies the bound
 * FieldEncryptorProperties into a WcspEncryptContext and constructs the pool from that context. It
 * then passes the pool to EncryptUtils.wcspInitialize, the same utility whose WCSP methods the
 * light-data-service algorithm calls. Spring calls close on the pool when the context shuts down.
 */
package cn.belrilia.framework.shardingsphere.config;

import cn.belrilia.encrypt.context.WcspEncryptContext;
import cn.belrilia.encrypt.pool.WcspCryptoServicePlatformPool;
import cn.belrilia.encrypt.spring.properties.FieldEncryptorProperties;
import cn.belrilia.encrypt.utils.EncryptUtils;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

/**
 * 字段加密配置类
 */
@Slf4j
@RequiredArgsConstructor
@AutoConfiguration(afterName = "cn.belrilia.framework.encrypt.config.FieldEncryptorAutoConfig")
@EnableConfigurationProperties(FieldEncryptorProperties.class)
public class FieldEncryptorAutoConfig {

    /**
     * Bound from configuration and injected through the Lombok-generated constructor; it is read
     * only while the pool bean is being built.
     */
    private final FieldEncryptorProperties fieldEncryptionProperties;

    /**
     * 初始化 wcsp 配置
     */
    @Bean(destroyMethod = "close")
    @ConditionalOnMissingBean
    @ConditionalOnProperty(value = "mybatis-encryptor.algorithm", havingValue = "WCSP_LIGHT_DATA_SERVICE")
    public WcspCryptoServicePlatformPool wcspCryptoServicePlatformPool() {
        log.info("初始化 WcspEncryptUtils 配置");
        WcspEncryptContext context = new WcspEncryptContext();
        context.setUrl(fieldEncryptionProperties.getWcspUrl());
        context.setTenantId(fieldEncryptionProperties.getWcspTenantId());
        context.setAppId(fieldEncryptionProperties.getWcspAppId());
        context.setSecret(fieldEncryptionProperties.getWcspSecret());
        context.setWorkDir(fieldEncryptionProperties.getWcspWorkDir());
        context.setPoolMaxTotal(fieldEncryptionProperties.getWcspPoolMaxTotal());
        context.setPoolMaxIdle(fieldEncryptionProperties.getWcspPoolMaxIdle());
        context.setPoolMinIdle(fieldEncryptionProperties.getWcspPoolMinIdle());
        context.setPoolMaxWaitMillis(fieldEncryptionProperties.getWcspPoolMaxWaitMillis());
        context.setVersion(fieldEncryptionProperties.getWcspVersion());
        context.setKeyId(fieldEncryptionProperties.getWcspKeyId());
        WcspCryptoServicePlatformPool wcspCryptoServicePlatformPool = new WcspCryptoServicePlatformPool(context);
        // The pool is handed to the static EncryptUtils before it is returned, so code that
        // reaches WCSP through EncryptUtils rather than through the Spring bean can use it.
        EncryptUtils.wcspInitialize(wcspCryptoServicePlatformPool);
        return wcspCryptoServicePlatformPool;
    }
}
