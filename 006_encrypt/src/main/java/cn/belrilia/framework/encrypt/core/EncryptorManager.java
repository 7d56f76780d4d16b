/*
 * Encrypts and decrypts string values, keeping one IEncryptor per EncryptContext in a concurrent
 * map. At construction it scans the given packages and caches, per class, the String fields marked
 * @EncryptField. In ACCURATE mode the whole value is handled in one piece. When middleware is
 * enabled, a lookup in the ES encrypt service is tried first, and a locally computed result is
 * written back to that service asynchronously on the scheduled executor. Other modes encrypt
 * character by character behind a version prefix. Decryption strips a fixed 14-character prefix
 * before decrypting locally.
 */
package cn.belrilia.framework.encrypt.core;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.convert.Convert;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;
import cn.belrilia.encrypt.spring.utils.SpringEncryptUtils;
import cn.belrilia.encrypt.utils.EncryptUtils;
import cn.belrilia.framework.core.utils.ObjectUtils;
import cn.belrilia.framework.core.utils.StringUtils;
import cn.belrilia.framework.encrypt.annotation.EncryptField;
import cn.belrilia.framework.encrypt.enumd.AlgorithmType;
import cn.belrilia.framework.encrypt.enumd.DataProcessingMethodsType;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.ibatis.io.Resources;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.ClassMetadata;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.util.ClassUtils;

/**
 * 加解密 管理器
 */
@Slf4j
@NoArgsConstructor
public class EncryptorManager {
    /**
     * 加密器Map
     */
    private final Map<Integer, IEncryptor> encryptorMap = new ConcurrentHashMap<>();
    /**
     * 字段缓存
     */
    private final Map<Class<?>, Set<Field>> fieldCache = new ConcurrentHashMap<>();
    /**
     * 线程池执行器
     */
    private ScheduledExecutorService scheduledExecutorService;

    /**
     * The executor is kept for asynchronous write-backs and must be non-null for
     * middleware-enabled contexts, because CompletableFuture.runAsync rejects a null executor; the
     * Lombok no-arg constructor leaves it null and performs no scan.
     */
    public EncryptorManager(String typeAliasesPackage, ScheduledExecutorService scheduledExecutorService) {
        // 扫描指定包下的实体类 并将包含@EncryptField注解字段的类及其字段放入fieldCache
        scanEncryptClasses(typeAliasesPackage);
        this.scheduledExecutorService = scheduledExecutorService;
    }

    public Set<Field> getFieldCache(Class<?> sourceClazz) {
        // Only classes that were scanned and had at least one annotated String field have an
        // entry, so other classes get no field set here.
        return ObjectUtils.notNullGetter(fieldCache, f -> f.get(sourceClazz));
    }

    /**
     * 注册key和对应的加密器
     *
     * @return 算法加密器
     */
    public IEncryptor registerAndGetEncryptor(EncryptContext encryptContext) {
        // The cache is keyed by the context's hash code, so any two contexts with equal hash codes
        // share one encryptor instance.
        int key = encryptContext.hashCode();
        if (this.encryptorMap.containsKey(key)) {
            return this.encryptorMap.get(key);
        }
        // The algorithm's class is built reflectively with the context as its constructor
        // argument, so every encryptor class needs a constructor that accepts an EncryptContext.
        IEncryptor encryptor = ReflectUtil.newInstance(encryptContext.getAlgorithm().getClazz(), encryptContext);
        this.encryptorMap.put(key, encryptor);
        return encryptor;
    }

    /**
     * 删除对应的加密解密器
     */
    public void removeEncryptor(EncryptContext encryptContext) {
        // The next encrypt or decrypt call with an equal-hash context builds a fresh encryptor.
        this.encryptorMap.remove(encryptContext.hashCode());
    }

    /**
     * 加密思路：
     *
     * <pre>
     * 1.根据加密模式将数据转为 加密模式+目标数据
     * 2.根据加密模式进行加密
     *      ACCURATE加密，则直接加密整个字段 加密结果等于[算法+版本+目标数据]进行加密
     *      加密数值结果可能是
     *      00WCSP0eb54schkOwoTcgKgGt7mARoMhi8yBda8
     *      00WCSP0文本内容
     *      00文本内容
     *      000文本内容
     *      01SM4//sHA/SVem8g7fwjxMauWe+dNr+KcjKBoeoWVCS6KtF5tCO/U/3ct2GQi+tqK6I=
     *      01文本内容
     *      01SM4//sHA/SVem8g7fwjxMauWe+dNr+KcjKBoeoWVCS6KtF5tCO/U/3ct2GQi+tqK6I=
     *
     *      其他方式加密：则拆分目标数据，然后每个字符调用IEncryptor接口的encrypt方法进行加密
     * </pre>
     *
     * @param value   加密前的值
     * @param encryptContext 算法加密器
     * @return 加密结果
     */
    public String encrypt(String value, EncryptContext encryptContext) {
        IEncryptor encryptor = registerAndGetEncryptor(encryptContext);
        // The WCSP light data service takes its version from EncryptUtils; every other algorithm
        // uses the version stored on the context.
        String version = encryptContext.getAlgorithm() == AlgorithmType.WCSP_LIGHT_DATA_SERVICE
                ? EncryptUtils.getWcspVersion()
                : encryptContext.getVersion();
        if (encryptContext.getDataProcessingMethodsType() == DataProcessingMethodsType.ACCURATE) {
            String ciphertext = null;
            // A null Boolean counts as disabled.
            boolean middlewareEnabled = Objects.equals(encryptContext.getMiddlewareEnabled(), true);
            String dataSm4 = null;
            if (middlewareEnabled) {
                try {
                    // The SM4 form of the plaintext under the context password is the lookup key
                    // in the middleware, and the same key is reused below for the write-back.
                    dataSm4 = EncryptUtils.encryptBySm4(value, encryptContext.getPassword());
                    if (StrUtil.isNotBlank(dataSm4)) {
                        if (log.isDebugEnabled()) {
                            log.debug("[Encrypt] [中间件准备] [success] [debug] [unknown] originalValue={} sm4Result={}",
                                    value, dataSm4);
                        }
                        ciphertext = SpringEncryptUtils.getEsEncryptService().getCiphertext(dataSm4);
                        if (log.isDebugEnabled()) {
                            log.debug("[Encrypt] [中间件处理] [success] [debug] [unknown] originalValue={} middlewareResult={}",
                                    value, ciphertext);
                        }
                    }
                } catch (Exception e) {
                    // Any middleware failure is only logged, and the code falls through to local
                    // encryption.
                    log.warn("[Encrypt] [中间件异常] [failure] [warn] [unknown] errorMsg={} exceptionClass={}", e.getMessage(), e.getClass().getSimpleName(), e);
                }
            }
            // A middleware hit is returned as is, without adding the version prefix.
            if (StrUtil.isNotBlank(ciphertext)) {
                return ciphertext;
            }
            // The version is concatenated in front of the encryptor output, for example "01"
            // followed by the algorithm result.
            ciphertext = version + encryptor.encrypt(value);
            if (log.isDebugEnabled()) {
                log.debug("[Encrypt] [本地处理] [success] [debug] [unknown] originalValue={} encryptedResult={}", value, ciphertext);
            }
            // If the combined text is blank, the original value is returned unencrypted.
            if (StrUtil.isBlank(ciphertext)) {
                return value;
            }
            // A write-back happens only when the SM4 key was computed and the middleware lookup
            // missed, so the next encryption of the same plaintext and password can be served from
            // the middleware.
            if (middlewareEnabled && StrUtil.isNotBlank(dataSm4)) {
                String finalCiphertext = ciphertext;
                String finalDataSm4 = dataSm4;
                // This runs off the caller's thread, so the returned ciphertext does not wait for
                // the write-back, and errors inside it are only logged.
                CompletableFuture.runAsync(() -> {
                    try {
                        SpringEncryptUtils.getEsEncryptService().addCiphertext(finalDataSm4, finalCiphertext);
                        if (log.isDebugEnabled()) {
                            log.debug("[Encrypt] [中间件同步] [success] [debug] [unknown] sm4Value={} middlewareCiphertext={}", finalDataSm4, finalCiphertext);
                        }
                    } catch (Exception e) {
                        log.warn("[Encrypt] [中间件异常] [failure] [warn] [unknown] sm4Value={} ciphertext={} errorMsg={} exceptionClass={}", finalDataSm4, finalCiphertext, e.getMessage(), e.getClass().getSimpleName(), e);
                    }
                }, scheduledExecutorService);
            }
            return ciphertext;
        }

        // In non-ACCURATE modes each character is encrypted separately, so "ab" becomes version +
        // encrypt("a") + encrypt("b"), with the version written once at the front.
        StringBuilder sb = new StringBuilder();
        for (char originalChar : value.toCharArray()) {
            sb.append(encryptor.encrypt(Convert.toStr(originalChar)));
        }
        return version + sb;
    }

    /**
     * 解密思路：
     *
     * <pre>
     * 1.根据加密模式将数据转为 加密模式+目标数据
     * 2.根据加密模式进行解密
     *      ACCURATE解密，则直接解密整个字段 加密结果等于[算法+版本+目标数据]进行加密
     *      加密数值结果可能是
     *      00WCSP0eb54schkOwoTcgKgGt7mARoMhi8yBda8
     *      00WCSP0dddddddddddddddddddddddddddddddddddd
     *      01SM4///M/SVem8g7fwjxMauWe+dNr+KcjKBoeoWVCS6KtF5tCO/U/3ct2GQi+tqK6I=
     *      01SM4//sHA/SVem8g7fwjxMauWe+dNr+KcjKBoeoWVCS6KtF5tCO/U/3ct2GQi+tqK6I=
     *
     *
     *      其他方式解密：则按24位拆分目标数据，然后每段调用IEncryptor接口的decrypt方法进行解密
     * </pre>
     *
     * @param value   加密后的值
     * @param encryptContext 算法加密器
     * @return 解密结果
     */
    public String decrypt(String value, EncryptContext encryptContext) {
        IEncryptor encryptor = registerAndGetEncryptor(encryptContext);
        if (encryptContext.getDataProcessingMethodsType() == DataProcessingMethodsType.ACCURATE) {
            String plaintext = null;
            boolean middlewareEnabled = Objects.equals(encryptContext.getMiddlewareEnabled(), true);
            String password = encryptContext.getPassword();
            if (middlewareEnabled) {
                try {
                    // The full stored value, including its prefix, is the middleware key, and the
                    // service returns the SM4 form of the plaintext.
                    String dataSm4 = SpringEncryptUtils.getEsEncryptService().getPlaintext(value);
                    if (StrUtil.isNotBlank(dataSm4)) {
                        if (log.isDebugEnabled()) {
                            log.debug("[Decrypt] [中间件准备] [success] [debug] [unknown] originalValue={} sm4Ciphertext={}", value, dataSm4);
                        }
                        plaintext = EncryptUtils.decryptBySm4(dataSm4, password);
                        if (log.isDebugEnabled()) {
                            log.debug("[Decrypt] [中间件处理] [success] [debug] [unknown] originalValue={} decryptedResult={}", value, plaintext);
                        }
                    }
                } catch (Exception e) {
                    // Failure here is logged, and local decryption is tried instead.
                    log.warn("[Decrypt] [中间件异常] [failure] [warn] [unknown] originalValue={} errorMsg={} exceptionClass={}", value, e.getMessage(), e.getClass().getSimpleName(), e);
                }
            }
            if (StrUtil.isNotBlank(plaintext)) {
                return plaintext;
            }
            // The first 14 characters are dropped before local decryption; a 40-character value
            // passes its last 26 characters to the encryptor.
            plaintext = encryptor.decrypt(StrUtil.subSuf(value, 14));
            if (log.isDebugEnabled()) {
                log.debug("[Decrypt] [本地处理] [success] [debug] [unknown] originalValue={} decryptedResult={}", value, plaintext);
            }
            // A blank local result returns the input unchanged rather than an empty string.
            if (StrUtil.isBlank(plaintext)) {
                return value;
            }
            // The write-back keys the SM4 form of the recovered plaintext to the stored value,
            // matching the key form that encrypt uses for its middleware lookup.
            if (middlewareEnabled) {
                String finalPlaintext = plaintext;
                String finalValue = value;
                CompletableFuture.runAsync(() -> {
                    try {
                        // The password is captured from the enclosing method and is used again
                        // inside the task.
                        SpringEncryptUtils.getEsEncryptService().addCiphertext(EncryptUtils.encryptBySm4(finalPlaintext, password), finalValue);
                        if (log.isDebugEnabled()) {
                            log.debug("[Decrypt] [中间件同步] [success] [debug] [unknown] plaintextValue={} middlewareCiphertext={}", finalPlaintext, finalValue);
                        }
                    } catch (Exception e) {
                        log.warn("[Decrypt] [中间件异常] [failure] [warn] [unknown] ciphertext={} errorMsg={} exceptionClass={}", finalValue, e.getMessage(), e.getClass().getSimpleName(), e);
                    }
                }, scheduledExecutorService);
            }
            return plaintext;
        }
        // The same 14-character prefix is removed here, and only the remainder is split into
        // blocks.
        value = StrUtil.subSuf(value, 14);

        StringBuilder sb = new StringBuilder();
        // The remainder must be a multiple of 24 characters, or substring throws on the last
        // partial block; 48 characters yield two blocks, 0 to 24 and 24 to 48, and each block
        // decrypts to one piece of output.
        for (int i = 0; i < value.length(); i += 24) {
            // 截取hash字符
            String encryptedCharHash = value.substring(i, i + 24);
            String originalChar = encryptor.decrypt(encryptedCharHash);
            sb.append(originalChar);
        }
        return sb.toString();
    }

    /**
     * 扫描typeAliasesPackage中的文件，然后将添加到fieldCache中
     *
     * @param typeAliasesPackage 包路径(多个以逗号隔开)
     */
    public void scanEncryptClasses(String typeAliasesPackage) {
        PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        CachingMetadataReaderFactory factory = new CachingMetadataReaderFactory();

        // Package patterns may be separated by commas, semicolons, spaces, tabs or newlines.
        String[] packagePatternArray = StringUtils.splitPreserveAllTokens(typeAliasesPackage, ",; \t\n");
        String classpath = "classpath*:";
        // 读取 typeAliasesPackage 路径下的全部@EncryptField注解的实体类
        try {
            for (String packagePattern : packagePatternArray) {
                String path = ClassUtils.convertClassNameToResourcePath(packagePattern);
                Resource[] resources = resolver.getResources(classpath + path + "/*.class");
                for (Resource resource : resources) {
                    // module-info descriptors are skipped because they do not describe loadable
                    // entity classes.
                    if (resource.getFilename() != null && resource.getFilename().contains("module-info")) {
                        continue;
                    }
                    ClassMetadata classMetadata = factory.getMetadataReader(resource).getClassMetadata();
                    // Classes are loaded through MyBatis Resources by their fully qualified name.
                    Class<?> clazz = Resources.classForName(classMetadata.getClassName());

                    // 收集该类中使用了@EncryptField注解的字段，存在时放入缓存
                    Set<Field> encryptFieldSet = getEncryptFieldSetFromClazz(clazz);
                    // Classes with no matching fields are not cached, which keeps getFieldCache
                    // from returning empty sets.
                    if (CollUtil.isNotEmpty(encryptFieldSet)) {
                        fieldCache.put(clazz, encryptFieldSet);
                    }
                }
            }
        } catch (Exception e) {
            // One exception stops the whole scan; classes cached before it stay in fieldCache.
            log.error("[Encrypt] [扫描类] [failure] [error] [unknown] errorMsg={} exceptionClass={}", e.getMessage(), e.getClass().getSimpleName(), e);
        }
    }

    /**
     * 收集该类及其所有父类声明的字段，筛选出带有@EncryptField注解且类型为String的字段
     *
     * @param clazz 带扫描的类
     * @return 带有注解 且类型为String的字段
     */
    private Set<Field> getEncryptFieldSetFromClazz(Class<?> clazz) {
        Set<Field> fieldSet = new HashSet<>();
        // 如果是接口或者内部类或者匿名类 则不进行查找
        if (clazz.isInterface() || clazz.isMemberClass() || clazz.isAnonymousClass()) {
            // Interfaces, member classes and anonymous classes get an empty set and are never
            // cached.
            return fieldSet;
        }
        // The walk climbs the superclass chain up to Object, so annotated fields declared in
        // parent classes are included.
        while (clazz != null) {
            fieldSet.addAll(Arrays.asList(clazz.getDeclaredFields()));
            clazz = clazz.getSuperclass();
        }
        // Only fields whose declared type is exactly String are kept; subtypes and other types are
        // ignored even when annotated.
        fieldSet = fieldSet.stream().filter(field -> field.isAnnotationPresent(EncryptField.class) && field.getType() == String.class).collect(Collectors.toSet());
        for (Field field : fieldSet) {
            // Fields are made accessible once here, so callers can read and write private fields
            // through the cached Field objects.
            field.setAccessible(true);
        }
        return fieldSet;
    }
}
