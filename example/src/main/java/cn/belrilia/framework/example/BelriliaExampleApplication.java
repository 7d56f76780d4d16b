/*
 * Boots the example application with Spring Boot and passes the command-line arguments through.
 */
package cn.belrilia.framework.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 示例应用：各部件随 jar 包自动装配
 */
@SpringBootApplication
public class BelriliaExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(BelriliaExampleApplication.class, args);
    }
}
