/*
 * Serializable base for imported row objects, holding a row index, an error flag that defaults to
 * FALSE, an error reason that defaults to empty, an overwrite flag, an id and a login user id.
 */
package cn.belrilia.framework.excel;

import com.alibaba.excel.annotation.ExcelIgnoreUnannotated;

import java.io.Serializable;

import lombok.Data;

@Data
@ExcelIgnoreUnannotated
public class BaseImportDto implements Serializable {

    private static final long serialVersionUID = -37010382421598925L;

    /**
     * 当前行数
     */
    private Integer rowIndex;

    /**
     * 是否出错
     */
    private Boolean haveError = Boolean.FALSE;

    /**
     * 错误原因
     */
    private String errorReason = "";

    /**
     * 是否覆盖
     */
    private Boolean whetherToCover = Boolean.FALSE;

    /**
     * id
     */
    private Long   id;

    /**
     * 当前登录用户ID
     */
    private Long loginUserId;

}
