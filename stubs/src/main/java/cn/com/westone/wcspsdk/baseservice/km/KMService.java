/*
 * Stand-in: replaces the Westone WCSP SDK's key management service (KMService), which cannot be had.
 * Only the members this project calls. A new key is a random SM4 key kept under the platform's work dir.
 */
package cn.com.westone.wcspsdk.baseservice.km;

import cn.com.westone.wcspsdk.CryptoServicePlatform;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Properties;
import java.util.UUID;

public class KMService {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final CryptoServicePlatform platform;

    private boolean initialized;

    private KMService(CryptoServicePlatform platform) {
        this.platform = platform;
    }

    public static KMService getInstance(CryptoServicePlatform platform) {
        return new KMService(platform);
    }

    public void init() {
        initialized = true;
    }

    public KMSecretKey createSecretKey(String algorithm, String usage, String alias, String description,
                                       KeyNoUpdateStrategySpec spec) throws IOException {
        if (!initialized) {
            throw new IllegalStateException("KMService is not initialized");
        }
        if (!"SM4".equalsIgnoreCase(algorithm)) {
            throw new IllegalArgumentException("unsupported algorithm: " + algorithm);
        }
        byte[] keyBytes = new byte[16];
        RANDOM.nextBytes(keyBytes);
        String keyId = UUID.randomUUID().toString().replace("-", "");
        Properties key = new Properties();
        key.setProperty("algorithm", "SM4");
        key.setProperty("key", HexFormat.of().formatHex(keyBytes));
        platform.storeKey(keyId, key);
        return new KMSecretKey(keyId);
    }
}
