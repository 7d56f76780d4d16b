/*
 * Spring Boot binds taskexecutor-prefixed keys into these fields through Lombok setters; none has
 * a default, so unset numbers stay 0 and the prefix stays null.
 */
package cn.belrilia.framework.content.bootstrap.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties("taskexecutor")
public class TaskExecutorProperties {
    private String threadNamePrefix;
    private int corePoolSize;
    private int queueCapacity;
    private int maxPoolSize;
    private int keepAliveSeconds;
}
