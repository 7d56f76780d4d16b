package cn.belrilia.framework.mybatisPlus.dao;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Mappers extend this to get the two methods injected in MybatisPlusAutoConfig; with no matching
 * injector they have no SQL behind them.
 */
public interface BaseMapper<T> extends com.baomidou.mybatisplus.core.mapper.BaseMapper<T> {

    /**
     * 根据 ID 选择修改(为null也更新)
     *
     * @param et 实体对象
     */
    int alwaysUpdateSomeColumnById(@Param("et") T et);

    /**
     * 批量新增(指定字段)
     *
     * @param entityList 实体对象列表
     */
    int insertBatchSomeColumn(List<T> entityList);

}
