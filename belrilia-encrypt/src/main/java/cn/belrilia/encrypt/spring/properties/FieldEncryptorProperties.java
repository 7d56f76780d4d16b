/*
 * Binds settings under the mybatis-encryptor prefix into a Spring Boot properties bean with Lombok
 * accessors: algorithm choice, a RocksDB middleware toggle, remote key-service connection and pool
 * settings, and versioned key groups. The group with the highest version number is found on first
 * request and cached, and replacing the group list clears that cache so the next request
 * recomputes it.
 */
package cn.belrilia.encrypt.spring.properties;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.convert.Convert;
import cn.hutool.core.util.StrUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "mybatis-encryptor")
public class FieldEncryptorProperties {
    
    private Boolean enable;

    /**
     * 加密算法（如 SM4、WCSP_LIGHT_DATA_SERVICE）
     */
    private String algorithm;

    /**
     * 是否启用密文映射中间件
     */
    private Boolean middlewareEnabled = false;

    private RocksDB rocksDB = new RocksDB();

    private String typeAliasesPackage;

    private List<GroupConfig> groupConfigs = new ArrayList<>();

    /**
     * No setter is generated, so configuration binding cannot fill this cache; only the
     * computation below sets it.
     */
    @Setter(AccessLevel.NONE)
    private GroupConfig maxVersionGroupConfig;

    private String wcspUrl;

    private String wcspTenantId;

    private String wcspAppId;

    public String wcspSecret;

    public String wcspWorkDir;

    private int wcspPoolMaxTotal = 50;

    private int wcspPoolMaxIdle = 30;

    private int wcspPoolMinIdle = 10;

    private long wcspPoolMaxWaitMillis = 3000;

    private String wcspAlias = "ZLWQ_ALGORITHM_SM4";

    private String wcspDescription = "定义密钥对别名供持久使用";

    private String wcspVersion = "VI*D#S20250721";

    private String wcspKeyId;

    public GroupConfig getMaxVersionGroupConfig() {
        if (Objects.nonNull(this.maxVersionGroupConfig)) {
            return this.maxVersionGroupConfig;
        }
        // A null or empty list returns null without caching anything, so a list set later is still
        // picked up.
        if (CollUtil.isEmpty(groupConfigs)) {
            return null;
        }
        // The field is checked again inside the lock so that concurrent first callers compute the
        // result at most once per cache reset.
        synchronized(this) {
            if (Objects.isNull(this.maxVersionGroupConfig)) {
                computeMaxVersionGroupConfig();
            }
        }
        return this.maxVersionGroupConfig;
    }

    /**
     * Picks the group numerically, not by string order: with versions "GROUP-2" and "GROUP-10",
     * the suffixes after index 6 become 2 and 10, so "GROUP-10" wins.
     */
    private void computeMaxVersionGroupConfig() {
        if (CollUtil.isEmpty(groupConfigs)) {
            return;
        }
        // Versions are compared by the numeric part following the 6-character prefix
        this.maxVersionGroupConfig = groupConfigs.stream()
                .max(Comparator.comparingInt(groupConfig ->
                        Convert.toInt(StrUtil.subSuf(groupConfig.getVersion(), 6))))
                .orElse(null);
    }

    public void setGroupConfigs(List<GroupConfig> groupConfigs) {
        this.groupConfigs = groupConfigs;
        // The cached maximum would belong to the old list, so it is cleared here for the getter to
        // recompute.
        this.maxVersionGroupConfig = null;
    }

    @Data
    public static class GroupConfig {

        private String version;

        private String password;

        private String publicKey;

        private String privateKey;
    }

    /**
     * RocksDB 中间件配置
     */
    @Data
    public static class RocksDB {

        private Boolean enabled = false;

        private String dataDir;
    }

}
