/*
 * Binds the data-change-recorder settings: the on switch, the logical-delete column, which
 * operation types to intercept (all three by default) and column labels for each recorded table.
 */
package cn.belrilia.framework.mybatisPlus.config.properties;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "data-change-recorder")
public class DataChangeRecorderProperties {

    /**
     * The interceptor bean is created only when this key is exactly true, so leaving it unset
     * keeps recording off.
     */
    private Boolean enabled = false;
    /**
     * 逻辑删除列名
     */
    private String delColumn;

    /**
     * 拦截的变更类型
     */
    private Set<OperationType> interceptOperations = EnumSet.allOf(OperationType.class);
    /**
     * 需要记录的表及字段映射
     * key = 表名
     * value = 字段名-字段备注映射
     * 例如：{"t_user": {"id": "用户id", "username": "用户名"}}
     */
    private Map<String, Map<String, String>> tableColumnMap;

    /**
     * 变更类型
     */
    public enum OperationType {
        INSERT,
        UPDATE,
        DELETE;
    }

}
