/*
 * Encrypts annotated values in MyBatis statement parameters before they are bound. plugin receives
 * each new ParameterHandler, finds the real parameter object and hands it to encryptHandler, which
 * walks maps, lists, MyBatis-Plus update and query wrappers, TK Mapper Example objects and plain
 * entities. Entity fields, wrapper SET and WHERE values and Example criterion values are rewritten
 * in place through encryptField, which builds an EncryptContext from lazily cached configuration
 * and delegates to EncryptorManager. For a MyBatis-Plus handler with a map parameter, the
 * encrypted object's fields are then merged over a copy of that map and written back into the
 * handler by reflection. Reflective Field handles, per-class field lists, per-field processing
 * types and compiled patterns live in static caches shared by all instances.
 */
package cn.belrilia.framework.encrypt.interceptor;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.convert.Convert;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;
import cn.belrilia.encrypt.spring.properties.FieldEncryptorProperties;
import cn.belrilia.framework.core.utils.ObjectUtils;
import cn.belrilia.framework.encrypt.annotation.EncryptField;
import cn.belrilia.framework.encrypt.core.EncryptContext;
import cn.belrilia.framework.encrypt.core.EncryptorManager;
import cn.belrilia.framework.encrypt.enumd.AlgorithmType;
import cn.belrilia.framework.encrypt.enumd.DataProcessingMethodsType;

import com.baomidou.mybatisplus.core.MybatisParameterHandler;
import com.baomidou.mybatisplus.core.conditions.AbstractWrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.ibatis.executor.parameter.ParameterHandler;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.scripting.defaults.DefaultParameterHandler;

import tk.mybatis.mapper.entity.Example;

/**
 * @Intercepts：告诉 MyBatis 这是一个拦截器。
 * @Signature：指定要拦截的方法。在这里，我们拦截的是 ParameterHandler 接口的 setParameters 方法。
 * 
 */
@Intercepts(@Signature(type = ParameterHandler.class, method = "setParameters", args = PreparedStatement.class))
@Slf4j
public class MybatisEncryptInterceptor implements Interceptor {

    /**
     * Supplies both the per-class sets of fields to encrypt (getFieldCache) and the encryption
     * itself.
     */
    private final EncryptorManager encryptorManager;
    /**
     * Read only once, by the first encryptField call that gets past the blank and marker checks,
     * into the cached fields below; later changes to these properties are not seen by this
     * instance.
     */
    private final FieldEncryptorProperties fieldEncryptionProperties;
    /**
     * Handle on the boundSql field declared by MybatisParameterHandler's direct superclass,
     * resolved once in the static block so each request skips the lookup.
     */
    private static final Field BOUND_SQL_FIELD;
    /**
     * Not final: the owning class is taken from the runtime class of the bound SQL object, so it
     * is resolved on first use and reused afterwards.
     */
    private static Field META_PARAMETERS_FIELD;
    /**
     * Same lazy scheme, resolved from the runtime class of the metaParameters object.
     */
    private static Field ORIGINAL_OBJECT_FIELD;

    /**
     * Per parameter class, every declared field (static ones included) collected across the
     * superclass chain by getFieldAndValueMap; JDK classes map to an empty list.
     */
    private static final Map<Class<?>, List<Field>> FIELD_CACHE = new ConcurrentHashMap<>();
    /**
     * Keyed by the Field object and filled by encryptField, so each field's annotation is read
     * only once.
     */
    private static final Map<Field, DataProcessingMethodsType> FIELD_ANNOTATION_CACHE =
            new ConcurrentHashMap<>();

    // 缓存正则表达式，避免重复编译
    private static final Pattern PARAM_PAIRS_PATTERN =
            Pattern.compile("#\\{ew\\.paramNameValuePairs\\.(MPGENVAL\\d+)}");
    /**
     * Captures the leading run of word characters of a TK Mapper condition, e.g. "user_name ="
     * gives user_name.
     */
    private static final Pattern FIELD_NAME_PATTERN = Pattern.compile("^\\s*(\\w+)");
    // Wrapper 条件：字段名、比较符（含 IN / LIKE）与其参数，如 "name IN (#{ew.paramNameValuePairs.MPGENVAL1},#{ew.paramNameValuePairs.MPGENVAL2})"
    private static final Pattern CONDITION_PATTERN =
            Pattern.compile("(\\w+) (?:[<>=]+|(?:NOT )?(?:IN|LIKE)) \\(?((?:#\\{ew\\.paramNameValuePairs\\.MPGENVAL\\d+},?)+)");

    // 缓存算法配置，避免重复查找
    private volatile AlgorithmType cachedAlgorithmType;
    /**
     * Written together with cachedGroupConfig before cachedAlgorithmType inside the lock in
     * encryptField, and read without locking only after that guard is seen non-null.
     */
    private volatile boolean cachedMiddlewareEnabled;
    private volatile FieldEncryptorProperties.GroupConfig cachedGroupConfig;

    static {
        // 静态初始化调用getSuperclass()方法，避免每次请求重复调用此方法
        try {
            // getDeclaredField does not search superclasses, and boundSql is declared on the class
            // MybatisParameterHandler extends, hence getSuperclass.
            BOUND_SQL_FIELD = MybatisParameterHandler.class.getSuperclass().getDeclaredField("boundSql");
            BOUND_SQL_FIELD.setAccessible(true);
        } catch (NoSuchFieldException e) {
            // A changed class layout surfaces as a class-loading failure, so the interceptor
            // cannot be created at all.
            throw new ExceptionInInitializerError(e);
        }
    }

    /*****************
     ***** 构造器 ******
     *****************/

    public MybatisEncryptInterceptor(EncryptorManager encryptorManager, FieldEncryptorProperties fieldEncryptionProperties) {
        this.encryptorManager = encryptorManager;
        this.fieldEncryptionProperties = fieldEncryptionProperties;
    }

    /*****************
     ***** 重写方法 ******
     *****************/

    /**
     * 具体的拦截逻辑
     */
    @Override
    public Object intercept(Invocation invocation) {
        // 拦截器是通过修改 ParameterHandler 的行为来实现的，而不是通过直接修改 PreparedStatement。
        return invocation;
    }

    /**
     * Does the work at the moment MyBatis passes a newly created ParameterHandler through the
     * plugin chain, and returns that same handler rather than a proxy, so setParameters runs
     * unchanged and intercept is not reached through this plugin.
     */
    @Override
    public Object plugin(Object target) {
        if (target instanceof ParameterHandler) {
            final ParameterHandler parameterHandler = (ParameterHandler) target;
            Object parameterObject = parameterHandler.getParameterObject();
            // 参数为null时，不需要处理
            if (ObjectUtils.isNotNull(parameterObject) && !(parameterObject instanceof String)) {
                // Stays null except for a MyBatis-Plus handler with a map parameter; a non-null
                // copy is what later triggers the write-back.
                Map<?, ?> copyParameterObject = null;
                if (parameterObject instanceof Map<?, ?> && parameterHandler instanceof MybatisParameterHandler) {
                    // Shallow snapshot: entries keep the same object references, so in-place
                    // encryption of those objects leaves the copy and the original map equal.
                    copyParameterObject = new HashMap<>((Map<?, ?>) parameterObject);
                    MybatisParameterHandler mybatisParameterHandler = (MybatisParameterHandler) target;
                    // From here parameterObject is the unwrapped argument, or null if extraction
                    // failed, not the map; e.g. an entity passed to an update method becomes the
                    // object whose fields get encrypted.
                    parameterObject = getMybatisParameterHandlerOriginalParameter(mybatisParameterHandler);
                }

                // Mutates the objects reachable from parameterObject in place; nothing is
                // returned.
                encryptHandler(parameterObject);

                // Skipped when the extracted object is the map itself, since its values were
                // already encrypted in place. When extraction returned null the condition still
                // holds, and the handler's parameter becomes a HashMap copy of the original
                // entries with string keys.
                if (ObjectUtils.isNotNull(copyParameterObject) && !Objects.equals(copyParameterObject, parameterObject)) {
                    // Exposes the encrypted object's fields as top-level names so that
                    // placeholders naming a bare property resolve to the encrypted values.
                    Map<String, Object> afterMap = getFieldAndValueMap(parameterObject);
                    Map<String, Object> beforeMap = new HashMap<>(copyParameterObject.size() + afterMap.size());
                    copyParameterObject.forEach((key, value) -> {
                        beforeMap.put(key.toString(), value);
                    });
                    // Field values win over same-named map entries: with copy {userName: "a", et:
                    // user} and user.userName encrypted, the merged map holds the encrypted
                    // userName while et still points at the same, now encrypted, entity.
                    beforeMap.putAll(afterMap);
                    try {
                        // The override targets the parameterObject field declared on
                        // DefaultParameterHandler; on failure the error is only logged and the
                        // handler keeps its original map.
                        final Field parameterObjectField =
                                DefaultParameterHandler.class.getDeclaredField("parameterObject");
                        parameterObjectField.setAccessible(true);
                        parameterObjectField.set(target, beforeMap);
                    } catch (Exception e) {
                        log.error("[Encrypt] [参数覆盖异常] [failure] [error] [unknown] errorMsg={} exceptionClass={}",
                                e.getMessage(), e.getClass().getSimpleName(), e);
                    }
                }
            }
        }
        return target;
    }

    /**
     * Nothing is configured here; all settings come from the FieldEncryptorProperties given to the
     * constructor.
     */
    @Override
    public void setProperties(Properties properties) {
    }

    /*****************
     ***** 辅助方法 ******
     *****************/

    /**
     * 从MybatisParameterHandler类中获取原始参数对象
     *
     * @param parameterHandler 参数处理器
     * @return 原始参数对象，无法获取时返回null
     */
    private Object getMybatisParameterHandlerOriginalParameter(MybatisParameterHandler parameterHandler) {
        // Walks handler.boundSql, then its metaParameters, then that object's originalObject; when
        // originalObject is a Map its _parameter entry is returned, falling back to the handler's
        // own parameter object when that entry is absent or null.
        try {
            // 通过反射获取parameterHandler中的boundSql
            final Object boundSql = BOUND_SQL_FIELD.get(parameterHandler);

            // 缓存 META_PARAMETERS_FIELD，首次获取后缓存
            if (ObjectUtils.isNull(META_PARAMETERS_FIELD)) {
                final Field metaParametersField = boundSql.getClass().getDeclaredField("metaParameters");
                metaParametersField.setAccessible(true);
                META_PARAMETERS_FIELD = metaParametersField;
            }
            final Object metaParameters = META_PARAMETERS_FIELD.get(boundSql);

            // 缓存 ORIGINAL_OBJECT_FIELD，首次获取后缓存
            if (ObjectUtils.isNull(ORIGINAL_OBJECT_FIELD)) {
                final Field originalObjectField = metaParameters.getClass().getDeclaredField("originalObject");
                originalObjectField.setAccessible(true);
                ORIGINAL_OBJECT_FIELD = originalObjectField;
            }
            final Object originalObject = ORIGINAL_OBJECT_FIELD.get(metaParameters);

            // A non-map originalObject yields null, which encryptHandler ignores; plugin then
            // still writes the map copy back.
            if (!(originalObject instanceof Map<?, ?>)) {
                return null;
            }
            final Map<?, ?> originalObjectMap = (Map<?, ?>) originalObject;
            final Object _parameter = originalObjectMap.get("_parameter");
            // Without a _parameter entry the handler's parameter map itself comes back;
            // encryptHandler walks its values and plugin skips the write-back because copy and map
            // stay equal.
            return ObjectUtils.isNull(_parameter) ? parameterHandler.getParameterObject() : _parameter;
        } catch (Exception e) {
            log.error("[Encrypt] [参数提取异常] [failure] [error] [unknown] errorMsg={} exceptionClass={}",
                    e.getMessage(), e.getClass().getSimpleName(), e);
            // Any reflection failure degrades to null rather than aborting the statement.
            return null;
        }
    }

    /**
     * 获取一个对象中的字段名称与字段值的对应关系
     * <p>
     * 本案例是通过反射实现的
     *
     * @param obj 要获取字段信息的对象
     * @return 字段名称与字段值的对应关系
     */
    private Map<String, Object> getFieldAndValueMap(Object obj) {
        // A null object contributes no entries, so plugin's merge keeps only the copied map.
        if (ObjectUtils.isNull(obj)) {
            return MapUtil.newHashMap();
        }
        final Class<?> clazz = obj.getClass();

        // 缓存反射Field，使用computeIfAbsent
        final List<Field> fields = FIELD_CACHE.computeIfAbsent(clazz, c -> {
            // 仅处理非JDK类
            if (c.getName().startsWith("java.") || c.getName().startsWith("javax.")) {
                // Classes from java. or javax. packages, e.g. a HashMap or Integer parameter,
                // expose no fields to the merge.
                return CollUtil.newArrayList();
            }

            final List<Field> fieldList = new ArrayList<>();

            Class<?> currentClass = c;
            // Stops before Object, so inherited entity fields are collected; if a subclass and its
            // superclass declare the same name, the superclass field is added later and its value
            // wins in fieldMap.
            while (ObjectUtils.isNotNull(currentClass) && currentClass != Object.class) {
                final Field[] declaredFields = currentClass.getDeclaredFields();
                for (Field field : declaredFields) {
                    // 仅处理非JDK字段
                    if (!field.getDeclaringClass().getName().startsWith("java.")
                            && !field.getDeclaringClass().getName().startsWith("javax.")) {
                        // Made accessible once while the list is built; cached Fields are later
                        // read without further setAccessible calls.
                        field.setAccessible(true);
                        fieldList.add(field);
                    }
                }
                currentClass = currentClass.getSuperclass();
            }
            return fieldList;
        });

        final Map<String, Object> fieldMap = new HashMap<>(fields.size());
        for (Field field : fields) {
            try {
                fieldMap.put(field.getName(), field.get(obj));
            } catch (IllegalAccessException e) {
                // An unreadable field is logged and left out of the map instead of aborting the
                // merge.
                log.error("[Encrypt] [字段访问异常] [failure] [error] [unknown] fieldName={} errorMsg={} exceptionClass={}",
                        field.getName(), e.getMessage(), e.getClass().getSimpleName(), e);
            }
        }
        return fieldMap;
    }

    /*****************
     ***** 核心逻辑 ******
     *****************/

    /**
     * 处理加密字段
     *
     * @param sourceObject 入参对象
     */
    private void encryptHandler(Object sourceObject) {
        if (ObjectUtils.isNull(sourceObject)) {
            return;
        }

        // 处理 Map 类型参数
        if (sourceObject instanceof Map<?, ?>) {
            Map<?, ?> map = (Map<?, ?>) sourceObject;
            // 如果是 Wrapper 类型
            if (map.containsKey("ew")) {
                // Key ew holds a MyBatis-Plus wrapper; its SET and WHERE parameter values are
                // encrypted before the generic pass over all values below.
                Object parameter = map.get("ew");
                if (parameter != null) {
                    encryptWrapper(parameter);
                }
            }
            // 对所有参数值（去重后）都执行一次加密处理
            new HashSet<>(map.values()).forEach(this::encryptHandler);
            return;
        }

        // 如果参数对象是 List 类型，则遍历处理每个元素
        if (sourceObject instanceof List<?>) {
            List<?> list = (List<?>) sourceObject;
            if (CollUtil.isEmpty(list)) {
                return; // 空List，直接返回
            }
            // The first element stands for the whole list: if its class has no encrypted fields,
            // later elements are never examined, even if they are of another type.
            Object firstItem = list.get(0);
            if (ObjectUtils.isNull(firstItem)) {
                return; // 首个元素为null，直接返回
            }
            // 检查首个元素的类型是否包含加密字段
            if (CollUtil.isEmpty(encryptorManager.getFieldCache(firstItem.getClass()))) {
                return; // 没有加密字段，直接返回
            }
            // 有效的 List 对象，递归调度 encryptHandler 处理实体类对象
            list.forEach(this::encryptHandler);
            return;
        }

        // 特殊处理：TKMapper Example
        if (sourceObject.getClass().getName().contains("tk.mybatis.mapper.entity.Example")) {
            // Checked before the entity branch so an Example is handled through its criteria
            // rather than its own fields.
            encryptTkMapperExample(sourceObject);
            return;
        }

        // 处理其他类型的参数
        Set<Field> fields = encryptorManager.getFieldCache(sourceObject.getClass());
        // Only a null result ends here; an empty set simply skips the loop.
        if (ObjectUtils.isNull(fields)) {
            // 没有加密字段
            return;
        }

        // Each field is read as a string, encrypted and written back, so an encrypted field has to
        // accept a String; e.g. "abc" is replaced by its ciphertext, while null or blank values
        // are written back unchanged.
        for (Field field : fields) {
            try {
                // 获取字段值
                String originalValue = Convert.toStr(field.get(sourceObject));

                // 执行加密
                String encryptedValue = encryptField(originalValue, field);

                // 设置加密后的值
                field.set(sourceObject, encryptedValue);
            } catch (Exception e) {
                log.error("[Encrypt] [加密字段异常] [failure] [error] [unknown] fieldName={} errorMsg={} exceptionClass={}",
                        field.getName(), e.getMessage(), e.getClass().getSimpleName(), e);
                // Rethrown unchecked, so one failing field fails the whole statement.
                throw new RuntimeException("处理加密字段时出错", e);
            }
        }
    }

    /**
     * 处理Wrapper类型参数的加密
     */
    private void encryptWrapper(Object parameter) {
        // Update and query wrappers share the WHERE handling; only update wrappers also rewrite
        // SET values.
        if (parameter instanceof UpdateWrapper<?> || parameter instanceof LambdaUpdateWrapper<?>) {
            AbstractWrapper<?, ?, ?> updateWrapper = (AbstractWrapper<?, ?, ?>) parameter;

            // 尝试获取实体类类型
            Class<?> entityClass = getEntityClassFromWrapper(updateWrapper);
            // When the wrapper reports no entity class, nothing in it is encrypted.
            if (entityClass == null) {
                return;
            }

            Set<Field> encryptFieldSet = encryptorManager.getFieldCache(entityClass);
            if (ObjectUtils.isNull(encryptFieldSet)) {
                // 没有加密字段
                return;
            }

            // WHERE 部分的条件值
            encryptConditionValues(updateWrapper, encryptFieldSet);

            // getSqlSet yields comma-separated column=placeholder pairs, e.g.
            // user_name=#{ew.paramNameValuePairs.MPGENVAL1},age=#{ew.paramNameValuePairs.MPGENVAL2}.
            String sqlSet = updateWrapper.getSqlSet();
            if (StrUtil.isBlank(sqlSet)) {
                return;
            }

            // 将sqlSet的字段和参数对应起来
            Map<String, String> propMap = Arrays.stream(sqlSet.split(",")).map(s -> s.split("=", 2))
                    .filter(parts -> parts.length == 2)
                    .collect(Collectors.toMap(parts -> parts[0].trim(), parts -> parts[1].trim(), (existing, replacement) -> existing, HashMap::new));

            // propMap, built just above, splits each pair at its first '=' with trimmed sides,
            // keeps the first expression of a repeated column and drops pieces without '='. Fields
            // lacking the EncryptField annotation are skipped even if the manager listed them.
            for (Field field : encryptFieldSet) {
                EncryptField encryptField = field.getAnnotation(EncryptField.class);
                if (encryptField == null) {
                    continue;
                }
                // 按字段名精确查找
                String el = propMap.get(field.getName());
                // Tries the property name first, then its underscore form, so field userName
                // matches a SET on userName or user_name.
                if (StrUtil.isBlank(el)) {
                    // 如果没有找到，尝试驼峰转下划线
                    String columnName = StrUtil.toUnderlineCase(field.getName());
                    el = propMap.get(columnName);
                }

                if (StrUtil.isBlank(el)) {
                    continue;
                }

                // 使用静态正则模式避免重复编译
                Matcher matcher = PARAM_PAIRS_PATTERN.matcher(el);
                // matches() needs the whole expression to be one placeholder, so expressions like
                // count=count+1 are left alone; for MPGENVAL1 the String value under that key is
                // replaced in the wrapper's own parameter map.
                if (matcher.matches()) {
                    String valueKey = matcher.group(1);
                    // 对这个字段进行加密
                    Object value = updateWrapper.getParamNameValuePairs().get(valueKey);
                    // Non-string values such as numbers are not encrypted here.
                    if (value instanceof String) {
                        updateWrapper.getParamNameValuePairs().put(valueKey, encryptField((String) value, field));
                    }
                }
            }
        } else if (parameter instanceof QueryWrapper<?> || parameter instanceof LambdaQueryWrapper<?>) {
            AbstractWrapper<?, ?, ?> queryWrapper = (AbstractWrapper<?, ?, ?>) parameter;

            // 尝试获取实体类类型
            Class<?> entityClass = getEntityClassFromWrapper(queryWrapper);
            if (entityClass == null) {
                return;
            }

            Set<Field> encryptFieldSet = encryptorManager.getFieldCache(entityClass);
            if (ObjectUtils.isNull(encryptFieldSet)) {
                // 没有加密字段
                return;
            }

            // Query wrappers carry no SET part, so only condition values are encrypted.
            encryptConditionValues(queryWrapper, encryptFieldSet);
        }
    }

    /**
     * 加密 Wrapper 条件（WHERE 部分）中的字符串值：条件的字段名（或其列名形式）是加密字段时按该字段的方式加密，其他字段的值原样保留
     * <p>
     * 条件取自 Wrapper 已生成（已缓存）的 SQL 片段，不会再生成参数
     */
    private void encryptConditionValues(AbstractWrapper<?, ?, ?> wrapper, Set<Field> encryptFieldSet) {
        // Values are replaced in the same map the placeholders refer to, so the SQL text itself
        // needs no change.
        Map<String, Object> paramNameValuePairs = wrapper.getParamNameValuePairs();
        // E.g. "user_name = #{ew.paramNameValuePairs.MPGENVAL1} AND age >
        // #{ew.paramNameValuePairs.MPGENVAL2}" yields two matches, user_name with MPGENVAL1 and
        // age with MPGENVAL2; only one naming an encrypted field is processed. Comparisons outside
        // the pattern, such as BETWEEN, are not found.
        Matcher condition = CONDITION_PATTERN.matcher(wrapper.getSqlSegment());
        while (condition.find()) {
            String fieldName = condition.group(1);
            // First encrypted field whose name or underscore form equals the column, ignoring
            // case; e.g. column USER_NAME matches field userName.
            Field field = encryptFieldSet.stream()
                    .filter(f -> StrUtil.equalsAnyIgnoreCase(fieldName, f.getName(), StrUtil.toUnderlineCase(f.getName())))
                    .findFirst().orElse(null);
            if (field == null) {
                continue;
            }
            // Group 2 may hold several placeholders for an IN list; each is looked up and
            // encrypted on its own.
            Matcher param = PARAM_PAIRS_PATTERN.matcher(condition.group(2));
            while (param.find()) {
                Object value = paramNameValuePairs.get(param.group(1));
                // A LIKE value is encrypted as the whole string the wrapper stored, wildcards
                // included.
                if (value instanceof String) {
                    paramNameValuePairs.put(param.group(1), encryptField((String) value, field));
                }
            }
        }
    }

    /**
     * 从Wrapper中获取实体类类型
     */
    private Class<?> getEntityClassFromWrapper(AbstractWrapper<?, ?, ?> wrapper) {
        Class<?> entityClass = wrapper.getEntityClass();
        if (entityClass != null) {
            return entityClass;
        }

        log.warn("[Encrypt] [无法获取实体类] [warning] [warn] [unknown] message=无法从Wrapper中获取实体类");
        return null;
    }

    /**
     * 处理 TKMapper Example 类型参数的加密
     *
     * @param sourceObject Example 对象
     */
    private void encryptTkMapperExample(Object sourceObject) {
        // Re-checked by type because the caller matched only on the class name.
        if (!(sourceObject instanceof Example)) {
            return;
        }

        Example example = (Example) sourceObject;
        Class<?> entityClass = example.getEntityClass();
        if (entityClass == null) {
            return;
        }

        Set<Field> encryptFieldSet = encryptorManager.getFieldCache(entityClass);
        if (ObjectUtils.isNull(encryptFieldSet)) {
            // 没有加密字段
            return;
        }

        // Each OR-ed criteria group is scanned the same way; an empty or missing list means
        // nothing to encrypt.
        List<Example.Criteria> oredCriteria = example.getOredCriteria();
        if (oredCriteria == null || oredCriteria.isEmpty()) {
            return;
        }

        for (Example.Criteria criteria : oredCriteria) {
            List<Example.Criterion> criterionList = criteria.getAllCriteria();
            if (criterionList == null || criterionList.isEmpty()) {
                continue;
            }

            for (Example.Criterion criterion : criterionList) {
                // 从 condition 字段中提取实际的字段名称（SQL 条件）
                // 例如：["userName = ?", "张三"] 或 ["email LIKE ?", "%@example.com"]
                String condition = criterion.getCondition();
                // A null field name (IN / NOT IN conditions) skips the criterion.
                String fieldName = extractFieldNameFromCondition(condition);
                if (fieldName == null) {
                    continue;
                }

                // 只处理字段名（或其列名形式）与条件字段名一致的加密字段
                for (Field field : encryptFieldSet) {
                    // Same matching rule as the wrapper path: property name or its underscore
                    // form, ignoring case; every matching encrypted field processes the criterion.
                    if (!StrUtil.equalsAnyIgnoreCase(fieldName, field.getName(), StrUtil.toUnderlineCase(field.getName()))) {
                        continue;
                    }
                    try {
                        // 处理 TK Mapper 条件中的值
                        Object value = criterion.getValue();
                        // Both value and secondValue are replaced; e.g. a BETWEEN on an encrypted
                        // field has both bounds encrypted, while a one-value criterion keeps a
                        // null secondValue.
                        Object processedValue = processCriterionValue(value, field);

                        // 使用反射设置处理后的值
                        Field valueField = Example.Criterion.class.getDeclaredField("value");
                        valueField.setAccessible(true);
                        valueField.set(criterion, processedValue);

                        // 处理范围条件的 secondValue
                        Object secondValue = criterion.getSecondValue();
                        Object processedSecondValue = processCriterionValue(secondValue, field);
                        Field secondValueField = Example.Criterion.class.getDeclaredField("secondValue");
                        secondValueField.setAccessible(true);
                        secondValueField.set(criterion, processedSecondValue);
                    } catch (Exception e) {
                        // Unlike the entity path, a failure here is only logged and the criterion
                        // keeps whatever was already set, so the query still runs.
                        log.warn("[Encrypt] [TKMapper Criterion处理异常] [warning] [warn] [unknown] fieldName={} message=无法处理Criterion中的值",
                                fieldName, e);
                    }
                }
            }
        }
    }

    /**
     * 从 TK Mapper 的 condition 中提取字段名称
     * <p>
     * TK Mapper 的 condition 格式通常为：
     * - ["userName = ?", "张三"] - 条件为 "字段名 操作符 ?"
     * - ["email LIKE ?", "%@example.com"] - LIKE 条件
     * - ["age > ?", 18] - 大于条件
     * - ["email IS NULL"] - IS NULL 条件（没有值）
     * - ["userName IN (?, ?)", ...] - IN 条件
     *
     * @param condition 条件字符串
     * @return 字段名称；IN 条件返回null；如果无法提取则返回原始条件（去除空白字符后）
     */
    private String extractFieldNameFromCondition(String condition) {
        // A null or blank condition is returned as given; null then makes the caller skip the
        // criterion.
        if (StrUtil.isBlank(condition)) {
            return condition;
        }

        // 检查是否是 IN 条件（IN 条件的字段不需要加密处理）
        String upperCondition = condition.toUpperCase().trim();
        // 使用正则表达式检查是否是 IN 条件：字段名 IN (
        if (upperCondition.matches("^\\s*\\w+\\s+(NOT\\s+)?IN\\b.*")) {
            // E.g. "user_name in" and "user_name not in" match, while "user_name inside" does not,
            // thanks to the word boundary after IN.
            return null; // IN 条件不返回字段名，避免对集合参数进行加密
        }

        // 使用正则表达式提取第一个单词（字段名）
        // 匹配模式：字段名 可能后面跟操作符或空格
        Matcher matcher = FIELD_NAME_PATTERN.matcher(condition);
        // Most conditions end here: "user_name =" gives user_name and "email LIKE" gives email.
        if (matcher.find()) {
            return matcher.group(1);
        }

        // 如果正则匹配失败，尝试按空格分割
        condition = condition.trim();
        // Reached when the first non-space character is not a word character, e.g. "`name` ="
        // yields `name`; with no whitespace at all the trimmed condition is returned whole.
        int spaceIndex = -1;
        for (int i = 0; i < condition.length(); i++) {
            if (Character.isWhitespace(condition.charAt(i))) {
                spaceIndex = i;
                break;
            }
        }

        if (spaceIndex > 0) {
            return condition.substring(0, spaceIndex);
        }

        // 如果都无法提取，返回原始条件
        return condition;
    }

    /**
     * 处理 Criterion 中的值，根据字段的加密注解进行加密
     *
     * @param value        原始值
     * @param encryptField 加密字段配置
     * @return 处理后的值
     */
    private Object processCriterionValue(Object value, Field encryptField) {
        if (value == null) {
            return null;
        }

        // 字符串类型：直接加密处理
        if (value instanceof String) {
            return encryptField((String) value, encryptField);
        }

        // List 类型（IN 查询）：逐个加密处理，需要新建List避免共用一个List
        if (value instanceof List<?>) {
            // Elements go through Convert.toStr, so a list [1, 2] becomes two encrypted strings in
            // a new list and the caller's list is left unmodified.
            List<?> originalList = (List<?>) value;
            List<Object> encryptedList = new ArrayList<>(originalList.size());
            for (Object item : originalList) {
                String stringValue = Convert.toStr(item);
                encryptedList.add(encryptField(stringValue, encryptField));
            }
            return encryptedList;
        }

        // 其他类型：转换为字符串后加密处理
        String stringValue = Convert.toStr(value);
        // Non-string scalars change type: an Integer 18 is replaced by the encrypted form of "18".
        return encryptField(stringValue, encryptField);
    }

    /**
     * 加密具体处理
     *
     * @param value 待加密的值
     * @param field 加密字段
     * @return 加密后的值；空白或已加密的值按原样返回
     */
    private String encryptField(String value, Field field) {
        // Blank values come back untrimmed; all others are trimmed first, so " abc " and "abc" are
        // encrypted from the same input.
        if (StrUtil.isBlank(value)) {
            return value;
        }

        value = StrUtil.trim(value);

        // 检查字符串开头是否为"VI*D#S"，如果加密了就不能再加密了
        if (StrUtil.startWith(value, "VI*D#S")) {
            // A value starting with the marker prefix is returned as is, so an object reached
            // twice, e.g. under two parameter keys, is not encrypted a second time when its
            // ciphertext carries that marker.
            log.warn("[Encrypt] [重复加密警告] [warning] [warn] [unknown] fieldName={} originalValue={} message=数据已加密，请勿重复加密",
                    field.getName(), value);
            return value;
        }

        // 缓存算法配置，使用双重检查锁定实现线程安全的懒加载
        if (ObjectUtils.isNull(cachedAlgorithmType)) {
            // Lock on the interceptor instance; only the first callers contend here. If getByName
            // returns null the guard stays null and the properties are read again on the next
            // call.
            synchronized (this) {
                if (ObjectUtils.isNull(cachedAlgorithmType)) {
                    cachedMiddlewareEnabled = fieldEncryptionProperties.getMiddlewareEnabled();
                    cachedGroupConfig = fieldEncryptionProperties.getMaxVersionGroupConfig();
                    // 算法类型最后赋值：看到它非空的线程不加锁，此时另外两个字段已可见
                    cachedAlgorithmType = AlgorithmType.getByName(fieldEncryptionProperties.getAlgorithm());
                }
            }
        }

        // 使用公密算法时验证输入数据长度
        if (AlgorithmType.WCSP_LIGHT_DATA_SERVICE.equals(cachedAlgorithmType)) {
            // The limit counts UTF-8 bytes, not characters: 341 three-byte characters (1023 bytes)
            // pass, 342 (1026 bytes) throw.
            byte[] data = value.getBytes(StandardCharsets.UTF_8);
            // 最大明文长度为 1023B
            if (data.length > 1023) {
                throw new IllegalArgumentException(
                        String.format("Input data is too long for algorithm %s. Max length: 1023, Actual length: %d, Field: %s",
                                cachedAlgorithmType.getName(), data.length, field.getName()));
            }
        }

        // 构建加密上下文
        EncryptContext encryptContext = new EncryptContext();
        // A new context is built for every value; only the cached configuration pieces are shared
        // between calls.
        encryptContext.setMiddlewareEnabled(cachedMiddlewareEnabled);
        encryptContext.setAlgorithm(cachedAlgorithmType);

        // 缓存反射获取的注解，使用computeIfAbsent
        DataProcessingMethodsType processingType = FIELD_ANNOTATION_CACHE.computeIfAbsent(field, f -> {
            EncryptField encryptField = f.getAnnotation(EncryptField.class);
            return ObjectUtils.isNotNull(encryptField) && ObjectUtils.isNotNull(encryptField.dataProcessingMethodsType())
                    ? encryptField.dataProcessingMethodsType()
                    : DataProcessingMethodsType.ACCURATE;
        });
        encryptContext.setDataProcessingMethodsType(processingType);

        // Version and key material come from the group config returned by getMaxVersionGroupConfig
        // at first use.
        encryptContext.setVersion(cachedGroupConfig.getVersion());
        encryptContext.setPassword(cachedGroupConfig.getPassword());
        encryptContext.setPublicKey(cachedGroupConfig.getPublicKey());
        encryptContext.setPrivateKey(cachedGroupConfig.getPrivateKey());

        // 调用加密服务进行加密
        return encryptorManager.encrypt(value, encryptContext);
    }

}
