/*
 * Builds Oracle SQL text. Statements and where fragments carry either ? placeholders or inline
 * literals made by toString. Names are wrapped in double quotes so their case is kept, and the
 * class also builds paging, counts and DDL from table metadata. Fragment methods such as eq, like
 * and in return text that starts with a space, and where and having add none of their own, so
 * where(eq("A")) gives ' where "A" = ?'.
 */
package shz.jdbc.db;

import java.sql.DatabaseMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import shz.R;
import shz.ToList;
import shz.jdbc.PageInfo;
import shz.jdbc.TNP;
import shz.jdbc.model.Column;
import shz.jdbc.model.PrimaryKey;
import shz.jdbc.model.Table;
import shz.jdbc.sql.SqlBuilder;

/**
 * 类 描 述：oracle Sql构建器
 */
public class OracleSqlBuilder implements SqlBuilder {
    /**
     * Makes an inline literal. Null returns Java null, which prints as null when concatenated.
     * Numbers stay unquoted and temporal values become TIMESTAMP literals. Anything else is quoted
     * with inner quotes doubled, e.g. O'Brien gives 'O''Brien'.
     */
    @Override
    public String toString(Object val) {
        if (val == null) return null;
        if (val instanceof Number) return val.toString();
        // no boolean type before Oracle 23
        if (val instanceof Boolean) return (Boolean) val ? "1" : "0";
        // Timestamp.toString prints yyyy-mm-dd hh:mm:ss.fffffffff in the JVM default time zone, so
        // an Instant shows as local wall-clock time.
        if (val instanceof Instant) return "TIMESTAMP '" + Timestamp.from((Instant) val).toString() + '\'';
        if (val instanceof LocalDateTime) return "TIMESTAMP '" + Timestamp.valueOf((LocalDateTime) val).toString() + '\'';
        // The value's own zone is dropped: it becomes an instant printed in the default zone, e.g.
        // 12:00 at UTC+2 prints as 10:00 on a UTC JVM.
        if (val instanceof ZonedDateTime) return "TIMESTAMP '" + Timestamp.from(((ZonedDateTime) val).toInstant()).toString() + '\'';
        // only quotes are escaped, backslashes are plain characters in Oracle
        return '\'' + val.toString().replace("'", "''") + '\'';
    }

    /**
     * A blank schema drops the qualifier: schema S and table T give "S"."T", while T alone gives
     * "T".
     */
    @Override
    public final String addQuotes(TNP tnp) {
        return (R.isBlank(tnp.tableSchem) ? "" : "\"" + tnp.tableSchem + "\".")
                + "\"" + tnp.tableName + "\"";
    }

    /**
     * Quotes the first and last words and keeps the text between them, e.g. 'name as n' gives
     * "name" as "n". With a single space both indices coincide, so 'a b' gives "a" "b". A name
     * without spaces is quoted whole.
     */
    @Override
    public final String addQuotes(String column) {
        int fidx = column.indexOf(" ");
        if (fidx == -1) return "\"" + column + "\"";
        int lidx = column.lastIndexOf(" ");
        return "\"" + column.substring(0, fidx) + "\""
                + column.substring(fidx, lidx + 1)
                + "\"" + column.substring(lidx + 1) + "\"";
    }

    /**
     * Columns and placeholders come from one list, so their counts match: [A,B] on T gives insert
     * into "T"("A","B")values(?,?).
     */
    @Override
    public final String insert(TNP tnp, List<String> columns) {
        StringBuilder sb = new StringBuilder("insert into ")
                .append(addQuotes(tnp));
        sb.append(columns.stream().collect(Collectors.joining("\",\"", "(\"", "\")")));
        sb.append("values");
        sb.append(Stream.generate(() -> "?")
                .limit(columns.size())
                .collect(Collectors.joining(",", "(", ")"))
        );
        return sb.toString();
    }

    /**
     * Values pair with columns by position, so both lists need the same size and order.
     */
    @Override
    public final String insert(TNP tnp, List<String> columns, List<Object> values) {
        StringBuilder sb = new StringBuilder("insert into ")
                .append(addQuotes(tnp));
        sb.append(columns.stream().collect(Collectors.joining("\",\"", "(\"", "\")")));
        sb.append("values");
        sb.append(values.stream()
                .map(this::toString)
                .collect(Collectors.joining(",", "(", ")"))
        );
        return sb.toString();
    }

    /**
     * Adds no where, so callers append one to limit the rows; [A,B] gives update "T" set "A" =
     * ?,"B" = ?, with binds in column order.
     */
    @Override
    public final String update(TNP tnp, List<String> columns) {
        StringBuilder sb = new StringBuilder("update ")
                .append(addQuotes(tnp))
                .append(" set ");
        sb.append(columns.stream().collect(Collectors.joining("\" = ?,\"", "\"", "\" = ?")));
        return sb.toString();
    }

    /**
     * Needs a non-empty columns list, because the first pair is written before the loop, and at
     * least as many values as columns.
     */
    @Override
    public final String update(TNP tnp, List<String> columns, List<Object> values) {
        StringBuilder sb = new StringBuilder("update ").append(addQuotes(tnp)).append(" set ");
        int size = columns.size();
        sb.append("\"").append(columns.get(0)).append("\" = ").append(toString(values.get(0)));
        for (int i = 1; i < size; i++) {
            sb.append(",\"").append(columns.get(i)).append("\" = ").append(toString(values.get(i)));
        }
        return sb.toString();
    }

    @Override
    public final String delete(TNP tnp) {
        return "delete from " + addQuotes(tnp);
    }

    /**
     * Null or empty columns select *; otherwise each name is quoted whole, so an alias with a
     * space is not split as addQuotes(String) would split it.
     */
    @Override
    public final String select(TNP tnp, List<String> columns) {
        StringBuilder sb = new StringBuilder("select ");
        if (R.isEmpty(columns)) {
            sb.append("*");
        } else {
            sb.append(columns.stream().collect(Collectors.joining("\",\"", "\"", "\"")));
        }
        sb.append(" from ").append(addQuotes(tnp));
        return sb.toString();
    }

    /**
     * Each Select adds alias.* when it has no columns, or alias."col" per column with aliases
     * split by addQuotes. The first Select is written before the loop so that commas fall only
     * between items. The From supplies the base table and its alias.
     */
    @Override
    public final String select(List<Select> selects, From from) {
        StringBuilder sb = new StringBuilder("select ");
        if (R.isEmpty(selects)) {
            sb.append("*");
        } else {
            Select select = selects.get(0);
            if (R.isEmpty(select.columns)) {
                sb.append(select.alias).append(".*");
            } else {
                sb.append(select.alias).append(".").append(addQuotes(select.columns.get(0)));
                int columnSize = select.columns.size();
                for (int i = 1; i < columnSize; i++) {
                    sb.append(",").append(select.alias).append(".").append(addQuotes(select.columns.get(i)));
                }
            }

            for (int i = 1; i < selects.size(); i++) {
                select = selects.get(i);
                if (R.isEmpty(select.columns)) {
                    sb.append(",").append(select.alias).append(".*");
                } else {
                    for (String column : select.columns) {
                        sb.append(",").append(select.alias).append(".").append(addQuotes(column));
                    }
                }
            }
        }
        sb.append(" from ")
                .append(addQuotes(from.tnp))
                .append(" ")
                .append(from.alias);
        // from.joins must be non-null. Each join writes '<TYPE> join table alias on', using the
        // enum name verbatim, e.g. INNER, then alias."column", the condition as given, and
        // joinAlias."joinColumn".
        for (Join join : from.joins) {
            sb.append(" ")
                    .append(join.joinType.name())
                    .append(" join ")
                    .append(addQuotes(join.joinTnp))
                    .append(" ")
                    .append(join.joinAlias);
            sb.append(" on ")
                    .append(join.alias)
                    .append(".\"")
                    .append(join.column)
                    .append("\" ")
                    .append(join.condition)
                    .append(" ")
                    .append(join.joinAlias)
                    .append(".\"")
                    .append(join.joinColumn)
                    .append("\"")
            ;
        }
        return sb.toString();
    }

    /**
     * No space follows where, because every fragment builder starts its text with a space, and
     * expr must do the same.
     */
    @Override
    public final String where(String expr) {
        return " where" + expr;
    }

    /**
     * Each comparison has two forms: one leaves a ? to bind, the other inlines the value through
     * toString, e.g. eq("AGE", 35) gives ' "AGE" = 35'.
     */
    @Override
    public final String eq(String columnName) {
        return " \"" + columnName + "\" = ?";
    }

    @Override
    public final String eq(String columnName, Object value) {
        return " \"" + columnName + "\" = " + toString(value);
    }

    @Override
    public final String gt(String columnName) {
        return " \"" + columnName + "\" > ?";
    }

    @Override
    public final String gt(String columnName, Object value) {
        return " \"" + columnName + "\" > " + toString(value);
    }

    @Override
    public final String ge(String columnName) {
        return " \"" + columnName + "\" >= ?";
    }

    @Override
    public final String ge(String columnName, Object value) {
        return " \"" + columnName + "\" >= " + toString(value);
    }

    @Override
    public final String lt(String columnName) {
        return " \"" + columnName + "\" < ?";
    }

    @Override
    public final String lt(String columnName, Object value) {
        return " \"" + columnName + "\" < " + toString(value);
    }

    @Override
    public final String le(String columnName) {
        return " \"" + columnName + "\" <= ?";
    }

    @Override
    public final String le(String columnName, Object value) {
        return " \"" + columnName + "\" <= " + toString(value);
    }

    /**
     * The wildcard is joined to the value with ||, so a bound 'an' matches values ending in it,
     * such as 'Jan'. likeRight matches a prefix, like matches anywhere, and % or _ inside the
     * value still act as wildcards.
     */
    @Override
    public final String likeLeft(String columnName) {
        return " \"" + columnName + "\" like '%' || ?";
    }

    @Override
    public final String likeLeft(String columnName, Object value) {
        return " \"" + columnName + "\" like '%' || " + toString(value);
    }

    @Override
    public final String likeRight(String columnName) {
        return " \"" + columnName + "\" like ? || '%'";
    }

    @Override
    public final String likeRight(String columnName, Object value) {
        return " \"" + columnName + "\" like " + toString(value) + " || '%'";
    }

    @Override
    public final String like(String columnName) {
        return " \"" + columnName + "\" like '%' || ? || '%'";
    }

    @Override
    public final String like(String columnName, Object value) {
        return " \"" + columnName + "\" like '%' || " + toString(value) + " || '%'";
    }

    @Override
    public final String between(String columnName) {
        return " \"" + columnName + "\" between ? and ?";
    }

    @Override
    public final String between(String columnName, Object min, Object max) {
        return " \"" + columnName + "\" between " + toString(min) + " and " + toString(max);
    }

    /**
     * Writes n placeholders, e.g. n = 3 gives in (?,?,?), so n should be positive.
     */
    @Override
    public final String in(String columnName, int n) {
        return " \"" + columnName + "\" in " + Stream.generate(() -> "?")
                .limit(n)
                .collect(Collectors.joining(",", "(", ")"))
        ;
    }

    @Override
    public final String in(String columnName, List<Object> values) {
        return " \"" + columnName + "\" in " + values.stream()
                .map(this::toString)
                .collect(Collectors.joining(",", "(", ")"))
        ;
    }

    /**
     * Builds a correlated subquery selecting the quoted column ID, so the table needs a column
     * named exactly ID, and expr must start with a space.
     */
    @Override
    public final String exists(TNP tnp, String expr) {
        // unquoted names are upper case in Oracle
        return " exists(" + select(tnp, Collections.singletonList("ID")) + where(expr) + ")";
    }

    /**
     * Returns empty text for null or empty input, so the result can always be concatenated.
     */
    @Override
    public final String groupBy(List<String> columns) {
        return R.isEmpty(columns) ? ""
                : " group by " + columns.stream().collect(Collectors.joining("\",\"", "\"", "\""));
    }

    @Override
    public final String having(String expr) {
        return " having" + expr;
    }

    @Override
    public final String orderBy(List<String> orderBys) {
        // Oracle has no "order by null"
        if (R.isEmpty(orderBys)) return "";
        // Each entry is a column or alias.column, optionally followed by a direction. Only the
        // column part is quoted, and a bare entry gets asc: 'ID' gives "ID" asc, and 'o.id desc'
        // gives o."id" desc.
        return " order by " + String.join(",", ToList.explicitCollect(
                orderBys.stream().map(s -> {
                    int idx = s.indexOf(" ");
                    if (idx == -1) {
                        int dot = s.indexOf(".");
                        if (dot == -1) {
                            return "\"" + s + "\" asc";
                        } else {
                            return s.substring(0, dot + 1) + "\"" + s.substring(dot + 1) + "\" asc";
                        }
                    } else {
                        int dot = s.indexOf(".");
                        if (dot == -1) {
                            return "\"" + s.substring(0, idx) + "\"" + s.substring(idx);
                        } else {
                            return s.substring(0, dot + 1) + "\"" + s.substring(dot + 1, idx) + "\"" + s.substring(idx);
                        }
                    }
                }),
                orderBys.size()
        ));
    }

    /**
     * getMin() becomes the OFFSET and getSize() the FETCH count; the query needs its own order by
     * for stable pages.
     */
    @Override
    public final String pageSql(String sql, PageInfo<?> pageInfo) {
        // Oracle 12c and later
        return sql + String.format(" OFFSET %d ROWS FETCH NEXT %d ROWS ONLY"
                , pageInfo.getMin()
                , pageInfo.getSize())
        ;
    }

    @Override
    public final String countSql(TNP tnp) {
        return "select count(*) from " + addQuotes(tnp);
    }

    /**
     * The reluctant match replaces the text from select up to the nearest ' from ', so 'select a,
     * b from t where x' gives 'select count(*) from t where x'. The keywords must be all upper or
     * all lower case and set off by spaces.
     */
    @Override
    public final String sqlToCountSql(String sql) {
        return sql.replaceFirst("(SELECT|select) .+? (FROM|from)", "select count(*) from");
    }

    /**
     * Returns the CREATE TABLE followed by SQL_S, then one COMMENT ON statement for the table and
     * one for each column with non-null remarks, so the result can hold several statements.
     */
    @Override
    public String createTable(Table table) {
        // no drop here: before Oracle 23 there is no "DROP TABLE IF EXISTS"
        String tableName = addQuotes(TNP.of().tableSchem(table.getTableSchem()).tableName(table.getTableName()));
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ").append(tableName).append("(");
        for (Column column : table.getColumns()) {
            sb.append("\"").append(column.getColumnName()).append("\"");
            appendColumnType(sb, column);
            appendDefaultValue(sb, column);
            sb.append(",");
        }

        // Key columns are quoted and listed in list order as a table constraint after the column
        // definitions.
        if (R.nonEmpty(table.getPrimaryKeys())) {
            sb.append("PRIMARY KEY ")
                    .append(table.getPrimaryKeys().stream()
                            .map(PrimaryKey::getColumnName)
                            .collect(Collectors.joining("\",\"", "(\"", "\")"))
                    )
                    .append(",")
            ;
        }

        // Every definition and the key clause end in a comma, and the last comma is replaced by
        // the closing parenthesis; this relies on at least one column or key being written.
        sb.replace(sb.length() - 1, sb.length(), ")");
        sb.append(SQL_S);

        if (table.getRemarks() != null) {
            sb.append("COMMENT ON TABLE ").append(tableName)
                    .append(" IS ").append(toString(table.getRemarks()))
                    .append(SQL_S);
        }
        for (Column column : table.getColumns()) {
            if (column.getRemarks() != null) {
                sb.append("COMMENT ON COLUMN ").append(tableName)
                        .append(".\"").append(column.getColumnName()).append("\"")
                        .append(" IS ").append(toString(column.getRemarks()))
                        .append(SQL_S);
            }
        }
        return sb.toString();
    }

    /**
     * Writes a space and then the Oracle type for a java.sql.Types code; codes not listed fall
     * back to the source type name verbatim.
     */
    private void appendColumnType(StringBuilder sb, Column column) {
        sb.append(" ");
        switch (column.getDataType()) {
            case Types.CHAR:
                sb.append("CHAR(").append(column.getColumnSize()).append(")");
                break;
            case Types.NCHAR:
                sb.append("NCHAR(").append(column.getColumnSize()).append(")");
                break;
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
                // Lengths above 4000 switch to a LOB: 255 gives VARCHAR2(255), while 10000 gives
                // CLOB.
                if (column.getColumnSize() > 4000) sb.append("CLOB");
                else sb.append("VARCHAR2(").append(column.getColumnSize()).append(")");
                break;
            case Types.NVARCHAR:
                if (column.getColumnSize() > 4000) sb.append("NCLOB");
                else sb.append("NVARCHAR2(").append(column.getColumnSize()).append(")");
                break;
            // Integer widths are the digit counts of the Java ranges: 127 needs 3, 32767 needs 5,
            // 2147483647 needs 10 and 9223372036854775807 needs 19. NUMBER(1) holds the 0 or 1
            // that toString writes for booleans.
            case Types.BIT:
            case Types.BOOLEAN:
                sb.append("NUMBER(1)");
                break;
            case Types.TINYINT:
                sb.append("NUMBER(3)");
                break;
            case Types.SMALLINT:
                sb.append("NUMBER(5)");
                break;
            case Types.INTEGER:
                sb.append("NUMBER(10)");
                break;
            case Types.BIGINT:
                sb.append("NUMBER(19)");
                break;
            case Types.NUMERIC:
            case Types.DECIMAL:
                // Size 0 means no precision was reported, which gives a plain NUMBER; otherwise
                // precision and scale are used, e.g. 10 and 2 give NUMBER(10,2).
                if (column.getColumnSize() == 0) sb.append("NUMBER");
                else sb.append("NUMBER(").append(column.getColumnSize())
                        .append(",").append(column.getDecimalDigits()).append(")");
                break;
            case Types.FLOAT:
            case Types.REAL:
                sb.append("FLOAT");
                break;
            case Types.DOUBLE:
                sb.append("BINARY_DOUBLE");
                break;
            case Types.DATE:
                sb.append("DATE");
                break;
            case Types.TIME:
            case Types.TIMESTAMP:
                sb.append("TIMESTAMP");
                break;
            case Types.TIME_WITH_TIMEZONE:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                sb.append("TIMESTAMP WITH TIME ZONE");
                break;
            case Types.CLOB:
                sb.append("CLOB");
                break;
            case Types.NCLOB:
            case Types.LONGNVARCHAR:
                sb.append("NCLOB");
                break;
            case Types.BLOB:
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                sb.append("BLOB");
                break;
            default:
                sb.append(column.getTypeName());
                break;
        }
    }

    /**
     * DEFAULT comes before the null constraint, as Oracle column syntax needs. Only columnNoNulls
     * gives NOT NULL, while nullable or unknown give NULL.
     */
    private void appendDefaultValue(StringBuilder sb, Column column) {
        // COLUMN_DEF is the default's SQL expression as written, quotes included
        if (column.getColumnDef() != null) sb.append(" DEFAULT ").append(column.getColumnDef());
        sb.append(column.getNullable() == DatabaseMetaData.columnNoNulls ? " NOT NULL" : " NULL");
    }

    @Override
    public final String dropTable(TNP tnp) {
        return "DROP TABLE " + addQuotes(tnp);
    }
}
