/*
 * Combines a cn.idev.excel read listener with access to the parsed ExcelResult, and is
 * serializable.
 */
package cn.belrilia.framework.excel.core;

import cn.idev.excel.read.listener.ReadListener;

import java.io.Serializable;

public interface ExcelListener<T> extends ReadListener<T>, Serializable {

    /**
     * 取得已解析的结果
     */
    ExcelResult<T> getExcelResult();
}
