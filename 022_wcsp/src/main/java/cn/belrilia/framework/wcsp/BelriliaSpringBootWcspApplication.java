/*
 * Starts the Spring Boot application; component scanning from this package picks up the WCSP
 * configuration and the crypto controller.
 */
package cn.belrilia.framework.wcsp;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class BelriliaSpringBootWcspApplication {
    public static void main(String[] args) {
        SpringApplication.run(BelriliaSpringBootWcspApplication.class, args);
    }
}
