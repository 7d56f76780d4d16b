package cn.belrilia.framework.redis.handler;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/** 真实 Redis（127.0.0.1:6379）：应用的 RedisTemplate 用 KeyPrefixRedisTemplateHandler 作 Key 序列化 */
class KeyPrefixRedisTemplateHandlerTest {

    /**
     * Keys go through the prefix handler, and values use the UTF-8 string serializer, so the raw
     * StringRedisTemplate can read the same bytes back as text.
     */
    static class App {
        @Bean
        RedisTemplate<String, String> prefixedTemplate(RedisConnectionFactory factory, KeyPrefixRedisTemplateHandler keySerializer) {
            RedisTemplate<String, String> template = new RedisTemplate<>();
            template.setConnectionFactory(factory);
            template.setKeySerializer(keySerializer);
            template.setValueSerializer(StringRedisSerializer.UTF_8);
            return template;
        }
    }

    /**
     * In the first row, prefix "prefix" stores k as "prefix:k". In the second, the quoted value is
     * a single space, which JUnit keeps as is, and the key is expected as plain "k", so a blank
     * prefix adds nothing.
     */
    @ParameterizedTest
    @CsvSource({"prefix, prefix:k", "' ', k"})
    void writesKeysWithPrefixAndReadsThemBackWithout(String prefix, String keyInRedis) {
        new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(RedisAutoConfiguration.class))
                .withPropertyValues("spring.data.redis.host=127.0.0.1", "spring.data.redis.port=6379")
                .withBean(KeyPrefixRedisTemplateHandler.class, () -> new KeyPrefixRedisTemplateHandler(prefix))
                .withUserConfiguration(App.class).run(ctx -> {
                    @SuppressWarnings("unchecked")
                    RedisTemplate<String, String> template = ctx.getBean("prefixedTemplate", RedisTemplate.class);
                    StringRedisTemplate raw = ctx.getBean(StringRedisTemplate.class);
                    // Any leftover key from an earlier run is removed first, so the read below
                    // cannot pass on stale data.
                    raw.delete(keyInRedis);
                    template.opsForValue().set("k", "v");
                    try {
                        // The raw template applies no prefix, so this read proves the exact key
                        // name that reached Redis.
                        assertThat(raw.opsForValue().get(keyInRedis)).isEqualTo("v");
                        // Reading through the prefixed template with the bare key shows the
                        // serializer adds the prefix on lookup as well as on write.
                        assertThat(template.opsForValue().get("k")).isEqualTo("v");
                        // keys("k*") yields "k", so the pattern is serialized with the prefix and
                        // the keys returned are stripped of it again.
                        assertThat(template.keys("k*")).contains("k");
                    } finally {
                        // Cleanup sits in finally, so the key is deleted even when an assertion
                        // fails.
                        raw.delete(keyInRedis);
                    }
                });
    }
}
