/*
 * Runs JdbcServer against the database reached through Db, driving work through apply, which
 * returns a value, or accept, which returns none. Both hand the lambda an ep and an executor. Each
 * test first drops and recreates the tables it reads with Db.exec, then shares the static server
 * or builds more servers over the same database. Failures of the work or of SQL reach the caller
 * as PRException, which several tests expect.
 */
package shz.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mysql.cj.jdbc.MysqlDataSource;

import shz.jdbc.annotation.Table;
import shz.jdbc.db.DBHelp;
import shz.jdbc.db.DefaultMysqlJdbcExecutor;
import shz.jdbc.db.DefaultOracleJdbcExecutor;
import shz.p.PRException;

/**
 * Connections and transactions, streaming between servers, match and the MySQL database statements on MariaDB.
 */
class ServerTest {
    @Table(name = "shz_dst")
    public static class Person {
        Long id;
        String name;
        Integer age;

        @Override
        public String toString() {
            // The expected strings in the streaming test are built from this id:name:age form,
            // e.g. 2:b:12.
            return id + ":" + name + ":" + age;
        }
    }

    /**
     * Shared by every test in the class; tests needing another server build one with Db.mysql() or
     * the helper below.
     */
    static final JdbcServer server = Db.mysql();

    /**
     * Builds a server over a driver DataSource instead of a driver class name, so the first test
     * can check that this path also yields a DefaultMysqlJdbcExecutor.
     */
    static JdbcServer dataSourceServer() {
        MysqlDataSource dataSource = new MysqlDataSource();
        dataSource.setUrl(Db.URL);
        dataSource.setUser("root");
        dataSource.setPassword("");
        return JdbcServer.of(dataSource);
    }

    static int count(JdbcServer server, String table) {
        // The (Object[]) cast makes null the whole varargs array, meaning no parameters, instead
        // of a single null parameter.
        return server.apply((ep, executor) -> executor.selectCount(ep, "select count(*) from " + table, (Object[]) null));
    }

    @Test
    void applyCommitsOnCloseAndRollsBackWhenTheWorkThrows() {
        JdbcServer dataSource = dataSourceServer();
        JdbcServer driver = JdbcServer.of("com.mysql.cj.jdbc.Driver", Db.URL, "root", "");
        assertInstanceOf(DefaultMysqlJdbcExecutor.class, dataSource.getExecutor());
        assertInstanceOf(DefaultMysqlJdbcExecutor.class, driver.getExecutor());
        // DBHelp picks the executor from the URL alone: an Oracle thin URL yields the Oracle
        // executor.
        assertInstanceOf(DefaultOracleJdbcExecutor.class, DBHelp.getDefaultJdbcExecutor("jdbc:oracle:thin:@//localhost:1521/x"));
        Db.exec(server, "drop table if exists shz_tx", "create table shz_tx (id int primary key)");
        // id hands out two fresh keys per server, so no insert collides with an earlier row; the
        // three passes use 1/2, 3/4 and 5/6.
        int id = 0;
        for (JdbcServer s : List.of(dataSource, server, driver)) {
            int committed = ++id, failed = ++id;
            s.accept((ep, executor) -> executor.executeUpdate(ep, "insert into shz_tx values (?)", committed));
            // accept rethrows the work's exception as PRException, and the insert made before the
            // throw must not remain.
            assertThrows(PRException.class, () -> s.accept((ep, executor) -> {
                executor.executeUpdate(ep, "insert into shz_tx values (?)", failed);
                throw new IllegalStateException("work failed");
            }));
            // Only committed ids survive, so after passes one to three the count is 1/2+1=1,
            // 3/2+1=2 and 5/2+1=3, read through dataSource whichever server wrote.
            assertEquals(committed / 2 + 1, count(dataSource, "shz_tx"));
        }
        // Nesting apply inside apply on one server, and counting through a third server inside
        // that, must still see all three committed rows.
        assertEquals(Integer.valueOf(3), dataSource.apply((ep, executor) -> dataSource.apply((ep1, executor1) -> count(driver, "shz_tx"))));
        // The next line calls count on oneIdle from inside oneIdle's own work, so a nested call on
        // this server must complete while the outer one is still open.
        JdbcServer oneIdle = JdbcServer.of(new DefaultMysqlJdbcExecutor(), Db.URL, Db.prop(), 2, 1);
        assertEquals(Integer.valueOf(3), oneIdle.apply((ep, executor) -> count(oneIdle, "shz_tx")));
        // After the nested use the server still serves a plain call.
        assertEquals(3, count(oneIdle, "shz_tx"));
    }

    @Test
    void streamingBetweenServers() {
        // A second server object for the same database plays the destination.
        JdbcServer target = Db.mysql();
        // The source holds id 1 twice while shz_dst has id as primary key, so the copy must cope
        // with a duplicate key.
        Db.exec(server, "drop table if exists shz_src", "drop table if exists shz_dst",
                "create table shz_src (id bigint, name varchar(16), age int)",
                "insert into shz_src values (1, 'a', 1), (1, 'a', 1), (2, 'b', 2), (3, 'c', 3)",
                "create table shz_dst (id bigint primary key, name varchar(16), age int)");
        TNP src = TNP.of().tableName("shz_src");
        // The filter keeps ages below 3: both id-1 rows and id 2, not id 3. The destination ends
        // with one row per id, as the read below shows.
        server.<Person>copyTo(target, true, true, Person.class, null, p -> p.age < 3, src);
        List<Person> streamed = new ArrayList<>();
        // Hands the rows of shz_dst, named by Person's @Table, to streamed through addAll.
        target.<Person>consumer(server, true, streamed::addAll, Person.class, 0, null, null, 1, Person.class);
        assertEquals("[1:a:1, 2:b:2]", streamed.toString());

        // Reads every source row, adds 10 to age and writes only age to the destination row of the
        // same id: ids 1 and 2 become 11 and 12, while id 3 has no destination row and is not
        // added.
        server.<Person>updateById(target, true, true, Person.class, null, p -> {
            p.age += 10;
            return true;
        }, List.of("age"), src);
        // Removes the destination rows the predicate selects, here id 1, leaving 2:b:12.
        target.<Person>deleteById(true, Person.class, p -> p.id == 1);
        assertEquals("[2:b:12]", target.apply((ep, executor) -> executor.selectList(ep, Person.class, false, "select * from shz_dst")).toString());
        // A select on a missing table reaches the caller as PRException.
        assertThrows(PRException.class, () -> server.<Person>consumer(target, true, rows -> {}, Person.class, 0, null, null, 1, "select * from shz_missing"));
    }

    @Test
    void matchReportsMatchesAndTheUnmatched(@TempDir File dir) throws Exception {
        // shz_match1 and shz_match2 hold different rows, so each entry can be found in at most one
        // of them; shz_twice holds x in both columns.
        Db.exec(server, "drop table if exists shz_match1", "drop table if exists shz_match2",
                "create table shz_match1 (name varchar(16), city varchar(16))", "insert into shz_match1 values ('bob', 'rome')",
                "create table shz_match2 (name varchar(16), city varchar(16))", "insert into shz_match2 values ('ann', 'paris')",
                "drop table if exists shz_twice", "create table shz_twice (a varchar(16), b varchar(16))", "insert into shz_twice values ('x', 'x')");
        // Of these lines only the first two become entries, people with ann and paris and ghost
        // with nobody; the question line and blank lines add nothing to the result.
        String lines = "; ;people;ann;paris\n  ghost1nobody\nno match here?\n \n";
        File file = new File(dir, "match.txt");
        Files.writeString(file.toPath(), lines);

        List<String> result = Collections.synchronizedList(new ArrayList<>());
        // Matches against an explicit table list; the last argument, the progress consumer used in
        // the next call, is null here.
        server.match(List.of(TNP.of().tableName("shz_match1"), TNP.of().tableName("shz_match2")), JdbcServer.MatchInfo.fromFile(file), result::add, null);
        assertMatched(result);

        result.clear();
        List<String> process = Collections.synchronizedList(new ArrayList<>());
        // Same input read from a stream, with tables found by the pattern shz_match% under a null
        // schema; the result equals the list-based run.
        server.match(null, "shz_match%", 100, JdbcServer.MatchInfo.fromInputStream(new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8))),
                result::add, process::add);
        assertMatched(result);
        assertEquals(3, process.size());

        result.clear();
        // x occurs in shz_twice but y does not, and the whole entry is reported unmatched with
        // both values.
        server.match(List.of(TNP.of().tableName("shz_twice")), List.of(new JdbcServer.MatchInfo("twice", List.of("x", "y"))), result::add, null);
        assertEquals(List.of("\n\n", "未匹配信息:", "[twice],data=x,y"), result);
    }

    /**
     * Expects one match line naming shz_match2 for people, then the unmatched block: a blank
     * separator, a header and the ghost entry with its data.
     */
    static void assertMatched(List<String> result) {
        // The list itself is the failure message, so a wrong size shows what was produced.
        assertEquals(4, result.size(), result.toString());
        assertTrue(result.get(0).startsWith("[people],tableName=shz_match2,columnName="), result.get(0));
        assertEquals(List.of("\n\n", "未匹配信息:", "[ghost],data=nobody"), result.subList(1, 4));
    }

    @Test
    void mysqlDatabases() {
        // The database calls go through a cast to the MySQL executor; both take any number of
        // names.
        server.accept((ep, executor) -> ((DefaultMysqlJdbcExecutor) executor).createDatabases(ep, "shz_db1", "shz_db2"));
        assertEquals(2, databases());
        server.accept((ep, executor) -> ((DefaultMysqlJdbcExecutor) executor).dropDatabases(ep, "shz_db1", "shz_db2"));
        assertEquals(0, databases());

        // Backup and restore fail with PRException on this server; the test checks that the
        // message quotes the statement built for them, with name and path in backticks.
        PRException backup = assertThrows(PRException.class, () -> server.accept((ep, executor) ->
                ((DefaultMysqlJdbcExecutor) executor).backupDatabases(ep, "/tmp/shz.bak", "shz_db1")));
        assertTrue(backup.getMessage().contains("DATABASE IF EXISTS `shz_db1` TO DISK = `/tmp/shz.bak`"), backup.getMessage());
        PRException restore = assertThrows(PRException.class, () -> server.accept((ep, executor) ->
                ((DefaultMysqlJdbcExecutor) executor).restoreDatabases(ep, "/tmp/shz.bak", "shz_db1")));
        assertTrue(restore.getMessage().contains("DATABASE IF EXISTS `shz_db1` FROM DISK = `/tmp/shz.bak`"), restore.getMessage());
    }

    static int databases() {
        // A null class makes selectList return each row as a column-name map; only the number of
        // matching databases is used.
        List<Map<String, Object>> rows = server.apply((ep, executor) -> executor.selectList(ep, null, false, "show databases like 'shz_db%'"));
        return rows.size();
    }
}
