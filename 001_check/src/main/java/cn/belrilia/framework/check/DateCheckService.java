/*
 * Runs three Date checks at startup as a CommandLineRunner, using the compiled-class,
 * runtime-class and source-file checkers injected through the Lombok-generated constructor, and
 * stops startup when any of them reports a violation.
 */
package cn.belrilia.framework.check;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Service;

/**
 * Date使用检查综合服务
 * 综合检查编译后的类文件、运行时类和源文件中Date的使用情况
 */
@Service
@RequiredArgsConstructor
public class DateCheckService implements CommandLineRunner {

    private static final Logger logger = LoggerFactory.getLogger(DateCheckService.class);

    private final CompiledClassDateChecker compiledClassChecker;
    private final RuntimeClassDateChecker runtimeClassChecker;
    private final SourceFileDateChecker sourceFileChecker;

    /**
     * 执行所有Date使用检查
     */
    public boolean performAllDateChecks() {
        logger.info("开始执行Date使用检查...");

        // The flag only collects results, so every check runs and logs its findings even after an
        // earlier one has failed.
        boolean hasViolations = false;

        // 1. 检查编译后的类文件
        logger.info("1. 开始检查编译后的类文件...");
        if (!compiledClassChecker.checkDateUsage()) {
            hasViolations = true;
            logger.warn("编译后类文件检查发现违规使用Date");
        }

        // 2. 检查运行时已加载的类
        logger.info("2. 开始检查运行时已加载的类...");
        if (!runtimeClassChecker.checkLoadedClassesForDateUsage()) {
            hasViolations = true;
            logger.warn("运行时类检查发现违规使用Date");
        }

        // 3. 检查源代码文件
        logger.info("3. 开始检查源代码文件...");
        // The source checker's result is handled like the other two: false marks a violation.
        if (!sourceFileChecker.checkDateUsageInSourceCode()) {
            hasViolations = true;
            logger.warn("源代码检查发现违规使用Date");
        }

        if (hasViolations) {
            logger.error("❌ Date使用检查未通过，发现非法使用java.util.Date的情况");
            return false;
        } else {
            logger.info("✅ 所有Date使用检查通过，未发现非法使用java.util.Date");
            return true;
        }
    }

    /**
     * An exception thrown from a CommandLineRunner makes Spring Boot fail the run, so the context
     * is closed instead of reaching the ready state.
     */
    @Override
    public void run(String... args) throws Exception {
        // 在应用启动时执行检查，未通过时停止启动
        if (!performAllDateChecks()) {
            throw new IllegalStateException("Date使用检查未通过，发现非法使用java.util.Date的情况");
        }
    }
}
