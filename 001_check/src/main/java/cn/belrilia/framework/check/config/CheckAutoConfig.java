/*
 * Spring Boot auto-configuration that registers the compiled-class, runtime-class and source-file
 * checkers as beans, each built with its no-argument constructor, and combines all three into a
 * DateCheckService bean. @Import also brings CheckApplicationStartupListener into the context.
 */
package cn.belrilia.framework.check.config;

import cn.belrilia.framework.check.CheckApplicationStartupListener;
import cn.belrilia.framework.check.CompiledClassDateChecker;
import cn.belrilia.framework.check.DateCheckService;
import cn.belrilia.framework.check.RuntimeClassDateChecker;
import cn.belrilia.framework.check.SourceFileDateChecker;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

/**
 * 检查模块自动配置
 */
@AutoConfiguration
@Import(CheckApplicationStartupListener.class)
public class CheckAutoConfig {

    /**
     * 字节码检查器（自动注册）
     */
    @Bean
    public CompiledClassDateChecker compiledClassChecker() {
        return new CompiledClassDateChecker();
    }

    /**
     * 反射检查器（自动注册）
     */
    @Bean
    public RuntimeClassDateChecker runtimeClassChecker() {
        return new RuntimeClassDateChecker();
    }

    /**
     * 源码检查器（自动注册）
     */
    @Bean
    public SourceFileDateChecker sourceFileChecker() {
        return new SourceFileDateChecker();
    }

    /**
     * 检查服务（自动注册）
     */
    @Bean
    public DateCheckService dateCheckService(
            CompiledClassDateChecker compiledClassChecker,
            RuntimeClassDateChecker runtimeClassChecker,
            SourceFileDateChecker sourceFileChecker
    ) {
        // Spring fills the three parameters with the checker beans above, matched by type, and the
        // constructor takes them in compiled, runtime, source order.
        return new DateCheckService(compiledClassChecker, runtimeClassChecker, sourceFileChecker);
    }
}
