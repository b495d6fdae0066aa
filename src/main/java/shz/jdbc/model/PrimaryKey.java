/*
 * Names one primary-key column, joined in list order into createTable's PRIMARY KEY clause.
 */
package shz.jdbc.model;

/**
 * 主键信息
 */
public class PrimaryKey {
    private String columnName;

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }
}
