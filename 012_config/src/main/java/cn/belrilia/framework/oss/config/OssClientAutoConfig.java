/*
 * Registers one OssClientBean in the Spring context by copying each bound oss.client property onto
 * a new instance, with the properties object injected through the constructor.
 */
package cn.belrilia.framework.oss.config;

import cn.belrilia.framework.oss.bean.OssClientBean;
import cn.belrilia.framework.oss.config.properties.OssClientProperties;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

@AutoConfiguration
@RequiredArgsConstructor
@Slf4j
@EnableConfigurationProperties(OssClientProperties.class)
@ConditionalOnProperty(prefix = "oss.client", name = {"endpoint", "access-key-id", "access-key-secret"})
public class OssClientAutoConfig {

    private final OssClientProperties ossClientProperties;

    // The bean name defaults to the method name, ossClient.
    @Bean
    public OssClientBean ossClient() {
        log.info("初始化 OssClientBean 配置");
        // Values are copied as bound, with no checks or defaults applied here.
        OssClientBean ossClientBean = new OssClientBean();
        ossClientBean.setLocal(ossClientProperties.getLocal());
        ossClientBean.setDomain(ossClientProperties.getDomain());
        ossClientBean.setEndpoint(ossClientProperties.getEndpoint());
        ossClientBean.setAccessKeyId(ossClientProperties.getAccessKeyId());
        ossClientBean.setAccessKeySecret(ossClientProperties.getAccessKeySecret());
        ossClientBean.setBucketName(ossClientProperties.getBucketName());
        ossClientBean.setAsynch(ossClientProperties.getAsynch());
        ossClientBean.setExptime(ossClientProperties.getExptime());
        ossClientBean.setPublicread(ossClientProperties.getPublicread());
        return ossClientBean;
    }

}
