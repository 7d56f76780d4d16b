/*
 * Decrypts string fields of MyBatis query results by intercepting
 * ResultSetHandler.handleResultSets. Before the query runs, it reads the handler's private
 * parameterHandler by reflection and runs the same decryption over the statement's parameter
 * object; after it runs, it walks the returned result. decryptHandler recurses through Map values
 * and List elements. For each field that encryptorManager caches for an object's class, it
 * converts the value to a string, passes it through decryptField and writes it back. decryptField
 * only touches prefixed ciphertext, loads the settings lazily once, and builds a fresh
 * EncryptContext for each value.
 */
package cn.belrilia.framework.encrypt.interceptor;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.convert.Convert;
import cn.hutool.core.util.StrUtil;
import cn.belrilia.encrypt.spring.properties.FieldEncryptorProperties;
import cn.belrilia.framework.core.utils.ObjectUtils;
import cn.belrilia.framework.encrypt.annotation.EncryptField;
import cn.belrilia.framework.encrypt.core.EncryptContext;
import cn.belrilia.framework.encrypt.core.EncryptorManager;
import cn.belrilia.framework.encrypt.enumd.AlgorithmType;
import cn.belrilia.framework.encrypt.enumd.DataProcessingMethodsType;

import java.lang.reflect.Field;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.ibatis.executor.parameter.ParameterHandler;
import org.apache.ibatis.executor.resultset.ResultSetHandler;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;

@Slf4j
@Intercepts({
    // 拦截 ResultSetHandler 的 handleResultSets 方法
    @Signature(type = ResultSetHandler.class, method = "handleResultSets", args = {Statement.class}),
})
public class MybatisDecryptInterceptor implements Interceptor {
    private final EncryptorManager encryptorManager;
    private final FieldEncryptorProperties fieldEncryptionProperties;
    // 字段注解缓存
    private static final Map<Field, DataProcessingMethodsType> FIELD_ANNOTATION_CACHE = new ConcurrentHashMap<>();
    // 缓存配置（首次使用时计算）
    private volatile AlgorithmType cachedAlgorithmType;
    // These cached settings are written only inside the synchronized block in decryptField.
    private volatile boolean cachedMiddlewareEnabled;
    private volatile FieldEncryptorProperties.GroupConfig cachedGroupConfig;

    public MybatisDecryptInterceptor(EncryptorManager encryptorManager,
        FieldEncryptorProperties fieldEncryptionProperties) {
        this.encryptorManager = encryptorManager;
        this.fieldEncryptionProperties = fieldEncryptionProperties;
    }

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        // 获取查询接口映射的相关信息
        // 这里可以根据具体的拦截方法进行相关的业务处理
        final ResultSetHandler resultSetHandler = (ResultSetHandler)invocation.getTarget();
        // 获取私有变量 parameterHandler
        final Field parameterHandlerField = resultSetHandler.getClass().getDeclaredField("parameterHandler");
        // getDeclaredField searches only the concrete handler class, not its superclasses, and
        // throws NoSuchFieldException if that class has no such field.
        parameterHandlerField.setAccessible(true);
        Object target = parameterHandlerField.get(resultSetHandler);

        // 处理请求
        if (target instanceof ParameterHandler) {
            final ParameterHandler parameterHandler = (ParameterHandler)target;
            final Object parameterObject = parameterHandler.getParameterObject();
            // Null and String parameters are skipped, so only parameter objects or collections get
            // decrypted.
            if (ObjectUtils.isNotNull(parameterObject) && !(parameterObject instanceof String)) {
                // 解密处理
                decryptHandler(parameterObject);
            }
        }

        // 执行查询
        Object result = invocation.proceed();
        // A null result is returned as is, without any decryption.
        if (result == null) {
            return null;
        }

        // 处理响应
        decryptHandler(result);
        return result;
    }

    /**
     * 解密处理
     *
     * @param sourceObject 目标对象
     */
    private void decryptHandler(Object sourceObject) {
        // 判空
        if (ObjectUtils.isNull(sourceObject)) {
            return;
        }

        if (sourceObject instanceof Map) {
            // Map
            Map map = (Map)sourceObject;
            // Copying the values into a HashSet visits values equal by equals() only once.
            Set values = new HashSet(map.values());
            values.forEach(this::decryptHandler);
            return;
        }
        if (sourceObject instanceof List) {
            // List
            List list = (List)sourceObject;
            if (CollUtil.isEmpty(list)) {
                return;
            }
            // The first element's class decides whether the list is walked at all; a null first
            // element skips the whole list.
            Object firstObj = list.get(0);
            if (ObjectUtils.isNull(firstObj)) {
                return;
            }
            //获取实体类需处理的属性集合
            Set<Field> fields = encryptorManager.getFieldCache(firstObj.getClass());
            if (CollUtil.isEmpty(fields)) {
                return;
            }
            // Each element goes back through the full handler, so nested maps and lists are
            // handled too.
            list.forEach(this::decryptHandler);
            return;
        }

        //获取实体类需处理的属性集合
        final Set<Field> fields = encryptorManager.getFieldCache(sourceObject.getClass());
        // A null set ends here; an empty set just runs the loop zero times.
        if (ObjectUtils.isNull(fields)) {
            return;
        }

        for (Field field : fields) {
            try {
                // The decrypted String is written back into the field, so a field whose type
                // cannot hold a String makes field.set throw; the catch then tries to reset that
                // field.
                String originalValue = Convert.toStr(field.get(sourceObject));
                String decryptedValue = decryptField(originalValue, field);
                field.set(sourceObject, decryptedValue);
            } catch (Exception e) {
                // 记录详细错误日志（包含异常类型、字段信息等）
                log.error(
                    "[Decrypt] [字段解密异常] [failure] [error] [unknown] "
                        + "fieldName={} className={} errorMsg={} exceptionClass={}",
                    field.getName(),
                    sourceObject.getClass().getName(),
                    e.getMessage(),
                    e.getClass().getSimpleName(),
                    e);

                // 异常时重置字段为空
                try {
                    // On failure the field is nulled rather than left with ciphertext; the inner
                    // catch covers fields that cannot hold null either, such as primitives.
                    field.set(sourceObject, null);
                    log.warn(
                        "[Decrypt] [字段重置] [success] [warn] [unknown] "
                            + "fieldName={} className={} message=字段已置空",
                        field.getName(),
                        sourceObject.getClass().getName());
                } catch (Exception ex) {
                    log.error(
                        "[Decrypt] [字段重置异常] [failure] [error] [unknown] "
                            + "fieldName={} className={} errorMsg={} exceptionClass={}",
                        field.getName(),
                        sourceObject.getClass().getName(),
                        ex.getMessage(),
                        ex.getClass().getSimpleName(),
                        ex);
                }
            }
        }
    }

    // Returns the input unchanged unless it is a prefixed ciphertext longer than 14 characters.
    // For example, a 14-character value with the prefix is returned as is, while a 15-character
    // one is decrypted.
    private String decryptField(String value, Field field) {
        // Null and blank values pass through, so a null column stays null.
        if (StrUtil.isBlank(value)) {
            return value;
        }

        // 检查密文前缀
        if (value.length() > 14 && StrUtil.startWith(value, "VI*D#S")) {
            // 延迟初始化配置；算法类型最后写入，其非空即表示其余缓存已就绪
            if (ObjectUtils.isNull(cachedAlgorithmType)) {
                // Double-checked locking: cachedAlgorithmType is volatile and assigned last, so a
                // thread that reads it as non-null also sees the other two cached values.
                synchronized (this) {
                    if (ObjectUtils.isNull(cachedAlgorithmType)) {
                        // Read once on the first ciphertext; later changes to the properties are
                        // not picked up.
                        cachedMiddlewareEnabled = fieldEncryptionProperties.getMiddlewareEnabled();
                        cachedGroupConfig = fieldEncryptionProperties.getMaxVersionGroupConfig();
                        cachedAlgorithmType = AlgorithmType.getByName(fieldEncryptionProperties.getAlgorithm());
                    }
                }
            }
            EncryptContext encryptContext = new EncryptContext();
            encryptContext.setMiddlewareEnabled(cachedMiddlewareEnabled);
            encryptContext.setAlgorithm(cachedAlgorithmType);
            // 从缓存获取注解
            final DataProcessingMethodsType processingType =
                FIELD_ANNOTATION_CACHE.computeIfAbsent(field, f -> {
                    // A field without @EncryptField, or with a null processing type, falls back to
                    // ACCURATE.
                    EncryptField encryptField = f.getAnnotation(EncryptField.class);
                    return (ObjectUtils.isNotNull(encryptField)
                            && ObjectUtils.isNotNull(encryptField.dataProcessingMethodsType()))
                        ? encryptField.dataProcessingMethodsType()
                        : DataProcessingMethodsType.ACCURATE;
                });
            encryptContext.setDataProcessingMethodsType(processingType);
            // Version and key material come from the group config cached on first use.
            encryptContext.setVersion(cachedGroupConfig.getVersion());

            encryptContext.setPassword(cachedGroupConfig.getPassword());
            encryptContext.setPublicKey(cachedGroupConfig.getPublicKey());
            encryptContext.setPrivateKey(cachedGroupConfig.getPrivateKey());
            // The context carries the algorithm, processing type, version and keys that
            // encryptorManager uses to decrypt the value.
            return encryptorManager.decrypt(value, encryptContext);
        }

        // 无需解密的数据直接返回
        return value;
    }

    @Override
    public Object plugin(Object target) {
        // Plugin.wrap proxies only targets that match the @Signature types, here ResultSetHandler,
        // and returns other targets unchanged.
        return Plugin.wrap(target, this);
    }

    // Plugin properties are ignored; all settings come from the injected properties.
    @Override
    public void setProperties(Properties properties) {
        // 无需配置
    }
}
