/*
 * Runs database work through a JdbcExecutor and an EP connection holder. The EP comes either per
 * thread from a DataSource, or from an ObjectPool whose EPs all share one DriverManager
 * connection, and apply picks the mode by whether threadLocal is null. The consumer methods read a
 * query's rows on a background task into a bounded queue, and the calling thread drains that queue
 * in batches inside a call on a target server. copyTo, updateById and deleteById build on consumer
 * to batch-insert, update or delete those rows. MatchInfo and the match methods scan every row of
 * a list of tables, optionally in parallel, test each column value against groups of strings, and
 * report each group once all its strings are found.
 */
package shz.jdbc;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.sql.DataSource;

import shz.AccessibleHelp;
import shz.FileHelp;
import shz.Help;
import shz.IOHelp;
import shz.R;
import shz.ToList;
import shz.ToMap;
import shz.jdbc.db.DBHelp;
import shz.jdbc.model.Table;
import shz.jdbc.sql.WhereWrapper;
import shz.p.PRException;
import shz.p.Validator;
import shz.s.cache.ObjectPool;
import shz.s.cache.RefType;
import shz.s.tuple.Tuple2;

/**
 * Holds mutable executor, data source and pool fields, so the setters change what later calls use.
 * Streaming methods take a second JdbcServer as the target; it may be this same instance.
 */
public class JdbcServer {

    /**
     * Serves every apply call on this server. In the streaming methods the source query is built
     * with this executor, while the target callbacks receive the target server's executor.
     */
    protected JdbcExecutor executor;
    protected DataSource dataSource;
    /**
     * Non-null only in DataSource mode. A null value makes apply borrow from pool instead.
     */
    protected final ThreadLocal<EP> threadLocal;
    /**
     * Assigned only through setPool, so it stays null in DataSource mode.
     */
    protected ObjectPool<EP> pool;

    /**
     * Opens no connection here. Each thread's first threadLocal.get calls getConnection on
     * whatever the dataSource field holds at that moment, and a SQLException there is rethrown
     * wrapped in PRException.
     */
    protected JdbcServer(final JdbcExecutor executor, final DataSource dataSource) {
        this.executor = executor;
        this.dataSource = dataSource;
        this.threadLocal = ThreadLocal.withInitial(() -> {
            try {
                return new EP(this.dataSource.getConnection());
            } catch (SQLException e) {
                throw PRException.of(e);
            }
        });
    }

    /**
     * Pool mode opens its single connection right away, so a bad url or property set makes
     * construction throw PRException. dataSource stays null.
     */
    protected JdbcServer(final JdbcExecutor executor, String url, Properties prop, int capacity, int maxIdle) {
        this.executor = executor;
        this.threadLocal = null;
        setPool(url, prop, capacity, maxIdle);
    }

    /**
     * Builds a new pool around one freshly opened connection and stores it over the previous pool
     * reference.
     */
    public final void setPool(String url, Properties prop, int capacity, int maxIdle) {
        try {
            this.pool = getPool(DriverManager.getConnection(url, prop), capacity, maxIdle);
        } catch (SQLException e) {
            throw PRException.of(e);
        }
    }

    /**
     * Every EP the pool creates wraps the same Connection passed in. The destroy callback only
     * detaches the EP from it, since closing it would break every other EP.
     */
    private ObjectPool<EP> getPool(Connection conn, int capacity, int maxIdle) {
        return new ObjectPool<>(
                () -> new EP(conn), ep -> ep.conn = null, capacity, maxIdle, RefType.SOFT, null
        );
    }

    /**
     * Same pool mode as above, but it loads the driver class by name before it connects.
     */
    protected JdbcServer(final JdbcExecutor executor, String driverClassName, String url, String username, String password, int capacity, int maxIdle) {
        this.executor = executor;
        this.threadLocal = null;
        setPool(driverClassName, url, username, password, capacity, maxIdle);
    }

    /**
     * Class.forName lets drivers that register themselves on class loading become visible to
     * DriverManager. A missing class becomes PRException before any connection is tried.
     */
    public final void setPool(String driverClassName, String url, String username, String password, int capacity, int maxIdle) {
        try {
            Class.forName(driverClassName);
        } catch (ClassNotFoundException e) {
            throw PRException.of(e);
        }
        try {
            this.pool = getPool(DriverManager.getConnection(url, username, password), capacity, maxIdle);
        } catch (SQLException e) {
            throw PRException.of(e);
        }
    }


    public final JdbcExecutor getExecutor() {
        return executor;
    }

    public final void setExecutor(JdbcExecutor executor) {
        this.executor = executor;
    }

    public final DataSource getDataSource() {
        return dataSource;
    }

    /**
     * In DataSource mode the thread-local supplier reads this field lazily, so a new value only
     * affects threads that have no EP yet or whose EP was removed.
     */
    public final void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public static JdbcServer of(final JdbcExecutor executor, final DataSource dataSource) {
        return new JdbcServer(executor, dataSource);
    }

    public static JdbcServer of(final DataSource dataSource) {
        // The executor comes from DBHelp's default, with no url to choose it by.
        return of(DBHelp.getDefaultJdbcExecutor(), dataSource);
    }

    public static JdbcServer of(final JdbcExecutor executor, String url, Properties prop, int capacity, int maxIdle) {
        return new JdbcServer(executor, url, prop, capacity, maxIdle);
    }

    public static JdbcServer of(final JdbcExecutor executor, String url, Properties prop) {
        // Defaults to a pool capacity of 2000 and a maxIdle of 64.
        return of(executor, url, prop, 2000, 64);
    }

    public static JdbcServer of(String url, Properties prop) {
        // DBHelp picks the default executor from the url.
        return of(DBHelp.getDefaultJdbcExecutor(url), url, prop);
    }

    public static JdbcServer of(final JdbcExecutor executor, String driverClassName, String url, String username, String password, int capacity, int maxIdle) {
        return new JdbcServer(executor, driverClassName, url, username, password, capacity, maxIdle);
    }

    public static JdbcServer of(final JdbcExecutor executor, String driverClassName, String url, String username, String password) {
        return of(executor, driverClassName, url, username, password, 2000, 64);
    }

    public static JdbcServer of(String driverClassName, String url, String username, String password) {
        return of(DBHelp.getDefaultJdbcExecutor(url), driverClassName, url, username, password);
    }

    /**
     * Runs func with an EP and this server's executor and returns its result. Any Throwable first
     * goes to executor.catchThrow with the same EP and is then rethrown as PRException. What close
     * does depends on the mode, as described in each branch.
     */
    public final <T> T apply(final BiFunction<EP, JdbcExecutor, T> func, final boolean close) {
        if (threadLocal == null) {
            // In pool mode, close only commits. Nothing here closes the shared connection.
            return pool.apply(ep -> {
                try {
                    return func.apply(ep, executor);
                } catch (Throwable t) {
                    executor.catchThrow(ep);
                    throw PRException.of(t);
                } finally {
                    // The null check skips EPs whose connection the pool's destroy callback
                    // already cleared. A SQLException from getAutoCommit or commit is swallowed,
                    // so it never replaces func's result or its exception.
                    if (close && ep.conn != null) {
                        try {
                            if (!ep.conn.getAutoCommit()) {
                                ep.conn.commit();
                            }
                        } catch (SQLException ignore) {
                        }
                    }
                }
            });
        }
        // Returns the same EP for every call on this thread until it is removed below, so a series
        // of close=false calls shares one connection.
        final EP ep = threadLocal.get();
        try {
            return func.apply(ep, executor);
        } catch (Throwable t) {
            executor.catchThrow(ep);
            throw PRException.of(t);
        } finally {
            // The flag is stored on the EP before executor.close receives it.
            ep.close = close;
            executor.close(null, null, ep);
            // The EP is dropped after a closing call, or once its connection is null. The thread's
            // next apply then builds a new EP with a fresh getConnection.
            if (close || ep.conn == null) {
                threadLocal.remove();
            }
        }
    }

    /**
     * Closes by default.
     */
    public final <T> T apply(final BiFunction<EP, JdbcExecutor, T> func) {
        return apply(func, true);
    }

    public final void accept(final BiConsumer<EP, JdbcExecutor> consumer, final boolean close) {
        // Adapts the consumer to apply by returning null.
        apply((t, u) -> {
            consumer.accept(t, u);
            return null;
        }, close);
    }

    public final void accept(final BiConsumer<EP, JdbcExecutor> consumer) {
        accept(consumer, true);
    }

    /**
     * Streams rows of sql on this server to consumer, which runs inside a call on to. Rows are
     * mapped to cls, pass filterMap and filter, and arrive in lists of at most fetchSize. The
     * final list holds whatever is left and may be larger. limit and fetchSize are handed
     * unchanged to the executor's own consumer.
     */
    public final <T> void consumer(final JdbcServer to, final boolean close, final Consumer<List<T>> consumer, final Class<? extends T> cls,
            final int limit, final Predicate<Map<String, Object>> filterMap, final Predicate<T> filter, final int fetchSize, final String sql, final Object... params) {
        // The queue bound is twice fetchSize: 2000 gives 4000. A fetchSize of zero or less, or one
        // of Integer.MAX_VALUE / 2 or more, makes the bound Integer.MAX_VALUE. The upper check
        // keeps the shift from overflowing.
        final int permits = fetchSize > 0 && fetchSize < Integer.MAX_VALUE / 2 ? fetchSize << 1 : Integer.MAX_VALUE;
        final Queue<T> queue = new ConcurrentLinkedQueue<>();
        // Replaced by each wait0 call, so either side always counts down the latch the other side
        // most recently installed.
        final AtomicReference<CountDownLatch> latch = new AtomicReference<>();
        // waitFrom is set while the reading task is blocked on a full queue. waitTo is set while
        // the draining thread waits for data.
        final AtomicBoolean waitFrom = new AtomicBoolean();
        final AtomicBoolean waitTo = new AtomicBoolean();
        // Runs on CompletableFuture's default async executor, so the read happens on a different
        // thread from the draining loop.
        final CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
            // The read's own apply closes only when to is a different server. With the same server
            // it passes close=false.
            accept((ep, executor) -> {
                try {
                    executor.consumer(ep, cls, limit, filterMap, item -> {
                        // Items rejected by filter are dropped here and never occupy queue space.
                        if (filter == null || filter.test(item)) {
                            queue.offer(item);
                            // Wakes the drainer once the queue reaches half the bound: 2000 items
                            // when fetchSize is 2000.
                            if (waitTo.get() && queue.size() >= permits >>> 1) {
                                latch.get().countDown();
                            }
                            // Back-pressure. The reader keeps waiting in 100 ms steps while the
                            // queue is at or above the bound.
                            while (queue.size() >= permits) {
                                wait0(latch, waitFrom, waitTo);
                            }
                        }
                    }, fetchSize, sql, params);
                } catch (Throwable t) {
                    throw PRException.of(t);
                } finally {
                    // Releases a waiting drainer when the read ends, normally or not, so it can
                    // notice that the future is done.
                    if (waitTo.get()) {
                        latch.get().countDown();
                    }
                }
            }, this != to);
        });
        //等待有数据再消费
        wait0(latch, waitTo, waitFrom);
        // The draining runs inside a call on to, with the caller's close flag.
        to.accept((ep, executor) -> {
            final List<T> values = new LinkedList<>();
            // isDone is also true after cancellation, so the loop ends in every completed state.
            while (!future.isDone() && !future.isCancelled()) {
                // Lets a blocked reader continue once the queue has fallen to half the bound.
                if (waitFrom.get() && queue.size() <= permits >>> 1) {
                    latch.get().countDown();
                }
                // With fetchSize zero or less this never takes anything, and every item is passed
                // in the single batch after the read ends.
                while (queue.size() > 0 && values.size() < fetchSize) {
                    values.add(queue.remove());
                }
                if (values.size() > 0) {
                    consumer.accept(values);
                    values.clear();
                    // Skips waiting while data may still be queued.
                    continue;
                }
                // Reached only when nothing was taken this round.
                wait0(latch, waitTo, waitFrom);
            }
            // A failed read is rethrown here.
            future.join();
            // Whatever the reader queued before finishing goes out as one final batch, which may
            // exceed fetchSize.
            while (queue.size() > 0) {
                values.add(queue.remove());
            }
            if (values.size() > 0) {
                consumer.accept(values);
            }
        }, close);
    }

    /**
     * Hand-off shared by both sides. It first releases the other side if that side's flag shows it
     * is blocked. It then installs a fresh latch and blocks on it with this side's flag set, for at
     * most 100 milliseconds, so a wake-up lost between the other side's flag check and this await
     * only delays the caller, which then rechecks its condition. On interruption it pauses for 500
     * microseconds and returns with its flag still set.
     */
    private void wait0(final AtomicReference<CountDownLatch> latch, final AtomicBoolean wait, final AtomicBoolean down) {
        // The other side is counted down before a new latch replaces the shared reference.
        // Otherwise it would keep waiting on a latch nobody can reach any more.
        if (down.get()) {
            latch.get().countDown();
        }
        latch.set(new CountDownLatch(1));
        try {
            wait.set(true);
            // The await result is ignored. A timeout and a count-down both just return, so the
            // caller rechecks its loop condition.
            latch.get().await(100, TimeUnit.MILLISECONDS);
            // Cleared only after a normal return from await.
            wait.set(false);
        } catch (InterruptedException e) {
            try {
                // The caught InterruptedException has already cleared the thread's interrupt
                // status.
                TimeUnit.MICROSECONDS.sleep(500);
            } catch (InterruptedException ignore) {
            }
        }
    }

    public final <T> void consumer(final JdbcServer to, final boolean close, final Consumer<List<T>> consumer, final Class<? extends T> cls,
            final int limit, final Predicate<Map<String, Object>> filterMap, final Predicate<T> filter, final int fetchSize, final TNP tnp, final List<String> columns, final WhereWrapper where, final List<String> orderBys) {
        // selectSql yields the SQL text in _1 and its bound parameters in _2.
        final Tuple2<String, Object[]> tuple2 = executor.selectSql(tnp, columns, where, orderBys);
        consumer(to, close, consumer, cls, limit, filterMap, filter, fetchSize, tuple2._1, tuple2._2);
    }

    public final <T> void consumer(final JdbcServer to, final boolean close, final Consumer<List<T>> consumer, final Class<? extends T> cls,
            final int limit, final Predicate<Map<String, Object>> filterMap, final Predicate<T> filter, final int fetchSize, final TNP tnp) {
        // Selects with no column list, condition or ordering passed.
        final Tuple2<String, Object[]> tuple2 = executor.selectSql(tnp, null, null, null);
        consumer(to, close, consumer, cls, limit, filterMap, filter, fetchSize, tuple2._1, tuple2._2);
    }

    public final <T> void consumer(final JdbcServer to, final boolean close, final Consumer<List<T>> consumer, final Class<? extends T> cls,
            final int limit, final Predicate<Map<String, Object>> filterMap, final Predicate<T> filter, final int fetchSize, final Class<?> fromCls, final List<String> columns, final WhereWrapper where, final List<String> orderBys) {
        // The table is resolved from fromCls through this server's executor.
        consumer(to, close, consumer, cls, limit, filterMap, filter, fetchSize, executor.tnp(fromCls), columns, where, orderBys);
    }

    public final <T> void consumer(final JdbcServer to, final boolean close, final Consumer<List<T>> consumer, final Class<? extends T> cls,
            final int limit, final Predicate<Map<String, Object>> filterMap, final Predicate<T> filter, final int fetchSize, final Class<?> fromCls) {
        // Passes null columns, where and orderBys.
        consumer(to, close, consumer, cls, limit, filterMap, filter, fetchSize, executor.tnp(fromCls), null, null, null);
    }

    /**
     * Copies rows of sql from this server into to as cls items, one batchInsert per batch, each in
     * its own target call with close=false and the given commit flag.
     */
    public final <T> void copyTo(final JdbcServer to, final boolean close, final boolean commit, final Class<? extends T> cls,
            final int limit, final boolean hasId, final Predicate<Map<String, Object>> filterMap, final Predicate<T> filter, final int fetchSize, final String sql, final Object... params) {
        // Counts the matching rows first, with close=false. Nothing is copied when the count is
        // null or below one, and the count sizes the set of ids.
        final Integer count = apply((ep, executor) -> executor.selectCount(ep, executor.sqlBuilder.sqlToCountSql(sql), params), false);
        if (count == null || count < 1) {
            return;
        }
        // With hasId, rows are de-duplicated by the string form of the id column. Rows with a
        // blank id, or whose id is already in the set, are dropped before filterMap runs.
        if (hasId) {
            // Sized to the counted row total, for example 5000 ids for a count of 5000.
            final Set<String> ids = new HashSet<>(count);
            // Takes at most one field of cls that the target executor treats as an id. The
            // requireNonEmpty check below throws when there is none.
            final List<Field> fields = AccessibleHelp.fields(cls, to.executor::isIdField, 1);
            Validator.requireNonEmpty(fields);
            // The key into each row map is the id field's column name as this server's executor
            // names it.
            final String idName = executor.columnName(fields.get(0));
            this.consumer(to, close, values -> {
                to.accept((ep, executor) -> {
                    // Columns come from cls through the target executor.
                    executor.batchInsert(ep, commit, to.executor.columns(cls), values, 0);
                }, false);
            }, cls, limit, map -> {
                final Object idValue = map.get(idName);
                if (R.isBlank(idValue)) {
                    return false;
                }
                if (!ids.add(idValue.toString())) {
                    return false;
                }
                return filterMap == null || filterMap.test(map);
            }, filter, fetchSize, sql, params);
        } else {
            // Without hasId every row that passes filterMap is inserted, duplicates included.
            consumer(to, close, values -> {
                to.accept((ep, executor) -> {
                    executor.batchInsert(ep, commit, to.executor.columns(cls), values, 0);
                }, false);
            }, cls, limit, map -> filterMap == null || filterMap.test(map), filter, fetchSize, sql, params);
        }
    }

    public final <T> void copyTo(final JdbcServer to, final boolean close, final boolean commit, final Class<? extends T> cls, final int limit,
            final Predicate<Map<String, Object>> filterMap, final Predicate<T> filter, final int fetchSize, final TNP tnp, final List<String> columns, final WhereWrapper where, final List<String> orderBys) {
        final Tuple2<String, Object[]> tuple2 = executor.selectSql(tnp, columns, where, orderBys);
        // This and every copyTo overload below de-duplicate by id.
        copyTo(to, close, commit, cls, limit, true, filterMap, filter, fetchSize, tuple2._1, tuple2._2);
    }

    public final <T> void copyTo(final JdbcServer to, final boolean close, final boolean commit, final Class<? extends T> cls,
            final int limit, final Predicate<Map<String, Object>> filterMap, final Predicate<T> filter, final int fetchSize, final TNP tnp) {
        copyTo(to, close, commit, cls, limit, filterMap, filter, fetchSize, tnp, null, null, null);
    }

    public final <T> void copyTo(final JdbcServer to, final boolean close, final boolean commit, final Class<? extends T> cls,
            final Predicate<Map<String, Object>> filterMap, final Predicate<T> filter, final TNP tnp) {
        // Uses limit 0 and fetchSize 2000.
        copyTo(to, close, commit, cls, 0, filterMap, filter, 2000, tnp, null, null, null);
    }

    public final <T> void copyTo(final JdbcServer to, final boolean close, final boolean commit, final Class<? extends T> cls, final int limit,
            final Predicate<Map<String, Object>> filterMap, final Predicate<T> filter, final int fetchSize, final Class<?> fromCls, final List<String> columns, final WhereWrapper where, final List<String> orderBys) {
        copyTo(to, close, commit, cls, limit, filterMap, filter, fetchSize, executor.tnp(fromCls), columns, where, orderBys);
    }

    public final <T> void copyTo(final JdbcServer to, final boolean close, final boolean commit, final Class<? extends T> cls, final int limit,
            final Predicate<Map<String, Object>> filterMap, final Predicate<T> filter, final int fetchSize, final Class<?> fromCls) {
        // Selects exactly the columns mapped for fromCls.
        copyTo(to, close, commit, cls, limit, filterMap, filter, fetchSize, executor.tnp(fromCls), executor.columns(fromCls), null, null);
    }

    public final <T> void copyTo(final JdbcServer to, final boolean close, final boolean commit, final Class<? extends T> cls,
            final Predicate<Map<String, Object>> filterMap, final Predicate<T> filter, final Class<?> fromCls) {
        // Uses limit 0, fetchSize 2000 and fromCls's columns.
        copyTo(to, close, commit, cls, 0, filterMap, filter, 2000, executor.tnp(fromCls), executor.columns(fromCls), null, null);
    }

    /**
     * Reads from this server, keeps items that pass filterMap and the update predicate, and
     * batch-updates them by id on to, writing only columns. Each batch runs in its own target call
     * with close=false and passes limit 0 to the read.
     */
    public final <T> void updateById(final JdbcServer to, final boolean close, final boolean commit, final Class<? extends T> cls,
            final Predicate<Map<String, Object>> filterMap, final Predicate<T> update, final int fetchSize, final List<String> columns, final String sql, final Object... params) {
        consumer(to, close, values -> to.accept((ep, executor) -> {
            executor.batchUpdateById(ep, commit, columns, values, 0);
        }, false), cls, 0, filterMap, update, fetchSize, sql, params);
    }

    public final <T> void updateById(final JdbcServer to, final boolean close, final boolean commit, final Class<? extends T> cls, final Predicate<Map<String, Object>> filterMap, final Predicate<T> update, final int fetchSize,
            final List<String> updateColumns, final TNP tnp, final List<String> selectColumns, final WhereWrapper where, final List<String> orderBys) {
        final Tuple2<String, Object[]> tuple2 = executor.selectSql(tnp, selectColumns, where, orderBys);
        // selectColumns shape the query, while updateColumns are the ones written.
        updateById(to, close, commit, cls, filterMap, update, fetchSize, updateColumns, tuple2._1, tuple2._2);
    }

    public final <T> void updateById(final JdbcServer to, final boolean close, final boolean commit, final Class<? extends T> cls, final Predicate<Map<String, Object>> filterMap, final Predicate<T> update, final int fetchSize,
            final List<String> updateColumns, final TNP tnp) {
        updateById(to, close, commit, cls, filterMap, update, fetchSize, updateColumns, tnp, null, null, null);
    }

    public final <T> void updateById(final JdbcServer to, final boolean close, final boolean commit, final Class<? extends T> cls, final Predicate<Map<String, Object>> filterMap, final Predicate<T> update,
            final List<String> updateColumns, final TNP tnp) {
        // Uses fetchSize 2000.
        updateById(to, close, commit, cls, filterMap, update, 2000, updateColumns, tnp, null, null, null);
    }

    public final <T> void updateById(final JdbcServer to, final boolean close, final boolean commit, final Class<? extends T> cls,
            final Predicate<Map<String, Object>> filterMap, final Predicate<T> update, final int fetchSize,
            final List<String> updateColumns, final Class<?> fromCls, final List<String> selectColumns, final WhereWrapper where, final List<String> orderBys) {
        updateById(to, close, commit, cls, filterMap, update, fetchSize, updateColumns, executor.tnp(fromCls), selectColumns, where, orderBys);
    }

    public final <T> void updateById(final JdbcServer to, final boolean close, final boolean commit, final Class<? extends T> cls, final Predicate<Map<String, Object>> filterMap, final Predicate<T> update, final int fetchSize,
            final List<String> updateColumns, final Class<?> fromCls) {
        // Selects the columns mapped for fromCls.
        updateById(to, close, commit, cls, filterMap, update, fetchSize, updateColumns, executor.tnp(fromCls), executor.columns(fromCls), null, null);
    }

    public final <T> void updateById(final JdbcServer to, final boolean close, final boolean commit, final Class<? extends T> cls, final Predicate<Map<String, Object>> filterMap, final Predicate<T> update,
            final List<String> updateColumns, final Class<?> fromCls) {
        // Uses fetchSize 2000 and fromCls's columns.
        updateById(to, close, commit, cls, filterMap, update, 2000, updateColumns, executor.tnp(fromCls), executor.columns(fromCls), null, null);
    }

    /**
     * Same as the cross-server form, but reads and writes on this server and applies no row-map
     * filter.
     */
    public final <T> void updateById(final boolean close, final boolean commit, final Class<? extends T> cls, final Predicate<T> update, final int fetchSize, final List<String> columns, final String sql, final Object... params) {
        consumer(this, close, values -> accept((ep, executor) -> {
            executor.batchUpdateById(ep, commit, columns, values, 0);
        }, false), cls, 0, null, update, fetchSize, sql, params);
    }

    public final <T> void updateById(final boolean close, final boolean commit, final Class<? extends T> cls, final Predicate<T> update, final int fetchSize, final List<String> columns, final WhereWrapper where) {
        // Reads every column mapped for cls but writes only the given columns.
        final Tuple2<String, Object[]> tuple2 = executor.selectSql(executor.tnp(cls), executor.columns(cls), where, null);
        updateById(close, commit, cls, update, fetchSize, columns, tuple2._1, tuple2._2);
    }

    public final <T> void updateById(final boolean close, final boolean commit, final Class<? extends T> cls, final Predicate<T> update, final int fetchSize, final Set<String> excludes, final WhereWrapper where) {
        final List<String> columns = executor.columns(cls);
        final Tuple2<String, Object[]> tuple2 = executor.selectSql(executor.tnp(cls), columns, where, null);
        // Removed only after the select is built, so excluded columns are still read but not
        // written.
        columns.removeAll(excludes);
        updateById(close, commit, cls, update, fetchSize, columns, tuple2._1, tuple2._2);
    }

    public final <T> void updateById(final boolean close, final boolean commit, final Class<? extends T> cls, final Predicate<T> update, final int fetchSize, final WhereWrapper where) {
        // Every mapped column is both read and written.
        final List<String> columns = executor.columns(cls);
        final Tuple2<String, Object[]> tuple2 = executor.selectSql(executor.tnp(cls), columns, where, null);
        updateById(close, commit, cls, update, fetchSize, columns, tuple2._1, tuple2._2);
    }

    public final <T> void updateById(final boolean close, final boolean commit, final Class<? extends T> cls, final Predicate<T> update) {
        // Uses fetchSize 2000 and a null where.
        updateById(close, commit, cls, update, 2000, null);
    }

    /**
     * Calls batchUpdateById without a column list, so the executor decides which fields to write.
     */
    public final <T> void updateNonBlankById(final boolean close, final boolean commit, final Class<? extends T> cls, final Predicate<T> update, final int fetchSize, final WhereWrapper where) {
        final Tuple2<String, Object[]> tuple2 = executor.selectSql(executor.tnp(cls), executor.columns(cls), where, null);
        consumer(this, close, values -> accept((ep, executor) -> {
            executor.batchUpdateById(ep, commit, values, 0);
        }, false), cls, 0, null, update, fetchSize, tuple2._1, tuple2._2);
    }

    public final <T> void updateNonBlankById(final boolean close, final boolean commit, final Class<? extends T> cls, final Predicate<T> update) {
        // Uses fetchSize 2000 and a null where.
        updateNonBlankById(close, commit, cls, update, 2000, null);
    }

    /**
     * Reads cls items of sql on this server and deletes those accepted by filter by their id
     * values, one batch call per queued batch.
     */
    public final <T> void deleteById(final boolean close, final Class<? extends T> cls, final Predicate<T> filter, final int fetchSize, final String sql, final Object... params) {
        consumer(this, close, values -> accept((ep, executor) -> {
            // Looked up once per batch. Without an id field the batch is skipped and nothing is
            // deleted.
            final Field idField = executor.idField(cls);
            if (idField == null) {
                return;
            }
            // Collects the id field's value of each item in batch order, reading the field
            // reflectively.
            executor.batchDeleteById(ep, close, cls, ToList.explicitCollect(values.stream().map(value -> AccessibleHelp.getField(idField, value)), values.size()), 0);
        }, false), cls, 0, null, filter, fetchSize, sql, params);
    }

    public final <T> void deleteById(final boolean close, final Class<? extends T> cls, final Predicate<T> filter, final int fetchSize, final List<String> columns, final WhereWrapper where) {
        // columns only shape the select. Deletion uses the id alone.
        final Tuple2<String, Object[]> tuple2 = executor.selectSql(executor.tnp(cls), columns, where, null);
        deleteById(close, cls, filter, fetchSize, tuple2._1, tuple2._2);
    }

    public final <T> void deleteById(final boolean close, final Class<? extends T> cls, final Predicate<T> filter, final int fetchSize, final Set<String> excludes, final WhereWrapper where) {
        // Selects cls's columns minus excludes.
        deleteById(close, cls, filter, fetchSize, executor.columns(cls, excludes), where);
    }

    public final <T> void deleteById(final boolean close, final Class<? extends T> cls, final Predicate<T> filter, final int fetchSize, final WhereWrapper where) {
        deleteById(close, cls, filter, fetchSize, executor.columns(cls), where);
    }

    public final <T> void deleteById(final boolean close, final Class<? extends T> cls, final Predicate<T> filter) {
        // Uses fetchSize 2000, all cls columns and a null where.
        deleteById(close, cls, filter, 2000, executor.columns(cls), null);
    }


    // ============================================== 跨库匹配 ============================================================

    public static final class MatchInfo {
        private final String tag;
        private final List<String> data;
        private final int len;
        /**
         * Each array has len flags, index-aligned with data. A flag marks an entry this column
         * already matched, so that column is not tested against it again. The map for a table
         * exists only while that table is scanned.
         */
        private final Map<String, Map<String, boolean[]>> booksMap;//外层tableName,内层columnName
        /**
         * Counts the data entries found across all tables and columns, each once, and is never
         * reset. One MatchInfo therefore completes once all len entries are found, even if they
         * are spread over several tables.
         */
        private final AtomicInteger completedCount;
        /**
         * One flag for each data entry found in any table or column.
         */
        private final AtomicIntegerArray found;
        /**
         * Handed to bookFunc when this group completes.
         */
        private final String uuid;

        public MatchInfo(String tag, List<String> data) {
            this.tag = tag;
            this.data = data;
            this.len = data.size();
            // Twice the processor count. The initial capacity n / 0.75 rounded up lets n tables
            // fit at the default load factor: 8 processors give n = 16 and a capacity of 22.
            final int n = Runtime.getRuntime().availableProcessors() << 1;
            this.booksMap = new ConcurrentHashMap<>((int) Math.ceil(n / 0.75f));
            this.completedCount = new AtomicInteger();
            this.found = new AtomicIntegerArray(len);
            this.uuid = Help.uuid();
        }

        /**
         * Tests one column value against the entries not yet found. It stops at the first entry
         * matchFunc accepts, so one value marks at most one entry per call.
         */
        private void match(String tableName, String columnName, Object columnValue, AtomicInteger limit, Function<String, Boolean> bookFunc, BiFunction<Object, Object, Boolean> matchFunc, Consumer<String> result) {
            if (completedCount.get() >= len) {
                return;
            }
            // Missing once match0 finished the table or the group completed, and then the value is
            // ignored.
            final Map<String, boolean[]> books = booksMap.get(tableName);
            if (books == null) {
                return;
            }
            final boolean[] book = books.computeIfAbsent(columnName, k -> new boolean[len]);
            for (int i = 0; i < len; i++) {
                // Entries found in any other table or column are skipped as well.
                if (book[i] || found.get(i) != 0) {
                    continue;
                }
                // A null from matchFunc counts as no match.
                final Boolean m = matchFunc.apply(columnValue, data.get(i));
                if (m != null && m) {
                    book[i] = true;
                    // An entry already found elsewhere is not counted again, and only the task
                    // that finds the last entry sees len, so completion is reported once.
                    if (found.compareAndSet(i, 0, 1) && completedCount.incrementAndGet() >= len) {
                        // bookFunc decides whether this completion is reported. Only a reported
                        // completion lowers limit and emits a line naming the table and column of
                        // the last match.
                        final Boolean flag = bookFunc.apply(uuid);
                        if (flag != null && flag) {
                            limit.decrementAndGet();
                            result.accept('[' + tag + "],tableName=" + tableName + ",columnName=" + columnName);
                        }
                        // Dropping the table stops further matching in it for this group.
                        booksMap.remove(tableName);
                    }
                    return;
                }
            }
        }

        public static List<MatchInfo> fromInputStream(final InputStream is) {
            // Reads the whole stream before parsing. An empty stream gives an empty list.
            final byte[] bytes = IOHelp.read(is);
            if (bytes.length == 0) {
                return Collections.emptyList();
            }
            // Decodes with the platform default charset and splits on each \n and each \r
            // separately. A CRLF pair therefore yields an empty line between them, which has no
            // space and parses to null, and nulls are filtered out.
            return ToList.collect(Arrays.stream(new String(bytes).split("\n|\r")).map(MatchInfo::fromString).filter(Objects::nonNull));
        }

        /**
         * A line needs a space. If the line starts with one, leading whitespace is skipped and the
         * rest is split on digit runs: "  T1x2y" gives tag T and data [x, y]. Otherwise a
         * delimiter is built and used as a regular expression. It runs from the start of the line
         * up to, but not including, the character just before the next occurrence of the line's
         * first character after the first space. The text after that occurrence is then split by
         * it: ", ,T,x,y" gives delimiter ",", tag T and data [x, y]. No such occurrence, or fewer
         * than two parts, yields null.
         */
        private static MatchInfo fromString(final String s) {
            int idx = s.indexOf(" ");
            if (idx == -1) {
                return null;
            }
            String[] data;
            if (idx == 0) {
                // skip leading whitespace
                while (++idx < s.length() && Character.isWhitespace(s.charAt(idx))) {
                }
                // String.split drops trailing empty strings, so a line ending in digits adds no
                // empty entry.
                data = s.substring(idx).split("\\d+");
            } else {
                final char c = s.charAt(0);
                // The delimiter starts with the text before the first space.
                final StringBuilder sb = new StringBuilder().append(s, 0, idx);
                while (++idx < s.length() && s.charAt(idx) != c) {
                    sb.append(s.charAt(idx - 1));
                }
                if (idx == s.length()) {
                    return null;
                }
                // A leading delimiter leaves an empty first part, which becomes the tag.
                data = s.substring(idx + 1).split(sb.toString());
            }
            // A tag with no data is rejected.
            if (data.length < 2) {
                return null;
            }
            if (data.length == 2) {
                return new MatchInfo(data[0], Collections.singletonList(data[1]));
            }
            // The first part is the tag and the remaining parts are the data entries.
            return new MatchInfo(data[0], ToList.explicitCollect(Arrays.stream(data).skip(1), data.length - 1));
        }

        public static List<MatchInfo> fromFile(final File file) {
            final List<String> strings = new LinkedList<>();
            // Each string FileHelp adds to the list is parsed as one line. Unparseable ones are
            // dropped.
            FileHelp.readString(file.getAbsolutePath(), strings);
            if (strings.isEmpty()) {
                return Collections.emptyList();
            }
            return ToList.collect(strings.stream().map(MatchInfo::fromString).filter(Objects::nonNull));
        }
    }


    /**
     * Scans every table in tnps and matches row values against all groups in matchInfoList,
     * reporting completions through result and per-table timing through process. It stops early
     * once limit reaches zero, then lists the groups still incomplete.
     */
    public final void match(final List<TNP> tnps, final int fetchSize, final int maxRow, final Function<String, Boolean> bookFunc, final BiFunction<Object, Object, Boolean> matchFunc,
                            final List<MatchInfo> matchInfoList, final Consumer<String> result, final Consumer<String> process, final ExecutorService es) {
        // An empty table list or group list does nothing, and no connection is taken.
        if (Validator.isAnyEmpty(tnps, matchInfoList)) {
            return;
        }
        accept((ep, executor) -> {
            // Counts the groups not yet reported. Each reported completion lowers it by one.
            final AtomicInteger limit = new AtomicInteger(matchInfoList.size());
            // Progress placeholders, in order: table name, milliseconds for that table, tables
            // left, and groups left.
            final String format = process == null ? null
                    : "tableName:%s已查询完成,耗时:%d毫秒,剩余表数:%d/" + tnps.size() + ",剩余匹配数:%d/" + matchInfoList.size();
            final long startTime = System.currentTimeMillis();
            // Without es, tables are scanned one after another on this call's own EP.
            if (es == null) {
                int unCompleted = tnps.size();
                // Tables after the point where every group has been reported are not scanned.
                for (TNP tnp : tnps) {
                    if (limit.get() <= 0) {
                        break;
                    }
                    final long tableStartTime = System.currentTimeMillis();
                    match0(ep, executor, tnp, fetchSize, maxRow, limit, bookFunc, matchFunc, matchInfoList, result);
                    if (process != null) {
                        process.accept(String.format(format, tnp.tableName, System.currentTimeMillis() - tableStartTime, --unCompleted, limit.get()));
                    }
                }
            } else {
                // With es, each table is a separate task. This thread only waits on the latch.
                final AtomicInteger unCompleted = new AtomicInteger(tnps.size());
                // Released once, by whichever comes first: the submit loop seeing limit at zero, a
                // task finding all groups reported or all tables done, or a task failing.
                final CountDownLatch latch = new CountDownLatch(1);
                for (TNP tnp : tnps) {
                    if (limit.get() <= 0) {
                        if (latch.getCount() == 1) {
                            latch.countDown();
                        }
                        break;
                    }
                    // Tasks already submitted may still be running when the latch releases.
                    es.execute(() -> {
                        final long tableStartTime = System.currentTimeMillis();
                        try {
                            // Each task takes its own EP through accept, with close true.
                            accept((ep1, executor1) -> match0(ep1, executor1, tnp, fetchSize, maxRow, limit, bookFunc, matchFunc, matchInfoList, result));
                            final int left = unCompleted.decrementAndGet();
                            if (process != null) {
                                process.accept(String.format(format, tnp.tableName, System.currentTimeMillis() - tableStartTime, left, limit.get()));
                            }
                            // The last task to finish, or the one that exhausts limit, releases
                            // the waiter and shuts es down. On the common pool, used by the short
                            // overloads, shutdownNow has no effect.
                            if (limit.get() <= 0 || unCompleted.get() <= 0) {
                                if (latch.getCount() == 1) {
                                    latch.countDown();
                                }
                                if (!es.isShutdown()) {
                                    es.shutdownNow();
                                }
                            }
                        } catch (Throwable t) {
                            // A failure releases the waiter first, so match returns. The rethrown
                            // PRException surfaces on the worker thread and does not reach match's
                            // caller.
                            if (latch.getCount() == 1) {
                                latch.countDown();
                            }
                            es.shutdownNow();
                            throw PRException.of(t);
                        }
                    });
                }
                try {
                    // An interruption simply ends the wait.
                    latch.await();
                } catch (InterruptedException ignore) {
                }
            }
            if (process != null) {
                process.accept("总耗时:" + (System.currentTimeMillis() - startTime) + "毫秒");
            }
            // Lists incomplete groups only while some remain unreported, and at most limit of
            // them.
            if (limit.get() > 0) {
                result.accept("\n\n");
                result.accept("未匹配信息:");
                // A group counts as incomplete while fewer than len of its entries are found.
                matchInfoList.stream().filter(matchInfo -> matchInfo.completedCount.get() < matchInfo.len).limit(limit.get())
                        .forEach(matchInfo -> result.accept('[' + matchInfo.tag + "],data=" + String.join(",", matchInfo.data)));
            }
        });
    }

    /**
     * Feeds every row of one table to every incomplete group, using the executor's row consumer
     * with the current limit and fetchSize. Afterwards it drops this table's per-column state from
     * every group.
     */
    private void match0(final EP ep, final JdbcExecutor executor, final TNP tnp, final int fetchSize, final int maxRow, final AtomicInteger limit, final Function<String, Boolean> bookFunc,
                        final BiFunction<Object, Object, Boolean> matchFunc, final List<MatchInfo> matchInfoList, final Consumer<String> result) {
        // Counts the rows seen so far in this table.
        final AtomicInteger cur = new AtomicInteger();
        executor.consumer(ep, tnp, limit.get(), map -> {
            cur.incrementAndGet();
            final int old = limit.get();
            for (MatchInfo matchInfo : matchInfoList) {
                if (matchInfo.completedCount.get() >= matchInfo.len) {
                    continue;
                }
                // Creates the table map that MatchInfo.match requires, sized to the row's column
                // count. It is recreated on each row because a completion removes it.
                matchInfo.booksMap.computeIfAbsent(tnp.tableName, k -> ToMap.get(map.size()).build());
                for (Map.Entry<String, Object> kv : map.entrySet()) {
                    matchInfo.match(tnp.tableName, kv.getKey(), kv.getValue(), limit, bookFunc, matchFunc, result);
                    // A complete group needs no more columns of this row.
                    if (matchInfo.completedCount.get() >= matchInfo.len) {
                        break;
                    }
                }
                // Stops testing further groups once every group has been reported.
                if (limit.get() <= 0) {
                    break;
                }
            }
            // Returns how many groups this row completed and reported, for example old 5 and limit
            // 4 gives 1. Once maxRow rows have been seen it returns old instead.
            return cur.get() >= maxRow ? old : old - limit.get();
        }, fetchSize, null, null);
        // Releases per-table state so nothing from this scan outlives it.
        for (MatchInfo matchInfo : matchInfoList) {
            matchInfo.booksMap.remove(tnp.tableName);
        }
    }

    public final void match(final List<TNP> tnps, final List<MatchInfo> matchInfoList, final Consumer<String> result, final Consumer<String> process) {
        // Defaults: fetchSize 2000, no row cap, every completion reported, equality matching, and
        // the common pool.
        match(tnps, 2000, Integer.MAX_VALUE, s -> true, Objects::equals, matchInfoList, result, process, ForkJoinPool.commonPool());
    }

    /**
     * Looks up the tables through database metadata and runs the list-based match on them, inside
     * an outer accept that holds an EP while the nested calls take their own.
     */
    public final void match(String catalog, String schemaPattern, String tableNamePattern, String[] types, final int fetchSize, final int maxRow, final Function<String, Boolean> bookFunc, final BiFunction<Object, Object, Boolean> matchFunc,
                            final List<MatchInfo> matchInfoList, final Consumer<String> result, final Consumer<String> process, final ExecutorService es) {
        // These three must be non-null even though es and process may be null.
        Validator.requireNonAnyNull(bookFunc, matchFunc, result);
        if (Validator.isEmpty(matchInfoList)) {
            return;
        }
        accept((ep, executor) -> {
            // No matching tables means nothing is scanned and nothing is reported.
            final List<Table> tables = executor.getTables(ep, catalog, schemaPattern, tableNamePattern, types);
            if (tables.isEmpty()) {
                return;
            }
            // Each table becomes a TNP carrying only its schema and name.
            match(ToList.explicitCollect(tables.stream().map(table -> TNP.of().tableSchem(table.getTableSchem()).tableName(table.getTableName())), tables.size()),
                    fetchSize, maxRow, bookFunc, matchFunc, matchInfoList, result, process, es);
        });
    }

    public final void match(final String schemaPattern, final String tableNamePattern, final int fetchSize, final List<MatchInfo> matchInfoList, final Consumer<String> result, final Consumer<String> process) {
        // Uses a null catalog and types, no row cap, every completion reported, equality matching,
        // and the common pool.
        match(null, schemaPattern, tableNamePattern, null, fetchSize, Integer.MAX_VALUE, s -> true, Objects::equals, matchInfoList, result, process, ForkJoinPool.commonPool());
    }

}
