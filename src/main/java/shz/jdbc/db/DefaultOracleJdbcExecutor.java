/*
 * Runs Oracle-specific JDBC work on top of BaseJdbcExecutor with an OracleSqlBuilder. Batching
 * uses a plain Statement and a private helper that runs each group, optionally commits it, and
 * clears it. Parameter binding follows the same type rules as the MySQL executor, and valTrans
 * turns oracle.sql BLOB and CLOB values into strings.
 */
package shz.jdbc.db;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.Date;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

import shz.IOHelp;
import shz.R;
import shz.jdbc.BaseJdbcExecutor;
import shz.jdbc.EP;
import shz.p.PRException;

/**
 * 类 描 述：oracle 执行器
 */
public class DefaultOracleJdbcExecutor extends BaseJdbcExecutor {
    public DefaultOracleJdbcExecutor(OracleSqlBuilder sqlBuilder) {
        super(sqlBuilder);
    }
    
    public DefaultOracleJdbcExecutor() {
        super(new OracleSqlBuilder());
    }
    
    @Override
    public final void executeBatch(EP ep, boolean commit, int batchSize, String... sqls) {
        // One statement goes through execute instead. The grouping below matches the MySQL
        // executor, with batchSize 0 or below meaning one batch at the end.
        if (sqls.length == 1) {
            execute(ep, sqls[0]);
            return;
        }
        Statement st = null;
        int batch;
        try {
            if (ep.conn().getAutoCommit()) ep.conn().setAutoCommit(false);
            if (ep.conn().isReadOnly()) ep.conn().setReadOnly(false);
            // A plain Statement fits because each batched string is complete SQL with no
            // parameters.
            st = ep.conn().createStatement();
            batch = 0;
            for (String sql : sqls) {
                st.addBatch(sql);
                if (batchSize > 0) {
                    batch++;
                    if (batch % batchSize == 0) {
                        executeBatch(ep, commit, st);
                        batch = 0;
                    }
                }
            }
            // The last group runs here; an exact multiple of batchSize leaves batch at 0 and skips
            // an empty run.
            if (batchSize <= 0 || batch > 0) executeBatch(ep, commit, st);
        } catch (Throwable t) {
            catchThrow(ep);
            throw PRException.of(t);
        } finally {
            // The statement is closed here because close receives null for it. A failure while
            // closing is ignored, so it cannot replace an exception already in flight.
            if (st != null)
                try {
                    st.close();
                } catch (SQLException ignored) {}
            close(null, null, ep);
        }
    }
    
    /**
     * Runs one group. With commit, the group is bracketed by a savepoint, committed, and then the
     * savepoint is released. Without commit, it runs inside the open transaction for the caller to
     * finish. Either way, clearBatch empties the statement so the next group does not resend
     * earlier SQL.
     */
    private void executeBatch(EP ep, boolean commit, Statement st) {
        try {
            if (commit) {
                ep.setSavepoint();
                st.executeBatch();
                ep.conn().commit();
                st.clearBatch();
                ep.releaseSavepoint();
            } else {
                st.executeBatch();
                st.clearBatch();
            }
        } catch (SQLException e) {
            catchThrow(ep);
            throw PRException.of(e);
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
        try {
            if (ep.conn().getAutoCommit()) ep.conn().setAutoCommit(false);
            if (ep.conn().isReadOnly()) ep.conn().setReadOnly(false);
            pst = ep.conn().prepareStatement(sql);
            setPreparedStatement(pst);
            setPst(pst, params);
            
            ep.setSavepoint();
            pst.executeUpdate();
            // todo 返回主键
            return null;
        } catch (Throwable t) {
            catchThrow(ep);
            throw PRException.of(t);
        } finally {
            close(null, pst, ep);
        }
    }
    
    @Override
    protected final String toColumnName(String name) {
        return super.toColumnName(name, 1);
    }
    
    @Override
    protected final Object valTrans(Object val) {
        try {
            if (val instanceof BLOB) {
                BLOB blob = (BLOB) val;
                StringWriter sw = new StringWriter();
                IOHelp.read(IOHelp.getBr(blob.binaryStreamValue(), StandardCharsets.UTF_8), sw);
                return sw.toString();
            } else if (val instanceof CLOB) {
                CLOB clob = (CLOB) val;
                return clob.getSubString(1, (int) clob.length());
            } else return val;
        } catch (Throwable e) {
            throw PRException.of(e);
        }
    }
}
