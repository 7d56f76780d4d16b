/*
 * Exercises two ShardingSphere encrypt algorithms through a YAML-built data source over in-memory
 * H2. The SM4 one is configured by version and password properties. The WCSP one is backed by a
 * key created in a temporary work directory and exposed through auto-configuration properties.
 * Each round trip writes through ShardingSphere, reads the cipher column raw, then queries back by
 * plaintext. Further tests cover SM4 init validation and the 1023-byte input limit.
 */
package cn.belrilia.framework.shardingsphere;

import cn.belrilia.encrypt.pool.WcspCryptoServicePlatformPool;
import cn.belrilia.framework.shardingsphere.encrypt.BelriliaSm4EncryptAlgorithm;
import cn.belrilia.framework.shardingsphere.encrypt.BelriliaWcspLightDataServiceEncryptAlgorithm;
import cn.com.westone.wcspsdk.CryptoServicePlatform;
import cn.com.westone.wcspsdk.baseservice.km.KMService;
import cn.com.westone.wcspsdk.baseservice.km.KeyNoUpdateStrategySpec;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.shardingsphere.driver.api.yaml.YamlShardingSphereDataSourceFactory;
import org.apache.shardingsphere.encrypt.spi.EncryptAlgorithm;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class EncryptAlgorithmTest {

    /**
     * This work directory is shared by the KMService that creates the key and by the
     * mybatis-encryptor.wcsp-work-dir property, so both see the same key store.
     */
    @TempDir
    Path workDir;

    @EnableAutoConfiguration
    static class App { }

    @Test
    void sm4RuleStoresVersionedCiphertextAndReadsTextBack() throws Exception {
        // The props block is appended after the type value and indented to sit under the encryptor
        // in roundTrip's YAML; the stored ciphertext must begin with the same version string.
        roundTrip("sm4", "BELRILIA_SM4\n      props:\n        version: VI*D#S20250101\n        password: 1234567890abcdef",
                "VI*D#S20250101");
    }

    @Test
    void wcspRuleWorksThroughThePoolOfTheAutoConfig() throws Exception {
        KMService km = KMService.getInstance(new CryptoServicePlatform(null, null, null, null, workDir.toString()));
        km.init();
        // The id of this freshly made SM4 key is handed to the auto-configuration through
        // mybatis-encryptor.wcsp-key-id.
        String keyId = km.createSecretKey("SM4", "ENC", "a", "d", new KeyNoUpdateStrategySpec.Builder().build()).keyId();
        ApplicationContextRunner runner = new ApplicationContextRunner()
                .withUserConfiguration(App.class)
                .withPropertyValues("mybatis-encryptor.wcsp-work-dir=" + workDir, "mybatis-encryptor.wcsp-key-id=" + keyId);
        // Without mybatis-encryptor.algorithm, no pool bean is created, even though the work
        // directory and key id are set.
        runner.run(ctx -> assertThat(ctx).doesNotHaveBean(WcspCryptoServicePlatformPool.class));
        runner.withPropertyValues("mybatis-encryptor.algorithm=WCSP_LIGHT_DATA_SERVICE").run(ctx -> {
            assertThat(ctx).hasSingleBean(WcspCryptoServicePlatformPool.class);
            // roundTrip runs inside run, while the context holding the pool is still open. No
            // props are written into the YAML here, so the expected version prefix comes from
            // outside it.
            roundTrip("wcsp", "BELRILIA_WCSP_LIGHT_DATA_SERVICE", "VI*D#S20250721");
        });
    }

    @ParameterizedTest
    @ValueSource(strings = {"version", "password", "none"})
    void sm4InitNeedsVersionAndPassword(String missing) {
        Properties props = new Properties();
        props.setProperty("version", "VI*D#S20250101");
        props.setProperty("password", "1234567890abcdef");
        props.remove(missing);
        assertThatThrownBy(() -> new BelriliaSm4EncryptAlgorithm().init("none".equals(missing) ? null : props))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void textOver1023BytesIsRefused() {
        Properties props = new Properties();
        props.setProperty("version", "VI*D#S20250101");
        props.setProperty("password", "1234567890abcdef");
        EncryptAlgorithm sm4 = new BelriliaSm4EncryptAlgorithm();
        sm4.init(props);
        // "密" takes 3 bytes in UTF-8, so 341 of them make 1023 bytes, and the trailing "a" brings
        // the total to 1024, one byte past the limit.
        String text = "密".repeat(341) + "a";
        assertThat(text.getBytes(StandardCharsets.UTF_8)).hasSize(1024);
        // The WCSP instance is never given init, so the test expects the length check to come
        // before anything init would set up, with the same message for both algorithms.
        for (EncryptAlgorithm algorithm : new EncryptAlgorithm[]{sm4, new BelriliaWcspLightDataServiceEncryptAlgorithm()}) {
            assertThatThrownBy(() -> algorithm.encrypt(text, null)).hasMessage("Input data is too long");
        }
    }

    private static void roundTrip(String db, String encryptor, String version) throws Exception {
        // A named in-memory H2 database lives as long as a connection to it stays open; the raw
        // connection keeps it alive while ShardingSphere's pool connects to the same URL.
        String url = "jdbc:h2:mem:" + db;
        try (Connection raw = DriverManager.getConnection(url, "sa", "")) {
            // The physical table has only the cipher column; the logical name column exists only
            // in the encrypt rule below.
            raw.createStatement().execute("CREATE TABLE t_user (id INT PRIMARY KEY, name_cipher VARCHAR(2000))");
            String yaml = "dataSources:\n  ds:\n    dataSourceClassName: com.zaxxer.hikari.HikariDataSource\n"
                    + "    driverClassName: org.h2.Driver\n    jdbcUrl: " + url + "\n    username: sa\n    password:\n"
                    + "rules:\n- !ENCRYPT\n  tables:\n    t_user:\n      columns:\n        name:\n          cipher:\n"
                    + "            name: name_cipher\n            encryptorName: enc\n"
                    + "  encryptors:\n    enc:\n      type: " + encryptor + "\n";
            DataSource ds = YamlShardingSphereDataSourceFactory.createDataSource(yaml.getBytes(StandardCharsets.UTF_8));
            // The data source is cast to AutoCloseable so its pool is closed before the raw
            // connection, which ends the in-memory database.
            try (AutoCloseable closing = (AutoCloseable) ds; Connection conn = ds.getConnection()) {
                PreparedStatement insert = conn.prepareStatement("INSERT INTO t_user (id, name) VALUES (?, ?)");
                insert.setInt(1, 1);
                insert.setString(2, "张三");
                insert.executeUpdate();
                // Reading through the raw connection bypasses decryption and shows what is
                // actually stored.
                ResultSet stored = raw.createStatement().executeQuery("SELECT name_cipher FROM t_user");
                assertThat(stored.next()).isTrue();
                // The version string is 14 characters long, so "greater than 14" requires
                // ciphertext after the prefix; the plaintext must not appear anywhere in it.
                assertThat(stored.getString(1)).startsWith(version).hasSizeGreaterThan(14).doesNotContain("张三");
                // The WHERE clause is applied to the cipher column, so the row is found only if
                // encrypting "张三" again yields the same stored value.
                PreparedStatement select = conn.prepareStatement("SELECT name FROM t_user WHERE name = ?");
                select.setString(1, "张三");
                ResultSet rs = select.executeQuery();
                assertThat(rs.next()).isTrue();
                assertThat(rs.getString(1)).isEqualTo("张三");
            }
        }
    }
}
