/*
 * Returns the executor matching a connection URL: Oracle when it starts with jdbc:oracle: in any
 * letter case, otherwise MySQL, including for null.
 */
package shz.jdbc.db;

import shz.jdbc.JdbcExecutor;

/**
 * 类 描 述：数据库帮助类, 按url选择默认执行器
 */
public final class DBHelp {
    private DBHelp() {
    }

    public static JdbcExecutor getDefaultJdbcExecutor() {
        return new DefaultMysqlJdbcExecutor();
    }

    public static JdbcExecutor getDefaultJdbcExecutor(String url) {
        return url != null && url.regionMatches(true, 0, "jdbc:oracle:", 0, 12)
                ? new DefaultOracleJdbcExecutor()
                : getDefaultJdbcExecutor();
    }
}
