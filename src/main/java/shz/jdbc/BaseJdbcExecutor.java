/*
 * Runs read-only SQL queries on the connection held by an EP and turns each result row into a map
 * keyed by column label or by matched field path, then, if a class is given, into an object of
 * that class. query is the single row loop that every public method goes through: it resolves
 * column keys once per query, applies the optional raw-row predicate, and hands each row map to a
 * callback whose returned integers count toward a stop limit. selectList, selectTopN, filter,
 * consumer and selectCount are callbacks over that loop. page combines selectTopN, selectCount and
 * bounded priority queues to serve cursor pages recorded in a PageInfo. A null class or a Map
 * class keeps rows as maps throughout.
 */
package shz.jdbc;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import shz.AccessibleHelp;
import shz.PropHelp;
import shz.ToList;
import shz.ToObject;
import shz.jdbc.sql.SqlBuilder;
import shz.p.PRException;
import shz.p.Validator;
import shz.s.RedBlackBSTPQueue;

/**
 * 基类执行器
 * */
public abstract class BaseJdbcExecutor extends JdbcExecutor {

    protected BaseJdbcExecutor(SqlBuilder sqlBuilder) {
        super(sqlBuilder);
    }

    /**
     * 注意：NULL代表忽略字段
     * */
    @Override
    public final <T> List<T> selectList(EP ep, Class<? extends T> cls, boolean merge, String sql, Object... params) {
        // Rows are collected with no fetch-size hint (Integer.MAX_VALUE leaves the driver
        // default), no limit and no row predicate. The callback returns null, so nothing counts
        // toward a limit.
        final List<Map<String, Object>> maps = new LinkedList<>();
        query(ep, cls, Integer.MAX_VALUE, 0, null, map -> {
            maps.add(map);
            return null;
        }, sql, params);

        if (maps.isEmpty()) {
            return Collections.emptyList();
        }
        // For a null or Map class the collected maps are returned as they are, keyed by column
        // label.
        if (cls == null || Map.class.isAssignableFrom(cls)) {
            return (List<T>) maps;
        }

        // One strategy serves every row. fromMap resets its keys and nested executor to each row's
        // map before use, so rows must be converted one at a time.
        final ToObject.SetFieldStrategy strategy = new PropHelp.PropSetFieldStrategy();
        final List<T> result = ToList.collect(maps.stream()
                .map(map -> fromMap(cls, map, strategy))
                .filter(Objects::nonNull));
        // When merge is set, the converted list is handed to ToObject.merge before it is returned.
        if (merge) {
            ToObject.merge(result);
        }
        return result;
    }

    /**
     * 执行查询
     * */
    protected final void query(EP ep
            , Class<?> cls
            , int fetchSize
            , int limit
            , Predicate<Map<String, Object>> filterMap
            , Function<Map<String, Object>, Integer> func
            , String sql
            , Object... params) {
        PreparedStatement pst = null;
        ResultSet rst = null;
        try {
            // The connection is switched to read-only, only when it is not already, before the
            // statement is prepared.
            if (!ep.conn.isReadOnly()) {
                ep.conn.setReadOnly(true);
            }
            pst = ep.conn.prepareStatement(sql);
            // Integer.MAX_VALUE leaves the driver's fetch size untouched. A value of 1 or less,
            // including 0 and negatives, is sent as Integer.MIN_VALUE, and anything else is sent
            // unchanged.
            if (fetchSize != Integer.MAX_VALUE) {
                pst.setFetchSize(fetchSize <= 1 ? Integer.MIN_VALUE : fetchSize);//降低内存开销
            }
            // Common statement settings are applied before the parameters are bound and the query
            // runs.
            setPreparedStatement(pst);
            setPst(pst, params);
            rst = pst.executeQuery();
            //1.init
            final ResultSetMetaData metaData = rst.getMetaData();
            final int count = metaData.getColumnCount();
            // flagArray holds, per 0-based column index, the key that column fills in a row map:
            // its label for maps, or a matched field key for classes, with null for columns that
            // match no field.
            final boolean isMap = cls == null || Map.class.isAssignableFrom(cls);
            final String[] flagArray = isMap ? getFlagArray(metaData, count) : getFlagArray(cls, metaData, count);
            // Row maps are sized so all columns fit without a resize at load factor 1; for 10
            // columns this gives ceil(10 / 0.75) = 14.
            final int capacity = (int) Math.ceil(count / 0.75F);
            int sum = 0;
            String[] filterFlagArray;
            // The row predicate always sees column labels. For a class a second, label-only array
            // is built; for maps the key array already holds labels.
            if (filterMap == null) {
                filterFlagArray = null;
            } else if (isMap) {
                filterFlagArray = flagArray;
            } else {
                filterFlagArray = getFlagArray(metaData, count);
            }
            while (rst.next()) {//2.convert
                Map<String, Object> map = new HashMap<>(capacity, 1F);
                //3.filter
                if (filterFlagArray != null) {
                    for (int i = 0; i < count; i++) {
                        if (filterFlagArray[i] != null) {
                            // JDBC column indexes start at 1, so array slot i reads column i + 1.
                            map.put(filterFlagArray[i], rst.getObject(i + 1));
                        }
                    }
                    // A row is skipped before the callback when it has no columns or the predicate
                    // rejects it.
                    if (map.isEmpty() || !filterMap.test(map)) {
                        continue;
                    }
                    // For a class, the label-keyed row is rekeyed by field key, reusing the values
                    // already read instead of reading the result set again; unmatched columns are
                    // dropped.
                    if (!isMap) {
                        Map<String, Object> temp = new HashMap<>(capacity, 1F);
                        for (int i = 0; i < count; i++) {
                            if (flagArray[i] != null) {
                                temp.put(flagArray[i], map.get(filterFlagArray[i]));
                            }
                        }
                        map = temp;
                    }
                }
                // This branch fills the row when no filter is given. A filtered row is already
                // filled, or has no field key and stays empty.
                if (map.isEmpty()) {
                    for (int i = 0; i < count; i++) {
                        if (flagArray[i] != null) {
                            map.put(flagArray[i], rst.getObject(i + 1));
                        }
                    }
                }

                // A row with no usable key, such as a row whose columns match no field of the
                // class, never reaches the callback.
                if (map.isEmpty()) {
                    continue;
                }
                // The callback's return counts toward the limit only when limit is positive and
                // the return is not null. With limit 3 and a callback returning 1 per kept row,
                // the loop stops after the third kept row.
                final Integer num = func.apply(map);
                if (limit > 0 && num != null) {
                    sum += num;
                    if (sum >= limit) {
                        // Returning here still runs the finally block, so the result set and
                        // statement are handed to close on early stop, on exhaustion and on
                        // failure alike.
                        return;
                    }
                }
            }
        } catch (Throwable t) {
            // Any failure, including one thrown by the callback or the predicate, is rethrown
            // wrapped by PRException.of.
            throw PRException.of(t);
        } finally {
            close(rst, pst, ep);
        }
    }

    /**
     * 假设cls为Map类型，获取标识集合
     * */
    private String[] getFlagArray(ResultSetMetaData metaData, int count) {
        final String[] flagArray = new String[count];
        try {
            for (int i = 0; i < count; i++) {
                // Labels, not column names, are read, so an SQL alias becomes the map key.
                flagArray[i] = metaData.getColumnLabel(i + 1);
            }
            return flagArray;
        } catch (SQLException e) {
            throw PRException.of(e);
        }
    }

    /**
     * 获取标识集合，无匹配项置NULL
     * */
    private String[] getFlagArray(Class<?> cls
            , ResultSetMetaData metaData
            , int count) {
        final List<Field> fields;
        // The condition handed to Validator.requireNon is that the class's field list is empty;
        // the message names the class.
        Validator.requireNon((fields = AccessibleHelp.fields(cls)).isEmpty(), "%s类无属性", cls.getTypeName());

        final String[] flagArray = new String[count];
        try {
            for (int i = 0; i < count; i++) {
                // Each label is matched from the top level with an empty path prefix.
                final String columnLabel, key = getFlagKey(fields, columnLabel = metaData.getColumnLabel(i + 1), "");
                // An unmatched label is checked only when notIgnoreUnknownField returns true. By
                // default its key stays null and the column is skipped for every row.
                Validator.requireNon(key == null && notIgnoreUnknownField()
                        , "无法匹配字段%s", columnLabel);
                flagArray[i] = key;
            }
            return flagArray;
        } catch (Throwable t) {
            throw PRException.of(t);
        }
    }

    /**
     * Depth-first search for the first field matching a column. A top-level column name returns
     * the field name. A dotted path such as "user.name" returns the label itself. Collections are
     * searched through their single non-common element type, and Map and common types are never
     * descended. A field is descended only when the column starts with its path, so a class that
     * refers to itself, directly or through another class, ends the search.
     */
    private String getFlagKey(List<Field> fields, String columnName, String mapField) {
        if (fields.isEmpty()) {
            return null;
        }
        for (Field field : fields) {
            // A column equal to the name that columnName gives for the field maps to the field's
            // own name.
            if (columnName.equals(columnName(field))) {
                return field.getName();
            }
            // At the top level the prefix is empty. Below it, a column such as "user.name" matches
            // field name under prefix "user." and is kept as the full dotted label, which fromMap
            // later resolves by the same prefix.
            if (columnName.equals(mapField + field.getName())) {
                return columnName;
            }
            // A Collection field is descended only when the path matches, exactly one type
            // argument is found and that element class is not common. In every other case the loop
            // moves to the next field.
            if (Collection.class.isAssignableFrom(field.getType())) {
                Type[] types;
                Class<?> cls;
                if (columnName.startsWith(mapField + field.getName() + ".")
                        && (types = AccessibleHelp.getTypes(field)) != null && types.length == 1
                        && !AccessibleHelp.isCommon((cls = AccessibleHelp.typeToClass(types[0])))) {
                    String key = getFlagKey(AccessibleHelp.fields(cls), columnName, mapField + field.getName() + ".");
                    if (key != null) {
                        return key;
                    } else {
                        continue;
                    }
                }
                continue;
            } else if (Map.class.isAssignableFrom(field.getType())
                    || AccessibleHelp.isCommon(field.getType())
                    || !columnName.startsWith(mapField + field.getName() + ".")) {
                continue;
            }
            // Other object fields are descended with the prefix extended by the field name and a
            // dot. A null from below lets the loop try later fields.
            String key = getFlagKey(AccessibleHelp.fields(field.getType()), columnName, mapField + field.getName() + ".");
            if (key != null) {
                return key;
            }
        }
        return null;
    }

    /**
     * 是否不忽略未知字段
     * */
    protected boolean notIgnoreUnknownField() {
        // Subclasses return true to make an unmatched column fail the query instead of being
        // skipped.
        return false;
    }

    protected final <T> T fromMap(Class<? extends T> cls, Map<String, ?> map, ToObject.SetFieldStrategy strategy) {
        // The strategy is changed on every call: its key source becomes this map's key set, and
        // its nested executor builds an object of class c from keys prefixed by k and a dot,
        // matching the dotted keys getFlagKey produces.
        if (cls != null && !Map.class.isAssignableFrom(cls)) {
            strategy.setKeys(f -> map.keySet());
            strategy.setExecutor((k, c) -> ToObject.fromMap(c, map, f -> k + "." + f.getName(), this::valTrans, strategy));
            // Top-level fields are read by plain field name, and each value passes through
            // valTrans.
            return ToObject.fromMap(cls, map, Field::getName, this::valTrans, strategy);
        }
        // For a null or Map class the map itself is returned unchanged.
        return (T) map;
    }

    /**
     * value's trans
     * */
    protected abstract Object valTrans(Object value);

    /**
     * 查询限量数据
     * */
    @Override
    public final <T> List<T> selectTopN(EP ep
            , Class<? extends T> cls
            , int n
            , Predicate<Map<String, Object>> filterMap
            , Predicate<T> filter
            , BiFunction<T, T, Integer> comparator
            , int fetchSize
            , String sql
            , Object... params) {
        // The queue keeps the n rows the comparator ranks highest, with the lowest kept row at its
        // head. A newcomer replaces the head only when it ranks strictly above it, so a tie with
        // the head keeps the earlier row.
        final RedBlackBSTPQueue.RedBlackBSTMinPQueue queue = RedBlackBSTPQueue.RedBlackBSTMinPQueue.of(comparator::apply);
        final ToObject.SetFieldStrategy strategy = cls == null || Map.class.isAssignableFrom(cls)
                ? null : new PropHelp.PropSetFieldStrategy();
        // No limit is passed, so every row is scanned; the callback always returns null and never
        // counts.
        query(ep, cls, fetchSize, 0, filterMap, map -> {
            final T t = fromMap(cls, map, strategy);
            if (t != null && (filter == null || filter.test(t))) {
                while (queue.size() > n) queue.poll();
                if (queue.size() == n) {
                    if (comparator.apply(t, (T) queue.peek()) > 0) {
                        queue.poll();
                        queue.offer(t);
                    }
                } else {
                    queue.offer(t);
                }
                return null;
            }
            return null;
        }, sql, params);
        final int size = queue.size();
        if (size == 0) {
            return Collections.emptyList();
        }
        //need reverse
        // A null class gives the raw row maps, as in the other methods.
        T[] result = (T[]) Array.newInstance(cls == null ? Map.class : cls, size);
        // Polling yields the lowest first and fills the array from the end, so the list runs from
        // highest to lowest. For n = 3 over values 5, 1, 9, 7, 3, the queue keeps 5, 7, 9 and the
        // method returns [9, 7, 5].
        for (int i = size - 1; i >= 0; i--) {
            result[i] = (T) queue.poll();
        }
        return Arrays.asList(result);
    }

    /**
     * 过滤：limit <= 0表示不限量
     * */
    @Override
    public final <T> List<T> filter(EP ep
            , Class<? extends T> cls
            , int limit
            , Predicate<Map<String, Object>> filterMap
            , Predicate<T> filter
            , int fetchSize
            , String sql
            , Object... params) {
        // Each kept object returns 1, so a positive limit caps the number of objects returned
        // rather than the number of rows read.
        final List<T> result = new LinkedList<>();
        final ToObject.SetFieldStrategy strategy = cls == null || Map.class.isAssignableFrom(cls)
                ? null : new PropHelp.PropSetFieldStrategy();
        query(ep, cls, fetchSize, limit, filterMap, map -> {
            final T t = fromMap(cls, map, strategy);
            if (t != null && (filter == null || filter.test(t))) {
                result.add(t);
                return 1;
            }
            return null;
        }, sql, params);
        return result.isEmpty() ? Collections.emptyList() : result;
    }

    /**
     * 消费
     * */
    @Override
    public final <T> void consumer(EP ep
            , Class<? extends T> cls
            , int limit
            , Predicate<Map<String, Object>> filterMap
            , Function<T, Integer> func
            , int fetchSize
            , String sql
            , Object... params) {
        final ToObject.SetFieldStrategy strategy = cls == null || Map.class.isAssignableFrom(cls)
                ? null : new PropHelp.PropSetFieldStrategy();
        // The consumer's own return values drive the limit, so the caller decides what counts
        // toward it. For a null or Map class the consumer receives the row map.
        query(ep, cls, fetchSize, limit, filterMap, map -> func.apply(fromMap(cls, map, strategy)), sql, params);
    }

    /**
     * 游标分页
     * 注意游标分页必须保证排序不变，comparator参数必须包含主键依据
     * */
    @Override
    public final <T> PageInfo<T> page(EP ep
            , Class<? extends T> cls
            , PageInfo<T> pageInfo
            , Predicate<Map<String, Object>> filterMap
            , Predicate<T> filter
            , BiFunction<T, T, Integer> comparator
            , int fetchSize
            , String sql
            , Object... params) {
        // Pages are numbered from 1 and compared with the current page stored in pageInfo. A
        // previous call recorded that page together with its first and last objects and their ids.
        final int page = pageInfo.getPage(), size = pageInfo.getSize();
        Validator.requireNon(page < 1 || size < 1);//参数：每页行数｜页数
        // Page 1 needs no anchor: it is the top size rows. The total is counted with a second
        // query only when a full page came back, since a short page already holds all the data.
        if (page == 1) {
            final List<T> result = selectTopN(ep, cls, size, filterMap, filter, comparator, fetchSize, sql, params);
            final int size0 = result.size();
            if (size0 == 0) {//无数据直接返回
                pageInfo.setData(Collections.emptyList());
            } else {
                pageInfo.setTotal(size0 < size ? size0 : selectCount(ep, cls, filterMap, filter, fetchSize, sql, params));
                pageInfo.reset();
                pageInfo.setData(result);
                pageInfo.setCurrent(page);
                pageInfo.setCurrentLast(result.get(size0 - 1));
                // The last object's id is stored so that a later call can reload the anchor when
                // the object itself is absent.
                final Field idField = idField(cls);
                Objects.requireNonNull(idField);
                pageInfo.setCurrentLastId(AccessibleHelp.getField(idField, pageInfo.getCurrentLast()));
            }
            return pageInfo;
        }
        final int current = pageInfo.getCurrent();
        Validator.requireNon(current < 1);
        final int offset;
        // Asking for the current page again returns pageInfo unchanged, without any query.
        if ((offset = page - current) == 0) {
            return pageInfo;
        }
        final T currentT;
        final Object currentId;
        final Field idField = idField(cls);
        Objects.requireNonNull(idField);
        // A forward move anchors on the current page's last object and a backward move on its
        // first. When that object is absent, it is reloaded by its id with a single-row lookup
        // built from the class's table, columns and id column.
        if ((offset > 0 && pageInfo.getCurrentLast() == null) || (offset < 0 && pageInfo.getCurrentFirst() == null)) {
            Validator.requireNonBlank(currentId = offset > 0 ? pageInfo.getCurrentLastId() : pageInfo.getCurrentFirstId());
            final String sqlById = sqlBuilder.select(tnp(cls), columns(cls))
                    + sqlBuilder.where(sqlBuilder.eq(columnName(idField)))
                    + sqlBuilder.orderBy(null);
            final List<T> ts = selectList(ep, cls, false, sqlById, currentId);
            Objects.requireNonNull(currentT = ts.isEmpty() ? null : ts.get(0));
        } else {
            Validator.requireNonBlank(currentId = AccessibleHelp.getField(idField, currentT = offset > 0 ? pageInfo.getCurrentLast() : pageInfo.getCurrentFirst()));
        }
        // The total is recounted on each move, so rows added since the last call change the page
        // count before the target page is checked.
        pageInfo.setTotal(selectCount(ep, cls, filterMap, filter, fetchSize, sql, params));
        pageInfo.reset();
        if (pageInfo.getTotal() == 0 || page > pageInfo.getPages()) {//无数据直接返回
            pageInfo.setData(Collections.emptyList());
            return pageInfo;
        } else if (page == pageInfo.getPages()) {//若请求最末页
            // The last page is taken from the bottom of the ordering instead of walking from the
            // anchor. n is the number of rows left for it: total 23, size 10 and page 3 give 23 +
            // 10 - 30 = 3.
            final RedBlackBSTPQueue.RedBlackBSTMaxPQueue queue = RedBlackBSTPQueue.RedBlackBSTMaxPQueue.of(comparator::apply);
            final ToObject.SetFieldStrategy strategy = cls == null || Map.class.isAssignableFrom(cls)
                    ? null : new PropHelp.PropSetFieldStrategy();
            final int n = pageInfo.getTotal() + size - page * size;
            query(ep, cls, fetchSize, 0, filterMap, map -> {
                final T t = fromMap(cls, map, strategy);
                if (t != null && (filter == null || filter.test(t))) {
                    while (queue.size() > n) queue.poll();
                    if (queue.size() == n) {
                        // The queue keeps the n lowest-ranked rows, with the highest kept row at
                        // its head; a row ranked at or below the head replaces it.
                        if (comparator.apply(t, (T) queue.peek()) <= 0) {
                            queue.poll();
                            queue.offer(t);
                        }
                    } else {
                        queue.offer(t);
                    }
                    return null;
                }
                return null;
            }, sql, params);
            final int size0 = queue.size();
            if (size0 == 0) {//无数据直接返回
                pageInfo.setData(Collections.emptyList());
                return pageInfo;
            }
            //堆前元素排序
            T[] result = (T[]) Array.newInstance(cls, size0);
            // Polling gives the highest first, so the last page keeps the same high-to-low order
            // as page 1.
            for (int i = 0; i < size0; i++) {
                result[i] = (T) queue.poll();
            }
            pageInfo.setData(Arrays.asList(result));
            pageInfo.setCurrent(page);
            pageInfo.setCurrentFirst(result[0]);
            pageInfo.setCurrentFirstId(AccessibleHelp.getField(idField, pageInfo.getCurrentFirst()));
            return pageInfo;
        }
        // Any other page collects the |offset| * size rows nearest the anchor on the side of
        // travel; the target page is the far end of that run.
        final int n = Math.abs(offset) * size;
        final RedBlackBSTPQueue offsetQueue = offset > 0
                ? RedBlackBSTPQueue.RedBlackBSTMinPQueue.of(comparator::apply)
                : RedBlackBSTPQueue.RedBlackBSTMaxPQueue.of(comparator::apply);
        final ToObject.SetFieldStrategy strategy = cls == null || Map.class.isAssignableFrom(cls)
                ? null : new PropHelp.PropSetFieldStrategy();
        // mark records whether the anchor row, found by its id among rows ranked equal to it, has
        // been passed in scan order.
        AtomicBoolean mark = new AtomicBoolean();
        query(ep, cls, fetchSize, 0, filterMap, map -> {
            final T t = fromMap(cls, map, strategy);
            if (t != null && (filter == null || filter.test(t))) {
                // A forward move keeps only rows ranked below the anchor, a backward move only
                // rows ranked above it. Among ties, forward keeps those scanned after the anchor
                // row and backward keeps those scanned before it, which is why the ordering must
                // stay stable and the comparator must include the key.
                int cmp = comparator.apply(t, currentT);
                if (cmp > 0) {
                    if (offset > 0) {
                        return null;
                    }
                } else if (cmp < 0) {
                    if (offset < 0) {
                        return null;
                    }
                } else {
                    //cmp == 0
                    if (mark.get()) {
                        if (offset < 0) {
                            return null;
                        }
                    } else {
                        mark.set(Objects.equals(currentId, AccessibleHelp.getField(idField, t)));
                        if (mark.get() || offset > 0) {
                            return null;
                        }
                    }
                }
                //offsetQueue限量[n]
                while (offsetQueue.size() > n) offsetQueue.poll();
                // Forward uses a min queue to keep the n highest of the lower rows, those right
                // after the anchor. Backward uses a max queue to keep the n lowest of the higher
                // rows, those right before it.
                if (offsetQueue.size() == n) {
                    cmp = comparator.apply(t, (T) offsetQueue.peek());
                    if ((cmp > 0 && offset > 0) || (cmp <= 0 && offset < 0)) {
                        offsetQueue.poll();
                        offsetQueue.offer(t);
                    }
                } else {
                    offsetQueue.offer(t);
                }
                return null;
            }
            return null;
        }, sql, params);
        // Rows short of n are taken off the target page. A forward move from page 2 to page 4 with
        // size 10 gives n = 20, and 15 collected rows leave 15 + 10 - 20 = 5 rows on page 4. Zero
        // or less means the page lies past the data.
        final int size0 = offsetQueue.size() + size - n;
        if (size0 <= 0) {//无数据直接返回
            pageInfo.setData(Collections.emptyList());
            return pageInfo;
        }
        T[] result = (T[]) Array.newInstance(cls, size0);
        // Backward polls the highest first, which are farthest from the anchor and form the target
        // page; forward polls the lowest first and fills from the end. Either way only size0 rows
        // are read, the rest of the queue being the skipped pages, and the page runs high to low.
        if (offset < 0) {
            for (int i = 0; i < size0; i++) {
                result[i] = (T) offsetQueue.poll();
            }
        } else {//逆序
            for (int i = size0 - 1; i >= 0; i--) {
                result[i] = (T) offsetQueue.poll();
            }
        }
        // Both ends of the new page and their ids are recorded as anchors for the next move.
        pageInfo.setData(Arrays.asList(result));
        pageInfo.setCurrent(page);
        pageInfo.setCurrentFirst(result[0]);
        pageInfo.setCurrentFirstId(AccessibleHelp.getField(idField, pageInfo.getCurrentFirst()));
        pageInfo.setCurrentLast(result[size0 - 1]);
        pageInfo.setCurrentLastId(AccessibleHelp.getField(idField, pageInfo.getCurrentLast()));
        return pageInfo;
    }

    /**
     * 统计
     * */
    @Override
    public final <T> int selectCount(EP ep
            , Class<? extends T> cls
            , Predicate<Map<String, Object>> filterMap
            , Predicate<T> filter
            , int fetchSize
            , String sql
            , Object... params) {
        // The count lives in an AtomicInteger because the lambda cannot assign a local. Objects
        // are built only when filter is given; otherwise every row that passes filterMap counts.
        final AtomicInteger count = new AtomicInteger();
        final ToObject.SetFieldStrategy strategy = cls == null || Map.class.isAssignableFrom(cls)
                ? null : new PropHelp.PropSetFieldStrategy();
        query(ep, cls, fetchSize, 0, filterMap, map -> {
            if (filter != null) {
                final T t = fromMap(cls, map, strategy);
                if (t == null || !filter.test(t)) {
                    return null;
                }
            }
            count.incrementAndGet();
            return null;
        }, sql, params);
        return count.get();
    }
}
