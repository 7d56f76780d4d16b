/*
 * Turns an intercepted operation result into log records and saves them as one batch.
 */
package cn.belrilia.framework.mybatisPlus.service;

import cn.belrilia.framework.mybatisPlus.plugins.inner.DataChangeRecorderInnerInterceptor;

import java.util.List;

public interface DataChangeRecorderService {

    List<?> convertToLogs(DataChangeRecorderInnerInterceptor.OperationResult result);

    void saveBatch(List<?> logs);

}
