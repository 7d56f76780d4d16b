/*
 * Test mapper for the person table; besides BaseMapper's methods, one query builds its WHERE from
 * a tk.mybatis Example and one matches the name of a Person argument.
 */
package cn.belrilia.framework.encrypt.domain;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

import tk.mybatis.mapper.entity.Example;

public interface PersonMapper extends BaseMapper<Person> {

    /**
     * Conditions from every criteria group are joined with AND; the <where> tag drops the leading
     * AND and leaves out WHERE when no condition exists.
     */
    @Select("<script>select * from person <where><foreach collection='oredCriteria' item='c'>"
            + "<foreach collection='c.criteria' item='v'>and ${v.condition} #{v.value}</foreach></foreach></where></script>")
    List<Person> selectByExample(Example example);

    @Select("select * from person where name = #{p.name}")
    List<Person> selectByParam(@Param("p") Person p);
}
