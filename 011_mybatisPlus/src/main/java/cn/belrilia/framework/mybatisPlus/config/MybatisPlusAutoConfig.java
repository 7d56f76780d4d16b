/*
 * Spring Boot auto-configuration that scans mapper interfaces from the package named by
 * mybatis-plus.mapperPackage, enables class-based transaction proxies and binds the
 * data-change-recorder settings. It registers a SQL injector that adds two extra statements to
 * every mapper, and an ID generator seeded with the local host address. It also registers an
 * exception handler, but only in servlet applications. When the recorder is switched on and the
 * application defines no interceptor of its own, it builds an interceptor that hands those
 * settings and the recorder service to an inner interceptor.
 */
package cn.belrilia.framework.mybatisPlus.config;

import cn.hutool.core.net.NetUtil;
import cn.belrilia.framework.mybatisPlus.config.properties.DataChangeRecorderProperties;
import cn.belrilia.framework.mybatisPlus.handler.MybatisExceptionHandler;
import cn.belrilia.framework.mybatisPlus.plugins.inner.DataChangeRecorderInnerInterceptor;
import cn.belrilia.framework.mybatisPlus.service.DataChangeRecorderService;

import com.baomidou.mybatisplus.core.incrementer.DefaultIdentifierGenerator;
import com.baomidou.mybatisplus.core.incrementer.IdentifierGenerator;
import com.baomidou.mybatisplus.core.injector.AbstractMethod;
import com.baomidou.mybatisplus.core.injector.DefaultSqlInjector;
import com.baomidou.mybatisplus.core.injector.ISqlInjector;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.extension.injector.methods.AlwaysUpdateSomeColumnById;
import com.baomidou.mybatisplus.extension.injector.methods.InsertBatchSomeColumn;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.ibatis.session.Configuration;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * <p>MybatisPlus采用MapperScan模式的配置</p>
 */
@Slf4j
@AutoConfiguration
@EnableTransactionManagement(proxyTargetClass = true)
@EnableConfigurationProperties(DataChangeRecorderProperties.class)
@MapperScan("${mybatis-plus.mapperPackage}")
public class MybatisPlusAutoConfig {


    /**
     * <p> 注入sql注入器 </p>
     */
    @Bean
    public ISqlInjector customInjector() {
        return new DefaultSqlInjector() {
            @Override
            public List<AbstractMethod> getMethodList(Configuration configuration, Class<?> mapperClass, TableInfo tableInfo) {
                // The default method list comes first so that every standard CRUD statement stays
                // in place. The two extra methods are appended to it and supply the statements
                // behind alwaysUpdateSomeColumnById and insertBatchSomeColumn on the project's
                // BaseMapper.
                List<AbstractMethod> methodList = super.getMethodList(configuration, mapperClass, tableInfo);
                methodList.add(new AlwaysUpdateSomeColumnById());
                methodList.add(new InsertBatchSomeColumn());
                return methodList;
            }
        };
    }

    /**
     * <p> 获取一个默认的id生成器 </p>
     */
    @Bean
    public IdentifierGenerator idGenerator() {
        // 使用默认的id生成器
        return new DefaultIdentifierGenerator(NetUtil.getLocalhost());
    }

    /**
     * This bean is registered only in servlet web applications, because its handlers take an
     * HttpServletRequest.
     */
    @Bean
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    public MybatisExceptionHandler mybatisExceptionHandler() {
        return new MybatisExceptionHandler();
    }

    /**
     * <p> 数据变更记录插件：data-change-recorder.enabled=true 且应用没有自己的 MybatisPlusInterceptor 时注册 </p>
     */
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnProperty(prefix = "data-change-recorder", name = "enabled", havingValue = "true")
    public MybatisPlusInterceptor mybatisPlusInterceptor(DataChangeRecorderProperties dataChangeRecorderProperties,
                                                         ObjectProvider<DataChangeRecorderService> dataChangeRecorderService) {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        // The service is passed as an ObjectProvider, so the interceptor can still be built when
        // no DataChangeRecorderService bean exists; the lookup is left to the inner interceptor.
        interceptor.addInnerInterceptor(new DataChangeRecorderInnerInterceptor(dataChangeRecorderProperties, dataChangeRecorderService));
        return interceptor;
    }

}
