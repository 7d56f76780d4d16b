/*
 * Wires database field encryption into MyBatis. An EncryptorManager is built from the configured
 * type-aliases package and a shared scheduled executor. An encrypt interceptor and a decrypt
 * interceptor both use that manager and the properties. The manager and both interceptors exist
 * only when mybatis-encryptor.enabled is "true". When the algorithm property is
 * WCSP_LIGHT_DATA_SERVICE and the SDK class is on the classpath, a crypto service platform
 * connection pool is also built and handed to EncryptUtils.
 */
package cn.belrilia.framework.encrypt.config;

import cn.belrilia.encrypt.context.WcspEncryptContext;
import cn.belrilia.encrypt.pool.WcspCryptoServicePlatformPool;
import cn.belrilia.encrypt.spring.properties.FieldEncryptorProperties;
import cn.belrilia.encrypt.utils.EncryptUtils;
import cn.belrilia.framework.encrypt.core.EncryptorManager;
import cn.belrilia.framework.encrypt.interceptor.MybatisDecryptInterceptor;
import cn.belrilia.framework.encrypt.interceptor.MybatisEncryptInterceptor;

import java.util.concurrent.ScheduledExecutorService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.core.annotation.Order;

/**
 * 字段加解密配置
 */
@Slf4j
@AutoConfiguration
@EnableConfigurationProperties(FieldEncryptorProperties.class)
@RequiredArgsConstructor
public class FieldEncryptorAutoConfig {

    /**
     * Supplies the package to scan and every WCSP connection and pool setting used below.
     */
    private final FieldEncryptorProperties fieldEncryptionProperties;

    /**
     * Injected through the Lombok-generated constructor, so a ScheduledExecutorService bean must
     * exist for this configuration to load, even when encryption is switched off by properties.
     */
    private final ScheduledExecutorService scheduledExecutorService;

    @Bean
    @ConditionalOnProperty(
            value = {"mybatis-encryptor.enabled"},
            havingValue = "true"
    )
    public EncryptorManager encryptorManager() {
        log.info("初始化 EncryptorManager 配置");
        return new EncryptorManager(fieldEncryptionProperties.getTypeAliasesPackage(), scheduledExecutorService);
    }

    /**
     * The container calls close on the pool at shutdown. ConditionalOnBean only sees beans already
     * defined at evaluation time, so the pool depends on the EncryptorManager bean having been
     * registered first.
     */
    @Bean(destroyMethod = "close")
    @ConditionalOnBean({EncryptorManager.class})
    @ConditionalOnProperty(
            value = {"mybatis-encryptor.algorithm"},
            havingValue = "WCSP_LIGHT_DATA_SERVICE"
    )
    @ConditionalOnClass(name = "cn.com.westone.wcspsdk.CryptoServicePlatform")
    public WcspCryptoServicePlatformPool wcspCryptoServicePlatformPool() {
        log.info("初始化 WcspEncryptUtils 配置");

        // Each WCSP property is copied one-to-one into the context that the pool is built from.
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

        WcspCryptoServicePlatformPool pool = new WcspCryptoServicePlatformPool(context);
        // The pool is handed to the static EncryptUtils helper before it is returned, so static
        // encryption calls can use it as soon as the bean exists.
        EncryptUtils.wcspInitialize(pool);
        return pool;
    }

    @Bean
    @ConditionalOnProperty(
            value = {"mybatis-encryptor.enabled"},
            havingValue = "true"
    )
    @Order(1)
    public MybatisEncryptInterceptor mybatisEncryptInterceptor(EncryptorManager encryptorManager) {
        log.info("初始化 MybatisEncryptInterceptor 配置");
        return new MybatisEncryptInterceptor(encryptorManager, fieldEncryptionProperties);
    }


    @Bean
    @ConditionalOnProperty(
            value = {"mybatis-encryptor.enabled"},
            havingValue = "true"
    )
    @Order(2)
    public MybatisDecryptInterceptor mybatisDecryptInterceptor(EncryptorManager encryptorManager) {
        log.info("初始化 MybatisDecryptInterceptor 配置");
        return new MybatisDecryptInterceptor(encryptorManager, fieldEncryptionProperties);
    }
}
