/*
 * At application startup, this runner picks an EsEncryptService: first the Spring bean named
 * "rocksDBEncryptService", otherwise the Dubbo-injected remote reference. It runs the chosen
 * service's self-inspection and then registers it with SpringEncryptUtils. Failing to obtain or
 * self-check a service throws IllegalStateException, which stops startup.
 */
package cn.belrilia.framework.encrypt.runner;

import cn.belrilia.encrypt.spring.service.EsEncryptService;
import cn.belrilia.encrypt.spring.utils.SpringEncryptUtils;
import cn.belrilia.framework.core.utils.SpringUtils;

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.dubbo.config.annotation.DubboReference;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;

/**
 * 字段加密中间件启动器
 *
 */
@Slf4j
public class FieldEncryptorMiddlewareRunner implements ApplicationRunner {

    /**
     * check=false lets the context start without a live provider; with retries=0, a call that
     * exceeds the 5000 ms timeout is not retried.
     */
    @DubboReference(check = false, timeout = 5000, retries = 0)
    private EsEncryptService hZEsEncryptServiceProviderImpl;

    @Override
    public void run(ApplicationArguments args) throws Exception {
        log.info("初始化 SpringEncryptUtils 配置");

        EsEncryptService esEncryptService = null;

        // 优先尝试从Spring容器获取
        try {
            // Any exception here, not only a missing bean, sends control to the Dubbo fallback, so
            // the local bean wins whenever it resolves.
            esEncryptService = SpringUtils.getBean("rocksDBEncryptService", EsEncryptService.class);
            log.info("从Spring容器获取EsEncryptService相关服务成功");
        } catch (Exception e) {
            log.warn("从Spring容器获取EsEncryptService相关实现类失败，尝试使用Dubbo远程服务: {}", e.getMessage());

            // 尝试使用Dubbo远程服务
            if (Objects.nonNull(hZEsEncryptServiceProviderImpl)) {
                esEncryptService = hZEsEncryptServiceProviderImpl;
            } else {
                throw new IllegalStateException("无法获取EsEncryptService相关服务，应用启动失败");
            }
        }

        // 自检并确保连接正常
        try {
            // Runs before registration, so SpringEncryptUtils only ever receives a service whose
            // self-inspection has passed.
            esEncryptService.selfInspection();
            log.info("EsEncryptService相关服务自检通过");
        } catch (Exception e) {
            throw new IllegalStateException("EsEncryptService相关服务连接失败，应用启动终止: " + e.getMessage(), e);
        }

        // 初始化Spring加密工具类
        SpringEncryptUtils.setEsEncryptService(esEncryptService);
        // The concrete class name shows which source was chosen.
        log.info("初始化 SpringEncryptUtils 配置 成功，使用的服务类型: {}", esEncryptService.getClass().getName());
    }

}
