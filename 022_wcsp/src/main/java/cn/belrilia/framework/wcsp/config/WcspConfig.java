/*
 * Builds the WCSP crypto service pool at startup from the bound wcsp.* properties and registers it
 * with EncryptUtils so that its static helpers can use it. Spring calls close on the pool when the
 * application context shuts down.
 */
package cn.belrilia.framework.wcsp.config;

import cn.belrilia.encrypt.context.WcspEncryptContext;
import cn.belrilia.encrypt.pool.WcspCryptoServicePlatformPool;
import cn.belrilia.encrypt.utils.EncryptUtils;
import cn.belrilia.framework.wcsp.config.properties.WcspProperties;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Slf4j
@Configuration
@RequiredArgsConstructor
@EnableConfigurationProperties(WcspProperties.class)
public class WcspConfig {

    private final WcspProperties wcspProperties;

    @Bean(destroyMethod = "close")
    public WcspCryptoServicePlatformPool wcspCryptoServicePlatformPool() {
        log.info("初始化 WcspEncryptUtils 配置");
        // Each setting is copied by hand, so a field added to WcspProperties has no effect here
        // until it is also set on the context.
        WcspEncryptContext context = new WcspEncryptContext();
        context.setUrl(wcspProperties.getUrl());
        context.setTenantId(wcspProperties.getTenantId());
        context.setAppId(wcspProperties.getAppId());
        context.setSecret(wcspProperties.getSecret());
        context.setWorkDir(wcspProperties.getWorkDir());
        context.setPoolMaxTotal(wcspProperties.getPoolMaxTotal());
        context.setPoolMaxIdle(wcspProperties.getPoolMaxIdle());
        context.setPoolMinIdle(wcspProperties.getPoolMinIdle());
        context.setPoolMaxWaitMillis(wcspProperties.getPoolMaxWaitMillis());
        context.setVersion(wcspProperties.getVersion());
        context.setKeyId(wcspProperties.getKeyId());
        // The context must be fully populated before this line, because the pool is created from
        // it.
        WcspCryptoServicePlatformPool pool = new WcspCryptoServicePlatformPool(context);
        // Make the pool available to the static EncryptUtils helpers
        EncryptUtils.wcspInitialize(pool);
        // The returned bean and the pool registered with EncryptUtils are the same instance, so
        // the injected bean and the static helpers share one pool.
        return pool;
    }
}
