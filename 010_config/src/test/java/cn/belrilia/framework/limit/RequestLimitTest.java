/*
 * Runs RequestLimit end to end against a live Redis with two endpoints that share the key test:
 * one with a 60-second window and a call counter, one with a 1-second window. Each test starts and
 * ends with every request_limit key deleted and the counter reset, and each request sets its
 * remote address to choose which IP bucket it counts in.
 */
package cn.belrilia.framework.limit;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.matchesRegex;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.belrilia.framework.limit.annotation.RequestLimit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/** 真实 Redis（127.0.0.1:6379）上的接口限流，拒绝由 023_web 的异常处理器转成 ResponseData */
@SpringBootTest(properties = {"spring.data.redis.host=127.0.0.1", "spring.data.redis.port=6379"})
@AutoConfigureMockMvc
class RequestLimitTest {

    // Counts calls that reached the method body, showing refused calls did not run it.
    static final AtomicInteger CALLS = new AtomicInteger();

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @RestController
    static class App {
        @GetMapping("/limited")
        @RequestLimit(key = "test", time = 60, count = 2)
        String limited() {
            return "ok" + CALLS.incrementAndGet();
        }

        @GetMapping("/short")
        @RequestLimit(key = "test", time = 1, count = 2)
        String shortWindow() {
            return "ok";
        }
    }

    @Autowired
    MockMvc mvc;

    @Autowired
    StringRedisTemplate redis;

    // Run both before and after, so counters from a failing test do not spill into the next test
    // or later runs.
    @BeforeEach
    @AfterEach
    void clearCounts() {
        redis.delete(redis.keys("request_limit:*"));
        CALLS.set(0);
    }

    ResultActions call(String path, String ip) throws Exception {
        // The remote address is set per request so tests can place calls in separate IP buckets.
        return mvc.perform(get(path).with(r -> { r.setRemoteAddr(ip); return r; }));
    }

    void expectRefused(ResultActions result, String seconds) throws Exception {
        // The wait is matched as alternatives because the TTL may tick down between calls, e.g.
        // 59|60.
        result.andExpect(jsonPath("$.state").value(0)).andExpect(jsonPath("$.message").value(matchesRegex("访问过于频繁，请(" + seconds + ")秒后再试")));
    }

    @Test
    void thirdCallInWindowIsRefusedWithWait() throws Exception {
        call("/limited", "127.0.0.1").andExpect(content().string("ok1"));
        call("/limited", "127.0.0.1").andExpect(content().string("ok2"));
        // Third call against count 2 leaves -1; the 60-second window's TTL still reads 60 or just
        // under.
        expectRefused(call("/limited", "127.0.0.1"), "59|60");
        assertThat(CALLS).hasValue(2);
    }

    @Test
    void otherClientIpStillGetsThrough() throws Exception {
        for (int i = 0; i < 3; i++) {
            call("/limited", "127.0.0.1");
        }
        // A different address forms a different key, so it passes; the body reads ok3 because the
        // refused third call did not increment CALLS.
        call("/limited", "0:0:0:0:0:0:0:1").andExpect(content().string("ok3"));
    }

    @Test
    void callsGetThroughAgainAfterWindowEnds() throws Exception {
        call("/short", "127.0.0.1");
        call("/short", "127.0.0.1");
        expectRefused(call("/short", "127.0.0.1"), "0|1");
        // A bit longer than the 1-second window so the key has expired and counting restarts.
        Thread.sleep(1100);
        call("/short", "127.0.0.1").andExpect(content().string("ok"));
    }
}
