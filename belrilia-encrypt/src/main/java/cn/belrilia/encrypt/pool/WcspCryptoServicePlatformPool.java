/*
 * Keeps a bounded pool of CryptoServicePlatform connections built from one WcspEncryptContext. The
 * constructor copies the context's pool limits into a commons-pool config and gives a
 * PlatformFactory the same context. Each connection is therefore opened with that context's url,
 * tenant, app, secret and work dir. Callers borrow a connection, use it, then hand it back through
 * returnObject, saying whether it is still good; bad ones are invalidated, which closes them
 * through destroyObject.
 */
package cn.belrilia.encrypt.pool;

import cn.belrilia.encrypt.context.WcspEncryptContext;
import cn.com.westone.wcspsdk.CryptoServicePlatform;

import java.time.Duration;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

/**
 * WCSP CryptoServicePlatform 连接池
 */
@Slf4j
public class WcspCryptoServicePlatformPool implements AutoCloseable {

    @Getter
    private final WcspEncryptContext context;

    private final GenericObjectPool<CryptoServicePlatform> pool;

    public WcspCryptoServicePlatformPool(WcspEncryptContext context) {
        this.context = context;
        GenericObjectPoolConfig<CryptoServicePlatform> config = new GenericObjectPoolConfig<>();
        config.setMaxTotal(context.getPoolMaxTotal());
        config.setMaxIdle(context.getPoolMaxIdle());
        config.setMinIdle(context.getPoolMinIdle());
        // When all maxTotal connections are out, a borrower waits at most this long, then
        // borrowObject throws.
        config.setMaxWait(Duration.ofMillis(context.getPoolMaxWaitMillis()));
        // No JMX MBean is registered for this pool.
        config.setJmxEnabled(false);
        this.pool = new GenericObjectPool<>(new PlatformFactory(context), config);
    }

    /**
     * 借出一个平台连接
     */
    public CryptoServicePlatform borrowObject() throws Exception {
        return pool.borrowObject();
    }

    /**
     * 归还平台连接；valid 为 false 时销毁该连接，不再复用
     */
    public void returnObject(CryptoServicePlatform platform, boolean valid) {
        // Failures here are only logged, so returning a connection from a finally block never
        // replaces the caller's result or exception.
        try {
            if (valid) {
                pool.returnObject(platform);
            } else {
                pool.invalidateObject(platform);
            }
        } catch (Exception e) {
            log.warn("[Encrypt] [归还WCSP连接] [failure] [warn] [unknown] valid={} errorMsg={}", valid, e.getMessage(), e);
        }
    }

    @Override
    public void close() {
        pool.close();
    }

    @RequiredArgsConstructor
    private static class PlatformFactory extends BasePooledObjectFactory<CryptoServicePlatform> {

        private final WcspEncryptContext context;

        @Override
        public CryptoServicePlatform create() {
            return new CryptoServicePlatform(context.getUrl(), context.getTenantId(), context.getAppId(),
                    context.getSecret(), context.getWorkDir());
        }

        @Override
        public PooledObject<CryptoServicePlatform> wrap(CryptoServicePlatform platform) {
            return new DefaultPooledObject<>(platform);
        }

        @Override
        public void destroyObject(PooledObject<CryptoServicePlatform> p) {
            // Runs when a connection is invalidated or the pool is closed; the closed connection
            // can no longer be used.
            p.getObject().close();
        }
    }
}
