/*
 * Test helpers that open a server on the MySQL URL, which a system property can override, or on a
 * named in-memory H2 database. They also provide a record-based where clause and a loop that runs
 * raw statements one at a time.
 */
package shz.jdbc;

import java.util.Properties;

import shz.jdbc.db.DefaultOracleJdbcExecutor;
import shz.jdbc.sql.WhereWrapper;

/**
 * Test servers: the local MariaDB (system property shz.jdbc.url) and H2 in Oracle mode.
 */
public final class Db {
    public static final String URL = System.getProperty("shz.jdbc.url", "jdbc:mysql://localhost:3306/test");

    /**
     * Carries a SQL fragment and its bind values; the fragment starts with a space because where()
     * appends it directly.
     */
    public record Where(String sql, Object... values) implements WhereWrapper {}

    public static Properties prop() {
        Properties prop = new Properties();
        prop.setProperty("user", "root");
        prop.setProperty("password", "");
        return prop;
    }

    public static JdbcServer mysql() {
        return JdbcServer.of(URL, prop());
    }

    public static JdbcServer oracle(String name) {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
        // so tables persist between calls; the name keeps test databases apart.
        return JdbcServer.of(new DefaultOracleJdbcExecutor(), "jdbc:h2:mem:" + name + ";MODE=Oracle;DB_CLOSE_DELAY=-1", new Properties());
    }

    public static void exec(JdbcServer server, String... sqls) {
        for (String sql : sqls) server.accept((ep, executor) -> executor.execute(ep, sql));
    }
}
