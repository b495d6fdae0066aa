/*
 * Holds a table schema and a table name, filled from of() through chained setters that each return
 * the same instance.
 */
package shz.jdbc;

/**
 * 类 描 述：数据库表名
 */
public class TNP {
  public String tableSchem;
  public String tableName;

  public static TNP of() {
    return new TNP();
  }

  public TNP tableSchem(String tableSchem) {
    this.tableSchem = tableSchem;
    return this;
  }

  public TNP tableName(String tableName) {
    this.tableName = tableName;
    return this;
  }
}
