/*
 * Uses ApplicationContextRunner to show that mapper scanning depends on easy-es.enable; the shared
 * runner points mapperPackage at this test's own package, so the nested DocumentMapper is the
 * interface expected to be found.
 */
package cn.belrilia.framework.es.config;

import lombok.Data;

import org.dromara.easyes.core.kernel.BaseEsMapper;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Configuration;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Easy-ES 按 easy-es.enable / easy-es.mapperPackage 扫描 Mapper；手动索引模式下启动不连接 Elasticsearch
 */
class EasyEsConfigurationTest {

    @Data
    public static class Document {
        private String id;
        private String title;
    }

    public interface DocumentMapper extends BaseEsMapper<Document> {
    }

    @Configuration
    @EnableAutoConfiguration
    static class App {
    }

    /**
     * Shared base settings; each test adds or omits easy-es.enable on top, since
     * withPropertyValues returns a new runner.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner().withUserConfiguration(App.class)
            .withPropertyValues("easy-es.address=127.0.0.1:9200", "easy-es.global-config.process-index-mode=MANUAL",
                    "easy-es.mapperPackage=cn.belrilia.framework.es.config");

    @Test
    void enabledMakesMapperInterfacesOfThePackageBeans() {
        runner.withPropertyValues("easy-es.enable=true")
                .run(context -> assertThat(context).getBean(DocumentMapper.class).isNotNull());
    }

    @Test
    void withoutEnableNothingIsScanned() {
        // hasNotFailed shows the context still starts with scanning off, not only that the bean is
        // absent.
        runner.run(context -> assertThat(context).hasNotFailed().doesNotHaveBean(DocumentMapper.class));
    }
}
