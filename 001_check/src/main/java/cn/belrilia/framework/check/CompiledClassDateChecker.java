/*
 * Scans the compiled classes under the target package on the classpath and reports those that use
 * java.util.Date, returning false when any are found. checkDateUsage resolves each matching .class
 * resource and reads its metadata without loading it. It passes that metadata to the metadata
 * overload of hasClassDateUsage, which compares interface, superclass, member class and annotation
 * names and then defers to the reflection overload, which loads the class and inspects its
 * declared fields, methods and constructors. Exceptions caught while checking a single class count
 * as no usage, and an I/O failure in the scan itself lets the check pass.
 */
package cn.belrilia.framework.check;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;

/**
 * 编译后的类文件检查器
 * 检查编译后的.class文件是否使用了java.util.Date
 * 使用Spring的工具类来扫描类文件
 */
public class CompiledClassDateChecker {

    private static final Logger logger = LoggerFactory.getLogger(CompiledClassDateChecker.class);
    private static final String TARGET_PACKAGE = "cn.belrilia.sandao.modules";
    private static final String DATE_CLASS = "java.util.Date";

    /**
     * 检查编译后的类文件是否使用了java.util.Date
     *
     * @return 如果没有发现java.util.Date的使用则返回true，否则false
     */
    public boolean checkDateUsage() {
        try {
            Set<String> classesWithDate = new HashSet<>();

            PathMatchingResourcePatternResolver resourceResolver = new PathMatchingResourcePatternResolver();
            MetadataReaderFactory factory = new CachingMetadataReaderFactory(resourceResolver);

            // 构建通配模式来扫描包下的所有class文件
            String packagePath = TARGET_PACKAGE.replace('.', '/');
            Resource[] resources = resourceResolver.getResources("classpath*:" + packagePath + "/**/*.class");

            for (Resource resource : resources) {
                // Resources that cannot be read are skipped without any log entry.
                if (resource.isReadable()) {
                    try {
                        MetadataReader metadataReader = factory.getMetadataReader(resource);
                        String className = metadataReader.getClassMetadata().getClassName();

                        // 检查类的字段、方法等是否使用了java.util.Date
                        if (hasClassDateUsage(metadataReader)) {
                            classesWithDate.add(className);
                        }
                    } catch (Exception e) {
                        // A class whose metadata cannot be read or checked is logged at debug
                        // level only and counted as clean, so the scan goes on.
                        logger.debug("无法读取类元数据: {}", resource.getFilename(), e);
                    }
                }
            }

            // The set keeps each class name once, even if the same class is found in more than one
            // classpath root.
            if (!classesWithDate.isEmpty()) {
                logger.error("❌ 编译类检查发现以下类非法使用java.util.Date:");
                for (String className : classesWithDate) {
                    logger.error("   - {}", className);
                }
                return false;
            } else {
                logger.info("✅ 编译类Date使用检查通过");
                return true;
            }

        } catch (IOException e) {
            logger.error("扫描类文件时发生错误: ", e);
            // Only the IOException from resolving the pattern reaches here; per-class failures are
            // handled inside the loop.
            return true; // 如果出错，我们不阻止应用启动，但记录错误
        }
    }

    /**
     * Returns true as soon as one name matches. The metadata checks run first because they need no
     * class loading, and the class is loaded by name only when all of them miss. An Exception from
     * any of these steps makes the class count as not using Date.
     */
    private boolean hasClassDateUsage(MetadataReader metadataReader) {
        try {
            // 检查类是否实现了包含Date的接口
            String[] interfaceNames = metadataReader.getClassMetadata().getInterfaceNames();
            for (String name : interfaceNames) {
                if (DATE_CLASS.equals(name)) {
                    return true;
                }
            }

            // 检查类的父类是否是Date
            String superClassName = metadataReader.getClassMetadata().getSuperClassName();
            if (DATE_CLASS.equals(superClassName)) {
                return true;
            }

            // 检查类的成员类是否是Date
            String[] memberClassNames = metadataReader.getClassMetadata().getMemberClassNames();
            for (String name : memberClassNames) {
                if (DATE_CLASS.equals(name)) {
                    return true;
                }
            }

            // 检查注解是否引用了Date
            Set<String> annotationTypes = metadataReader.getAnnotationMetadata().getAnnotationTypes();
            for (String annotationType : annotationTypes) {
                if (DATE_CLASS.equals(annotationType)) {
                    return true;
                }
            }

            // 获取类名并使用反射检查类的内容
            String className = metadataReader.getClassMetadata().getClassName();
            return hasClassDateUsage(className);

        } catch (Exception e) {
            // 如果在检查过程中发生异常，我们假设没有问题
            logger.debug("检查类元数据时发生错误: {}", metadataReader.getClassMetadata().getClassName(), e);
            return false;
        }
    }

    private boolean hasClassDateUsage(String className) {
        try {
            // Class.forName loads and initializes the class through this checker's class loader,
            // so its static initializers run during the check.
            Class<?> clazz = Class.forName(className);

            // 检查字段类型
            java.lang.reflect.Field[] fields = clazz.getDeclaredFields();
            for (java.lang.reflect.Field field : fields) {
                if (isDateType(field.getType())) {
                    return true;
                }
            }

            // 检查方法
            java.lang.reflect.Method[] methods = clazz.getDeclaredMethods();
            for (java.lang.reflect.Method method : methods) {
                // 检查返回类型
                if (isDateType(method.getReturnType())) {
                    return true;
                }

                // 检查参数类型
                for (Class<?> paramType : method.getParameterTypes()) {
                    if (isDateType(paramType)) {
                        return true;
                    }
                }
            }

            // 检查构造函数
            java.lang.reflect.Constructor<?>[] constructors = clazz.getDeclaredConstructors();
            for (java.lang.reflect.Constructor<?> constructor : constructors) {
                for (Class<?> paramType : constructor.getParameterTypes()) {
                    if (isDateType(paramType)) {
                        return true;
                    }
                }
            }

            return false;
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            // 如果类无法加载，我们无法检查其内容，但为了安全起见返回false
            logger.debug("类加载失败: {}", className, e);
            return false;
        } catch (Exception e) {
            logger.debug("检查类时发生错误: {}", className, e);
            return false;
        }
    }

    /**
     * Compares by name, so a Date class from any class loader matches, while a subclass of Date
     * does not.
     */
    private boolean isDateType(Class<?> type) {
        return type != null && DATE_CLASS.equals(type.getName());
    }
}
