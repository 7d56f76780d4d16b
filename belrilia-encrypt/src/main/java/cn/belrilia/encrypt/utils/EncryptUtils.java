/*
 * Offers two kinds of encryption: local SM4 keyed by a password string, and encryption through the
 * WCSP pool using the key id from the pool's context. The pool sits in a static volatile field
 * that wcspInitialize must set first. Until then, every WCSP method and getWcspVersion fails in
 * pool() with IllegalStateException. The four public WCSP methods differ only in direction and in
 * whether the ciphertext is Base64 or hex. All of them go through wcsp, which borrows one
 * connection per call and always returns it.
 */
package cn.belrilia.encrypt.utils;

import cn.belrilia.encrypt.pool.WcspCryptoServicePlatformPool;
import cn.com.westone.wcspsdk.CryptoServicePlatform;
import cn.hutool.core.codec.Base64;
import cn.hutool.core.util.HexUtil;
import cn.hutool.crypto.SmUtil;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * 加解密工具类：本地 SM4（ECB，相同明文得到相同密文）与 WCSP 轻数据服务
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class EncryptUtils {

    private static volatile WcspCryptoServicePlatformPool wcspPool;

    /**
     * 设置 WCSP 平台连接池
     */
    public static void wcspInitialize(WcspCryptoServicePlatformPool pool) {
        wcspPool = pool;
    }

    /**
     * WCSP 密文前缀版本号
     */
    public static String getWcspVersion() {
        return pool().getContext().getVersion();
    }

    /**
     * SM4 加密，password 为16位密钥，返回 Base64
     */
    public static String encryptBySm4(String data, String password) {
        // The password's UTF-8 bytes are the key, and SM4 keys are 16 bytes, for example
        // 1234567890abcdef.
        return SmUtil.sm4(password.getBytes(StandardCharsets.UTF_8)).encryptBase64(data, StandardCharsets.UTF_8);
    }

    /**
     * SM4 解密 Base64 密文
     */
    public static String decryptBySm4(String data, String password) {
        return SmUtil.sm4(password.getBytes(StandardCharsets.UTF_8)).decryptStr(data, StandardCharsets.UTF_8);
    }

    public static String encryptByWcspLightDataService(String data) throws Exception {
        return Base64.encode(wcsp(true, data.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decryptByWcspLightDataService(String data) throws Exception {
        // The Base64 input decodes to raw ciphertext, and the decrypted bytes are read back as
        // UTF-8.
        return new String(wcsp(false, Base64.decode(data)), StandardCharsets.UTF_8);
    }

    public static String encryptByWcspLightDataServiceHex(String data) throws Exception {
        return HexUtil.encodeHexStr(wcsp(true, data.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decryptByWcspLightDataServiceHex(String data) throws Exception {
        return new String(wcsp(false, HexUtil.decodeHex(data)), StandardCharsets.UTF_8);
    }

    /**
     * 借出平台连接，用连接池配置的密钥ID做 SM4 加/解密；出错的连接不再复用
     */
    private static byte[] wcsp(boolean encrypt, byte[] data) throws Exception {
        WcspCryptoServicePlatformPool pool = pool();
        String keyId = pool.getContext().getKeyId();
        // Borrowing is outside the try block, so if it fails there is no connection to return.
        CryptoServicePlatform platform = pool.borrowObject();
        // Stays false if encrypt or decrypt throws, so the finally block invalidates that
        // connection instead of putting it back for reuse.
        boolean valid = false;
        try {
            byte[] result = encrypt ? platform.encrypt(keyId, data) : platform.decrypt(keyId, data);
            valid = true;
            return result;
        } finally {
            pool.returnObject(platform, valid);
        }
    }

    private static WcspCryptoServicePlatformPool pool() {
        // Read once into a local, so the null check and the later use see the same pool even if
        // wcspInitialize runs in between.
        WcspCryptoServicePlatformPool pool = wcspPool;
        if (Objects.isNull(pool)) {
            throw new IllegalStateException("WCSP 连接池未初始化");
        }
        return pool;
    }
}
