/*
 * Lets @PropertySource load YAML: YamlPropertiesFactoryBean parses the resource into flat
 * Properties whose keys are dotted paths, which are then wrapped as a property source.
 */
package cn.belrilia.framework.core.factory;

import org.springframework.beans.factory.config.YamlPropertiesFactoryBean;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.support.PropertySourceFactory;

/**
 * 让 @PropertySource 读取 yml 文件
 */
public class YmlPropertySourceFactory implements PropertySourceFactory {

    @Override
    public PropertySource<?> createPropertySource(String name, EncodedResource resource) {
        YamlPropertiesFactoryBean factory = new YamlPropertiesFactoryBean();
        factory.setResources(resource.getResource());
        // When @PropertySource gives no name, the resource's file name becomes the source name.
        return new PropertiesPropertySource(name != null ? name : resource.getResource().getFilename(), factory.getObject());
    }
}
