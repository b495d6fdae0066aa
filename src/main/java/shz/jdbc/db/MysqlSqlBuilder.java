/*
 * Turns table descriptions, column lists and values into MySQL statement text, quoting identifiers
 * with backticks. Methods that take only column names emit ? placeholders for a prepared
 * statement. Their overloads that also take values put each value into the text through toString,
 * so escaping and date formatting are done in one place. Clause builders such as where, eq,
 * groupBy and orderBy return fragments with a leading space, to be appended after a statement from
 * select, update or delete. createTable calls appendColumnType, appendCharacter and
 * appendDefaultValue for each column to build its definition.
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
 * Keeps no fields, so every result depends only on the arguments of that call.
 */
public class MysqlSqlBuilder implements SqlBuilder {
    @Override
    public String toString(Object val) {
        // A null value gives back null; when a caller concatenates that result, Java writes the
        // text null, which MySQL reads as the NULL literal.
        if (val == null) return null;
        // Booleans and numbers go in unquoted; a Boolean becomes true or false, which MySQL
        // accepts as keywords.
        if (val instanceof Boolean || val instanceof Number) return val.toString();
        // Date-time values become quoted JDBC timestamp text in the form 'yyyy-mm-dd hh:mm:ss.f';
        // Timestamp prints the instant in the JVM default time zone.
        if (val instanceof Instant) return '\'' + Timestamp.from((Instant) val).toString() + '\'';
        if (val instanceof LocalDateTime) return '\'' + Timestamp.valueOf((LocalDateTime) val).toString() + '\'';
        // The zone of a ZonedDateTime is not kept: the value is turned into an instant and then
        // printed in the JVM default zone, as for Instant above.
        if (val instanceof ZonedDateTime) return '\'' + Timestamp.from(((ZonedDateTime) val).toInstant()).toString() + '\'';
        // escape backslashes and quotes so the value stays a single string literal
        return '\'' + val.toString().replace("\\", "\\\\").replace("'", "''") + '\'';
    }

    @Override
    public final String addQuotes(TNP tnp){
        // When R.isBlank accepts tableSchem, the prefix is left off and the result is just
        // `table`; otherwise it is `schema`.`table`.
        return (R.isBlank(tnp.tableSchem) ? "" : "`" + tnp.tableSchem + "`." )
                + "`" + tnp.tableName + "`";
    }

    @Override
    public final String addQuotes(String column) {
        // A column containing spaces is read as a name followed by an alias. The text before the
        // first space and the text after the last space are each quoted, and the middle is kept as
        // is. So "a as b" becomes `a` as `b`, and with one space, "a b", fidx equals lidx and the
        // result is `a` `b`.
        int fidx = column.indexOf(" ");
        if(fidx == -1) return "`" + column + "`";
        int lidx = column.lastIndexOf(" ");
        return "`" + column.substring(0, fidx) + "`"
                + column.substring(fidx, lidx + 1)
                + "`" + column.substring(lidx + 1) + "`";
    }

    @Override
    public final String insert(TNP tnp, List<String> columns) {
        StringBuilder sb = new StringBuilder("insert into ")
                .append(addQuotes(tnp));
        // The joiner closes and reopens backticks between names, so [id, name] becomes
        // (`id`,`name`); values follows directly after the closing parenthesis.
        sb.append(columns.stream().collect(Collectors.joining("`,`", "(`", "`)")));
        sb.append("values");
        // One ? is written per column, so the placeholder count matches the column list; callers
        // bind the values in column order.
        sb.append(Stream.generate(() -> "?")
                .limit(columns.size())
                .collect(Collectors.joining(",", "(", ")"))
        );
        return sb.toString();
    }

    @Override
    public final String insert(TNP tnp, List<String> columns, List<Object> values) {
        StringBuilder sb = new StringBuilder("insert into ")
                .append(addQuotes(tnp));
        sb.append(columns.stream().collect(Collectors.joining("`,`", "(`", "`)")));
        sb.append("values");
        // Values are rendered in list order and matched to columns by position alone, so the
        // caller keeps both lists the same size.
        sb.append(values.stream()
                .map(this::toString)
                .collect(Collectors.joining(",", "(", ")"))
        );
        return sb.toString();
    }

    @Override
    public final String update(TNP tnp, List<String> columns) {
        StringBuilder sb = new StringBuilder("update ")
                .append(addQuotes(tnp))
                .append(" set ");
        // For [a, b] this produces `a` = ?,`b` = ?; no condition is added, so a caller appends
        // where(...) to limit the rows.
        sb.append(columns.stream().collect(Collectors.joining("` = ?,`", "`", "` = ?")));
        return sb.toString();
    }

    @Override
    public final String update(TNP tnp, List<String> columns, List<Object> values) {
        StringBuilder sb = new StringBuilder("update ").append(addQuotes(tnp)).append(" set ");
        int size = columns.size();
        // The first pair is written before the loop so that commas fall only between pairs; this
        // needs at least one column, and values is read at the same index as columns.
        sb.append("`").append(columns.get(0)).append("` = ").append(toString(values.get(0)));
        for (int i = 1; i < size; i++) {
            sb.append(",`").append(columns.get(i)).append("` = ").append(toString(values.get(i)));
        }
        return sb.toString();
    }

    @Override
    public final String delete(TNP tnp) {
        // The text has no condition, so it removes every row unless a where fragment is appended.
        return "delete from " + addQuotes(tnp);
    }

    @Override
    public final String select(TNP tnp, List<String> columns) {
        StringBuilder sb = new StringBuilder("select ");
        // With no column list the query selects *; otherwise the names are wrapped as in insert,
        // for example `id`,`name`.
        if(R.isEmpty(columns)) {
            sb.append("*");
        } else {
            sb.append(columns.stream().collect(Collectors.joining("`,`", "`", "`")));
        }
        sb.append(" from ").append(addQuotes(tnp));
        return sb.toString();
    }

    @Override
    public final String select(List<Select> selects, From from) {
        StringBuilder sb = new StringBuilder("select ");
        if(R.isEmpty(selects)) {
            sb.append("*");
        } else {
            // The first Select is written without a leading comma, and every later column or
            // alias.* gets one, so the list has commas only between items.
            Select select = selects.get(0);
            if (R.isEmpty(select.columns)) {
                sb.append(select.alias).append(".*");
            } else {
                // Columns pass through addQuotes, so an entry such as "name n" becomes
                // alias.`name` `n`.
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
        // joinType.name() supplies the word before join exactly as the enum constant is named. The
        // condition text then sits unchanged between alias.`column` and joinAlias.`joinColumn`.
        for (Join join : from.joins) {
            sb.append(" ")
                    .append(join.joinType.name())
                    .append(" join ")
                    .append(addQuotes(join.joinTnp))
                    .append(" ")
                    .append(join.joinAlias);
            sb.append(" on ")
                    .append(join.alias)
                    .append(".`")
                    .append(join.column)
                    .append("` ")
                    .append(join.condition)
                    .append(" ")
                    .append(join.joinAlias)
                    .append(".`")
                    .append(join.joinColumn)
                    .append("`")
            ;
        }
        return sb.toString();
    }

    @Override
    public final String where(String expr) {
        // No space is added after where, so expr must begin with one; the predicate builders below
        // supply it, since each returns text that starts with a space.
        return " where" + expr;
    }

    @Override
    public final String eq(String columnName) {
        // Each comparison comes in two forms: the one-argument form emits ? to bind later, and the
        // two-argument form puts the value in through toString. For example, eq("age", 3) gives "
        // `age` = 3".
        return " `" + columnName + "` = ?";
    }

    @Override
    public final String eq(String columnName, Object value) {
        return " `" + columnName + "` = " + toString(value);
    }

    @Override
    public final String gt(String columnName) {
        return " `" + columnName + "` > ?";
    }

    @Override
    public final String gt(String columnName, Object value) {
        return " `" + columnName + "` > " + toString(value);
    }

    @Override
    public final String ge(String columnName) {
        return " `" + columnName + "` >= ?";
    }

    @Override
    public final String ge(String columnName, Object value) {
        return " `" + columnName + "` >= " + toString(value);
    }

    @Override
    public final String lt(String columnName) {
        return " `" + columnName + "` < ?";
    }

    @Override
    public final String lt(String columnName, Object value) {
        return " `" + columnName + "` < " + toString(value);
    }

    @Override
    public final String le(String columnName) {
        return " `" + columnName + "` <= ?";
    }

    @Override
    public final String le(String columnName, Object value) {
        return " `" + columnName + "` <= " + toString(value);
    }

    @Override
    public final String likeLeft(String columnName) {
        // concat adds the % wildcard in SQL, so the bound value is used as is. likeLeft matches
        // values ending with it, likeRight matches values starting with it, and like matches
        // values containing it.
        return " `" + columnName + "` like concat('%', ?)";
    }

    @Override
    public final String likeLeft(String columnName, Object value) {
        return " `" + columnName + "` like concat('%', " + toString(value) + ")";
    }

    @Override
    public final String likeRight(String columnName) {
        return " `" + columnName + "` like concat(?, '%')";
    }

    @Override
    public final String likeRight(String columnName, Object value) {
        return " `" + columnName + "` like concat(" + toString(value) + ", '%')";
    }

    @Override
    public final String like(String columnName) {
        return " `" + columnName + "` like concat('%', ?, '%')";
    }

    @Override
    public final String like(String columnName, Object value) {
        return " `" + columnName + "` like concat('%', " + toString(value) + ", '%')";
    }

    @Override
    public final String between(String columnName) {
        // Two placeholders, bound min then max; MySQL's between includes both ends.
        return " `" + columnName + "` between ? and ?";
    }

    @Override
    public final String between(String columnName, Object min, Object max) {
        return " `" + columnName + "` between " + toString(min) + " and " + toString(max);
    }

    @Override
    public final String in(String columnName, int n) {
        // Writes n placeholders in parentheses, for example n = 3 gives in (?,?,?); with n = 0 the
        // list is empty, in ().
        return " `" + columnName + "` in " + Stream.generate(() -> "?")
                .limit(n)
                .collect(Collectors.joining(",", "(", ")"))
        ;
    }

    @Override
    public final String in(String columnName, List<Object> values) {
        // Each value passes through toString, so strings are quoted and escaped and numbers stay
        // bare; for example [1, "a"] gives in (1,'a').
        return " `" + columnName + "` in " + values.stream()
                .map(this::toString)
                .collect(Collectors.joining(",", "(", ")"))
        ;
    }

    @Override
    public final String exists(TNP tnp, String expr) {
        // Builds select `id` from the table plus the where fragment as the subquery. exists only
        // tests for rows, but the table still needs an id column for MySQL to accept the query.
        return " exists(" + select(tnp, Collections.singletonList("id")) + where(expr) + ")";
    }

    @Override
    public final String groupBy(List<String> columns) {
        // Returns empty text when there are no columns, so the result can be appended without a
        // check.
        return R.isEmpty(columns) ? ""
                : " group by " + columns.stream().collect(Collectors.joining("`,`", "`", "`"));
    }

    @Override
    public final String having(String expr) {
        // As with where, expr must supply its own leading space.
        return " having" + expr;
    }

    @Override
    public final String orderBy(List<String> orderBys) {
        // With no orderings it emits order by null, so every call adds an order by clause.
        if (R.isEmpty(orderBys)) return " order by null";
        return " order by " + String.join(",", ToList.explicitCollect(
                orderBys.stream().map(s -> {
                    // Each entry is split at its first space and first dot. The part after the
                    // dot, up to the space, is put in backticks; any prefix up to the dot is kept
                    // bare; asc is added when no direction follows. So "name" gives `name` asc,
                    // "u.name" gives u.`name` asc, and "u.name desc" gives u.`name` desc.
                    int idx = s.indexOf(" ");
                    if(idx == -1) {
                        int dot = s.indexOf(".");
                        if(dot == -1) {
                            return "`" + s + "` asc";
                        } else {
                            return s.substring(0, dot + 1) + "`" + s.substring(dot + 1) + "` asc";
                        }
                    } else {
                        int dot = s.indexOf(".");
                        if (dot == -1) {
                            return "`" + s.substring(0, idx) + "`" + s.substring(idx);
                        } else {
                            return s.substring(0, dot + 1) + "`" + s.substring(dot + 1, idx) + "`" + s.substring(idx);
                        }
                    }
                }),
                orderBys.size()
        ));
    }

    @Override
    public final String pageSql(String sql, PageInfo<?> pageInfo) {
        // Uses MySQL's offset-first form, limit offset, count, with getMin in the offset place;
        // for example min 20 and size 10 give limit 20, 10, which is rows 21 to 30.
        return sql + String.format(" limit %d, %d"
                , pageInfo.getMin()
                , pageInfo.getSize())
        ;
    }

    @Override
    public final String countSql(TNP tnp) {
        return "select count(*) from " + addQuotes(tnp);
    }

    @Override
    public final String sqlToCountSql(String sql) {
        // Replaces the first select ... from span with select count(*) from. The lazy .+? stops at
        // the first from with spaces on both sides, so "select a, b from t where x" becomes
        // "select count(*) from t where x". Only all-upper or all-lower keywords match; otherwise
        // the text comes back unchanged.
        return sql.replaceFirst("(SELECT|select) .+? (FROM|from)", "select count(*) from");
    }

    @Override
    public String createTable(Table table) {
        // statements are separated by ";;;;;"
        StringBuilder sb = new StringBuilder();
        // The table is dropped first, so the script recreates it empty; only getTableName is used
        // here, with no schema prefix.
        sb.append("DROP TABLE IF EXISTS `").append(table.getTableName()).append("`").append(SQL_S);
        sb.append("CREATE TABLE IF NOT EXISTS `").append(table.getTableName()).append("`(");
        // Each column becomes `name` type, then the charset, NULL or NOT NULL, DEFAULT and COMMENT
        // parts where present, then a comma. The order of the three helper calls fixes the order
        // of these parts in the output.
        for(Column column : table.getColumns()){
            sb.append("`").append(column.getColumnName()).append("`");
            appendColumnType(sb, column);
            appendCharacter(sb, column);
            appendDefaultValue(sb, column);

            if(column.getRemarks() != null){
                // Remarks pass through toString, so quotes inside the comment are doubled.
                sb.append(" COMMENT ").append(toString(column.getRemarks()));
            }
            sb.append(",");
        }

        // The key columns are joined as in insert, for example PRIMARY KEY (`id`,`tenant_id`), and
        // this clause also ends with a comma.
        if (R.nonEmpty(table.getPrimaryKeys())) {
            sb.append("PRIMARY KEY ")
                    .append(table.getPrimaryKeys().stream()
                            .map(PrimaryKey::getColumnName)
                            .collect(Collectors.joining("`,`", "(`", "`)"))
                    )
                    .append(",")
            ;
        }

        // Each column and the key clause leave a trailing comma; this replaces the last one with
        // the closing parenthesis.
        sb.replace(sb.length() - 1, sb.length(),")");
        // The table options are fixed; a table with no remark gets COMMENT = ''.
        sb.append("ENGINE = InnoDB ")
                .append("CHARACTER SET = utf8mb4 COLLATE = utf8mb4_general_ci ")
                .append("COMMENT = ").append(toString(table.getRemarks() == null ? "" : table.getRemarks())).append(" ")
                .append("ROW_FORMAT = COMPACT")
        ;

        sb.append(SQL_S);
        return sb.toString();
    }

    private void appendColumnType(StringBuilder sb, Column column) {
        sb.append(" ");
        // Character and binary types are written as typeName(columnSize); for example VARCHAR with
        // size 64 gives VARCHAR(64).
        switch (column.getDataType()) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.BIT:
            case Types.BOOLEAN:
            case Types.LONGVARBINARY:
            case Types.VARBINARY:
            case Types.BINARY:
            case Types.LONGNVARCHAR:
            case Types.NVARCHAR:
            case Types.NCHAR:
                sb.append(column.getTypeName()).append("(").append(column.getColumnSize()).append(")");
                break;
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
                // An integer type name with a modifier, such as "INT UNSIGNED", is written whole
                // with no width; a one-word name gets typeName(columnSize).
                String[] split = column.getTypeName().split("\\s+");
                if (split.length == 1) {
                    sb.append(split[0]).append("(").append(column.getColumnSize()).append(")");
                } else {
                    sb.append(column.getTypeName());
                }
                break;
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                // Writes the first word with (size,digits) and then adds back any second word, so
                // "DECIMAL UNSIGNED" with size 10 and 2 digits gives DECIMAL(10,2) UNSIGNED.
                split = column.getTypeName().split("\\s+");
                sb.append(split[0]).append("(")
                        .append(column.getColumnSize())
                        .append(",").append(column.getDecimalDigits()).append(")");
                if (split.length == 2) {
                    sb.append(" ").append(split[1]);
                }
                break;
            default:
                // All other types, such as dates, are written by type name alone.
                sb.append(column.getTypeName());
                break;
        }
    }

    private void appendCharacter(StringBuilder sb, Column column) {
        // Only character, large-object and XML types get a column charset; all other types get
        // none.
        switch (column.getDataType()) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.BLOB:
            case Types.SQLXML:
                sb.append(" CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci");
                break;
            default:
                break;
        }
    }

    private void appendDefaultValue(StringBuilder sb, Column column) {
        // Any nullability other than columnNoNulls, including columnNullableUnknown, is written as
        // NULL.
        sb.append(column.getNullable() == DatabaseMetaData.columnNoNulls ? " NOT NULL" : " NULL");
        if (column.getColumnDef() == null) {
            // A NOT NULL column with no default gets no DEFAULT clause; any other column without
            // one gets DEFAULT NULL.
            if (column.getNullable() == DatabaseMetaData.columnNoNulls) return;
            sb.append(" DEFAULT NULL");
        } else {
            sb.append(" DEFAULT ");
            switch (column.getDataType()) {
                case Types.CHAR:
                case Types.VARCHAR:
                case Types.LONGVARCHAR:
                case Types.NCHAR:
                case Types.NVARCHAR:
                case Types.LONGNVARCHAR:
                    // Text defaults are quoted and escaped, so abc becomes 'abc'.
                    sb.append(toString(column.getColumnDef()));
                    break;
                case Types.BIT:
                case Types.TINYINT:
                case Types.SMALLINT:
                case Types.INTEGER:
                case Types.BIGINT:
                case Types.NUMERIC:
                case Types.DECIMAL:
                case Types.FLOAT:
                case Types.REAL:
                case Types.DOUBLE:
                case Types.BOOLEAN:
                case Types.BINARY:
                case Types.VARBINARY:
                case Types.LONGVARBINARY:
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                case Types.TIME_WITH_TIMEZONE:
                case Types.TIMESTAMP_WITH_TIMEZONE:
                case Types.ROWID:
                case Types.OTHER:
                case Types.DISTINCT:
                case Types.STRUCT:
                case Types.ARRAY:
                case Types.REF:
                case Types.REF_CURSOR:
                case Types.DATALINK:
                case Types.JAVA_OBJECT:
                case Types.NULL:
                    // These defaults are written exactly as getColumnDef returns them, so numbers
                    // and expressions such as CURRENT_TIMESTAMP stay unquoted.
                    sb.append(column.getColumnDef());
                    break;
                default:
                    // Any type not listed above has its default quoted.
                    sb.append(toString(column.getColumnDef()));
            }
        }
    }

    @Override
    public final String dropTable(TNP tnp) {
        // Unlike createTable, this includes the schema, through addQuotes(TNP).
        return "DROP TABLE IF EXISTS " + addQuotes(tnp);
    }

    public final String createDatabase(String database){
        // The database gets the same charset and collation that createTable gives its tables.
        return "CREATE DATABASE IF NOT EXISTS `" + database + "` DEFAULT CHARSET utf8mb4 COLLATE utf8mb4_general_ci";
    }

    public final String dropDatabase(String database){
        return "DROP DATABASE IF EXISTS `" + database + "`";
    }

    public final String backupDatabase(String disk, String database){
        // The database name and the disk value are both wrapped in backticks and inserted as
        // given.
        return "BACKUP DATABASE IF EXISTS `" + database + "` TO DISK = `" + disk + "` WITH FORMAT";
    }

    public final String restoreDatabase(String disk, String database){
        return "RESTORE DATABASE IF EXISTS `" + database + "` FROM DISK = `" + disk + "`";
    }
}
