/*
 * Runs MySQL-specific JDBC work on top of BaseJdbcExecutor with a MysqlSqlBuilder. Writes first
 * take the connection out of auto-commit and read-only mode, then bind parameters by Java type and
 * run. Any failure goes through catchThrow and is rethrown as PRException, and resources close in
 * finally. The database helpers check names, build one SQL string per name through the builder,
 * and send them all as a single committed batch.
 */
package shz.jdbc.db;

import com.mysql.cj.jdbc.Blob;
import com.mysql.cj.jdbc.Clob;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

import shz.IOHelp;
import shz.R;
import shz.jdbc.BaseJdbcExecutor;
import shz.jdbc.EP;
import shz.p.PRException;
import shz.p.Validator;

/**
 * 类 描 述：mysql 执行器
 */
public class DefaultMysqlJdbcExecutor extends BaseJdbcExecutor {
    /**
     * Both constructors supply a MysqlSqlBuilder, which is what lets the database helpers cast
     * sqlBuilder to that type.
     */
    public DefaultMysqlJdbcExecutor(MysqlSqlBuilder sqlBuilder) {
        super(sqlBuilder);
    }
    
    public DefaultMysqlJdbcExecutor() {
        super(new MysqlSqlBuilder());
    }
    
    @Override
    public final void executeBatch(EP ep, boolean commit, int batchSize, String... sqls) {
        // An empty array falls through. With batchSize 0 or below the empty batch is still handed
        // on; otherwise nothing is executed.
        if (sqls.length == 1) {
            execute(ep, sqls[0]);
            return;
        }
        PreparedStatement pst = null;
        int batch;
        try {
            // With auto-commit off, the statements stay in one open transaction until something
            // commits.
            if (ep.conn().getAutoCommit()) ep.conn().setAutoCommit(false);
            if (ep.conn().isReadOnly()) ep.conn().setReadOnly(false);
            // 占位语句，实际执行的语句通过 addBatch 添加
            pst = ep.conn().prepareStatement(" ");
            setPreparedStatement(pst);
            batch = 0;
            for (String sql : sqls) {
                pst.addBatch(sql);
                // When batchSize is 0 or below, no counting happens and everything runs as one
                // batch at the end. For example, 5 statements with batchSize 2 run after the 2nd
                // and the 4th, and the last one runs after the loop.
                if (batchSize > 0) {
                    batch++;
                    if (batch % batchSize == 0) {
                        executeBatch(ep, commit, pst);
                        batch = 0;
                    }
                }
            }
            // The flush always runs in no-count mode and otherwise only for leftovers. So 4
            // statements with batchSize 2 leave batch at 0 and add no empty run.
            if (batchSize <= 0 || batch > 0) executeBatch(ep, commit, pst);
        } catch (Throwable t) {
            catchThrow(ep);
            throw PRException.of(t);
        } finally {
            close(null, pst, ep);
        }
    }
    
    @Override
    protected final void setPst(PreparedStatement pst, Object[] params) throws SQLException {
        if (R.isEmpty(params)) return;
        Object val;
        for (int i = 1; i <= params.length; i++) {
            val = params[i - 1];
            if (val == null) {
                pst.setNull(i, Types.NULL);
            } else if (val instanceof CharSequence) {
                pst.setString(i, val.toString());
            } else if (val instanceof Integer) {
                pst.setInt(i, (Integer) val);
            } else if (val instanceof Long) {
                pst.setLong(i, (Long) val);
            } else if (val instanceof Byte) {
                pst.setByte(i, (Byte) val);
            } else if (val instanceof Boolean) {
                pst.setBoolean(i, (Boolean) val);
            } else if (val instanceof BigDecimal) {
                pst.setBigDecimal(i, (BigDecimal) val);
            } else if (val instanceof Date) {
                pst.setObject(i, val, val instanceof Timestamp ? Types.TIMESTAMP : Types.DATE);
            } else if (val instanceof Instant) {
                pst.setObject(i, Timestamp.from((Instant) val), Types.TIMESTAMP);
            } else if (val instanceof LocalDateTime) {
                pst.setObject(i, Timestamp.valueOf((LocalDateTime) val), Types.TIMESTAMP);
            } else if (val instanceof ZonedDateTime) {
                pst.setObject(i, Timestamp.from(((ZonedDateTime) val).toInstant()), Types.TIMESTAMP);
            } else if (val instanceof Short) {
                pst.setShort(i, (Short) val);
            } else if (val instanceof Double) {
                pst.setDouble(i, (Double) val);
            } else if (val instanceof Character) {
                pst.setObject(i, val, Types.CHAR);
            } else if (val instanceof BigInteger) {
                pst.setBigDecimal(i, new BigDecimal((BigInteger) val));
            } else if (val instanceof Float) {
                pst.setFloat(i, (Float) val);
            } else if (val instanceof Number) {
                pst.setObject(i, val, Types.NUMERIC);
            } else {
                pst.setObject(i, val);
            }
        }
    }
    
    @Override
    public final <ID> ID insert(EP ep, String sql, Object... params) {
        PreparedStatement pst = null;
        ResultSet rst = null;
        try {
            if (ep.conn().getAutoCommit()) ep.conn().setAutoCommit(false);
            if (ep.conn().isReadOnly()) ep.conn().setReadOnly(false);
            pst = ep.conn().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            setPreparedStatement(pst);
            setPst(pst, params);
            
            ep.setSavepoint();
            pst.executeUpdate();
            rst = pst.getGeneratedKeys();
            return rst.next() ? (ID) rst.getObject(1) : null;
        } catch (Throwable t) {
            catchThrow(ep);
            throw PRException.of(t);
        } finally {
            close(rst, pst, ep);
        }
    }
    
    @Override
    protected final String toColumnName(String name) {
        return super.toColumnName(name, 0);
    }
    
    /**
     * ep must be non-null, and no names means no SQL. Every name is checked for blanks before any
     * statement is built. Each name becomes one createDatabase string, and batchSize 0 sends them
     * as a single committed batch, or through execute when there is just one.
     */
    public final void createDatabases(EP ep, String... databases) {
        Objects.requireNonNull(ep);
        if (databases.length == 0) return;
        Validator.requireNon(Arrays.stream(databases).parallel().anyMatch(R::isBlank));
        executeBatch(ep, true, 0, Arrays.stream(databases).map(((MysqlSqlBuilder) sqlBuilder)::createDatabase).toArray(String[]::new));
    }
    
    /**
     * Same checks and single-batch run as createDatabases, with one dropDatabase string per name.
     */
    public final void dropDatabases(EP ep, String... databases) {
        Objects.requireNonNull(ep);
        if (databases.length == 0) return;
        Validator.requireNon(Arrays.stream(databases).parallel().anyMatch(R::isBlank));
        executeBatch(ep, true, 0, Arrays.stream(databases).map(((MysqlSqlBuilder) sqlBuilder)::dropDatabase).toArray(String[]::new));
    }
    
    /**
     * disk is checked before the empty-list return, so a blank disk is rejected even with no
     * databases. Every name is paired with the same disk.
     */
    public final void backupDatabases(EP ep, String disk, String... databases) {
        Objects.requireNonNull(ep);
        Validator.requireNonBlank(disk);
        if (databases.length == 0) return;
        Validator.requireNon(Arrays.stream(databases).parallel().anyMatch(R::isBlank));
        executeBatch(ep, true, 0, Arrays.stream(databases).map(database -> ((MysqlSqlBuilder) sqlBuilder).backupDatabase(disk, database)).toArray(String[]::new));
    }
    
    /**
     * Same order of checks as backupDatabases, building one restoreDatabase string per name.
     */
    public final void restoreDatabases(EP ep, String disk, String... databases) {
        Objects.requireNonNull(ep);
        Validator.requireNonBlank(disk);
        if (databases.length == 0) return;
        Validator.requireNon(Arrays.stream(databases).parallel().anyMatch(R::isBlank));
        executeBatch(ep, true, 0, Arrays.stream(databases).map(database -> ((MysqlSqlBuilder) sqlBuilder).restoreDatabase(disk, database)).toArray(String[]::new));
    }
    
    @Override
    protected final Object valTrans(Object val) {
        try {
            if (val instanceof Blob) {
                Blob blob = (Blob) val;
                StringWriter sw = new StringWriter();
                IOHelp.read(IOHelp.getBr(blob.getBinaryStream(), StandardCharsets.UTF_8), sw);
                return sw.toString();
            } else if (val instanceof Clob) {
                Clob clob = (Clob) val;
                return clob.getSubString(1, (int) clob.length());
            } else return val;
        } catch (Throwable e) {
            throw PRException.of(e);
        }
    }
}
