/*
 * Runs the Oracle executor and builder on an in-memory H2 database in Oracle mode. The first test
 * drives a service through inserts, an update, upserts and a delete, then checks filtered,
 * ordered, paged and counted reads against the rows that remain. The second test creates a table
 * with a default and comments, reads its metadata, renames it and recreates it through
 * createTable. It then checks that types, nullability, remarks, the key and the default were
 * carried over.
 */
package shz.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import shz.jdbc.annotation.Id;
import shz.jdbc.annotation.Table;
import shz.jdbc.sql.WhereWrapper;

/**
 * The Oracle executor and builder on H2 in Oracle mode, the stand-in for an Oracle server.
 */
class OracleTest {
    @Table(name = "SHZ_USER")
    public static class User {
        @Id
        Long id;
        String userName;
        Integer age;

        public User() {
        }

        User(Long id, String userName, Integer age) {
            this.id = id;
            this.userName = userName;
            this.age = age;
        }

        @Override
        public String toString() {
            return id + ":" + userName + ":" + age;
        }
    }

    static class UserService extends IServiceImpl<User> {
        UserService(JdbcServer server) {
            super(server);
        }
    }

    static final JdbcServer server = Db.oracle("oracle");

    @Test
    void entityWritesReadsPagingAndCount() {
        // The named in-memory database lives for the whole run, so the table is dropped first.
        Db.exec(server, "drop table if exists SHZ_USER",
                "create table SHZ_USER (ID NUMBER(19) primary key, USER_NAME VARCHAR2(32), AGE NUMBER(10))");
        UserService users = new UserService(server);
        assertTrue(users.insert(new User(1L, "ann", 20)).isOk());
        users.batchInsert(List.of(new User(2L, "bob", 30), new User(3L, "cid", 40)));
        // Only the name changes, and the null age stays 30, as selectById expects below.
        assertTrue(users.updateById(new User(2L, "bob2", null)).isOk());
        // Id 3 exists, so only the age changes, to 41, and the name cid is kept; id 4 is new and
        // gets inserted.
        users.insertOrUpdate(new User(3L, null, 41));
        users.insertOrUpdate(new User(4L, "dan", 50));
        assertTrue(users.deleteById(1L).isOk());

        // After the writes the rows are 2 bob2 30, 3 cid 41 and 4 dan 50; ages above 35 ordered by
        // AGE desc give 4 and then 3.
        assertEquals("[4:dan:50, 3:cid:41]", users.selectList(new Db.Where(" \"AGE\" > ?", 35), List.of("AGE desc")).getData().toString());
        assertEquals("2:bob2:30", users.selectById(2L).getData().toString());
        assertEquals("3:cid:41", users.selectOne(new User(null, "cid", null)).getData().toString());

        // Page 2 of size 2 over three rows ordered by ID skips ids 2 and 3 and leaves 4; three
        // rows make two pages.
        PageInfo<User> page = users.selectPage(PageInfo.of(2, 2), (WhereWrapper) null, List.of("ID")).getData();
        assertEquals(3, page.getTotal());
        assertEquals(2, page.getPages());
        assertEquals("[4:dan:50]", page.getData().toString());
        assertEquals(2, users.selectCount(new Db.Where(" \"AGE\" > ?", 35)).getData());
        // Counts by example on the non-null field, the name bob2.
        assertEquals(1, users.selectCount(new User(null, "bob2", null)).getData());
        BigInteger big = BigInteger.TWO.pow(64);
        // The unquoted alias V folds to upper case, which gives the map key, and 2^64 must return
        // intact from NUMBER(30).
        assertEquals("[{V=" + big + "}]", server.apply((ep, executor) -> executor.selectList(ep, Map.class, false, "select cast(? as NUMBER(30)) V from dual", big)).toString());
    }

    @Test
    void tableMetadataAndCopy() {
        Db.exec(server, "drop table if exists SHZ_SRC", "drop table if exists SHZ_COPY",
                "create table SHZ_SRC (ID NUMBER(19) not null primary key, NAME VARCHAR2(20) default 'x', PRICE NUMBER(10,2))",
                "comment on table SHZ_SRC is 'source'", "comment on column SHZ_SRC.NAME is 'the name'");
        server.accept((ep, executor) -> {
            shz.jdbc.model.Table table = executor.getTables(ep, null, "SHZ_SRC").get(0);
            assertEquals("source", table.getRemarks());
            assertEquals("ID", table.getPrimaryKeys().get(0).getColumnName());
            // Renaming the metadata makes createTable emit the same definition, comments included,
            // under the new name.
            table.setTableName("SHZ_COPY");
            executor.createTable(ep, table);
        });
        shz.jdbc.model.Table copy = server.apply((ep, executor) -> executor.getTables(ep, null, "SHZ_COPY")).get(0);
        assertEquals("source", copy.getRemarks());
        // Each column prints name, type, size and nullable. ID is 0 from its not null and the
        // others are 1, NUMBER reads back as NUMERIC, and the remark comes from the copied column
        // comment.
        assertEquals("ID NUMERIC 19 0, NAME CHARACTER VARYING 20 1 the name, PRICE NUMERIC 10 1",
                copy.getColumns().stream().map(c -> c.getColumnName() + " " + c.getTypeName() + " " + c.getColumnSize() + " " + c.getNullable()
                        + (c.getRemarks() == null || c.getRemarks().isEmpty() ? "" : " " + c.getRemarks())).collect(Collectors.joining(", ")));
        assertEquals("ID", copy.getPrimaryKeys().get(0).getColumnName());
        // Only ID is given, so NAME=x shows that the default was copied through COLUMN_DEF.
        Db.exec(server, "insert into SHZ_COPY (ID) values (1)");
        assertEquals("[{NAME=x}]", server.apply((ep, executor) -> executor.selectList(ep, Map.class, false, "select NAME from SHZ_COPY")).toString());
    }
}
