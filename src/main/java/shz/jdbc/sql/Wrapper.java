package shz.jdbc.sql;

/**
 * 条件Wrapper
 */
public interface Wrapper {

    /**
     * SQL
     */
    String sql();

    /**
     * 参数
     */
    Object[] values();

}
