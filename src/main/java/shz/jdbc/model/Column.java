/*
 * Holds one column's metadata. createTable maps dataType to an Oracle type, uses columnSize and
 * decimalDigits as length or precision and scale, and writes columnDef verbatim after DEFAULT. It
 * also turns a non-null remarks into a COMMENT ON COLUMN and picks NOT NULL only for
 * columnNoNulls.
 */
package shz.jdbc.model;

/**
 * 列信息, dataType为java.sql.Types中的值, nullable为DatabaseMetaData.columnNoNulls(0)等
 */
public class Column {
    private String columnName;
    private int dataType;
    private String typeName;
    /**
     * This is the character length or numeric precision; for NUMERIC or DECIMAL, zero gives a
     * plain NUMBER.
     */
    private int columnSize;
    private int decimalDigits;
    private int nullable;
    /**
     * Holds the SQL text of the default, not a Java value.
     */
    private String columnDef;
    private String remarks;

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public int getColumnSize() {
        return columnSize;
    }

    public void setColumnSize(int columnSize) {
        this.columnSize = columnSize;
    }

    public int getDecimalDigits() {
        return decimalDigits;
    }

    public void setDecimalDigits(int decimalDigits) {
        this.decimalDigits = decimalDigits;
    }

    public int getNullable() {
        return nullable;
    }

    public void setNullable(int nullable) {
        this.nullable = nullable;
    }

    public String getColumnDef() {
        return columnDef;
    }

    public void setColumnDef(String columnDef) {
        this.columnDef = columnDef;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
}
