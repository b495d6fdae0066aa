/*
 * Maps annotated entity classes to tables and turns entities and WhereWrapper conditions into SQL
 * plus parameter arrays. It then hands them to the abstract query methods, or runs updates and
 * batches itself over the connection held in an EP. Reads go through selectSql, which adds the
 * @Logic not-deleted filter, a where clause and an order by. Writes go through executeUpdate or
 * batch, which first switch the connection to manual commit and writable mode. Failures call
 * catchThrow to roll back. close commits pending work and closes the connection only when the EP
 * is marked to close. Parameter arrays are concatenated in the same order as their placeholders
 * appear in the SQL.
 */
package shz.jdbc;

import java.lang.reflect.Field;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import shz.AccessibleHelp;
import shz.R;
import shz.ToList;
import shz.jdbc.annotation.Id;
import shz.jdbc.annotation.Logic;
import shz.jdbc.model.Column;
import shz.jdbc.model.PrimaryKey;
import shz.jdbc.model.Table;
import shz.jdbc.sql.MultiQueryWrapper;
import shz.jdbc.sql.SqlBuilder;
import shz.jdbc.sql.WhereWrapper;
import shz.p.PRException;
import shz.s.tuple.Tuple2;

/**
 * 执行器: 语句与事务、实体映射、由实体与条件生成SQL
 */
public abstract class JdbcExecutor {

    /**
     * Produces every SQL fragment (select, insert, update, delete, count, eq, where, order by,
     * page, create table), so the dialect lives entirely in this object.
     */
    protected final SqlBuilder sqlBuilder;

    /**
     * The builder is fixed for the executor's lifetime; subclasses pass the dialect-specific
     * builder here.
     */
    protected JdbcExecutor(SqlBuilder sqlBuilder) {
        this.sqlBuilder = sqlBuilder;
    }

    /**
     * 条件
     */
    private record Where(String sql, Object[] values) implements WhereWrapper {}

    // ============================================== 子类实现 ============================================================

    public abstract <T> List<T> selectList(EP ep, Class<? extends T> cls, boolean merge, String sql, Object... params);

    /**
     * Called only by the subclass's callers; nothing in this class builds SQL for it.
     */
    public abstract <T> List<T> selectTopN(EP ep, Class<? extends T> cls, int n, Predicate<Map<String, Object>> filterMap, Predicate<T> filter,
                                           BiFunction<T, T, Integer> comparator, int fetchSize, String sql, Object... params);

    /**
     * The typed filter overloads below pass null for filterMap and build the SQL and parameters
     * with selectSql.
     */
    public abstract <T> List<T> filter(EP ep, Class<? extends T> cls, int limit, Predicate<Map<String, Object>> filterMap, Predicate<T> filter,
                                       int fetchSize, String sql, Object... params);

    /**
     * The func result is added toward limit; the Consumer overload below wraps a plain consumer so
     * that each item counts as 1.
     */
    public abstract <T> void consumer(EP ep, Class<? extends T> cls, int limit, Predicate<Map<String, Object>> filterMap, Function<T, Integer> func,
                                      int fetchSize, String sql, Object... params);

    /**
     * The cursor-style page overloads below pass null for filterMap and leave order by out of the
     * SQL, relying on the comparator instead.
     */
    public abstract <T> PageInfo<T> page(EP ep, Class<? extends T> cls, PageInfo<T> pageInfo, Predicate<Map<String, Object>> filterMap, Predicate<T> filter,
                                         BiFunction<T, T, Integer> comparator, int fetchSize, String sql, Object... params);

    /**
     * Distinct from the public selectCount(EP, String, Object...), which reads a count column;
     * this variant counts rows passing the filters.
     */
    public abstract <T> int selectCount(EP ep, Class<? extends T> cls, Predicate<Map<String, Object>> filterMap, Predicate<T> filter,
                                        int fetchSize, String sql, Object... params);

    /**
     * createTable calls this with commit true and batch size 0.
     */
    public abstract void executeBatch(EP ep, boolean commit, int batchSize, String... sqls);

    /**
     * 插入并返回生成的主键
     */
    public abstract <ID> ID insert(EP ep, String sql, Object... params);

    /**
     * Binds one statement's parameters; executeUpdate calls it once, and batch calls it once per
     * row before addBatch.
     */
    protected abstract void setPst(PreparedStatement pst, Object[] params) throws SQLException;

    protected abstract String toColumnName(String name);

    // ============================================== 语句与事务 ==========================================================

    /**
     * 设置PreparedStatement, 子类可覆盖
     */
    protected void setPreparedStatement(PreparedStatement pst) throws SQLException {
    }

    /**
     * 写操作前关闭自动提交与只读
     */
    private void writable(EP ep) throws SQLException {
        // Manual commit is required because catchThrow returns early under auto-commit and close
        // only commits when auto-commit is off; without this, a failure could not be rolled back.
        if (ep.conn.getAutoCommit()) ep.conn.setAutoCommit(false);
        // A read-only connection would reject the write that follows, so the flag is cleared
        // first.
        if (ep.conn.isReadOnly()) ep.conn.setReadOnly(false);
    }

    /**
     * The update count is discarded; no parameters are bound.
     */
    public final void execute(EP ep, String sql) {
        // The empty varargs array reaches setPst as a zero-length array.
        executeUpdate(ep, sql);
    }

    /**
     * 执行更新, 返回影响行数
     */
    public final int executeUpdate(EP ep, String sql, Object... params) {
        PreparedStatement pst = null;
        try {
            // Must run before prepareStatement so the statement executes inside a manual
            // transaction.
            writable(ep);
            pst = ep.conn.prepareStatement(sql);
            setPreparedStatement(pst);
            setPst(pst, params);
            // Set immediately before execution, so a rollback through catchThrow covers only this
            // statement and not earlier work in the same transaction.
            ep.setSavepoint();
            pst.execute();
            // JDBC reports -1 when the statement produced a result set or no count, so this
            // returns 0 in that case rather than a negative number.
            return Math.max(pst.getUpdateCount(), 0);
        } catch (Throwable t) {
            // Roll back first, then wrap and rethrow; the finally block still closes the statement
            // and possibly the connection.
            catchThrow(ep);
            throw PRException.of(t);
        } finally {
            // A connection whose EP is marked close is committed and closed here even after a
            // rollback, so nothing pending survives.
            close(null, pst, ep);
        }
    }

    /**
     * commit时: 保存点、执行、提交、清空、释放保存点
     */
    protected final void executeBatch(EP ep, boolean commit, PreparedStatement pst) {
        // Shared by batch for each full chunk and for the tail; failures roll back through
        // catchThrow.
        try {
            if (commit) {
                // Each chunk gets its own savepoint and commit, so a failure in a later chunk
                // leaves earlier chunks committed.
                ep.setSavepoint();
                pst.executeBatch();
                ep.conn.commit();
                // Clearing after execution keeps the next chunk from resending rows already sent.
                pst.clearBatch();
                ep.releaseSavepoint();
            } else {
                // Without commit, the chunk stays in the open transaction until close commits it
                // or catchThrow rolls it back.
                pst.executeBatch();
                pst.clearBatch();
            }
        } catch (SQLException e) {
            catchThrow(ep);
            throw PRException.of(e);
        }
    }

    /**
     * 以JDBC批处理执行, key为SQL, value为每条语句的参数, size <= 0时整体一批
     */
    private void batch(EP ep, boolean commit, int size, Map<String, List<Object[]>> batches) {
        // Each distinct SQL text gets its own PreparedStatement; LinkedHashMap callers keep
        // statements in first-seen order.
        for (Map.Entry<String, List<Object[]>> entry : batches.entrySet()) {
            PreparedStatement pst = null;
            try {
                writable(ep);
                pst = ep.conn.prepareStatement(entry.getKey());
                setPreparedStatement(pst);
                int n = 0;
                for (Object[] params : entry.getValue()) {
                    setPst(pst, params);
                    pst.addBatch();
                    // With size 3 and 7 rows, chunks run after rows 3 and 6.
                    if (size > 0 && ++n % size == 0) executeBatch(ep, commit, pst);
                }
                // Continuing that trace, n is 7 and 7 % 3 is 1, so the last row runs here. With 6
                // rows, 6 % 3 is 0 and nothing is left to run. With size 0, the whole list runs
                // once here, even when the list is empty.
                if (size <= 0 || n % size != 0) executeBatch(ep, commit, pst);
            } catch (Throwable t) {
                catchThrow(ep);
                throw PRException.of(t);
            } finally {
                // Runs per entry, so each statement is closed before the next SQL text is
                // prepared.
                close(null, pst, ep);
            }
        }
    }

    private static void add(Map<String, List<Object[]>> batches, String sql, List<Object> params) {
        // Rows are grouped by exact SQL text, so entities whose non-null columns differ land in
        // separate batches.
        batches.computeIfAbsent(sql, k -> new ArrayList<>()).add(params.toArray());
    }

    /**
     * 关闭结果集与语句, EP标记close时提交未提交的事务并关闭连接
     */
    public final void close(ResultSet rst, PreparedStatement pst, EP ep) {
        // Close failures on the result set and statement are swallowed so the connection handling
        // below still runs.
        if (rst != null) try {
            rst.close();
        } catch (SQLException ignored) {
        }
        if (pst != null) try {
            pst.close();
        } catch (SQLException ignored) {
        }
        // Connections not marked for closing stay open, and so does their transaction, for the
        // caller to continue.
        if (ep == null || !ep.close || ep.conn == null) return;
        try {
            if (ep.conn.isClosed()) return;
            // Pending work in a manual transaction is committed before closing, not discarded.
            if (!ep.conn.getAutoCommit()) ep.conn.commit();
            // Clears the savepoint so a later catchThrow on this EP does not try to reuse it.
            ep.sp = null;
            ep.conn.close();
        } catch (SQLException e) {
            throw PRException.of(e);
        }
    }

    /**
     * 回滚未提交的事务, 有保存点时回滚到保存点
     */
    public final void catchThrow(EP ep) {
        if (ep == null || ep.conn == null) return;
        try {
            // Nothing can be rolled back on a closed or auto-commit connection.
            if (ep.conn.isClosed() || ep.conn.getAutoCommit()) return;
            // With a savepoint, only the work after it is undone; earlier statements in the
            // transaction survive.
            if (ep.sp == null) ep.conn.rollback();
            else ep.conn.rollback(ep.sp);
        } catch (SQLException e) {
            // 保存点已失效(如已提交)时整体回滚
            try {
                // A failed savepoint rollback falls back to rolling back the whole transaction;
                // errors here are ignored so the caller's original exception is the one thrown.
                ep.conn.rollback();
            } catch (SQLException ignored) {
            }
        } finally {
            // Always cleared, so each savepoint is used for at most one rollback.
            ep.sp = null;
        }
    }

    // ============================================== 映射 ================================================================

    public final TNP tnp(Class<?> cls) {
        // The fully qualified name is needed because shz.jdbc.model.Table is the imported Table.
        shz.jdbc.annotation.Table table = cls.getAnnotation(shz.jdbc.annotation.Table.class);
        TNP tnp = TNP.of();
        // The schema is set only when the annotation gives a non-blank one; otherwise it is left
        // to the TNP default.
        if (table != null && R.nonBlank(table.schem())) tnp.tableSchem(table.schem());
        // A non-blank annotation name wins; otherwise the simple class name goes through the
        // subclass's toColumnName.
        return tnp.tableName(table != null && R.nonBlank(table.name()) ? table.name() : toColumnName(cls.getSimpleName()));
    }

    public final String columnName(Field field) {
        Id id = field.getAnnotation(Id.class);
        // Precedence: a non-blank @Id name, then a non-blank @Column name, then the converted
        // field name.
        if (id != null && R.nonBlank(id.name())) return id.name();
        shz.jdbc.annotation.Column column = field.getAnnotation(shz.jdbc.annotation.Column.class);
        if (column != null && R.nonBlank(column.name())) return column.name();
        return toColumnName(field.getName());
    }

    /**
     * 驼峰转下划线, mode 0 小写, 1 大写
     */
    protected String toColumnName(String name, int mode) {
        StringBuilder sb = new StringBuilder(name.length() + 4);
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // The first character never gets an underscore, so "userName" becomes user_name and
            // "URL" becomes u_r_l in mode 0.
            if (i > 0 && Character.isUpperCase(c)) sb.append('_');
            // Any mode other than 0 upper-cases, not only 1.
            sb.append(mode == 0 ? Character.toLowerCase(c) : Character.toUpperCase(c));
        }
        return sb.toString();
    }

    private List<Field> fields(Class<?> cls) {
        // Fields without @Column are kept; a @Column with exist false excludes the field from
        // mapping, column lists and id lookup.
        return AccessibleHelp.fields(cls, f -> {
            shz.jdbc.annotation.Column column = f.getAnnotation(shz.jdbc.annotation.Column.class);
            return column == null || column.exist();
        }, Integer.MAX_VALUE);
    }

    public final List<String> columns(Class<?> cls) {
        return ToList.collect(fields(cls).stream().map(this::columnName));
    }

    public final List<String> columns(Class<?> cls, Set<String> excludes) {
        List<String> columns = columns(cls);
        // Excludes are matched against column names, not field names.
        if (R.nonEmpty(excludes)) columns.removeAll(excludes);
        return columns;
    }

    public final boolean isIdField(Field field) {
        // True for an @Id field or any field literally named id.
        return field.isAnnotationPresent(Id.class) || "id".equals(field.getName());
    }

    public final Field idField(Class<?> cls) {
        Field byName = null;
        for (Field field : fields(cls)) {
            // An @Id field wins even when a field named id comes before it; for fields [id,
            // code@Id], code is returned.
            if (field.isAnnotationPresent(Id.class)) return field;
            // Only the first field named id is remembered, as a fallback.
            if (byName == null && "id".equals(field.getName())) byName = field;
        }
        // Null when the class has neither, which updateById and byId then depend on.
        return byName;
    }

    private Field logicField(Class<?> cls) {
        // Only the first @Logic field is used.
        List<Field> fields = AccessibleHelp.fields(cls, f -> f.isAnnotationPresent(Logic.class), 1);
        return fields.isEmpty() ? null : fields.get(0);
    }

    /**
     * Builds parallel arrays of field and column names in field order and records where the id
     * field sits.
     */
    final MetaObject metaObject(Object val) {
        Class<?> cls = val.getClass();
        List<Field> fields = fields(cls);
        Field idField = idField(cls);
        // idIndex stays -1 when the class has no id field.
        int len = fields.size(), idIndex = -1;
        String[] fieldNames = new String[len], columnNames = new String[len];
        Map<String, Object> cp = new LinkedHashMap<>();
        for (int i = 0; i < len; i++) {
            Field field = fields.get(i);
            fieldNames[i] = field.getName();
            columnNames[i] = columnName(field);
            if (field.equals(idField)) idIndex = i;
            Object value = AccessibleHelp.getField(field, val);
            // Null field values are left out of cp, so cp holds only set values, keyed by column
            // name in field order.
            if (value != null) cp.put(columnNames[i], value);
        }
        return new MetaObject(val, cls, fieldNames, columnNames, cp, idIndex, fields);
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> cls(T val) {
        // The unchecked cast uses the runtime class, which may be a subclass of T; val must not be
        // null.
        return (Class<T>) val.getClass();
    }

    private static Object[] concat(Object[] a, Object[] b) {
        // Returns the other array itself rather than a copy, and may return null when both are
        // empty or null.
        if (R.isEmpty(b)) return a;
        if (R.isEmpty(a)) return b;
        // For a = [1] and b = [2, 3], the copy is [1, null, null], which the next line fills to
        // [1, 2, 3].
        Object[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * 实体非空字段作为"="条件, 以and连接
     */
    private WhereWrapper example(Object val) {
        // Each non-null field becomes an equality condition in field order.
        MetaObject mo = metaObject(val);
        List<String> columns = mo.columns();
        // An entity with every field null yields no condition, so the query matches every row,
        // except for the @Logic filter.
        if (columns.isEmpty()) return null;
        // The separator " and" has no trailing space, so the eq fragments are joined exactly as
        // sqlBuilder.eq returns them.
        return new Where(columns.stream().map(sqlBuilder::eq).collect(Collectors.joining(" and")), mo.values(columns).toArray());
    }

    /**
     * 有@Logic字段时只查询未删除的行
     */
    private WhereWrapper logic(Class<?> cls, WhereWrapper where) {
        Field field = logicField(cls);
        if (field == null) return where;
        String sql = sqlBuilder.eq(columnName(field));
        // The annotation value is the "not deleted" value that rows must equal.
        Object[] values = {field.getAnnotation(Logic.class).value()};
        if (where == null || R.isBlank(where.sql())) return new Where(sql, values);
        // Parenthesising the caller's condition keeps its or-clauses from binding to the logic
        // check; its values come first because its placeholders precede the logic one.
        return new Where(" (" + where.sql() + ") and" + sql, concat(where.values(), values));
    }

    private WhereWrapper byId(Class<?> cls, Object id) {
        // idField(cls) must not be null here, since columnName reads its annotations.
        return new Where(sqlBuilder.eq(columnName(idField(cls))), new Object[]{id});
    }

    // ============================================== SQL ================================================================

    /**
     * 有条件时追加where, 返回(SQL, 条件前的参数与条件的参数)
     */
    private Tuple2<String, Object[]> where(String sql, Object[] params, WhereWrapper where) {
        // With no condition, the SQL and parameters pass through unchanged, and params may stay
        // null.
        if (where == null || R.isBlank(where.sql())) return Tuple2.apply(sql, params);
        // Leading params (such as a logical-delete value in SET) stay ahead of the condition
        // values, matching placeholder order.
        return Tuple2.apply(sql + sqlBuilder.where(where.sql()), concat(params, where.values()));
    }

    private Tuple2<String, Object[]> selectSql(String select, WhereWrapper where, List<String> orderBys) {
        Tuple2<String, Object[]> result = where(select, null, where);
        // Order by is appended after the where clause; its parameters are unaffected.
        return R.isEmpty(orderBys) ? result : Tuple2.apply(result._1 + sqlBuilder.orderBy(orderBys), result._2);
    }

    public final Tuple2<String, Object[]> selectSql(TNP tnp, List<String> columns, WhereWrapper where, List<String> orderBys) {
        return selectSql(sqlBuilder.select(tnp, columns), where, orderBys);
    }

    private Tuple2<String, Object[]> selectSql(Class<?> cls, List<String> columns, WhereWrapper where, List<String> orderBys) {
        // Entity reads always get the @Logic filter; the public TNP overload does not add it.
        return selectSql(tnp(cls), columns, logic(cls, where), orderBys);
    }

    // ============================================== 写 ================================================================

    public final <T> int insert(EP ep, T val) {
        MetaObject mo = metaObject(val);
        List<String> columns = mo.columns();
        // The insert lists only columns with non-null values, as mo.columns() is used for both SQL
        // and values.
        Object id = insert(ep, sqlBuilder.insert(tnp(mo.cls), columns), mo.values(columns).toArray());
        // Only when the entity had no id and the class has an id field, the generated key is
        // written back.
        if (!mo.existId() && mo.idField != null && id != null) {
            Class<?> type = mo.idField.getType();
            // Keys often come back as another Number type, so a key of 5 is turned into 5L for a
            // long field or 5 for an int field; for a String field it becomes "5"; any other type
            // gets the key unchanged.
            if (id instanceof Number && (type == Long.class || type == long.class)) id = ((Number) id).longValue();
            else if (id instanceof Number && (type == Integer.class || type == int.class)) id = ((Number) id).intValue();
            else if (type == String.class) id = id.toString();
            mo.setIdVal(id);
        }
        // Reports 1 regardless of the statement's update count.
        return 1;
    }

    public final <T> void batchInsert(EP ep, boolean commit, Collection<T> vals, int size) {
        Map<String, List<Object[]>> batches = new LinkedHashMap<>();
        for (T val : vals) {
            MetaObject mo = metaObject(val);
            List<String> columns = mo.columns();
            // Entities with different non-null columns produce different SQL, so they form
            // separate batch entries.
            add(batches, sqlBuilder.insert(tnp(mo.cls), columns), mo.values(columns));
        }
        batch(ep, commit, size, batches);
    }

    public final <T> void batchInsert(EP ep, boolean commit, List<String> columns, Collection<T> vals, int size) {
        // An empty collection returns early because the table is taken from the first element.
        if (vals.isEmpty()) return;
        // The table comes from the first element's class; every element is bound with the same
        // columns.
        String sql = sqlBuilder.insert(tnp(vals.iterator().next().getClass()), columns);
        Map<String, List<Object[]>> batches = new LinkedHashMap<>();
        for (T val : vals) add(batches, sql, metaObject(val).values(columns));
        batch(ep, commit, size, batches);
    }

    private String updateByIdSql(MetaObject mo, List<String> columns) {
        // The id placeholder follows all SET placeholders, so the parameter array built by
        // valuesLastId has to supply the id value last.
        return sqlBuilder.update(tnp(mo.cls), columns) + sqlBuilder.where(sqlBuilder.eq(mo.idName));
    }

    public final <T> int updateById(EP ep, T val) {
        MetaObject mo = metaObject(val);
        List<String> columns = mo.columnsNoId();
        // The SET list excludes the id column, which appears only in the where clause.
        return executeUpdate(ep, updateByIdSql(mo, columns), mo.valuesLastId(columns).toArray());
    }

    public final <T> void batchUpdateById(EP ep, boolean commit, Collection<T> vals, int size) {
        Map<String, List<Object[]>> batches = new LinkedHashMap<>();
        for (T val : vals) {
            MetaObject mo = metaObject(val);
            List<String> columns = mo.columnsNoId();
            // Entities with differing non-null columns yield different SQL texts and hence
            // separate statements.
            add(batches, updateByIdSql(mo, columns), mo.valuesLastId(columns));
        }
        batch(ep, commit, size, batches);
    }

    public final <T> void batchUpdateById(EP ep, boolean commit, List<String> columns, Collection<T> vals, int size) {
        Map<String, List<Object[]>> batches = new LinkedHashMap<>();
        for (T val : vals) {
            MetaObject mo = metaObject(val);
            // Every entity shares the caller's column list, so all rows usually fall into one
            // batch entry.
            add(batches, updateByIdSql(mo, columns), mo.valuesLastId(columns));
        }
        batch(ep, commit, size, batches);
    }

    private boolean exists(EP ep, MetaObject mo) {
        // No query runs when the entity has no id value; otherwise one count by id decides.
        return mo.existId() && selectCount(ep, sqlBuilder.countSql(tnp(mo.cls)) + sqlBuilder.where(sqlBuilder.eq(mo.idName)), mo.getIdVal()) > 0;
    }

    public final <T> int insertOrUpdate(EP ep, T val) {
        // Chooses update when a row with this id exists, else insert.
        return exists(ep, metaObject(val)) ? updateById(ep, val) : insert(ep, val);
    }

    public final <T> void batchInsertOrUpdate(EP ep, boolean commit, Collection<T> vals, int size) {
        Map<String, List<Object[]>> batches = new LinkedHashMap<>();
        for (T val : vals) {
            MetaObject mo = metaObject(val);
            // Each entity costs one count query before batching, and that query runs on the same
            // EP.
            if (exists(ep, mo)) {
                List<String> columns = mo.columnsNoId();
                add(batches, updateByIdSql(mo, columns), mo.valuesLastId(columns));
            } else {
                List<String> columns = mo.columns();
                // New rows use the insert form with only non-null columns, as in batchInsert.
                add(batches, sqlBuilder.insert(tnp(mo.cls), columns), mo.values(columns));
            }
        }
        batch(ep, commit, size, batches);
    }

    /**
     * 删除语句, 有@Logic字段时改为将其置为delVal, 返回(SQL, 条件前的参数)
     */
    private Tuple2<String, Object[]> deleteSql(Class<?> cls, WhereWrapper where) {
        Field field = logicField(cls);
        // With a @Logic field, deleting becomes an UPDATE that sets that column, so rows stay in
        // the table.
        String sql = field == null ? sqlBuilder.delete(tnp(cls))
                : sqlBuilder.update(tnp(cls), Collections.singletonList(columnName(field)));
        // The delVal placeholder belongs to SET, so it is placed before the condition's values.
        Object[] params = field == null ? null : new Object[]{field.getAnnotation(Logic.class).delVal()};
        return where(sql, params, where);
    }

    public final int deleteById(EP ep, Class<?> cls, Object id) {
        // Follows deleteSql, so with a @Logic field this is a logical delete.
        return delete(ep, cls, byId(cls, id));
    }

    public final void batchDeleteById(EP ep, boolean commit, Class<?> cls, Collection<?> ids, int size) {
        Map<String, List<Object[]>> batches = new LinkedHashMap<>();
        for (Object id : ids) {
            Tuple2<String, Object[]> delete = deleteSql(cls, byId(cls, id));
            // Arrays.asList turns the parameter array into the List that add expects; ids sharing
            // one SQL text form a single batch.
            add(batches, delete._1, Arrays.asList(delete._2));
        }
        batch(ep, commit, size, batches);
    }

    public final int delete(EP ep, Class<?> cls, WhereWrapper where) {
        Tuple2<String, Object[]> delete = deleteSql(cls, where);
        // Rows affected, as reported by executeUpdate.
        return executeUpdate(ep, delete._1, delete._2);
    }

    private int update(EP ep, MetaObject mo, List<String> columns, WhereWrapper where) {
        // The update SQL gets the caller's condition but no @Logic filter.
        Tuple2<String, Object[]> update = where(sqlBuilder.update(tnp(mo.cls), columns), null, where);
        // mo.values receives both the chosen columns and the condition's parameters, which
        // together must fill the SET and where placeholders in order.
        return executeUpdate(ep, update._1, mo.values(columns, update._2).toArray());
    }

    public final <T> int update(EP ep, List<String> columns, T val, WhereWrapper where) {
        return update(ep, metaObject(val), columns, where);
    }

    public final <T> int update(EP ep, Set<String> excludes, T val, WhereWrapper where) {
        // Excludes are column names; the remaining mapped columns are updated even when the entity
        // holds null for them.
        return update(ep, metaObject(val), columns(val.getClass(), excludes), where);
    }

    public final <T> int update(EP ep, T val, WhereWrapper where) {
        MetaObject mo = metaObject(val);
        // Uses every mapped column except the id.
        return update(ep, mo, mo.columnsNoId(), where);
    }

    // ============================================== 读 ================================================================

    public final <T> List<T> selectList(EP ep, Class<T> cls, List<String> columns, WhereWrapper where, List<String> orderBys) {
        Tuple2<String, Object[]> select = selectSql(cls, columns, where, orderBys);
        // merge is false: single-table results are not merged.
        return selectList(ep, cls, false, select._1, select._2);
    }

    public final <T> List<T> selectList(EP ep, Class<T> cls, Set<String> excludes, WhereWrapper where, List<String> orderBys) {
        return selectList(ep, cls, columns(cls, excludes), where, orderBys);
    }

    public final <T> List<T> selectList(EP ep, Class<T> cls, WhereWrapper where, List<String> orderBys) {
        return selectList(ep, cls, columns(cls), where, orderBys);
    }

    public final <T> List<T> selectList(EP ep, List<String> columns, T val) {
        // The example entity supplies both the class and equality conditions from its non-null
        // fields.
        return selectList(ep, cls(val), columns, example(val), null);
    }

    public final <T> List<T> selectList(EP ep, Set<String> excludes, T val) {
        return selectList(ep, cls(val), columns(val.getClass(), excludes), example(val), null);
    }

    public final <T> List<T> selectList(EP ep, T val) {
        return selectList(ep, cls(val), columns(val.getClass()), example(val), null);
    }

    /**
     * 多表查询, 按一对多合并
     */
    public final <T> List<T> selectList(EP ep, Class<T> cls, MultiQueryWrapper.From from, WhereWrapper where, List<String> orderBys) {
        // Maps each alias to its entity class so select fields and join fields can be translated
        // to column names.
        Map<String, Class<?>> classes = new LinkedHashMap<>();
        classes.put(from.alias, from.cls);
        SqlBuilder.From sqlFrom = new SqlBuilder.From();
        sqlFrom.tnp = tnp(from.cls);
        sqlFrom.alias = from.alias;
        sqlFrom.joins = new ArrayList<>();
        if (from.joins != null) for (MultiQueryWrapper.Join join : from.joins) {
            classes.put(join.alias, join.cls);
            // A later join that reuses an alias overwrites its class in this map.
            classes.put(join.joinAlias, join.joinCls);
            SqlBuilder.Join sqlJoin = new SqlBuilder.Join();
            sqlJoin.joinType = join.joinType;
            sqlJoin.alias = join.alias;
            sqlJoin.joinTnp = tnp(join.joinCls);
            sqlJoin.joinAlias = join.joinAlias;
            // A field name not found on the class, or on an unknown alias, is used unchanged as
            // the column name.
            sqlJoin.column = columnName(join.cls, join.field);
            sqlJoin.condition = join.condition;
            sqlJoin.joinColumn = columnName(join.joinCls, join.joinField);
            sqlFrom.joins.add(sqlJoin);
        }
        // "别名.字段[ as 标签]" 按别名分组, 字段名转为列名
        Map<String, SqlBuilder.Select> selects = new LinkedHashMap<>();
        for (String value : from.select.values) {
            int dot = value.indexOf('.'), space = value.indexOf(' ');
            // For "u.userName as name", dot is 1 and space is 10, giving alias u, field userName
            // and the suffix " as name". The first space is used, so the field part must not
            // contain spaces.
            String alias = value.substring(0, dot), field = space == -1 ? value.substring(dot + 1) : value.substring(dot + 1, space);
            SqlBuilder.Select select = selects.computeIfAbsent(alias, k -> new SqlBuilder.Select(k, new ArrayList<>()));
            // A "*" field only creates the alias group with no columns listed.
            if (!"*".equals(field))
                select.columns.add(columnName(classes.get(alias), field) + (space == -1 ? "" : value.substring(space)));
        }
        // The multi-table select gets no @Logic filter; only the caller's condition and order by
        // are added.
        Tuple2<String, Object[]> select = selectSql(sqlBuilder.select(new ArrayList<>(selects.values()), sqlFrom), where, orderBys);
        // merge is true so joined rows are combined one-to-many.
        return selectList(ep, cls, true, select._1, select._2);
    }

    private String columnName(Class<?> cls, String fieldName) {
        // A null class or an unmatched name falls back to the raw field name.
        List<Field> fields = cls == null ? Collections.emptyList() : AccessibleHelp.fields(cls, f -> f.getName().equals(fieldName), 1);
        return fields.isEmpty() ? fieldName : columnName(fields.get(0));
    }

    public final <T> T selectById(EP ep, Class<T> cls, List<String> columns, Object id) {
        // Uses no merge and takes the first row of the id query.
        return selectOne(ep, cls, false, columns, byId(cls, id));
    }

    public final <T> T selectById(EP ep, Class<T> cls, Set<String> excludes, Object id) {
        return selectById(ep, cls, columns(cls, excludes), id);
    }

    public final <T> T selectById(EP ep, Class<T> cls, Object id) {
        return selectById(ep, cls, columns(cls), id);
    }

    public final <T> T selectOne(EP ep, Class<T> cls, boolean merge, List<String> columns, WhereWrapper where) {
        Tuple2<String, Object[]> select = selectSql(cls, columns, where, null);
        List<T> list = selectList(ep, cls, merge, select._1, select._2);
        // Null on no rows; extra rows are ignored.
        return list.isEmpty() ? null : list.get(0);
    }

    public final <T> T selectOne(EP ep, Class<T> cls, boolean merge, Set<String> excludes, WhereWrapper where) {
        return selectOne(ep, cls, merge, columns(cls, excludes), where);
    }

    public final <T> T selectOne(EP ep, Class<T> cls, boolean merge, WhereWrapper where) {
        return selectOne(ep, cls, merge, columns(cls), where);
    }

    public final <T> T selectOne(EP ep, boolean merge, List<String> columns, T val) {
        return selectOne(ep, cls(val), merge, columns, example(val));
    }

    public final <T> T selectOne(EP ep, boolean merge, Set<String> excludes, T val) {
        return selectOne(ep, cls(val), merge, columns(val.getClass(), excludes), example(val));
    }

    public final <T> T selectOne(EP ep, boolean merge, T val) {
        return selectOne(ep, cls(val), merge, columns(val.getClass()), example(val));
    }

    public final <T> List<T> filter(EP ep, Class<T> cls, int limit, Predicate<T> filter, int fetchSize, List<String> columns, WhereWrapper where, List<String> orderBys) {
        Tuple2<String, Object[]> select = selectSql(cls, columns, where, orderBys);
        // filterMap is null, so only the typed filter applies.
        return filter(ep, cls, limit, null, filter, fetchSize, select._1, select._2);
    }

    public final <T> List<T> filter(EP ep, Class<T> cls, int limit, Predicate<T> filter, int fetchSize, Set<String> excludes, WhereWrapper where, List<String> orderBys) {
        return filter(ep, cls, limit, filter, fetchSize, columns(cls, excludes), where, orderBys);
    }

    public final <T> List<T> filter(EP ep, Class<T> cls, int limit, Predicate<T> filter, int fetchSize, WhereWrapper where, List<String> orderBys) {
        return filter(ep, cls, limit, filter, fetchSize, columns(cls), where, orderBys);
    }

    /**
     * SQL分页: 先以count语句得到总数, 再查询当前页
     */
    public final <T> PageInfo<T> page(EP ep, Class<T> cls, PageInfo<T> pageInfo, List<String> columns, WhereWrapper where, List<String> orderBys) {
        // The count SQL is built from the select without order by.
        Tuple2<String, Object[]> select = selectSql(cls, columns, where, null);
        // The count runs with the same parameters as the page query.
        pageInfo.setTotal(selectCount(ep, sqlBuilder.sqlToCountSql(select._1), select._2));
        pageInfo.reset();
        pageInfo.setCurrent(pageInfo.getPage());
        // For example, with getMin() at 30 and a total of 25, the data query is skipped and the
        // page is empty.
        if (pageInfo.getMin() >= pageInfo.getTotal()) {
            pageInfo.setData(Collections.emptyList());
            return pageInfo;
        }
        // Order by is applied only to the data query, after the count.
        String sql = R.isEmpty(orderBys) ? select._1 : select._1 + sqlBuilder.orderBy(orderBys);
        // pageSql wraps the ordered SQL for the page range held in pageInfo; the parameters are
        // unchanged.
        pageInfo.setData(selectList(ep, cls, false, sqlBuilder.pageSql(sql, pageInfo), select._2));
        return pageInfo;
    }

    public final <T> PageInfo<T> page(EP ep, Class<T> cls, PageInfo<T> pageInfo, Set<String> excludes, WhereWrapper where, List<String> orderBys) {
        return page(ep, cls, pageInfo, columns(cls, excludes), where, orderBys);
    }

    public final <T> PageInfo<T> page(EP ep, Class<T> cls, PageInfo<T> pageInfo, WhereWrapper where, List<String> orderBys) {
        return page(ep, cls, pageInfo, columns(cls), where, orderBys);
    }

    public final <T> PageInfo<T> page(EP ep, PageInfo<T> pageInfo, List<String> columns, T val) {
        // The example's non-null fields form the condition, with no ordering.
        return page(ep, cls(val), pageInfo, columns, example(val), null);
    }

    public final <T> PageInfo<T> page(EP ep, PageInfo<T> pageInfo, Set<String> excludes, T val) {
        return page(ep, cls(val), pageInfo, columns(val.getClass(), excludes), example(val), null);
    }

    public final <T> PageInfo<T> page(EP ep, PageInfo<T> pageInfo, T val) {
        return page(ep, cls(val), pageInfo, columns(val.getClass()), example(val), null);
    }

    /**
     * 游标分页, 见BaseJdbcExecutor
     */
    public final <T> PageInfo<T> page(EP ep, Class<T> cls, PageInfo<T> pageInfo, Predicate<T> filter, BiFunction<T, T, Integer> comparator, int fetchSize,
                                      List<String> columns, WhereWrapper where) {
        // No order by goes into the SQL; ordering comes from the comparator passed on.
        Tuple2<String, Object[]> select = selectSql(cls, columns, where, null);
        return page(ep, cls, pageInfo, null, filter, comparator, fetchSize, select._1, select._2);
    }

    public final <T> PageInfo<T> page(EP ep, Class<T> cls, PageInfo<T> pageInfo, Predicate<T> filter, BiFunction<T, T, Integer> comparator, int fetchSize,
                                      Set<String> excludes, WhereWrapper where) {
        return page(ep, cls, pageInfo, filter, comparator, fetchSize, columns(cls, excludes), where);
    }

    public final <T> PageInfo<T> page(EP ep, Class<T> cls, PageInfo<T> pageInfo, Predicate<T> filter, BiFunction<T, T, Integer> comparator, int fetchSize,
                                      WhereWrapper where) {
        return page(ep, cls, pageInfo, filter, comparator, fetchSize, columns(cls), where);
    }

    /**
     * SQL返回的count
     */
    public final int selectCount(EP ep, String sql, Object... params) {
        // A null class makes selectList return rows as maps.
        List<Map<String, Object>> maps = selectList(ep, null, false, sql, params);
        // Takes the first column of the first row, which must be a Number; an empty result counts
        // as 0.
        return maps.isEmpty() ? 0 : ((Number) maps.get(0).values().iterator().next()).intValue();
    }

    public final int selectCount(EP ep, Class<?> cls, WhereWrapper where) {
        // The count query gets the @Logic filter when the class has one.
        Tuple2<String, Object[]> count = where(sqlBuilder.countSql(tnp(cls)), null, logic(cls, where));
        return selectCount(ep, count._1, count._2);
    }

    public final <T> int selectCount(EP ep, T val) {
        // With all fields null, the example gives no condition and this counts every non-deleted
        // row.
        return selectCount(ep, val.getClass(), example(val));
    }

    public final <T> int selectCount(EP ep, Class<T> cls, Predicate<T> filter, int fetchSize, List<String> columns, WhereWrapper where) {
        Tuple2<String, Object[]> select = selectSql(cls, columns, where, null);
        // Counts rows passing the typed filter, so every row is fetched rather than counting in
        // SQL.
        return selectCount(ep, cls, null, filter, fetchSize, select._1, select._2);
    }

    public final <T> int selectCount(EP ep, Class<T> cls, Predicate<T> filter, int fetchSize, Set<String> excludes, WhereWrapper where) {
        return selectCount(ep, cls, filter, fetchSize, columns(cls, excludes), where);
    }

    public final <T> int selectCount(EP ep, Class<T> cls, Predicate<T> filter, int fetchSize, WhereWrapper where) {
        return selectCount(ep, cls, filter, fetchSize, columns(cls), where);
    }

    /**
     * 逐行消费表数据, func返回值计入limit
     */
    public final void consumer(EP ep, TNP tnp, int limit, Function<Map<String, Object>, Integer> func, int fetchSize, WhereWrapper where, List<String> orderBys) {
        // Columns are passed as null to sqlBuilder.select, and no @Logic filter is added, since
        // there is only a TNP and no class.
        Tuple2<String, Object[]> select = selectSql(tnp, null, where, orderBys);
        // A null class hands each row to func as a map.
        consumer(ep, null, limit, null, func, fetchSize, select._1, select._2);
    }

    /**
     * 逐个消费, 每个计1
     */
    public final <T> void consumer(EP ep, Class<? extends T> cls, int limit, Predicate<Map<String, Object>> filterMap, Consumer<T> consumer,
                                   int fetchSize, String sql, Object... params) {
        // Each accepted item returns 1, so limit becomes a plain item count.
        this.<T>consumer(ep, cls, limit, filterMap, t -> {
            consumer.accept(t);
            return 1;
        }, fetchSize, sql, params);
    }

    // ============================================== 表 ================================================================

    public final List<Table> getTables(EP ep, String catalog, String schemaPattern, String tableNamePattern, String[] types) {
        ResultSet rst = null;
        try {
            // Metadata comes from the EP's connection, which close may close at the end.
            DatabaseMetaData metaData = ep.conn.getMetaData();
            List<Table> tables = new ArrayList<>();
            rst = metaData.getTables(catalog, schemaPattern, tableNamePattern, types);
            while (rst.next()) {
                Table table = new Table();
                table.setTableCat(rst.getString("TABLE_CAT"));
                table.setTableSchem(rst.getString("TABLE_SCHEM"));
                table.setTableName(rst.getString("TABLE_NAME"));
                table.setRemarks(rst.getString("REMARKS"));
                tables.add(table);
            }
            // The table list must be fully read before the per-table lookups reuse rst.
            rst.close();
            for (Table table : tables) {
                List<Column> columns = new ArrayList<>();
                // A null column pattern fetches every column of the table.
                rst = metaData.getColumns(table.getTableCat(), table.getTableSchem(), table.getTableName(), null);
                while (rst.next()) {
                    Column column = new Column();
                    column.setColumnName(rst.getString("COLUMN_NAME"));
                    column.setDataType(rst.getInt("DATA_TYPE"));
                    column.setTypeName(rst.getString("TYPE_NAME"));
                    column.setColumnSize(rst.getInt("COLUMN_SIZE"));
                    column.setDecimalDigits(rst.getInt("DECIMAL_DIGITS"));
                    column.setNullable(rst.getInt("NULLABLE"));
                    column.setColumnDef(rst.getString("COLUMN_DEF"));
                    column.setRemarks(rst.getString("REMARKS"));
                    columns.add(column);
                }
                // Each lookup closes its result set before the next one reuses the variable.
                rst.close();
                table.setColumns(columns);
                List<PrimaryKey> primaryKeys = new ArrayList<>();
                // Only the column name of each primary-key part is kept.
                rst = metaData.getPrimaryKeys(table.getTableCat(), table.getTableSchem(), table.getTableName());
                while (rst.next()) {
                    PrimaryKey primaryKey = new PrimaryKey();
                    primaryKey.setColumnName(rst.getString("COLUMN_NAME"));
                    primaryKeys.add(primaryKey);
                }
                rst.close();
                table.setPrimaryKeys(primaryKeys);
            }
            return tables;
        } catch (SQLException e) {
            throw PRException.of(e);
        } finally {
            // Closes the last result set, which JDBC treats as a no-op if already closed, then the
            // connection if the EP is marked close.
            close(rst, null, ep);
        }
    }

    /**
     * 当前库中的表
     */
    public final List<Table> getTables(EP ep, String schemaPattern, String tableNamePattern) {
        try {
            // Limits the search to the connection's current catalog, with all table types.
            return getTables(ep, ep.conn.getCatalog(), schemaPattern, tableNamePattern, null);
        } catch (SQLException e) {
            throw PRException.of(e);
        }
    }

    public final void createTable(EP ep, Table table) {
        // The DDL is split into statements on SqlBuilder.SQL_S, blank pieces are dropped, and the
        // rest runs as one committed batch (size 0).
        executeBatch(ep, true, 0, Arrays.stream(sqlBuilder.createTable(table).split(SqlBuilder.SQL_S))
                .filter(R::nonBlank).toArray(String[]::new));
    }
}
