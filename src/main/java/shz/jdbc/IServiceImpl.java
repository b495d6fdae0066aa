/*
 * Implements the service contract by routing every call to a JdbcServer and wrapping the outcome
 * in a Response. Most methods hand a lambda to jdbcServer.apply, passing the entity class tCls
 * whenever the operation has no T value to carry its class. The constructor resolves tCls once
 * from the subclass's generic binding. Single-row writes turn the returned count into a success
 * check and condition-based writes test for a count above zero. Batch and predicate writes report
 * ok once the call returns, and each read wraps its result in Response.ok.
 */
package shz.jdbc;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import shz.AccessibleHelp;
import shz.jdbc.sql.WhereWrapper;
import shz.p.Response;

/**
 * All public methods are final, so subclasses can add operations but not replace these; the
 * protected constructor resolves T from getClass(), so the subclass's type argument fixes which
 * entity the tCls calls target.
 */
public class IServiceImpl<T> implements IService<T>
{
    /**
     * Protected, so subclasses can run their own operations through the same server.
     */
    protected final JdbcServer jdbcServer;
    /**
     * Entity class for T, used by operations given no T instance: deletes by id, where-based
     * selects and counts, and predicate scans.
     */
    private final Class<T> tCls;

    protected IServiceImpl(JdbcServer jdbcServer)
    {
        this.jdbcServer = jdbcServer;
        // The cast is unchecked, so a wrong result from this lookup is not caught here and only
        // shows up later, in calls that use tCls.
        this.tCls = (Class<T>) AccessibleHelp.getParameterizedType(getClass(), IServiceImpl.class, "T");
    }

    @Override
    public final Response<Void> insert(T val)
    {
        var i = jdbcServer.apply((ep, je) -> je.insert(ep, val));
        // The null check must come first because i is an Integer and comparing null with 1 would
        // unbox and throw. Only exactly one affected row counts as success, so a count of 0 or 2
        // gives Response.of(false).
        return Response.of(i != null && i == 1);
    }

    @Override
    public final Response<Void> batchInsert(Collection<T> vals, int size)
    {
        return jdbcServer.apply((ep, je) ->
        {
            // No count is read back; the Response is ok whenever batchInsert returns without
            // throwing.
            je.batchInsert(ep, true, vals, size);
            return Response.ok();
        });
    }

    @Override
    public final Response<Void> updateById(T val)
    {
        var i = jdbcServer.apply((ep, je) -> je.updateById(ep, val));
        // Same exactly-one-row rule as insert, so a count of 0 gives false.
        return Response.of(i != null && i == 1);
    }

    @Override
    public final Response<Void> batchUpdateById(Collection<T> vals, int size)
    {
        return jdbcServer.apply((ep, je) ->
        {
            je.batchUpdateById(ep, true, vals, size);
            return Response.ok();
        });
    }

    @Override
    public final Response<Void> updateById(List<String> columns, Predicate<T> update, int size, WhereWrapper ww)
    {
        // Calls jdbcServer.updateById directly instead of going through apply, passing tCls
        // because no T instance is given; the result is not inspected, so ok is returned unless
        // something throws.
        jdbcServer.updateById(true, true, tCls, update, size, columns, ww);
        return Response.ok();
    }

    @Override
    public final Response<Void> updateById(Set<String> excludes, Predicate<T> update, int size, WhereWrapper ww)
    {
        // Same path as the column-list form, with the excludes set in its place.
        jdbcServer.updateById(true, true, tCls, update, size, excludes, ww);
        return Response.ok();
    }

    @Override
    public final Response<Void> updateById(Predicate<T> update, int size, WhereWrapper ww)
    {
        // Same path again, with neither columns nor excludes.
        jdbcServer.updateById(true, true, tCls, update, size, ww);
        return Response.ok();
    }

    @Override
    public final Response<Void> insertOrUpdate(T val)
    {
        return jdbcServer.apply((ep, je) ->
        {
            // The insert-or-update outcome is not checked; ok is returned whenever the call
            // completes.
            je.insertOrUpdate(ep, val);
            return Response.ok();
        });
    }

    @Override
    public final Response<Void> batchInsertOrUpdate(Collection<T> vals, int size)
    {
        return jdbcServer.apply((ep, je) ->
        {
            je.batchInsertOrUpdate(ep, true, vals, size);
            return Response.ok();
        });
    }

    @Override
    public final Response<Void> deleteById(Object id)
    {
        // Needs tCls because only the id is given; exactly one deleted row gives success.
        var i = jdbcServer.apply((ep, je) -> je.deleteById(ep, tCls, id));
        return Response.of(i != null && i == 1);
    }

    @Override
    public final Response<Void> batchDeleteById(Collection<?> ids, int size)
    {
        return jdbcServer.apply((ep, je) ->
        {
            // Also passes tCls and ignores any count, like the other batch writes.
            je.batchDeleteById(ep, true, tCls, ids, size);
            return Response.ok();
        });
    }

    @Override
    public final Response<Void> update(List<String> columns, T val, WhereWrapper ww)
    {
        return jdbcServer.apply((ep, je) ->
        {
            // Any positive count succeeds here, so three matched rows give Response.of(true) and
            // zero gives false; unlike the by-id paths, several rows are accepted.
            return Response.of(je.update(ep, columns, val, ww) > 0);
        });
    }

    @Override
    public final Response<Void> update(Set<String> excludes, T val, WhereWrapper ww)
    {
        return jdbcServer.apply((ep, je) ->
        {
            return Response.of(je.update(ep, excludes, val, ww) > 0);
        });
    }

    @Override
    public final Response<Void> update(T val, WhereWrapper ww)
    {
        return jdbcServer.apply((ep, je) ->
        {
            return Response.of(je.update(ep, val, ww) > 0);
        });
    }

    @Override
    public final Response<Void> delete(WhereWrapper ww)
    {
        return jdbcServer.apply((ep, je) ->
        {
            // The WhereWrapper is forwarded exactly as given, null included, and the same
            // greater-than-zero rule decides the Response.
            return Response.of(je.delete(ep, tCls, ww) > 0);
        });
    }

    @Override
    public final Response<List<T>> selectList(List<String> columns, WhereWrapper ww, List<String> columnOrders)
    {
        // Condition-based reads pass tCls, while the T-value overloads below pass the value itself
        // in its place.
        return Response.ok(jdbcServer.apply((ep, je) -> je.selectList(ep, tCls, columns, ww, columnOrders)));
    }

    @Override
    public final Response<List<T>> selectList(List<String> columns, T val)
    {
        return Response.ok(jdbcServer.apply((ep, je) -> je.selectList(ep, columns, val)));
    }

    @Override
    public final Response<List<T>> selectList(Set<String> excludes, WhereWrapper ww, List<String> columnOrders)
    {
        return Response.ok(jdbcServer.apply((ep, je) -> je.selectList(ep, tCls, excludes, ww, columnOrders)));
    }

    @Override
    public final Response<List<T>> selectList(Set<String> excludes, T val)
    {
        return Response.ok(jdbcServer.apply((ep, je) -> je.selectList(ep, excludes, val)));
    }

    @Override
    public final Response<List<T>> selectList(WhereWrapper ww, List<String> columnOrders)
    {
        return Response.ok(jdbcServer.apply((ep, je) -> je.selectList(ep, tCls, ww, columnOrders)));
    }

    @Override
    public final Response<List<T>> selectList(T val)
    {
        return Response.ok(jdbcServer.apply((ep, je) -> je.selectList(ep, val)));
    }

    @Override
    public final Response<List<T>> selectList(List<String> columns, Predicate<T> filter, int size, WhereWrapper ww, List<String> columnOrders)
    {
        // Predicate scans call filter with 0 as the fourth argument; selectOne below calls it with
        // 1 there.
        return Response.ok(jdbcServer.apply((ep, je) -> je.filter(ep, tCls, 0, filter, size, columns, ww, columnOrders)));
    }

    @Override
    public final Response<List<T>> selectList(Set<String> excludes, Predicate<T> filter, int size, WhereWrapper ww, List<String> columnOrders)
    {
        return Response.ok(jdbcServer.apply((ep, je) -> je.filter(ep, tCls, 0, filter, size, excludes, ww, columnOrders)));
    }

    @Override
    public final Response<List<T>> selectList(Predicate<T> filter, int size, WhereWrapper ww, List<String> columnOrders)
    {
        return Response.ok(jdbcServer.apply((ep, je) -> je.filter(ep, tCls, 0, filter, size, ww, columnOrders)));
    }

    @Override
    public final Response<T> selectById(List<String> columns, Object id)
    {
        // Whatever the lookup returns, including for an id with no row, is wrapped in Response.ok.
        return Response.ok(jdbcServer.apply((ep, je) -> je.selectById(ep, tCls, columns, id)));
    }

    @Override
    public final Response<T> selectById(Set<String> excludes, Object id)
    {
        return Response.ok(jdbcServer.apply((ep, je) -> je.selectById(ep, tCls, excludes, id)));
    }

    @Override
    public final Response<T> selectById(Object id)
    {
        return Response.ok(jdbcServer.apply((ep, je) -> je.selectById(ep, tCls, id)));
    }

    @Override
    public final Response<T> selectOne(List<String> columns, WhereWrapper ww)
    {
        return Response.ok(jdbcServer.apply((ep, je) -> je.selectOne(ep, tCls, false, columns, ww)));
    }

    @Override
    public final Response<T> selectOne(List<String> columns, T val)
    {
        return Response.ok(jdbcServer.apply((ep, je) -> je.selectOne(ep, false, columns, val)));
    }

    @Override
    public final Response<T> selectOne(Set<String> excludes, WhereWrapper ww)
    {
        return Response.ok(jdbcServer.apply((ep, je) -> je.selectOne(ep, tCls, false, excludes, ww)));
    }

    @Override
    public final Response<T> selectOne(Set<String> excludes, T val)
    {
        return Response.ok(jdbcServer.apply((ep, je) -> je.selectOne(ep, false, excludes, val)));
    }

    @Override
    public final Response<T> selectOne(WhereWrapper ww)
    {
        return Response.ok(jdbcServer.apply((ep, je) -> je.selectOne(ep, tCls, false, ww)));
    }

    @Override
    public final Response<T> selectOne(T val)
    {
        return Response.ok(jdbcServer.apply((ep, je) -> je.selectOne(ep, false, val)));
    }

    @Override
    public final Response<T> selectOne(List<String> columns, Predicate<T> filter, int size, WhereWrapper ww)
    {
        return Response.ok(jdbcServer.apply((ep, je) ->
        {
            // Reuses filter with 1 where selectList passes 0 and with null order columns, then
            // takes the first element.
            var result = je.filter(ep, tCls, 1, filter, size, columns, ww, null);
            // An empty result becomes null inside Response.ok instead of throwing from get(0).
            return result.isEmpty() ? null : result.get(0);
        }));
    }

    @Override
    public final Response<T> selectOne(Set<String> excludes, Predicate<T> filter, int size, WhereWrapper ww)
    {
        // Turns the excludes set into a column list through the executor, so the scan runs through
        // the column-list overload above and both share the same filter-then-first logic.
        return selectOne(jdbcServer.executor.columns(tCls, excludes), filter, size, ww);
    }

    @Override
    public final Response<T> selectOne(Predicate<T> filter, int size, WhereWrapper ww)
    {
        // Same conversion, using executor.columns(tCls) with no exclusions.
        return selectOne(jdbcServer.executor.columns(tCls), filter, size, ww);
    }

    @Override
    public final Response<PageInfo<T>> selectPage(PageInfo<T> page, List<String> columns, WhereWrapper ww, List<String> columnOrders)
    {
        // The PageInfo goes to page together with tCls; the T-value variants pass the value
        // instead of tCls.
        return Response.ok(jdbcServer.apply((ep, je) -> je.page(ep, tCls, page, columns, ww, columnOrders)));
    }

    @Override
    public final Response<PageInfo<T>> selectPage(PageInfo<T> page, List<String> columns, T val)
    {
        return Response.ok(jdbcServer.apply((ep, je) -> je.page(ep, page, columns, val)));
    }

    @Override
    public final Response<PageInfo<T>> selectPage(PageInfo<T> page, Set<String> excludes, WhereWrapper ww, List<String> columnOrders)
    {
        return Response.ok(jdbcServer.apply((ep, je) -> je.page(ep, tCls, page, excludes, ww, columnOrders)));
    }

    @Override
    public final Response<PageInfo<T>> selectPage(PageInfo<T> page, Set<String> excludes, T val)
    {
        return Response.ok(jdbcServer.apply((ep, je) -> je.page(ep, page, excludes, val)));
    }

    @Override
    public final Response<PageInfo<T>> selectPage(PageInfo<T> page, WhereWrapper ww, List<String> columnOrders)
    {
        return Response.ok(jdbcServer.apply((ep, je) -> je.page(ep, tCls, page, ww, columnOrders)));
    }

    @Override
    public final Response<PageInfo<T>> selectPage(PageInfo<T> page, T val)
    {
        return Response.ok(jdbcServer.apply((ep, je) -> je.page(ep, page, val)));
    }

    @Override
    public final Response<PageInfo<T>> selectPage(PageInfo<T> page, List<String> columns, Predicate<T> filter, BiFunction<T, T, Integer> comparator, int size, WhereWrapper ww)
    {
        // The comparator is passed on together with size and where.
        return Response.ok(jdbcServer.apply((ep, je) -> je.page(ep, tCls, page, filter, comparator, size, columns, ww)));
    }

    @Override
    public final Response<PageInfo<T>> selectPage(PageInfo<T> page, Set<String> excludes, Predicate<T> filter, BiFunction<T, T, Integer> comparator, int size, WhereWrapper ww)
    {
        // Same as the column-list form, with the excludes set in its place.
        return Response.ok(jdbcServer.apply((ep, je) -> je.page(ep, tCls, page, filter, comparator, size, excludes, ww)));
    }

    @Override
    public final Response<PageInfo<T>> selectPage(PageInfo<T> page, Predicate<T> filter, BiFunction<T, T, Integer> comparator, int size, WhereWrapper ww)
    {
        // Variant with neither columns nor excludes, forwarding only filter, comparator, size and
        // where.
        return Response.ok(jdbcServer.apply((ep, je) -> je.page(ep, tCls, page, filter, comparator, size, ww)));
    }

    @Override
    public final Response<Integer> selectCount(WhereWrapper ww)
    {
        // Counting by condition needs tCls, while counting by example passes only the value.
        return Response.ok(jdbcServer.apply((ep, je) -> je.selectCount(ep, tCls, ww)));
    }

    @Override
    public final Response<Integer> selectCount(T val)
    {
        return Response.ok(jdbcServer.apply((ep, je) -> je.selectCount(ep, val)));
    }

    @Override
    public final Response<Integer> selectCount(Predicate<T> filter, int size, List<String> columns, WhereWrapper ww)
    {
        // Predicate counts forward tCls, filter and size ahead of the column list and where.
        return Response.ok(jdbcServer.apply((ep, je) -> je.selectCount(ep, tCls, filter, size, columns, ww)));
    }

    @Override
    public final Response<Integer> selectCount(Predicate<T> filter, int size, Set<String> excludes, WhereWrapper ww)
    {
        return Response.ok(jdbcServer.apply((ep, je) -> je.selectCount(ep, tCls, filter, size, excludes, ww)));
    }

    @Override
    public final Response<Integer> selectCount(Predicate<T> filter, int size, WhereWrapper ww)
    {
        // The variant without columns or excludes forwards only filter, size and where.
        return Response.ok(jdbcServer.apply((ep, je) -> je.selectCount(ep, tCls, filter, size, ww)));
    }
}
