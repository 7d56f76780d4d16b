/*
 * Creates an SM4 encryption key through the WCSP key management service and returns its key ID,
 * using a platform connection borrowed from a pool. The connection goes back to the pool in
 * finally, marked invalid if any step threw.
 */
package cn.belrilia.framework.wcsp.service;

import cn.com.westone.wcspsdk.CryptoServicePlatform;
import cn.com.westone.wcspsdk.baseservice.km.KMSecretKey;
import cn.com.westone.wcspsdk.baseservice.km.KMService;
import cn.com.westone.wcspsdk.baseservice.km.KeyNoUpdateStrategySpec;
import cn.belrilia.encrypt.pool.WcspCryptoServicePlatformPool;

import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * WCSP 加解密
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class WcspEncryptionService {

    private final WcspCryptoServicePlatformPool wcspCryptoServicePlatformPool;

    public String getKeyId(String alias, String description) {
        // 获取 CryptoServicePlatform 连接
        CryptoServicePlatform borrowed = null;
        // Stays true unless an exception is caught, then tells the pool whether the connection is
        // still usable.
        boolean valid = true;
        try {
            // If borrowing throws, borrowed stays null, so finally returns nothing.
            borrowed = wcspCryptoServicePlatformPool.borrowObject();

            // 初始化 SDK 并获取默认服务接口
            KMService kmService = KMService.getInstance(borrowed);
            // 初始化
            kmService.init();
            // 创建对称密钥
            try (KMSecretKey secretKey = kmService.createSecretKey(
                    "SM4",
                    "ENC",
                    alias,
                    description,
                    new KeyNoUpdateStrategySpec.Builder().build())) {
                // The ID is read before try-with-resources closes the key object.
                String keyId = secretKey.keyId();
                log.info("成功创建SM4密钥，KeyId: {}", keyId);
                return keyId;
            }
        } catch (Exception e) {
            valid = false;
            log.error("创建密钥失败", e);
            // Failures from borrowing, init or key creation are all rethrown unchecked, with the
            // cause kept.
            throw new RuntimeException("Failed to create encryption key", e);
        } finally {
            if (Objects.nonNull(borrowed)) {
                wcspCryptoServicePlatformPool.returnObject(borrowed, valid);
            }
        }
    }

}
