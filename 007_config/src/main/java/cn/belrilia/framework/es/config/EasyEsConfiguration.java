package cn.belrilia.framework.es.config;

import org.dromara.easyes.spring.annotation.EsMapperScan;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;

/**
 * @description ElasticSearch配置
 */
@AutoConfiguration
@EsMapperScan(value = "${easy-es.mapperPackage}")
@ConditionalOnProperty(value = "easy-es.enable", havingValue = "true")
public class EasyEsConfiguration {
}
