/*
 * Registers the RPC exception advice as a bean and loads the shared Dubbo settings from
 * common-dubbo.yml on the classpath, parsed by the YAML property source factory instead of the
 * default properties parser.
 */
package cn.belrilia.framework.dubbo.config;

import cn.belrilia.framework.core.factory.YmlPropertySourceFactory;
import cn.belrilia.framework.dubbo.handler.DubboExceptionHandler;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.PropertySource;

@AutoConfiguration
@PropertySource(
    value = {"classpath:common-dubbo.yml"}, factory = YmlPropertySourceFactory.class
)
public class DubboAutoConfig {

  @Bean
  public DubboExceptionHandler dubboExceptionHandler() {
    return new DubboExceptionHandler();
  }
}
