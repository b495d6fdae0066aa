/*
 * Holds one entity object with a column-keyed map cp and parallel fieldNames and columnNames
 * arrays, and answers questions about its id and column values. The constructor picks the id field
 * by index and decides once whether an id is present. Field-name lookups scan the arrays to find a
 * column, and the list builders read cp in a given column order, optionally followed by the id or
 * extra arguments.
 */
package shz.jdbc;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import shz.AccessibleHelp;
import shz.R;
import shz.ToList;

public final class MetaObject
{
    final Object val;
    final Class<?> cls;
    final String[] fieldNames;
    final String[] columnNames;
    final Map<String, Object> cp;
    final int len;
    final Field idField;
    final String idName;
    final boolean existId;

    MetaObject(Object val, Class<?> cls, String[] fieldNames, String[] columnNames, Map<String, Object> cp, int idIndex, List<Field> fields)
    {
        this.val = val;
        this.cls = cls;
        this.fieldNames = fieldNames;
        this.columnNames = columnNames;
        this.cp = cp;
        // fieldNames and columnNames must hold at least len entries in the same order as fields,
        // since the lookups below index them up to len.
        this.len = fields.size();
        this.idField = idIndex < 0 ? null : fields.get(idIndex);
        this.idName = idField == null ? null : columnNames[idIndex];
        if (idField == null) this.existId = false;
        else
        {
            var idVal = cp.get(idName);
            // cp is tried first; only a null there, whether the key is absent or holds null, falls
            // back to reading the field from val.
            if (idVal == null) idVal = AccessibleHelp.getField(idField, val);
            this.existId = R.nonBlank(idVal);
        }
    }

    boolean existId()
    {
        return existId;
    }

    Object getIdVal()
    {
        // Reads only cp, without the constructor's field fallback, while setIdVal writes only the
        // field, so an id set there shows here only if cp holds it too.
        return cp.get(idName);
    }

    void setIdVal(Object id)
    {
        AccessibleHelp.setField(idField, val, id);
    }

    public Object getFieldValByName(String name)
    {
        for (int i = 0; i < len; i++)
            if (fieldNames[i].equals(name))
                return cp.get(columnNames[i]);
        return null;
    }

    public void setFieldValByName(String name, Object value)
    {
        for (int i = 0; i < len; i++)
            if (fieldNames[i].equals(name))
            {
                cp.put(columnNames[i], value);
                return;
            }
    }

    List<String> columns()
    {
        return new ArrayList<>(cp.keySet());
    }

    List<Object> values(List<String> columns)
    {
        return ToList.explicitCollect(columns.stream().map(cp::get), columns.size());
    }

    List<String> columnsNoId()
    {
        var set = cp.keySet();
        if (set.contains(idName))
        {
            // The immutable empty list returned here and below must not be added to, while the
            // copies built otherwise are mutable.
            if (set.size() == 1) return Collections.emptyList();
            var columns = new ArrayList<>(set);
            columns.remove(idName);
            return columns;
        } else
            return set.isEmpty() ? Collections.emptyList() : new ArrayList<>(set);
    }

    List<Object> valuesLastId(List<String> columns)
    {
        var values = ToList.explicitCollect(columns.stream().map(cp::get), columns.size() + 1);
        // The id is appended last: columns [a, b] give [cp(a), cp(b), cp(id)].
        values.add(cp.get(idName));
        return values;
    }

    List<Object> values(List<String> columns, Object[] args)
    {
        if (R.isEmpty(args)) return ToList.explicitCollect(columns.stream().map(cp::get), columns.size());
        var values = ToList.explicitCollect(columns.stream().map(cp::get), columns.size() + args.length);
        values.addAll(Arrays.asList(args));
        return values;
    }
}
