/*
 * Active only when mybatis-encryptor.middleware-enabled is "true". In that case it always
 * registers FieldEncryptorMiddlewareRunner. When mybatis-encryptor.rocksDB.enabled is also "true",
 * it adds a RocksDBConfig built from the configured data directory and a RocksDB-backed
 * EsEncryptService that uses it. That service is skipped if another EsEncryptService bean is
 * already defined or the RocksDB library is not on the classpath.
 */
package cn.belrilia.framework.encrypt.config;

import cn.belrilia.encrypt.spring.properties.FieldEncryptorProperties;
import cn.belrilia.encrypt.spring.properties.RocksDBConfig;
import cn.belrilia.encrypt.spring.service.EsEncryptService;
import cn.belrilia.encrypt.spring.service.RocksDBEncryptService;
import cn.belrilia.framework.encrypt.runner.FieldEncryptorMiddlewareRunner;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;

/**
 * 字段加解密中间件配置
 */
@Slf4j
@AutoConfiguration
@ConditionalOnProperty(
        value = {"mybatis-encryptor.middleware-enabled"},
        havingValue = "true"
)
@RequiredArgsConstructor
public class FieldEncryptorMiddlewareAutoConfig {

    private final FieldEncryptorProperties fieldEncryptionProperties;

    /**
     * 当使用 {@link RocksDBEncryptService} 实现类时的配置
     */
    @Bean
    @ConditionalOnProperty(
            value = {"mybatis-encryptor.rocksDB.enabled"},
            havingValue = "true"
    )
    public RocksDBConfig rocksDBConfig() {
        log.info("创建 RocksDBConfig Bean");
        // getRocksDB() is dereferenced directly, so the rocksDB settings section must be bound
        // whenever the enabled flag turns this bean on.
        return new RocksDBConfig(fieldEncryptionProperties.getRocksDB().getDataDir());
    }

    /**
     * 注入 RocksDB 加密服务
     */
    @Bean("rocksDBEncryptService")
    @ConditionalOnMissingBean(EsEncryptService.class)
    @ConditionalOnProperty(
            value = {"mybatis-encryptor.rocksDB.enabled"},
            havingValue = "true"
    )
    @ConditionalOnClass(name = "org.rocksdb.RocksDB")
    public EsEncryptService rocksDBEncryptService(RocksDBConfig rocksDBConfig) {
        log.info("初始化 rocksDBEncryptService 配置");
        return new RocksDBEncryptService(rocksDBConfig);
    }

    /**
     * 注入字段加解密的中间件
     */
    @Bean
    public FieldEncryptorMiddlewareRunner fieldEncryptorMiddlewareRunner() {
        // Created whenever this configuration is active, whether or not the RocksDB service bean
        // exists.
        return new FieldEncryptorMiddlewareRunner();
    }
}
