package shz.jdbc.sql;

import java.util.List;

import shz.jdbc.PageInfo;
import shz.jdbc.TNP;
import shz.jdbc.model.Table;

/**
 * Sql构建器
 */
public interface SqlBuilder {

    /**
     * Holds the columns to select under one table alias. The fields are public and not final, so
     * they can be replaced after construction.
     */
    final class Select {
        public String alias;
        public List<String> columns;

        /**
         * Keeps the given list itself, so later changes to the caller's list are seen here.
         */
        public Select(String alias, List<String> columns) {
            this.alias = alias;
            this.columns = columns;
        }
    }

    /**
     * There is no constructor, so every field starts as null and must be assigned before use.
     */
    final class From {
        public TNP tnp;
        public String alias;
        /**
         * Null until assigned, because nothing in this type creates the list.
         */
        public List<Join> joins;
    }

    /**
     * Counterpart of MultiQueryWrapper.Join that uses a TNP in place of a class and column names
     * in place of field names. There is no constructor, so every field starts as null.
     */
    final class Join {
        /**
         * This is the same enum as in MultiQueryWrapper, so both models offer exactly inner, left
         * and right joins.
         */
        public MultiQueryWrapper.JoinType joinType;
        public String alias;
        public TNP joinTnp;
        public String joinAlias;
        public String column;
        public String condition;
        public String joinColumn;
    }

    /**
     * As an interface field this is implicitly public, static and final, so every implementation
     * sees one shared value.
     */
    String SQL_S = ";;;;;";

    /**
     * 转为字符串
     *
     * @param v Obj
     */
    String toString(Object v);

    /**
     * 添加引号
     *
     * @param s 字符串
     */
    String addQuotes(String s);

    /**
     * 获取表名
     *
     * @param v TNP
     */
    String addQuotes(TNP v);

    /**
     * 生成插入语句
     *
     * @param v       TNP
     * @param columns 列
     */
    String insert(TNP v, List<String> columns);

    /**
     * 生成插入语句
     *
     * @param v       TNP
     * @param columns 列
     * @param values  值
     */
    String insert(TNP v, List<String> columns, List<Object> values);

    /**
     * 生成修改语句
     *
     * @param v       TNP
     * @param columns 列
     */
    String update(TNP v, List<String> columns);

    /**
     * 生成修改语句
     *
     * @param v       TNP
     * @param columns 列
     * @param values  值
     */
    String update(TNP v, List<String> columns, List<Object> values);

    /**
     * 删除语句
     *
     * @param v TNP
     */
    String delete(TNP v);

    /**
     * 查询语句
     *
     * @param v       TNP
     * @param columns 列
     */
    String select(TNP v, List<String> columns);

    /**
     * 查询语句
     *
     * @param selects select数组
     * @param from    from
     */
    String select(List<Select> selects, From from);

    /**
     * 生成where语句
     *
     * @param condition 条件
     */
    String where(String condition);

    /**
     * 生成"="条件SQL
     *
     * @param column 字段
     */
    String eq(String column);

    /**
     * 生成"="条件SQL
     *
     * @param column 字段
     * @param v      值
     */
    String eq(String column, Object v);

    /**
     * 生成">"条件SQL
     *
     * @param column 字段
     */
    String gt(String column);

    /**
     * 生成">"条件SQL
     *
     * @param column 字段
     * @param v      值
     */
    String gt(String column, Object v);

    /**
     * 生成">="条件SQL
     *
     * @param column 字段
     */
    String ge(String column);

    /**
     * 生成">="条件SQL
     *
     * @param column 字段
     * @param v      值
     */
    String ge(String column, Object v);

    /**
     * 生成"<"条件SQL
     *
     * @param column 字段
     */
    String lt(String column);

    /**
     * 生成"<"条件SQL
     *
     * @param column 字段
     * @param v      值
     */
    String lt(String column, Object v);

    /**
     * 生成"<="条件SQL
     *
     * @param column 字段
     */
    String le(String column);

    /**
     * 生成"<="条件SQL
     *
     * @param column 字段
     * @param v      值
     */
    String le(String column, Object v);

    /**
     * 生成"like '%值'"条件SQL
     *
     * @param column 字段
     */
    String likeLeft(String column);

    /**
     * 生成"like '%值'"条件SQL
     *
     * @param column 字段
     * @param v      值
     */
    String likeLeft(String column, Object v);

    /**
     * 生成"like '值%'"条件SQL
     *
     * @param column 字段
     */
    String likeRight(String column);

    /**
     * 生成"like '值%'"条件SQL
     *
     * @param column 字段
     * @param v      值
     */
    String likeRight(String column, Object v);

    /**
     * 生成"like '%值%'"条件SQL
     *
     * @param column 字段
     */
    String like(String column);

    /**
     * 生成"like '%值%'"条件SQL
     *
     * @param column 字段
     * @param v      值
     */
    String like(String column, Object v);

    /**
     * 生成between条件SQL
     *
     * @param column 字段
     */
    String between(String column);

    /**
     * 生成between条件SQL
     *
     * @param column 字段
     * @param min    最小值
     * @param max    最大值
     */
    String between(String column, Object min, Object max);

    /**
     * 生成in()
     *
     * @param column column
     * @param size   参数个数
     */
    String in(String column, int size);

    /**
     * 生成in()
     *
     * @param column column
     * @param values 值
     * @return in () 语句
     */
    String in(String column, List<Object> values);

    /**
     * 将查询语句转为exists语句
     *
     * @param v     TNP
     * @param where where语句
     */
    String exists(TNP v, String where);

    /**
     * 生成group by语句
     *
     * @param columns columns
     */
    String groupBy(List<String> columns);

    /**
     * 生成having语句
     *
     * @param having having语句
     */
    String having(String having);

    /**
     * 生成order by语句
     *
     * @param orderBy orderBy
     */
    String orderBy(List<String> orderBy);

    /**
     * 将sql转为分页语句
     *
     * @param sql      sql语句
     * @param pageInfo PageInfo
     */
    String pageSql(String sql, PageInfo<?> pageInfo);

    /**
     * 生成统计语句
     *
     * @param tnp TNP
     */
    String countSql(TNP tnp);

    /**
     * 根据Sql生成查询Count的Sql
     *
     * @param sql Sql
     */
    String sqlToCountSql(String sql);

    /**
     * 生成创建表语句
     *
     * @param table 表信息
     */
    String createTable(Table table);

    /**
     * 生成删除表语句
     *
     * @param tnp TNP
     */
    String dropTable(TNP tnp);

}
