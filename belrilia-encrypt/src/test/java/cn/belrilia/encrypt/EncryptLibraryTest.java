/*
 * Tests the encryption library without Spring. It checks SM4 round trips through EncryptUtils, the
 * RocksDB mapping store across a close and reopen, and the connection pool's reuse rules. Each
 * test gets its own temporary directory.
 */
package cn.belrilia.encrypt;

import cn.belrilia.encrypt.context.WcspEncryptContext;
import cn.belrilia.encrypt.pool.WcspCryptoServicePlatformPool;
import cn.belrilia.encrypt.spring.properties.RocksDBConfig;
import cn.belrilia.encrypt.spring.service.RocksDBEncryptService;
import cn.belrilia.encrypt.utils.EncryptUtils;
import cn.com.westone.wcspsdk.CryptoServicePlatform;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class EncryptLibraryTest {

    @TempDir
    Path dir;

    @Test
    void sm4RoundTripIsDeterministicAndNeedsTheRightKey() {
        String cipher = EncryptUtils.encryptBySm4("张三 abc", "1234567890abcdef");
        assertThat(cipher).isNotEqualTo("张三 abc").isEqualTo(EncryptUtils.encryptBySm4("张三 abc", "1234567890abcdef"));
        assertThat(EncryptUtils.decryptBySm4(cipher, "1234567890abcdef")).isEqualTo("张三 abc");
        // Decrypting with a different 16-character key is expected to throw rather than return
        // text.
        assertThatThrownBy(() -> EncryptUtils.decryptBySm4(cipher, "fedcba0987654321")).isInstanceOf(RuntimeException.class);
    }

    @Test
    void rocksDbKeepsBothDirectionsAcrossReopen() {
        RocksDBConfig config = new RocksDBConfig(dir.resolve("rocks").toString());
        // The first session writes and the second reopens the same directory, showing that both
        // directions were kept on disk.
        try (RocksDBEncryptService service = new RocksDBEncryptService(config)) {
            service.selfInspection();
            assertThat(service.getCiphertext("sm4")).isNull();
            service.addCiphertext("sm4", "VI*D#S20250721cipher");
        }
        try (RocksDBEncryptService service = new RocksDBEncryptService(config)) {
            assertThat(service.getCiphertext("sm4")).isEqualTo("VI*D#S20250721cipher");
            assertThat(service.getPlaintext("VI*D#S20250721cipher")).isEqualTo("sm4");
        }
    }

    @Test
    void poolReusesValidPlatformsAndDropsInvalidOnes() throws Exception {
        WcspEncryptContext context = new WcspEncryptContext();
        // Only the work dir and pool limits are set; the other connection fields stay null.
        context.setWorkDir(dir.toString());
        context.setPoolMaxTotal(2);
        context.setPoolMaxIdle(2);
        context.setPoolMaxWaitMillis(1000);
        try (WcspCryptoServicePlatformPool pool = new WcspCryptoServicePlatformPool(context)) {
            CryptoServicePlatform first = pool.borrowObject();
            pool.returnObject(first, true);
            // A connection returned as valid sits idle in the pool, so the next borrow gets the
            // same object back.
            assertThat(pool.borrowObject()).isSameAs(first);
            pool.returnObject(first, false);
            // Returned with valid=false, the old connection is destroyed, so the pool has to
            // create a new one.
            assertThat(pool.borrowObject()).isNotSameAs(first);
        }
    }
}
