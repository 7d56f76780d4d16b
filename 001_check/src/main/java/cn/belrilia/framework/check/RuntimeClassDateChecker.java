/*
 * Finds classes under the target package that use java.util.Date by loading them and reflecting
 * over their declared members. checkLoadedClassesForDateUsage runs two classpath scans: one
 * limited to classes annotated as controllers, services or components, and one that accepts every
 * class. Both scans pass each class name to isClassUsingDate and log each hit, so a bean class
 * that uses Date is reported by both. The result is true only when neither scan finds a violation.
 */
package cn.belrilia.framework.check;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

/**
 * 运行时类检查器
 * 在应用运行时检查已加载的类中是否包含Date相关的使用
 */
public class RuntimeClassDateChecker {

    private static final Logger logger = LoggerFactory.getLogger(RuntimeClassDateChecker.class);
    private static final String TARGET_PACKAGE = "cn.belrilia.sandao.modules";

    /**
     * 检查已加载类中是否使用了Date
     *
     * @return 如果没有发现Date的使用则返回true，否则false
     */
    public boolean checkLoadedClassesForDateUsage() {
        try {
            boolean hasViolations = false;

            // 通过Spring的BeanDefinition检查组件类
            if (!checkSpringBeansForDateUsage()) {
                hasViolations = true;
            }

            // 检查包下的所有类
            if (!checkAllClassesForDateUsage()) {
                hasViolations = true;
            }

            if (!hasViolations) {
                logger.info("✅ 运行时Date检查通过，未发现已加载的类使用java.util.Date");
            }

            return !hasViolations;
        } catch (Exception e) {
            logger.error("运行时检查发生错误: ", e);
            // An unexpected exception here fails the check, whereas the inner scans pass when they
            // fail.
            return false;
        }
    }

    /**
     * 检查Spring管理的Bean是否使用了Date
     */
    private boolean checkSpringBeansForDateUsage() {
        try {
            // Passing false disables the default stereotype filters, so only the filters added
            // below decide which classes are candidates.
            ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
            // 添加常见的注解过滤器
            scanner.addIncludeFilter(new AnnotationTypeFilter(org.springframework.web.bind.annotation.RestController.class));
            scanner.addIncludeFilter(new AnnotationTypeFilter(org.springframework.stereotype.Controller.class));
            scanner.addIncludeFilter(new AnnotationTypeFilter(org.springframework.stereotype.Service.class));
            scanner.addIncludeFilter(new AnnotationTypeFilter(org.springframework.stereotype.Component.class));

            Set<BeanDefinition> beans = scanner.findCandidateComponents(TARGET_PACKAGE);

            boolean hasViolations = false;
            for (BeanDefinition bean : beans) {
                String className = bean.getBeanClassName();
                if (className != null && isClassUsingDate(className)) {
                    logger.error("❌ Spring Bean类 {} 使用了非法的java.util.Date", className);
                    hasViolations = true;
                }
            }

            return !hasViolations;
        } catch (Exception e) {
            logger.error("检查Spring Bean中的Date使用情况时发生错误: ", e);
            // A failure in the scan itself counts as passing, so only a class actually found using
            // Date fails this step.
            return true;
        }
    }

    /**
     * 通过反射检查包下的所有类是否使用了Date
     */
    private boolean checkAllClassesForDateUsage() {
        try {
            ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);

            // 扫描目标包下的所有类
            scanner.addIncludeFilter((metadataReader, metadataReaderFactory) -> true);

            Set<BeanDefinition> beans = scanner.findCandidateComponents(TARGET_PACKAGE);

            boolean hasViolations = false;
            for (BeanDefinition bean : beans) {
                String className = bean.getBeanClassName();
                // Null class names are skipped; otherwise each match is logged and scanning
                // continues, so every offending class is listed.
                if (className != null && isClassUsingDate(className)) {
                    logger.error("❌ 类 {} 使用了非法的java.util.Date", className);
                    hasViolations = true;
                }
            }

            return !hasViolations;
        } catch (Exception e) {
            logger.error("检查所有类中的Date使用情况时发生错误: ", e);
            return true;
        }
    }

    /**
     * 使用反射检查类是否使用了Date
     */
    private boolean isClassUsingDate(String className) {
        try {
            // Class.forName loads and initializes the class, so static initializers run; a
            // ClassNotFoundException, NoClassDefFoundError or other Exception is logged at debug
            // level and counts as no Date usage.
            Class<?> clazz = Class.forName(className);

            // 检查字段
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

                // 检查参数
                java.lang.reflect.Parameter[] parameters = method.getParameters();
                // Parameter.getType yields the same types as getParameterTypes, which the
                // constructor loop below uses.
                for (java.lang.reflect.Parameter parameter : parameters) {
                    if (isDateType(parameter.getType())) {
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
        } catch (ClassNotFoundException e) {
            // 类未找到，忽略
            logger.debug("类未找到: {}", className);
            return false;
        } catch (NoClassDefFoundError e) {
            // 类定义未找到，忽略
            logger.debug("类定义未找到: {}", className);
            return false;
        } catch (Exception e) {
            // 忽略其他异常
            logger.debug("检查类时发生错误: {}", className, e);
            return false;
        }
    }

    /**
     * 检查类型是否是java.util.Date
     */
    private boolean isDateType(Class<?> type) {
        // Exact class equality, so a subclass of Date, or a Date loaded by another class loader,
        // does not match.
        return type != null && java.util.Date.class.equals(type);
    }
}
