/*
 * Checks that the handler registered by this module's auto-configuration turns a HealthException
 * into a response body. The App endpoint throws HealthException with the enum taken from the
 * optional error parameter. Each CSV row gives that parameter and the expected state, and the
 * exception message is expected as both message and result.
 */
package cn.belrilia.framework.web.handler;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import javax.cn.smarthse.modules.health.exception.ErrorEnum;
import javax.cn.smarthse.modules.health.exception.HealthException;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** 应用只依赖本模块的 jar：GeneralCDAutoConfig 注册的处理器把 HealthException 转为 ResponseData */
@SpringBootTest(classes = BelriliaCDExceptionHandlerTest.App.class)
@AutoConfigureMockMvc
class BelriliaCDExceptionHandlerTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @RestController
    static class App {
        @GetMapping("/health")
        void health(@RequestParam(required = false) ErrorEnum error) { throw new HealthException(error, "体检数据异常"); }
    }

    @Autowired
    MockMvc mvc;

    @ParameterizedTest
    @CsvSource({"businessError,10001", "defaultError,0", "'',0"})
    void healthExceptionBecomesResponseData(String error, int state) throws Exception {
        mvc.perform(get("/health").param("error", error))
                .andExpect(content().json("{state:" + state + ",message:'体检数据异常',result:'体检数据异常'}"));
    }
}
