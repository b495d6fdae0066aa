package shz.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;

import shz.p.PRException;

/**
 * 上下文管理
 * */
public final class EP {

    Connection conn;
    Savepoint sp;
    boolean close;

    EP(Connection conn) {
        this.conn = conn;
    }

    /**
     * 设置保存点
     * */
    public void setSavepoint() {
        // Only one savepoint is kept. Later calls do nothing until it is released.
        if (sp == null) {
            try {
                sp = conn.setSavepoint();
            } catch (SQLException e) {
                throw PRException.of(e);
            }
        }
    }

    /**
     * 事务提交
     * */
    public void commit() {
        try {
            conn.commit();
        } catch (SQLException e) {
            throw PRException.of(e);
        }
    }

    /**
     * 释放保存点
     * */
    public void releaseSavepoint() {
        try {
            conn.releaseSavepoint(sp);
        } catch (SQLException ignored) {
            // Callers release after a commit, which has already released the savepoint, so a
            // driver that then rejects the release is not an error.
        } finally {
            // The savepoint is forgotten either way, so the next setSavepoint sets a new one.
            sp = null;
        }
    }

    /**
     * 获取连接
     * */
    public Connection conn() {
        return conn;
    }
}
