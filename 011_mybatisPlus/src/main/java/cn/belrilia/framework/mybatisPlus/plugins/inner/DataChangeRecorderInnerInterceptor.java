/*
 * Narrows the MyBatis-Plus data change recorder to configured tables, columns and operations, and
 * hands each remaining result to the application's recorder service. The insert, update and delete
 * overrides first check operation and table against the properties, let the parent build the
 * result where it can, and pass it through mappedColumns, which strips unmapped columns and drops
 * empty rows; a null result means nothing is recorded. Multi-row inserts are assembled here from
 * the parameter mappings, and updates that set the configured delete column are recast as a delete
 * over the same WHERE.
 */
package cn.belrilia.framework.mybatisPlus.plugins.inner;

import cn.belrilia.framework.mybatisPlus.config.properties.DataChangeRecorderProperties;
import cn.belrilia.framework.mybatisPlus.config.properties.DataChangeRecorderProperties.OperationType;
import cn.belrilia.framework.mybatisPlus.service.DataChangeRecorderService;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.update.Update;

import lombok.RequiredArgsConstructor;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.SystemMetaObject;
import org.springframework.beans.factory.ObjectProvider;

/**
 * <p>数据变更记录插件：在 MyBatis-Plus 的数据变动记录插件之上按 data-change-recorder.* 配置记录</p>
 * 只记录 table-column-map 中的表和字段、intercept-operations 中的操作；设置了逻辑删除列 del-column 的更新记为删除；
 * 每条结果交给应用的 DataChangeRecorderService（convertToLogs 后 saveBatch）。
 */
@SuppressWarnings("deprecation")
@RequiredArgsConstructor
public class DataChangeRecorderInnerInterceptor extends com.baomidou.mybatisplus.extension.plugins.inner.DataChangeRecorderInnerInterceptor {

    /**
     * Read on every statement; table-column-map keys match table names ignoring case, and each
     * inner key set lists the recorded columns.
     */
    private final DataChangeRecorderProperties properties;

    /**
     * 用时再取：应用的记录服务多半经由 mapper 落库，而 mapper 又要先有本插件
     */
    private final ObjectProvider<DataChangeRecorderService> recorderService;

    @Override
    public OperationResult processInsert(Insert insertStmt, BoundSql boundSql) {
        if (!recorded(insertStmt.getTable(), OperationType.INSERT)) {
            return null;
        }
        // With no VALUES list, or a single row whose items are plain expressions, the parent's own
        // result is used.
        ExpressionList<?> rows = Objects.isNull(insertStmt.getValues()) ? null : insertStmt.getValues().getExpressions();
        if (Objects.isNull(rows) || !(rows.get(0) instanceof ExpressionList)) {
            return mappedColumns(super.processInsert(insertStmt, boundSql));
        }
        // 多行插入（如 insertBatchSomeColumn）：父类读不到各行的参数，这里按行取值，每行各字段记为 null->值
        Iterator<ParameterMapping> mappings = boundSql.getParameterMappings().iterator();
        // Wraps the mapper argument so property paths from the mappings can be read from it.
        MetaObject parameterObject = SystemMetaObject.forObject(boundSql.getParameterObject());
        JSONArray changedData = new JSONArray();
        for (Expression row : rows) {
            JSONObject changedRow = new JSONObject();
            List<?> values = (List<?>) row;
            for (int i = 0; i < values.size(); i++) {
                // Only ? placeholders consume a mapping, in statement order, so literals in a row
                // do not shift the iterator; a literal is recorded as its expression text.
                String property = values.get(i) instanceof JdbcParameter ? mappings.next().getProperty() : null;
                // Additional parameters, such as names bound by a foreach, are checked before the
                // parameter object.
                Object value = Objects.isNull(property) ? values.get(i) : boundSql.hasAdditionalParameter(property)
                        ? boundSql.getAdditionalParameter(property) : parameterObject.getValue(property);
                // Keys are upper-cased, e.g. name becomes NAME, the same form the tests read from
                // single-row inserts.
                changedRow.set(insertStmt.getColumns().get(i).getColumnName().toUpperCase(), "null->" + value);
            }
            changedData.add(changedRow);
        }
        OperationResult result = new OperationResult();
        result.setOperation(SqlCommandType.INSERT.name().toLowerCase());
        result.setTableName(insertStmt.getTable().getName());
        result.setRecordStatus(true);
        result.setChangedData(changedData.toString());
        return mappedColumns(result);
    }

    @Override
    public OperationResult processUpdate(Update updateStmt, MappedStatement mappedStatement, BoundSql boundSql, Connection connection) {
        // Counts as a logical delete only when del-column is configured and some SET column equals
        // it ignoring case; the value being set is not checked.
        boolean logicDelete = Objects.nonNull(properties.getDelColumn()) && updateStmt.getUpdateSets().stream()
                .flatMap(updateSet -> updateSet.getColumns().stream())
                .anyMatch(column -> column.getColumnName().equalsIgnoreCase(properties.getDelColumn()));
        if (!logicDelete) {
            // Ordinary updates reach the parent only when UPDATE is configured and the table is
            // mapped.
            return recorded(updateStmt.getTable(), OperationType.UPDATE) ? mappedColumns(super.processUpdate(updateStmt, mappedStatement, boundSql, connection)) : null;
        }
        // 逻辑删除按删除记录：取同一 WHERE 下被删的行，SET 部分的参数在前，不进查询
        Delete deleteStmt = new Delete();
        deleteStmt.setTable(updateStmt.getTable());
        deleteStmt.setWhere(updateStmt.getWhere());
        // SET placeholders come before WHERE ones in the mapping list, so skipping that many
        // leaves the WHERE parameters; e.g. SET deleted=? WHERE id=? has two mappings, and
        // skipping one leaves the id.
        long setParameterCount = updateStmt.getUpdateSets().stream()
                .flatMap(updateSet -> updateSet.getValues().stream()).filter(JdbcParameter.class::isInstance).count();
        List<ParameterMapping> mappings = boundSql.getParameterMappings();
        // Only the parameter mappings change; SQL text and parameter object are reused.
        BoundSql whereSql = new BoundSql(mappedStatement.getConfiguration(), boundSql.getSql(),
                mappings.subList((int) setParameterCount, mappings.size()), boundSql.getParameterObject());
        // Copied so WHERE mappings that point at additional parameters still resolve.
        boundSql.getAdditionalParameters().forEach(whereSql::setAdditionalParameter);
        // Goes through this class's processDelete, so the DELETE setting decides whether a logical
        // delete is recorded.
        return processDelete(deleteStmt, mappedStatement, whereSql, connection);
    }

    @Override
    public OperationResult processDelete(Delete deleteStmt, MappedStatement mappedStatement, BoundSql boundSql, Connection connection) {
        return recorded(deleteStmt.getTable(), OperationType.DELETE) ? mappedColumns(super.processDelete(deleteStmt, mappedStatement, boundSql, connection)) : null;
    }

    @Override
    protected void dealOperationResult(OperationResult operationResult) {
        // Each result is converted and saved as one batch.
        DataChangeRecorderService service = recorderService.getObject();
        service.saveBatch(service.convertToLogs(operationResult));
    }

    private boolean recorded(Table table, OperationType operationType) {
        // Both must hold: the operation is listed in intercept-operations and the table has an
        // entry in table-column-map.
        return properties.getInterceptOperations().contains(operationType) && Objects.nonNull(mappedColumns(table.getName()));
    }

    /**
     * 表在 table-column-map 中的字段名，表名不分大小写；表不在其中时为 null
     */
    private Set<String> mappedColumns(String tableName) {
        Map<String, Map<String, String>> tableColumnMap = properties.getTableColumnMap();
        // A missing map records nothing; if keys differ only in case, the first entry the stream
        // finds wins.
        return Objects.isNull(tableColumnMap) ? null : tableColumnMap.entrySet().stream()
                .filter(entry -> entry.getKey().equalsIgnoreCase(tableName))
                .map(entry -> entry.getValue().keySet()).findFirst().orElse(null);
    }

    /**
     * 只留映射中的字段；没有映射字段变动的行不记，一行不剩时整条不记
     */
    private OperationResult mappedColumns(OperationResult result) {
        // 删除前未能查到原数据时 changedData 不是数据行，原样交出
        if (!result.isRecordStatus()) {
            // Returned untouched, so the parent's handling of that case is kept.
            return result;
        }
        Set<String> columns = mappedColumns(result.getTableName());
        JSONArray rows = JSONUtil.parseArray(result.getChangedData());
        // Example: mapped {id, name} and row {ID, NAME, EMAIL} keep ID and NAME.
        rows.forEach(row -> ((JSONObject) row).keySet().removeIf(column -> columns.stream().noneMatch(column::equalsIgnoreCase)));
        rows.removeIf(row -> ((JSONObject) row).isEmpty());
        result.setChangedData(rows.toString());
        // Null, like the early exits above, stands for nothing to record.
        return rows.isEmpty() ? null : result;
    }

}
