package shz.jdbc.sql;

/**
 * where条件Wrapper
 */
public interface WhereWrapper extends Wrapper {}
