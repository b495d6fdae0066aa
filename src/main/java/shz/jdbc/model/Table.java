/*
 * Holds one table's metadata as read back from a database. createTable builds the quoted name from
 * the schema and table name, writes one definition per column in list order, adds the primary keys
 * as a constraint, and issues a table comment for non-null remarks. tableCat plays no part in
 * that.
 */
package shz.jdbc.model;

import java.util.List;

/**
 * 表信息
 */
public class Table {
    private String tableCat;
    private String tableSchem;
    private String tableName;
    private String remarks;
    /**
     * Iterated twice by createTable, for definitions and then comments, so it must be non-null.
     */
    private List<Column> columns;
    private List<PrimaryKey> primaryKeys;

    public String getTableCat() {
        return tableCat;
    }

    public void setTableCat(String tableCat) {
        this.tableCat = tableCat;
    }

    public String getTableSchem() {
        return tableSchem;
    }

    public void setTableSchem(String tableSchem) {
        this.tableSchem = tableSchem;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public void setColumns(List<Column> columns) {
        this.columns = columns;
    }

    public List<PrimaryKey> getPrimaryKeys() {
        return primaryKeys;
    }

    public void setPrimaryKeys(List<PrimaryKey> primaryKeys) {
        this.primaryKeys = primaryKeys;
    }
}
