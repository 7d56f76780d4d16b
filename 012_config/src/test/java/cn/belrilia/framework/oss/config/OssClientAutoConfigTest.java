/*
 * Checks that auto-configuration publishes a bean named ossClient carrying every oss.client.*
 * value unchanged, and that no such bean appears when only part of the keys is given.
 */
package cn.belrilia.framework.oss.config;

import static org.assertj.core.api.Assertions.assertThat;

import cn.belrilia.framework.oss.bean.OssClientBean;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class OssClientAutoConfigTest {

    @EnableAutoConfiguration
    static class App {
    }

    private final ApplicationContextRunner runner = new ApplicationContextRunner().withUserConfiguration(App.class);

    @Test
    void ossClientHoldsOssClientValuesOnlyWhenKeysSet() {
        // Every key is set, and asynch, exptime and publicread are moved off their defaults (true,
        // 7200, false), so the assertion shows each one was copied rather than defaulted.
        runner.withPropertyValues("oss.client.endpoint=http://localhost:9000", "oss.client.access-key-id=id",
                "oss.client.access-key-secret=secret", "oss.client.bucket-name=b", "oss.client.domain=d",
                "oss.client.local=/tmp/oss", "oss.client.asynch=false", "oss.client.exptime=60", "oss.client.publicread=true")
                .run(ctx -> assertThat(ctx.getBean("ossClient", OssClientBean.class)).extracting(
                        "endpoint", "accessKeyId", "accessKeySecret", "bucketName", "domain", "local", "asynch", "exptime", "publicread")
                        .containsExactly("http://localhost:9000", "id", "secret", "b", "d", "/tmp/oss", false, 60, true));
        // Only the endpoint and the access key id are set here; the context must still start, yet
        // hold no OssClientBean, so these two keys alone do not create the bean.
        runner.withPropertyValues("oss.client.endpoint=http://localhost:9000", "oss.client.access-key-id=id")
                .run(ctx -> assertThat(ctx).hasNotFailed().doesNotHaveBean(OssClientBean.class));
    }
}
