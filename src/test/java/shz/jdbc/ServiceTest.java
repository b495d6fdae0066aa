/*
 * Tests IServiceImpl against shz_user, rebuilt before each test with ann 20, bob 30 and cid 40 at
 * ids 1 to 3, plus per-test tables for other entity shapes. Each service is bound to its entity by
 * a subclass whose type argument names it, either a named class or an anonymous one. Calls return
 * a result with isOk and getData. all() prints the table ordered by id through User.toString, so
 * most assertions compare whole table states as strings.
 */
package shz.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import shz.jdbc.annotation.Column;
import shz.jdbc.annotation.Id;
import shz.jdbc.annotation.Logic;
import shz.jdbc.annotation.Table;
import shz.jdbc.sql.WhereWrapper;

/**
 * Entity writes, deletes, reads, paging and counts through IServiceImpl on MariaDB.
 */
class ServiceTest {
    /**
     * Maps to shz_user; nick is stored in nick_name, and extra, which has no column in the table,
     * is kept out of SQL by exist = false.
     */
    @Table(name = "shz_user")
    public static class User {
        @Id
        Long id;
        String name;
        Integer age;
        @Column(name = "nick_name")
        String nick;
        @Column(exist = false)
        String extra = "not a column";

        public User() {
        }

        User(Long id, String name, Integer age) {
            this.id = id;
            this.name = name;
            this.age = age;
        }

        @Override
        public String toString() {
            // nick is printed only when non-null, so expected strings show it just for rows where
            // it was set.
            return name + ":" + age + (nick == null ? "" : ":" + nick);
        }
    }

    /**
     * The type argument binds the service to User; the constructor only forwards the server.
     */
    static class UserService extends IServiceImpl<User> {
        UserService(JdbcServer server) {
            super(server);
        }
    }

    @Table(name = "shz_note")
    public static class Note {
        Long id;
        String text;
        @Logic
        Integer deleted;
    }

    static class NoteService extends IServiceImpl<Note> {
        NoteService(JdbcServer server) {
            super(server);
        }
    }

    /** Named as the generator names the class of table shz_t_item; no @Table. */
    public static class ShzTItem {
        Long id;
        String name;
    }

    /**
     * Lives in schema shz_jdbc_other, so its service must read the two rows there, not the three
     * of the default shz_user.
     */
    @Table(schem = "shz_jdbc_other", name = "shz_user")
    public static class OtherUser {
        Long id;
        String name;
    }

    static final JdbcServer server = Db.mysql();
    final UserService users = new UserService(server);

    @BeforeEach
    void setUp() {
        // Recreating the table resets auto_increment, so every test starts from ids 1, 2 and 3.
        Db.exec(server, "drop table if exists shz_user",
                "create table shz_user (id bigint auto_increment primary key, name varchar(32), age int, nick_name varchar(32))");
        users.batchInsert(List.of(new User(null, "ann", 20), new User(null, "bob", 30), new User(null, "cid", 40)));
    }

    static String all(UserService users) {
        // The (WhereWrapper) cast picks the where-based overload for null; rows are ordered by id.
        return users.selectList((WhereWrapper) null, List.of("id")).getData().toString();
    }

    @Test
    void insertWritesTheGeneratedIdBack() {
        User dan = new User(null, "dan", 50);
        // insert writes the generated key back into the entity: after ids 1 to 3, dan gets 4.
        assertTrue(users.insert(dan).isOk());
        assertEquals(4L, dan.id);
        assertEquals("dan:50", users.selectById(4L).getData().toString());

        Db.exec(server, "drop table if exists shz_t_item", "create table shz_t_item (id bigint auto_increment primary key, name varchar(32))");
        // The anonymous subclass records ShzTItem as the type argument of its generic superclass.
        // The class has neither @Table nor @Id, yet insert fills item.id and the row is found by
        // it in shz_t_item.
        IServiceImpl<ShzTItem> items = new IServiceImpl<>(server) {};
        ShzTItem item = new ShzTItem();
        item.name = "pen";
        assertTrue(items.insert(item).isOk());
        assertEquals("pen", items.selectById(item.id).getData().name);
    }

    @Test
    void updatesById() {
        User bob = users.selectById(2L).getData();
        bob.age = 31;
        assertTrue(users.updateById(bob).isOk());
        // Null fields are left untouched: ann keeps her name and gets 21, cid keeps age 40 and is
        // renamed cyd.
        users.batchUpdateById(List.of(new User(1L, null, 21), new User(3L, "cyd", null)));
        assertEquals("[ann:21, bob:31, cyd:40]", all(users));
    }

    @Test
    void insertOrUpdateDependsOnTheRowExisting() {
        // Id 1 exists, so only the non-null name is updated and ann keeps age 20.
        users.insertOrUpdate(new User(1L, "ann2", null));
        // No row 9 exists, so eve is inserted with id 9, which moves auto_increment to 10.
        users.insertOrUpdate(new User(9L, "eve", 60));
        // bob2 updates row 2; fay, with no id, is inserted and takes id 10, as selectById below
        // confirms.
        users.batchInsertOrUpdate(List.of(new User(2L, "bob2", null), new User(null, "fay", 70)));
        assertEquals("[ann2:20, bob2:30, cid:40, eve:60, fay:70]", all(users));
        assertEquals("fay", users.selectById(10L).getData().name);
    }

    @Test
    void deletes() {
        assertTrue(users.deleteById(1L).isOk());
        users.batchDeleteById(List.of(2L));
        // cid, at age 40, is the only row left and matches age > 35.
        assertTrue(users.delete(new Db.Where(" `age` > ?", 35)).isOk());
        assertEquals("[]", all(users));
    }

    @Test
    void logicDeleteMarksRowsAndReadsSkipThem() {
        // deleted defaults to 0, so inserted notes start unmarked.
        Db.exec(server, "drop table if exists shz_note",
                "create table shz_note (id bigint auto_increment primary key, text varchar(32), deleted int not null default 0)");
        NoteService notes = new NoteService(server);
        for (String text : List.of("a", "b", "c", "d")) {
            Note note = new Note();
            note.text = text;
            notes.insert(note);
        }
        // These three deletes only mark rows, so ids 1 to 3 stay in the table.
        assertTrue(notes.deleteById(1L).isOk());
        notes.batchDeleteById(List.of(2L));
        assertTrue(notes.delete(new Db.Where(" `text` = ?", "c")).isOk());
        // List, count and selectById all skip marked rows, leaving only d.
        List<Note> left = notes.selectList((WhereWrapper) null, null).getData();
        assertEquals(List.of("d"), left.stream().map(n -> n.text).collect(Collectors.toList()));
        assertEquals(1, notes.selectCount((WhereWrapper) null).getData());
        assertNull(notes.selectById(1L).getData());
        // The raw count bypasses the service and finds the three marked rows still present with
        // deleted = 1.
        assertEquals(3, (int) server.<Integer>apply((ep, executor) -> executor.selectCount(ep, "select count(*) from shz_note where deleted = ?", "1")));
    }

    @Test
    void updateByWhere() {
        User val = new User(null, "x", 99);
        val.nick = "n";
        // A List names the only fields written: ann's age becomes 99 while her name and nick stay.
        assertTrue(users.update(List.of("age"), val, new Db.Where(" `name` = ?", "ann")).isOk());
        // A Set names the fields left out: bob keeps name and age, and only nick becomes n.
        assertTrue(users.update(Set.of("id", "name", "age"), val, new Db.Where(" `id` = ?", 2L)).isOk());
        // Without a field list null fields are skipped, so only age is set, on cid as the sole row
        // between 35 and 45.
        assertTrue(users.update(new User(null, null, 1), new Db.Where(" `age` between ? and ?", 35, 45)).isOk());
        assertEquals("[ann:99, bob:30:n, cid:1]", all(users));
    }

    @Test
    void reads() {
        // Only id and name are read, so age prints as null; age desc puts cid (40) before bob
        // (30).
        assertEquals("[cid:null, bob:null]", users.selectList(List.of("id", "name"), new Db.Where(" `age` >= ?", 30), List.of("age desc")).getData().toString());
        // A Set again works as exclusion: every column but age is read.
        assertEquals("[ann:null, bob:null, cid:null]", users.selectList(Set.of("age"), (WhereWrapper) null, List.of("id")).getData().toString());
        // An entity argument filters on its non-null fields, here age = 30.
        assertEquals("[bob:30]", users.selectList(new User(null, null, 30)).getData().toString());
        assertEquals("[cid:null]", users.selectList(List.of("name"), new User(3L, null, null)).getData().toString());
        assertEquals("cid:null", users.selectById(List.of("name"), 3L).getData().toString());
        assertEquals("ann:20", users.selectOne(new Db.Where(" `name` = ?", "ann")).getData().toString());
        assertEquals(3L, users.selectOne(new User(null, "cid", null)).getData().id);
    }

    @Test
    void predicateReadsAndUpdates() {
        // These overloads take a Java predicate over entities: ages 30 and 40 pass u.age > 25.
        assertEquals("[bob:30, cid:40]", users.selectList(u -> u.age > 25).getData().toString());
        assertEquals("bob", users.selectOne(u -> u.age == 30).getData().name);
        assertEquals(2, users.selectCount(u -> u.age > 25).getData());
        // The lambda both changes the entity and decides whether it is saved: ann 21 and bob 31
        // return true and are written, cid's 41 returns false and the row stays 40.
        users.updateById(u -> {
            u.age++;
            return u.age < 35;
        });
        assertEquals("[ann:21, bob:31, cid:40]", all(users));
    }

    @Test
    void sqlPaging() {
        // Page 2 of size 2 over three rows: total 3, pages 2, and the page holds only the third
        // row by id.
        PageInfo<User> page = users.selectPage(PageInfo.of(2, 2), (WhereWrapper) null, List.of("id")).getData();
        assertEquals(3, page.getTotal());
        assertEquals(2, page.getPages());
        assertEquals("[cid:40]", page.getData().toString());
        // A page past the end yields an empty list.
        assertEquals("[]", users.selectPage(PageInfo.of(3, 2), (WhereWrapper) null, null).getData().getData().toString());
    }

    @Test
    void cursorPagingForwardBackAndLast() {
        // Seven rows now; the predicate drops cid, leaving six.
        users.batchInsert(List.of(new User(null, "d", 50), new User(null, "e", 60), new User(null, "f", 70), new User(null, "g", 80)));
        BiFunction<User, User, Integer> byAge = (a, b) -> a.age.compareTo(b.age);
        PageInfo<User> page = PageInfo.of(1, 2);
        // selectPage fills the PageInfo passed in, so its data is read from page directly; pages
        // run from the largest by byAge down.
        users.selectPage(page, u -> u.age != 40, byAge);
        assertEquals("[g:80, f:70]", page.getData().toString());
        assertEquals(6, page.getTotal());
        // The same PageInfo is reused: forward to 2, back to 1 and a jump to 3 give g f, e d and
        // bob ann.
        page.setPage(2);
        assertEquals("[e:60, d:50]", users.selectPage(page, u -> u.age != 40, byAge).getData().getData().toString());
        page.setPage(1);
        assertEquals("[g:80, f:70]", users.selectPage(page, u -> u.age != 40, byAge).getData().getData().toString());
        page.setPage(3);
        assertEquals("[bob:30, ann:20]", users.selectPage(page, u -> u.age != 40, byAge).getData().getData().toString());
    }

    @Test
    void counts() {
        assertEquals(2, users.selectCount(new Db.Where(" `age` > ?", 25)).getData());
        assertEquals(1, users.selectCount(new User(null, "ann", 20)).getData());

        Db.exec(server, "create database if not exists shz_jdbc_other", "drop table if exists shz_jdbc_other.shz_user",
                "create table shz_jdbc_other.shz_user (id bigint auto_increment primary key, name varchar(32))",
                "insert into shz_jdbc_other.shz_user (name) values ('x'), ('y')");
        // Anonymous subclass bound to OtherUser; the counts of 2 show its schema is used.
        IServiceImpl<OtherUser> others = new IServiceImpl<>(server) {};
        assertEquals(2, others.selectList((WhereWrapper) null, null).getData().size());
        assertEquals(2, others.selectCount((WhereWrapper) null).getData());
    }
}
