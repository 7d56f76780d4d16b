/*
 * Starts a full Spring Boot app through MockMvc. Its one endpoint throws whatever RpcException
 * toThrow holds, and each case checks the state and message in the JSON body that comes back. A
 * second test checks that Dubbo's QoS is switched off. It also checks that a service instance
 * customized by Dubbo carries the management port and base path in its metadata.
 */
package cn.belrilia.framework.dubbo;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.belrilia.framework.core.domain.ResponseStateEnum;
import org.apache.dubbo.registry.client.DefaultServiceInstance;
import org.apache.dubbo.registry.client.metadata.ServiceInstanceMetadataUtils;
import org.apache.dubbo.rpc.RpcException;
import org.apache.dubbo.rpc.model.ApplicationModel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.env.Environment;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/** 应用只依赖本模块的 jar：Dubbo 以 common-dubbo.yml 启动，RpcException 按 code 转为 ResponseData，实例带上管理端口元数据 */
@SpringBootTest(classes = DubboAutoConfigTest.App.class, properties = "spring.application.name=demo-provider")
@AutoConfigureMockMvc
class DubboAutoConfigTest {

    /**
     * Static so the controller method can reach it; each parameterized case sets it before its
     * request.
     */
    static RpcException toThrow;

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @RestController
    static class App {
        @GetMapping("/rpc")
        void rpc() { throw toThrow; }
    }

    @Autowired
    MockMvc mvc;
    @Autowired
    Environment env;

    /** 期望提示为空时取状态枚举自身的提示 */
    @ParameterizedTest
    @CsvSource({
            "1,,SERVICE_UNAVAILABLE,", "6,,SERVICE_UNAVAILABLE,", "9,,SERVICE_UNAVAILABLE,",
            "2,,SERVICE_TIMEOUT,", "8,,SERVICE_TIMEOUT,",
            "3,库存不足,fail,库存不足", "3,,fail,",
            "4,No provider available for the service demo.Api,SERVICE_UNAVAILABLE,",
            "4,Forbid consumer,FORBIDDEN,", "13,,FORBIDDEN,",
            "12,参数校验失败,BAD_REQUEST,参数校验失败", "12,,BAD_REQUEST,",
            "0,,INTERNAL_SERVER_ERROR,"})
    void rpcExceptionMappedByCode(int code, String message, ResponseStateEnum state, String expected) throws Exception {
        // Built with a null message when the CSV field is empty.
        toThrow = new RpcException(code, message);
        mvc.perform(get("/rpc"))
                .andExpect(jsonPath("$.state").value(state.getValue()))
                .andExpect(jsonPath("$.message").value(expected != null ? expected : state.getName()));
    }

    @Test
    void serviceInstanceGetsManagementMetadata() {
        // Read from the environment, so it checks the property source the module adds to the app.
        assertThat(env.getProperty("dubbo.application.qos-enable")).isEqualTo("false");
        ApplicationModel model = ApplicationModel.defaultModel();
        DefaultServiceInstance instance = new DefaultServiceInstance("demo-provider", model);
        // Runs Dubbo's registered instance customizers, which is where the management metadata is
        // added.
        ServiceInstanceMetadataUtils.customizeInstance(instance, model);
        assertThat(instance.getMetadata())
                .containsEntry("management.server.port", "18081")
                .containsEntry("management.server.basePath", "/monitor");
    }
}
