/*
 * Contract for the outcome of an Excel import: the parsed row objects, the error messages, an
 * import receipt and two optional extras.
 */
package cn.belrilia.framework.excel.core;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface ExcelResult<T> extends Serializable {

    /**
     * 是否存在需要覆盖的数据
     */
    default Boolean getExistsDataToOverwrite() {
        return null;
    }

    /**
     * Returns null unless an implementation overrides it.
     */
    default Map<String, Object> getMap() {
        return null;
    }

    /**
     * 对象列表
     */
    List<T> getList();

    /**
     * 错误列表
     */
    List<String> getErrorList();

    /**
     * 导入回执
     */
    String getAnalysis();

}
