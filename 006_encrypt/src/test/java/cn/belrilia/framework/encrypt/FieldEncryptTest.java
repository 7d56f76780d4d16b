/*
 * Starts a non-web Spring Boot app with MyBatis field encryption on SM4 and one group config
 * holding version V and key PWD. It then reads the person table both through PersonMapper and with
 * raw JDBC. Expected stored values are built as V plus the SM4 output of EncryptUtils, so what
 * lands in the database is compared exactly. The cases cover MyBatis-Plus wrappers, tk Example and
 * parameter objects, per-character fields, the WCSP service with a real key, RocksDB-backed
 * middleware with local fallback, and values that already carry the prefix or cannot be decrypted.
 * Each test closes its context with try-with-resources.
 */
package cn.belrilia.framework.encrypt;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.*;

import cn.belrilia.encrypt.spring.service.EsEncryptService;
import cn.belrilia.encrypt.spring.service.RocksDBEncryptService;
import cn.belrilia.encrypt.spring.utils.SpringEncryptUtils;
import cn.belrilia.encrypt.utils.EncryptUtils;
import cn.belrilia.framework.encrypt.domain.Person;
import cn.belrilia.framework.encrypt.domain.PersonMapper;
import cn.com.westone.wcspsdk.CryptoServicePlatform;
import cn.com.westone.wcspsdk.baseservice.km.KMService;
import cn.com.westone.wcspsdk.baseservice.km.KeyNoUpdateStrategySpec;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.StringUtils;

import tk.mybatis.mapper.entity.Config;
import tk.mybatis.mapper.entity.Example;
import tk.mybatis.mapper.mapperhelper.EntityHelper;

@ExtendWith(OutputCaptureExtension.class)
class FieldEncryptTest {

    /**
     * V is the ciphertext prefix every encrypted column value must start with, and PWD is the SM4
     * key of the group config.
     */
    static final String V = "VI*D#S20250721", PWD = "1234567890abcdef";

    /**
     * Used as the WCSP work directory and as the RocksDB data directory.
     */
    @TempDir
    Path tmp;

    @Configuration(proxyBeanMethods = false)
    @EnableAutoConfiguration
    @MapperScan(basePackageClasses = PersonMapper.class)
    static class App {
    }

    /**
     * properties calls merge into one map, so a key given in props replaces the base value; this
     * is how the WCSP case swaps SM4 out.
     */
    static ConfigurableApplicationContext run(String... props) {
        return new SpringApplicationBuilder(App.class).web(WebApplicationType.NONE).properties(
                "mybatis-encryptor.enabled=true", "mybatis-encryptor.algorithm=SM4",
                "mybatis-encryptor.type-aliases-package=cn.belrilia.framework.encrypt.domain",
                "mybatis-encryptor.group-configs[0].version=" + V, "mybatis-encryptor.group-configs[0].password=" + PWD)
                .properties(props).run();
    }

    static Person person(String name) {
        Person p = new Person();
        p.setName(name);
        return p;
    }

    /**
     * JdbcTemplate skips the mapper and its decryption, so this returns exactly what is stored.
     */
    static String stored(ConfigurableApplicationContext ctx, String column, Object id) {
        return ctx.getBean(JdbcTemplate.class).queryForObject("select " + column + " from person where id = ?", String.class, id);
    }

    /**
     * The exact-equality checks depend on SM4 here giving the same output for the same text and
     * key.
     */
    static String sm4(String text) {
        return EncryptUtils.encryptBySm4(text, PWD);
    }

    @Test
    void insertStoresCiphertextAndSelectGivesText() {
        try (var ctx = run()) {
            PersonMapper m = ctx.getBean(PersonMapper.class);
            Person p = person("张三");
            m.insert(p);
            // The whole name is encrypted once and prefixed with V.
            assertEquals(V + sm4("张三"), stored(ctx, "name", p.getId()));
            assertEquals("张三", m.selectById(p.getId()).getName());
        }
    }

    @Test
    void wrappersQueryAndUpdateByEncryptedField() {
        try (var ctx = run()) {
            PersonMapper m = ctx.getBean(PersonMapper.class);
            Person p = person("张三");
            p.setPhone("139");
            p.setCity("北京");
            m.insert(p);
            // 每个条件的值只按它所在字段的方式加密，明文字段原样
            assertEquals(1L, m.selectCount(Wrappers.lambdaQuery(Person.class).eq(Person::getName, "张三")));
            // For example, phone 139 is matched as V plus sm4 of 1, of 3 and of 9.
            assertEquals(1L, m.selectCount(Wrappers.query(Person.class).eq("phone", "139")));
            assertEquals(1L, m.selectCount(Wrappers.lambdaQuery(Person.class).eq(Person::getCity, "北京")));
            // Each value in the in list is encrypted separately, while the plain city condition is
            // left as typed.
            assertEquals(1L, m.selectCount(Wrappers.query(Person.class).in("name", "张三", "王五").eq("city", "北京")));
            // A plain set on city combined with an encrypted name condition updates exactly one
            // row.
            assertEquals(1, m.update(Wrappers.lambdaUpdate(Person.class).set(Person::getCity, "上海").eq(Person::getName, "张三")));
            assertEquals("上海", stored(ctx, "city", p.getId()));
            // A set on an encrypted field is encrypted as well.
            m.update(Wrappers.lambdaUpdate(Person.class).set(Person::getName, "李四").eq(Person::getId, p.getId()));
            assertEquals(V + sm4("李四"), stored(ctx, "name", p.getId()));
        }
    }

    @Test
    void tkExampleAndMapParameterAreEncrypted() {
        try (var ctx = run()) {
            PersonMapper m = ctx.getBean(PersonMapper.class);
            Person p = person("张三");
            p.setCity("北京");
            m.insert(p);
            // Registers Person's table metadata with tk.mybatis, which new Example needs in order
            // to map property names to columns.
            EntityHelper.initEntityNameMap(Person.class, new Config());
            Example example = new Example(Person.class);
            example.createCriteria().andEqualTo("name", "张三").andEqualTo("city", "北京");
            assertEquals(p.getId(), m.selectByExample(example).get(0).getId());
            // selectByParam receives a Person; its name is encrypted before the query compares it.
            assertEquals(p.getId(), m.selectByParam(person("张三")).get(0).getId());
        }
    }

    @Test
    void perCharacterModeEncryptsEachCharacter() {
        try (var ctx = run()) {
            PersonMapper m = ctx.getBean(PersonMapper.class);
            // name is left null so only phone is under test; a null field is stored without error.
            Person p = person(null);
            p.setPhone("13a");
            m.insert(p);
            // Three characters give three separately encrypted pieces after V, each 24 characters
            // long per the per-character mode, so 72 in all.
            assertEquals(V + sm4("1") + sm4("3") + sm4("a"), stored(ctx, "phone", p.getId()));
            assertEquals("13a", m.selectById(p.getId()).getPhone());
        }
    }

    @Test
    void wcspLightDataServiceRoundTripAndLengthLimit() throws Exception {
        // Creates an SM4 encryption key in a local platform rooted at tmp and passes its id to the
        // app.
        CryptoServicePlatform platform = new CryptoServicePlatform(null, null, null, null, tmp.toString());
        KMService km = KMService.getInstance(platform);
        km.init();
        String keyId = km.createSecretKey("SM4", "ENCRYPT", "a", "d", new KeyNoUpdateStrategySpec.Builder().build()).keyId();
        try (var ctx = run("mybatis-encryptor.algorithm=WCSP_LIGHT_DATA_SERVICE", "mybatis-encryptor.wcsp-work-dir=" + tmp,
                "mybatis-encryptor.wcsp-key-id=" + keyId)) {
            PersonMapper m = ctx.getBean(PersonMapper.class);
            Person p = person("张三");
            m.insert(p);
            String stored = stored(ctx, "name", p.getId());
            // The service's output cannot be rebuilt here, so only the prefix and the absence of
            // the plain text are checked.
            assertTrue(stored.startsWith(V) && !stored.contains("张三"));
            assertEquals("张三", m.selectById(p.getId()).getName());
            // A 1024-character name is refused. The IllegalArgumentException arrives wrapped by
            // the persistence layers, so getMostSpecificCause digs it out.
            Exception e = assertThrows(RuntimeException.class, () -> m.insert(person("a".repeat(1024))));
            assertInstanceOf(IllegalArgumentException.class, NestedExceptionUtils.getMostSpecificCause(e));
        }
    }

    @Test
    void middlewareAnswersFromRocksDB(CapturedOutput output) {
        try (var ctx = run("mybatis-encryptor.middleware-enabled=true", "mybatis-encryptor.rocksDB.enabled=true",
                "mybatis-encryptor.rocksDB.data-dir=" + tmp)) {
            EsEncryptService es = SpringEncryptUtils.getEsEncryptService();
            // The service the encryptor consults is the RocksDB-backed bean.
            assertSame(ctx.getBean(RocksDBEncryptService.class), es);
            PersonMapper m = ctx.getBean(PersonMapper.class);
            Person p = person("张三");
            m.insert(p);
            // The mapping from the SM4 result to the stored ciphertext is written asynchronously,
            // so the test polls until it appears.
            await().until(() -> (V + sm4("张三")).equals(es.getCiphertext(sm4("张三"))));
            // 已有映射时加密取映射中的密文，解密取映射中的 SM4 结果
            es.addCiphertext(sm4("李四"), V + "fromRocksDB");
            // The injected mapping wins over fresh encryption, so the stored value is the mapped
            // text even though it is not real ciphertext.
            Person q = person("李四");
            m.insert(q);
            assertEquals(V + "fromRocksDB", stored(ctx, "name", q.getId()));
            assertEquals("李四", m.selectById(q.getId()).getName());
            // 中间件不可用时本地加解密，告警日志中不出现明文
            SpringEncryptUtils.setEsEncryptService(null);
            // With no service set, encryption and decryption fall back to local SM4 and the round
            // trip still works.
            Person r = person("王五");
            m.insert(r);
            assertEquals("王五", m.selectById(r.getId()).getName());
            // The warnings are logged asynchronously, so the test waits until exactly four have
            // appeared.
            await().until(() -> StringUtils.countOccurrencesOf(output.getOut(), "[中间件异常]") == 4);
            assertFalse(output.getOut().contains("王五"));
        }
    }

    @Test
    void prefixedValueKeptAndUndecryptableReadsNull() {
        try (var ctx = run()) {
            PersonMapper m = ctx.getBean(PersonMapper.class);
            // A value that already starts with V is stored unchanged rather than encrypted a
            // second time.
            Person p = person(V + sm4("张三"));
            m.insert(p);
            assertEquals(V + sm4("张三"), stored(ctx, "name", p.getId()));
            assertEquals("张三", m.selectById(p.getId()).getName());
            // Written straight through JDBC, so the prefix is present but what follows is not
            // valid ciphertext.
            ctx.getBean(JdbcTemplate.class).update("insert into person(id, name) values (?, ?)", 99, V + "broken");
            // A value that cannot be decrypted is read back as null instead of raising an error.
            assertNull(m.selectById(99).getName());
        }
    }
}
