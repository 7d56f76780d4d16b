/*
 * Registers Spring beans built from two bound property groups: an OSS client settings holder, a
 * thread pool executor and a SpringContextHolder. The constructor receives both properties
 * objects, and each bean method reads them when the container calls it. The OSS and executor beans
 * are created only when their key property is set, while the context holder has no condition.
 */
package cn.belrilia.framework.content.bootstrap;

import cn.belrilia.framework.oss.bean.OssClientBean;
import cn.belrilia.framework.content.bean.SpringContextHolder;
import cn.belrilia.framework.content.bootstrap.properties.OssClientProperties;
import cn.belrilia.framework.content.bootstrap.properties.TaskExecutorProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
@EnableConfigurationProperties({OssClientProperties.class,
        TaskExecutorProperties.class})
public class ContentConfiguration {

    private static final Logger log = LoggerFactory.getLogger(ContentConfiguration.class);

    private final OssClientProperties ossClientProperties;

    private final TaskExecutorProperties taskExecutorProperties;

    // Exists only when ossclient.domain is configured; each property, including the access key
    // pair, is copied one to one into a new OssClientBean.
    @Bean(name = "ossClient")
    @ConditionalOnProperty(prefix = "ossclient", name = "domain")
    public OssClientBean getOssClientBean() {
        log.info("配置OssClientBean {}", ossClientProperties.getBucketname());
        OssClientBean ossClientBean = new OssClientBean();
        ossClientBean.setLocal(ossClientProperties.getLocal());
        ossClientBean.setDomain(ossClientProperties.getDomain());
        ossClientBean.setEndpoint(ossClientProperties.getEndpoint());
        ossClientBean.setAccessKeyId(ossClientProperties.getAccesskey());
        ossClientBean.setAccessKeySecret(ossClientProperties.getAccesssecret());
        ossClientBean.setBucketName(ossClientProperties.getBucketname());
        ossClientBean.setAsynch(ossClientProperties.isAsynch());
        ossClientBean.setPublicread(ossClientProperties.isPublicread());
        ossClientBean.setExptime(ossClientProperties.getExptime());
        return ossClientBean;
    }

    @Bean
    @ConditionalOnProperty(prefix = "taskexecutor", name = "thread-name-prefix")
    public ThreadPoolTaskExecutor taskExecutor() {
        log.info("配置ThreadPoolTaskExecutor");
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setThreadNamePrefix(taskExecutorProperties.getThreadNamePrefix());
        //配置核心线程数
        executor.setCorePoolSize(taskExecutorProperties.getCorePoolSize());
        //配置队列大小
        executor.setQueueCapacity(taskExecutorProperties.getQueueCapacity());
        //配置最大线程数
        executor.setMaxPoolSize(taskExecutorProperties.getMaxPoolSize());
        //配置空闲线程存活时间
        executor.setKeepAliveSeconds(taskExecutorProperties.getKeepAliveSeconds());
        //拒绝策略的一种
        executor.setRejectedExecutionHandler((r, exe) ->
                log.error("线程池已满，无法执行新任务，任务丢弃"));

        // The setters must run before this call, which builds the pool from them; rejected tasks
        // are only logged and dropped, so the caller gets no exception.
        executor.initialize();
        return executor;
    }

    @Bean
    public SpringContextHolder springContextHolder() {
        return new SpringContextHolder();
    }

    public ContentConfiguration(OssClientProperties ossClientProperties,
                                TaskExecutorProperties taskExecutorProperties) {
        this.ossClientProperties = ossClientProperties;
        this.taskExecutorProperties = taskExecutorProperties;
    }
}
