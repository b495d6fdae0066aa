/*
 * Checks the SQL text the MySQL and Oracle builders produce for conditions, ordering, paging,
 * counts and database statements, without a database. The MySQL builder quotes names in backticks,
 * the Oracle one in double quotes. Methods given a value inline it as a literal, those without one
 * leave a ? placeholder.
 */
package shz.jdbc.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import shz.jdbc.PageInfo;
import shz.jdbc.TNP;

class SqlBuilderTest {
    final MysqlSqlBuilder mysql = new MysqlSqlBuilder();
    final OracleSqlBuilder oracle = new OracleSqlBuilder();

    @Test
    void conditions() {
        assertEquals(" `a` = ?", mysql.eq("a"));
        // A string is inlined in single quotes with its inner quote doubled: x'y becomes 'x''y'.
        assertEquals(" `a` > 'x''y'", mysql.gt("a", "x'y"));
        assertEquals(" `a` >= 1 and `b` <= ?", mysql.ge("a", 1) + " and" + mysql.le("b"));
        assertEquals(" `a` like concat('%', ?, '%')", mysql.like("a"));
        assertEquals(" `a` like concat(?, '%')", mysql.likeRight("a"));
        assertEquals(" `a` between ? and ?", mysql.between("a"));
        // The count gives the number of placeholders: 3 yields ?,?,?.
        assertEquals(" `a` in (?,?,?)", mysql.in("a", 3));
        assertEquals(" where `a` < 2", mysql.where(mysql.lt("a", 2)));

        assertEquals(" \"A\" = ?", oracle.eq("A"));
        assertEquals(" \"A\" like '%' || ? || '%'", oracle.like("A"));
        assertEquals(" \"A\" like '%' || 'x'", oracle.likeLeft("A", "x"));
        assertEquals(" \"A\" between 1 and 2", oracle.between("A", 1, 2));
        // Given a list, in inlines each value, numbers bare and strings quoted.
        assertEquals(" \"A\" in (1,'b')", oracle.in("A", List.of(1, "b")));
    }

    @Test
    void orderBy() {
        // MySQL turns null into order by null, while Oracle gives an empty string for an empty
        // list.
        assertEquals(" order by null", mysql.orderBy(null));
        // Each entry splits into name and direction; the name is quoted after any prefix such as
        // u., and a missing direction becomes asc.
        assertEquals(" order by `name` desc,u.`id` asc", mysql.orderBy(List.of("name desc", "u.id")));
        assertEquals("", oracle.orderBy(List.of()));
        assertEquals(" order by \"NAME\" desc,u.\"ID\" asc", oracle.orderBy(List.of("NAME desc", "u.ID")));
    }

    @Test
    void pagingAndCount() {
        PageInfo<Object> page = PageInfo.of(3, 10);
        page.setTotal(25);
        // Page 3 of size 10 with 25 rows: the offset is (3 - 1) * 10 = 20 in both dialects.
        page.reset();
        assertEquals("select * from `t` limit 20, 10", mysql.pageSql("select * from `t`", page));
        assertEquals("select * from \"T\" OFFSET 20 ROWS FETCH NEXT 10 ROWS ONLY", oracle.pageSql("select * from \"T\"", page));
        assertEquals("select count(*) from `t`", mysql.countSql(TNP.of().tableName("t")));
        TNP st = TNP.of().tableSchem("s").tableName("t");
        assertEquals("update `s`.`t` set `a` = 1", mysql.update(st, List.of("a"), List.of(1)));
        assertEquals("DROP TABLE IF EXISTS `s`.`t`", mysql.dropTable(st));
        assertEquals("select count(*) from \"S\".\"T\"", oracle.countSql(TNP.of().tableSchem("S").tableName("T")));
        // The select list becomes count(*) while the from and where parts are kept.
        assertEquals("select count(*) from `t` where `a` = ?", mysql.sqlToCountSql("select `a`,`b` from `t` where `a` = ?"));
        assertEquals("select count(*) from \"T\"", oracle.sqlToCountSql("select * from \"T\""));
    }

    @Test
    void backupAndRestoreNameDatabaseAndDisk() {
        assertEquals("BACKUP DATABASE IF EXISTS `db1` TO DISK = `/tmp/b` WITH FORMAT", mysql.backupDatabase("/tmp/b", "db1"));
        assertEquals("RESTORE DATABASE IF EXISTS `db1` FROM DISK = `/tmp/b`", mysql.restoreDatabase("/tmp/b", "db1"));
    }
}
