/*
 * Declares the create, read, update and delete operations for one entity type T, each returning
 * its outcome wrapped in a Response. Most operations come in three shapes told apart only by
 * parameter type: a List<String> of columns, a Set<String> of excludes, or neither. The condition
 * comes either as a WhereWrapper or as an example value T. Every operation that takes a Predicate
 * or a size also has a default overload supplying 2000 for size and null for where and order
 * columns, so an implementation writes only the full-argument form.
 */
package shz.jdbc;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import shz.jdbc.sql.WhereWrapper;
import shz.p.Response;

/**
 * Because the List and Set overloads share a position, and T is generic, passing a bare null for
 * columns or excludes is ambiguous at compile time; pass a typed empty collection or a cast null
 * instead.
 */
public interface IService<T>
{
    Response<Void> insert(T val);

    Response<Void> batchInsert(Collection<T> vals, int size);

    /**
     * Delegates with 2000 as size, so batchInsert(list) behaves exactly like batchInsert(list,
     * 2000); implementations override only the two-argument form.
     */
    default Response<Void> batchInsert(Collection<T> vals)
    {
        return batchInsert(vals, 2000);
    }

    Response<Void> updateById(T val);

    Response<Void> batchUpdateById(Collection<T> vals, int size);

    default Response<Void> batchUpdateById(Collection<T> vals)
    {
        return batchUpdateById(vals, 2000);
    }

    /**
     * The predicate is passed to the implementation together with size and an optional where; the
     * two-argument default below passes null for where.
     */
    Response<Void> updateById(List<String> columns, Predicate<T> update, int size, WhereWrapper where);

    default Response<Void> updateById(List<String> columns, Predicate<T> update)
    {
        return updateById(columns, update, 2000, null);
    }

    Response<Void> updateById(Set<String> excludes, Predicate<T> update, int size, WhereWrapper where);

    default Response<Void> updateById(Set<String> excludes, Predicate<T> update)
    {
        return updateById(excludes, update, 2000, null);
    }

    /**
     * Form with neither column list nor excludes; its default still fixes size at 2000 and where
     * at null.
     */
    Response<Void> updateById(Predicate<T> update, int size, WhereWrapper where);

    default Response<Void> updateById(Predicate<T> update)
    {
        return updateById(update, 2000, null);
    }

    Response<Void> insertOrUpdate(T val);

    Response<Void> batchInsertOrUpdate(Collection<T> vals, int size);

    default Response<Void> batchInsertOrUpdate(Collection<T> vals)
    {
        return batchInsertOrUpdate(vals, 2000);
    }

    Response<Void> deleteById(Object id);

    Response<Void> batchDeleteById(Collection<?> ids, int size);

    default Response<Void> batchDeleteById(Collection<?> ids)
    {
        return batchDeleteById(ids, 2000);
    }

    /**
     * The overloads without a WhereWrapper pass null, so what a missing condition means is left to
     * the implementation.
     */
    Response<Void> update(List<String> columns, T val, WhereWrapper where);

    default Response<Void> update(List<String> columns, T val)
    {
        return update(columns, val, null);
    }

    Response<Void> update(Set<String> excludes, T val, WhereWrapper where);

    default Response<Void> update(Set<String> excludes, T val)
    {
        return update(excludes, val, null);
    }

    Response<Void> update(T val, WhereWrapper where);

    default Response<Void> update(T val)
    {
        return update(val, null);
    }

    Response<Void> delete(WhereWrapper where);

    /**
     * Order columns are accepted only next to a WhereWrapper; the example-value forms taking T
     * have no ordering argument.
     */
    Response<List<T>> selectList(List<String> columns, WhereWrapper where, List<String> orderBys);

    Response<List<T>> selectList(List<String> columns, T val);

    Response<List<T>> selectList(Set<String> excludes, WhereWrapper where, List<String> orderBys);

    Response<List<T>> selectList(Set<String> excludes, T val);

    Response<List<T>> selectList(WhereWrapper where, List<String> orderBys);

    Response<List<T>> selectList(T val);

    /**
     * The filtering defaults pass null for both where and orderBys, while the plain condition
     * forms above have no defaults at all.
     */
    Response<List<T>> selectList(List<String> columns, Predicate<T> filter, int size, WhereWrapper where, List<String> orderBys);

    default Response<List<T>> selectList(List<String> columns, Predicate<T> filter)
    {
        return selectList(columns, filter, 2000, null, null);
    }

    Response<List<T>> selectList(Set<String> excludes, Predicate<T> filter, int size, WhereWrapper where, List<String> orderBys);

    default Response<List<T>> selectList(Set<String> excludes, Predicate<T> filter)
    {
        return selectList(excludes, filter, 2000, null, null);
    }

    Response<List<T>> selectList(Predicate<T> filter, int size, WhereWrapper where, List<String> orderBys);

    default Response<List<T>> selectList(Predicate<T> filter)
    {
        return selectList(filter, 2000, null, null);
    }

    Response<T> selectById(List<String> columns, Object id);

    Response<T> selectById(Set<String> excludes, Object id);

    Response<T> selectById(Object id);

    Response<T> selectOne(List<String> columns, WhereWrapper where);

    Response<T> selectOne(List<String> columns, T val);

    Response<T> selectOne(Set<String> excludes, WhereWrapper where);

    Response<T> selectOne(Set<String> excludes, T val);

    Response<T> selectOne(WhereWrapper where);

    Response<T> selectOne(T val);

    /**
     * Predicate-based selectOne takes no order argument; its defaults supply 2000 and a null
     * where.
     */
    Response<T> selectOne(List<String> columns, Predicate<T> filter, int size, WhereWrapper where);

    default Response<T> selectOne(List<String> columns, Predicate<T> filter)
    {
        return selectOne(columns, filter, 2000, null);
    }

    Response<T> selectOne(Set<String> excludes, Predicate<T> filter, int size, WhereWrapper where);

    default Response<T> selectOne(Set<String> excludes, Predicate<T> filter)
    {
        return selectOne(excludes, filter, 2000, null);
    }

    Response<T> selectOne(Predicate<T> filter, int size, WhereWrapper where);

    default Response<T> selectOne(Predicate<T> filter)
    {
        return selectOne(filter, 2000, null);
    }

    /**
     * The same PageInfo<T> type is taken as the page request and returned inside the Response.
     */
    Response<PageInfo<T>> selectPage(PageInfo<T> page, List<String> columns, WhereWrapper where, List<String> orderBys);

    Response<PageInfo<T>> selectPage(PageInfo<T> page, List<String> columns, T val);

    Response<PageInfo<T>> selectPage(PageInfo<T> page, Set<String> excludes, WhereWrapper where, List<String> orderBys);

    Response<PageInfo<T>> selectPage(PageInfo<T> page, Set<String> excludes, T val);

    Response<PageInfo<T>> selectPage(PageInfo<T> page, WhereWrapper where, List<String> orderBys);

    Response<PageInfo<T>> selectPage(PageInfo<T> page, T val);

    /**
     * Filter pages take a BiFunction<T, T, Integer> comparator instead of order column names; the
     * default keeps the comparator and fixes size at 2000 and where at null.
     */
    Response<PageInfo<T>> selectPage(PageInfo<T> page, List<String> columns, Predicate<T> filter, BiFunction<T, T, Integer> comparator, int size, WhereWrapper where);

    default Response<PageInfo<T>> selectPage(PageInfo<T> page, List<String> columns, Predicate<T> filter, BiFunction<T, T, Integer> comparator)
    {
        return selectPage(page, columns, filter, comparator, 2000, null);
    }

    Response<PageInfo<T>> selectPage(PageInfo<T> page, Set<String> excludes, Predicate<T> filter, BiFunction<T, T, Integer> comparator, int size, WhereWrapper where);

    default Response<PageInfo<T>> selectPage(PageInfo<T> page, Set<String> excludes, Predicate<T> filter, BiFunction<T, T, Integer> comparator)
    {
        return selectPage(page, excludes, filter, comparator, 2000, null);
    }

    Response<PageInfo<T>> selectPage(PageInfo<T> page, Predicate<T> filter, BiFunction<T, T, Integer> comparator, int size, WhereWrapper where);

    default Response<PageInfo<T>> selectPage(PageInfo<T> page, Predicate<T> filter, BiFunction<T, T, Integer> comparator)
    {
        return selectPage(page, filter, comparator, 2000, null);
    }

    Response<Integer> selectCount(WhereWrapper where);

    Response<Integer> selectCount(T val);

    /**
     * Here size comes before the column list, while selectList puts columns first; keep that order
     * in mind when adding overloads.
     */
    Response<Integer> selectCount(Predicate<T> filter, int size, List<String> columns, WhereWrapper where);

    default Response<Integer> selectCount(Predicate<T> filter, List<String> columns)
    {
        return selectCount(filter, 2000, columns, null);
    }

    Response<Integer> selectCount(Predicate<T> filter, int size, Set<String> excludes, WhereWrapper where);

    default Response<Integer> selectCount(Predicate<T> filter, Set<String> excludes)
    {
        return selectCount(filter, 2000, excludes, null);
    }

    Response<Integer> selectCount(Predicate<T> filter, int size, WhereWrapper where);

    default Response<Integer> selectCount(Predicate<T> filter)
    {
        return selectCount(filter, 2000, null);
    }
}
