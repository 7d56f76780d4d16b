/*
 * Runs the module's auto-configuration in an ApplicationContextRunner and checks three things. The
 * ossclient.* properties bind onto the ossClient bean. The taskexecutor.* properties yield a
 * thread pool with named threads that logs and drops a task once it is full. SpringContextHolder
 * returns the same bean by name and by type. Without these properties, neither bean is created.
 */
package cn.belrilia.framework.content.bootstrap;

import static org.assertj.core.api.Assertions.assertThat;

import cn.belrilia.framework.content.bean.SpringContextHolder;
import cn.belrilia.framework.oss.bean.OssClientBean;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@ExtendWith(OutputCaptureExtension.class)
class ContentConfigurationTest {

    @EnableAutoConfiguration
    static class App {
    }

    private final ApplicationContextRunner runner = new ApplicationContextRunner().withUserConfiguration(App.class);

    @Test
    void ossClientHoldsOssclientValues() {
        // asynch and exptime are not set here, so the expected true and 7200 are the values the
        // bean holds when they are absent.
        runner.withPropertyValues("ossclient.domain=d", "ossclient.local=/tmp/oss", "ossclient.endpoint=http://localhost:9000",
                "ossclient.accesskey=id", "ossclient.accesssecret=secret", "ossclient.bucketname=b", "ossclient.publicread=true")
                .run(ctx -> assertThat(ctx.getBean("ossClient", OssClientBean.class)).extracting(
                        "domain", "local", "endpoint", "accessKeyId", "accessKeySecret", "bucketName", "asynch", "publicread", "exptime")
                        .containsExactly("d", "/tmp/oss", "http://localhost:9000", "id", "secret", "b", true, true, 7200));
        // With no properties the context must still start, and neither bean may exist.
        runner.run(ctx -> assertThat(ctx).hasNotFailed().doesNotHaveBean("ossClient").doesNotHaveBean("taskExecutor"));
    }

    @Test
    void taskExecutorNamesThreadsAndDropsTaskWhenFull(CapturedOutput output) {
        // One core thread, one max thread and a queue of one mean at most two tasks are accepted
        // at a time.
        runner.withPropertyValues("taskexecutor.thread-name-prefix=biz-", "taskexecutor.core-pool-size=1",
                "taskexecutor.max-pool-size=1", "taskexecutor.queue-capacity=1", "taskexecutor.keep-alive-seconds=10").run(ctx -> {
            ThreadPoolTaskExecutor executor = ctx.getBean("taskExecutor", ThreadPoolTaskExecutor.class);
            // release keeps task a blocked on the only thread while b sits in the queue, so c
            // arrives at a full pool and is rejected.
            CountDownLatch release = new CountDownLatch(1);
            // Counts only the two tasks expected to run; c never counts down.
            CountDownLatch done = new CountDownLatch(2);
            List<String> ran = new CopyOnWriteArrayList<>();
            for (String name : List.of("a", "b", "c")) {
                executor.execute(() -> {
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that await cleared, so the pool can still
                        // see the interrupt.
                        Thread.currentThread().interrupt();
                    }
                    ran.add(name + "@" + Thread.currentThread().getName());
                    done.countDown();
                });
            }
            // execute did not throw for c, so the pool's rejection handler logs this message and
            // discards the task.
            assertThat(output).contains("线程池已满，无法执行新任务，任务丢弃");
            release.countDown();
            assertThat(done.await(5, TimeUnit.SECONDS)).isTrue();
            // Shutting down and awaiting termination lets ran be read only after both tasks have
            // finished.
            executor.shutdown();
            assertThat(executor.getThreadPoolExecutor().awaitTermination(5, TimeUnit.SECONDS)).isTrue();
            // Both tasks ran in submission order on the pool's single thread, named with the
            // prefix plus 1; c is absent.
            assertThat(ran).containsExactly("a@biz-1", "b@biz-1");
        });
    }

    @Test
    void springContextHolderHandsOutBeans() {
        // Setting only ossclient.domain is enough to create ossClient; the static lookups by name
        // and by type must return the very instance the context holds.
        runner.withPropertyValues("ossclient.domain=d")
                .run(ctx -> assertThat(SpringContextHolder.<OssClientBean>getBean("ossClient"))
                        .isSameAs(SpringContextHolder.getBean(OssClientBean.class)).isSameAs(ctx.getBean("ossClient")));
    }
}
