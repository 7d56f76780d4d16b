/*
 * Adds a namespace prefix to Redis keys on write and strips it on read, so stored keys are
 * namespaced while callers use bare keys.
 */
package cn.belrilia.framework.redis.handler;

import cn.hutool.core.util.StrUtil;

import java.nio.charset.StandardCharsets;

import org.springframework.data.redis.serializer.SerializationException;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * @Description 自定义 Key 序列化类
 */
public class KeyPrefixRedisTemplateHandler extends StringRedisSerializer {

    private final String keyPrefix;

    public KeyPrefixRedisTemplateHandler(String prefix) {
        super(StandardCharsets.UTF_8);
        // A blank prefix means no namespace; otherwise prefix "app" turns key "user" into
        // "app:user".
        this.keyPrefix = StrUtil.isBlank(prefix) ? StrUtil.EMPTY : prefix + StrUtil.COLON;
    }

    @Override
    public byte[] serialize(String key) throws SerializationException {
        // Whitespace-only keys also serialize to null.
        if (StrUtil.isBlank(key)) {
            return null;
        }
        return (keyPrefix + key).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String deserialize(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }

        String key = new String(bytes, StandardCharsets.UTF_8);
        // Keys stored without this prefix come back unchanged.
        if (!key.startsWith(keyPrefix)) {
            return key;
        }
        return key.substring(keyPrefix.length());
    }
}
