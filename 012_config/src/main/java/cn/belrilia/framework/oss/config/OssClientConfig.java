/*
 * Spring Boot auto-configuration that binds OssClientProperties and, only when the oss.client
 * endpoint, access-key-id and access-key-secret properties are present, registers one
 * OssClientBean whose settings are copied from those properties.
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

/**
 * OSS 客户端自动配置
 *
 */
@Slf4j
@AutoConfiguration
@RequiredArgsConstructor
@EnableConfigurationProperties(OssClientProperties.class)
@ConditionalOnProperty(prefix = "oss.client", name = {"endpoint", "access-key-id", "access-key-secret"})
public class OssClientConfig {

	// Supplied through the constructor Lombok generates for final fields.
	private final OssClientProperties ossClientProperties;

	// Copies nine settings one by one with no defaults or checks, so any optional property left
	// unset reaches the bean as the properties object holds it.
	@Bean
	public OssClientBean ossClient() {
		log.info("初始化 OssClientBean 配置");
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
