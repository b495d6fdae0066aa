/*
 * Generates Java source files and mapper XML files from database table metadata. generate builds
 * an output folder tree, fetches the tables that match a schema and table-name pattern through
 * jdbcServer, and writes one file per enabled kind for each table. The file bodies come from the
 * abstract append methods, and the protected hooks (flags, tp, dtoNames, voNames, naming, type
 * mapping, enum parsing) let a subclass tailor the output. A single line buffer is shared by every
 * write, and write clears it after each file. createTable copies a table definition from another
 * server, lets the caller edit it, creates it on jdbcServer, and then generates files for it.
 */
package shz.jdbc.generator;

import java.io.File;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import shz.IOHelp;
import shz.R;
import shz.jdbc.JdbcServer;
import shz.jdbc.TNP;
import shz.jdbc.model.Column;
import shz.jdbc.model.Table;
import shz.p.Validator;
import shz.s.stack.IArrayStack;
import shz.s.tuple.Tuple2;

/**
 * 文件生成器
 */
public abstract class Generator {
    protected final String projectPackage;
    protected final JdbcServer jdbcServer;

    private String folder;
    private boolean delete;
    /**
     * The FILE_ bits sit in the low bits starting at 2, and the FUNC_ bits start at bit 16;
     * generate tests only the FILE_ bits.
     */
    protected static final long FILE_ENTITY = 2;
    protected static final long FILE_DTO = 4;
    protected static final long FILE_VO = 8;
    protected static final long FILE_MAPPER = 16;
    protected static final long FILE_SERVICE = 32;
    protected static final long FILE_CONTROLLER = 64;
    protected static final long FUNC_ADD = 1 << 16;
    protected static final long FUNC_DELETE = 1 << 17;
    protected static final long FUNC_UPDATE = 1 << 18;
    protected static final long FUNC_PAGE = 1 << 19;
    protected static final long FUNC_DETAIL = 1 << 20;
    /**
     * This needs the long literal 1L, because an int 1 << 32 shifts by 32 mod 32 = 0 and would
     * give 1, which collides with no intended bit.
     */
    protected static final long XML_PAGE = 1L << 32;
    /**
     * The union of every flag above, returned by the default flags hook.
     */
    protected static final long ALL = FILE_ENTITY | FILE_DTO | FILE_VO | FILE_MAPPER | FILE_SERVICE | FILE_CONTROLLER
            | FUNC_ADD | FUNC_DELETE | FUNC_UPDATE | FUNC_PAGE | FUNC_DETAIL
            | XML_PAGE;
    protected Generator(String projectPackage, JdbcServer jdbcServer) {
        this.projectPackage = projectPackage;
        this.jdbcServer = jdbcServer;
    }

    /**
     * A null or blank folder means the user.dir system property is used, resolved when generate
     * runs.
     */
    public void setFolder(String folder) {
        this.folder = folder;
    }

    /**
     * When true, existing target files are regenerated and overwritten; when false, any file that
     * already exists is left untouched.
     */
    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    /**
     * Each append method adds output lines to data, which write then writes to the target file;
     * data starts empty on each call because write clears it after every file it writes.
     */
    protected abstract void appendEntityData(List<String> data, Table table);

    protected abstract void appendDtoData(List<String> data, Table table, String dtoName);

    protected abstract void appendVoData(List<String> data, Table table, String voName);

    protected abstract void appendMapperData(List<String> data, Table table);

    protected abstract void appendMapperXmlData(List<String> data, Table table);

    protected abstract void appendServiceData(List<String> data, Table table);

    protected abstract void appendServiceImplData(List<String> data, Table table);

    protected abstract void appendControllerData(List<String> data, Table table);

    public final void generate(String schemaPattern, String tableNamePattern) {
        File folder = new File(R.isBlank(this.folder) ? System.getProperty("user.dir") : this.folder);
        // The check fires when the folder could not be created and does not exist, or when the
        // path exists but is not a directory.
        Validator.requireNon(!folder.mkdirs() && !folder.exists() || !folder.isDirectory(), "文件存放目录不存在");

        // Dots in the package become path segments, so "com.demo" gives src/main/java/com/demo
        // under the output folder.
        File javaFileFolder = new File(folder, "src/main/java/" + projectPackage.replaceAll("\\.", "/"));
        Validator.requireNon(!javaFileFolder.mkdirs() && !javaFileFolder.exists(), "创建java文件目录失败");

        File entityFolder = new File(javaFileFolder, "entity");
        Validator.requireNon(!entityFolder.mkdirs() && !entityFolder.exists(), "创建entity文件目录失败");
        File dtoFolder = new File(javaFileFolder, "dto");
        Validator.requireNon(!dtoFolder.mkdirs() && !dtoFolder.exists(), "创建dto文件目录失败");
        File voFolder = new File(javaFileFolder, "vo");
        Validator.requireNon(!voFolder.mkdirs() && !voFolder.exists(), "创建vo文件目录失败");
        File mapperFolder = new File(javaFileFolder, "mapper");
        Validator.requireNon(!mapperFolder.mkdirs() && !mapperFolder.exists(), "创建mapper文件目录失败");
        // Mapper XML goes under resources/mapper rather than into the package tree.
        File mapperXmlFolder = new File(folder, "src/main/resources/mapper");
        Validator.requireNon(!mapperXmlFolder.mkdirs() && !mapperXmlFolder.exists(), "创建mapper xml文件目录失败");
        File serviceFolder = new File(javaFileFolder, "service");
        Validator.requireNon(!serviceFolder.mkdirs() && !serviceFolder.exists(), "创建service文件目录失败");
        File controllerFolder = new File(javaFileFolder, "controller");
        Validator.requireNon(!controllerFolder.mkdirs() && !controllerFolder.exists(), "创建controller文件目录失败");

        // A null schemaPattern comes from the single-argument overload and is passed through as-is
        // to getTables.
        List<Table> tables = jdbcServer.apply((ep, executor) -> executor.getTables(ep, schemaPattern, tableNamePattern));
        Validator.requireNon(Validator.isEmpty(tables), "获取表信息失败");
        // This one buffer is reused for every file of every table.
        List<String> data = new LinkedList<>();
        tables.forEach(table -> {
            String className = className(table);
            // A blank or null subpackage (the default) writes files straight into each kind's
            // folder; tp "sys" would put the entity at entity/sys/User.java.
            String tp = tp(className);
            boolean blank = R.isBlank(tp);
            long flags = flags(table);

            if ((flags & FILE_ENTITY) != 0) {
                write(data, table, this::appendEntityData, blank ? entityFolder : new File(entityFolder, tp),
                        className + ".java");
            }
            if ((flags & FILE_DTO) != 0) {
                // With the default empty dtoNames no DTO file is written; each returned name
                // becomes its own file, and that name is handed to appendDtoData.
                Set<String> dtoNames = dtoNames(table);
                if (R.nonEmpty(dtoNames)) {
                    dtoNames.forEach(dtoName -> write(data, table, (t, u) -> appendDtoData(t, u, dtoName),
                            blank ? dtoFolder : new File(dtoFolder, tp), dtoName + ".java"));
                }
            }
            if ((flags & FILE_VO) != 0) {
                Set<String> voNames = voNames(table);
                if (R.nonEmpty(voNames)) {
                    voNames.forEach(voName -> write(data, table, (t, u) -> appendVoData(t, u, voName),
                            blank ? voFolder : new File(voFolder, tp), voName + ".java"));
                }
            }
            if ((flags & FILE_MAPPER) != 0) {
                write(data, table, this::appendMapperData, blank ? mapperFolder : new File(mapperFolder, tp),
                        className + "Mapper.java");
                // The mapper flag produces two files, the Java mapper and its XML, both named
                // after the class.
                write(data, table, this::appendMapperXmlData, blank ? mapperXmlFolder : new File(mapperXmlFolder, tp),
                        className + "Mapper.xml");
            }
            if ((flags & FILE_SERVICE) != 0) {
                File tableServiceFolder = blank ? serviceFolder : new File(serviceFolder, tp);
                write(data, table, this::appendServiceData, tableServiceFolder, className + "Service.java");
                // The implementation goes into an impl folder nested under the service folder, or
                // under service/tp when a subpackage is set.
                write(data, table, this::appendServiceImplData, new File(tableServiceFolder, "impl"),
                        className + "ServiceImpl.java");
            }
            if ((flags & FILE_CONTROLLER) != 0) {
                write(data, table, this::appendControllerData, blank ? controllerFolder : new File(controllerFolder, tp),
                        className + "Controller.java");
            }
        });
    }

    /**
     * A per-table hook that chooses which kinds of files to generate; by default it enables
     * everything.
     */
    protected long flags(Table table) {
        return ALL;
    }

    /**
     * If the folder can neither be created nor found, nothing is written. The append step runs
     * only when the file will actually be written, so skipped files leave data empty.
     */
    private void write(List<String> data, Table table, BiConsumer<List<String>, Table> append, File folder, String filename) {
        if (!folder.mkdirs() && !folder.exists())
            return;

        File file = new File(folder, filename);
        if (delete || !file.exists()) {
            append.accept(data, table);
            IOHelp.write(IOHelp.getBw(file), data);
            data.clear();
        }
    }

    public final void generate(String tableNamePattern) {
        generate(null, tableNamePattern);
    }

    /**
     * 表名
     */
    protected String tableName(Table table) {
        return table.getTableName();
    }

    /**
     * Java中的类名
     */
    protected String className(Table table) {
        return fromColumnName(tableName(table));
    }

    /**
     * 数据库中表名、字段名转为Java中的类名、字段名
     */
    protected final String fromColumnName(String name) {
        // Converts an underscore name to UpperCamel case. For "user_info", 'U' is followed by
        // "ser", then '_' skips ahead to an uppercased 'I', then "nf", and finally the trailing
        // 'o' gives "UserInfo". An empty name throws from charAt.
        char c = Character.toUpperCase(name.charAt(0));
        int len;
        if ((len = name.length()) == 1)
            return c + "";
        StringBuilder sb = new StringBuilder().append(c);
        int i;
        for (i = 1; i < len - 1; i++) {
            if (name.charAt(i) == '_') {
                c = Character.toUpperCase(name.charAt(++i));
            } else {
                c = Character.toLowerCase(name.charAt(i));
            }
            sb.append(c);
        }
        // After the loop, i equals len - 1 unless an underscore at position len - 2 already
        // consumed the last char. For "ab_c", i ends at 4, giving "AbC" with no duplicate. A
        // trailing underscore is kept: "ab_" becomes "Ab_".
        if (i == len - 1) {
            c = Character.toLowerCase(name.charAt(i));
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * 顶级package后的package
     */
    protected String tp(String className) {
        return null;
    }

    /**
     * 数据库字段名
     */
    protected String columnName(Table table, Column column, boolean isPrimaryKey) {
        return column.getColumnName();
    }

    /**
     * Java中的字段名
     */
    protected String fieldName(Table table, Column column, boolean isPrimaryKey) {
        // For example, column "user_id" becomes "UserId" and then "userId".
        return classNameToFieldName(fromColumnName(columnName(table, column, isPrimaryKey)));
    }

    /**
     * 类名转字段名
     */
    protected final String classNameToFieldName(String className) {
        // Only the first char is lowered, so "URL" becomes "uRL"; an empty name throws.
        char c = Character.toLowerCase(className.charAt(0));
        return className.length() == 1 ? (c + "") : (c + className.substring(1));
    }

    /**
     * 字段名转类名
     */
    protected final String fieldNameToClassName(String fieldName) {
        char c = Character.toUpperCase(fieldName.charAt(0));
        return fieldName.length() == 1 ? (c + "") : (c + fieldName.substring(1));
    }

    /**
     * 根据数据库字段类型确定Java类型
     */
    protected String getType(Table table, Column column, boolean isPrimaryKey) {
        switch (column.getDataType()) {
            case Types.TINYINT:
                return "Byte";
            case Types.BIGINT:
                return "Long";
            case Types.INTEGER:
                return "Integer";
            case Types.SMALLINT:
                return "Short";

            case Types.NUMERIC:
            case Types.DECIMAL:
                // A scale above 0 or a precision above 20 gives BigDecimal. Otherwise the
                // precision picks the type: 10 to 20 gives Long, 5 to 9 Integer, 3 to 4 Short,
                // below 3 Byte. For example, NUMERIC(8,0) maps to Integer and NUMERIC(10,2) to
                // BigDecimal.
                if (column.getDecimalDigits() > 0 || column.getColumnSize() > 20)
                    return "BigDecimal";
                if (column.getColumnSize() >= 10)
                    return "Long";
                if (column.getColumnSize() >= 5)
                    return "Integer";
                if (column.getColumnSize() >= 3)
                    return "Short";
                return "Byte";

            case Types.FLOAT:
                return "Float";
            case Types.DOUBLE:
                return "Double";

            case Types.BOOLEAN:
            case Types.BIT:
                return "Boolean";
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIME_WITH_TIMEZONE:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return "LocalDateTime";

            case Types.CHAR:
            case Types.VARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.LONGVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
            case Types.BLOB:
            case Types.SQLXML:
                return "String";
        }
        // Types not listed, such as BINARY or REAL, fall back to Object.
        return "Object";
    }

    /**
     * 字段所属类型需要import的项，java.lang下的类型不需要
     */
    protected String getImport(String type) {
        // Returns null for any type that needs no import, including Object and the other java.lang
        // types returned by getType.
        switch (type) {
            case "LocalDateTime":
                return "import java.time.LocalDateTime;";
            case "BigDecimal":
                return "import java.math.BigDecimal;";
        }
        return null;
    }

    /**
     * 表对应的dto的类名
     */
    protected Set<String> dtoNames(Table table) {
        return Collections.emptySet();
    }

    /**
     * 表对应的vo的类名
     */
    protected Set<String> voNames(Table table) {
        return Collections.emptySet();
    }

    /**
     * 类/方法的url mapping
     */
    protected String urlMapping(Table table) {
        // For example, "SYS_USER" maps to "sys_user".
        return table.getTableName().toLowerCase();
    }

    /**
     * 类/方法的description
     */
    protected String urlTag(Table table) {
        return table.getRemarks();
    }

    /**
     * 类/方法的描述内容
     */
    protected String note(Table table) {
        return table.getRemarks();
    }

    /**
     * 字段remarks中的枚举信息，每个枚举值之间的分隔符
     */
    protected String enumS1Regex() {
        // Entries are separated by an ASCII or full-width comma or semicolon, or by an enumeration
        // comma, with surrounding whitespace absorbed.
        return "\\s*(,|，|;|；|、)\\s*";
    }

    /**
     * 字段remarks中的枚举信息，code-value之间的分隔符
     */
    protected String enumS2Regex() {
        // Code and value are separated by an ASCII or full-width colon, a hyphen, a dot, or a run
        // of whitespace.
        return "\\s*(:|：|-|\\.|\\s+)\\s*";
    }

    /**
     * 字段remarks中的枚举信息，code正则
     */
    protected String enumCodeRegex() {
        return "[0-9a-zA-Z]+";
    }

    /**
     * 字段remarks中的枚举信息，value正则
     */
    protected String enumValueRegex() {
        return ".+";
    }

    /**
     * 获取字段remarks中的枚举信息
     *
     * @return tuple(code, value)
     */
    protected List<Tuple2<Object, String>> getEnum(String remarks) {
        // Returns null for blank remarks, or when there is no run of at least two code-value
        // pairs; it returns an empty list when a run is found but no entry parses.
        if (R.isBlank(remarks))
            return null;
        String s1Regex = enumS1Regex();
        String s2Regex = enumS2Regex();
        String codeRegex = enumCodeRegex();
        String valueRegex = enumValueRegex();
        // The pattern matches one pair followed by one or more separator-and-pair groups, so group
        // 1 is the whole run. Since valueRegex is greedy, it backtracks until the remaining
        // separators and pairs can match.
        Matcher matcher = Pattern.compile("(("
                + codeRegex + "(" + s2Regex + ")" + valueRegex
                + ")(("
                + s1Regex + ")(" + codeRegex + "(" + s2Regex + ")" + valueRegex
                + "))+)", 0).matcher(remarks);
        if (!matcher.find())
            return null;
        Pattern s2Pattern = Pattern.compile(s2Regex, 0);
        Pattern codePattern = Pattern.compile(codeRegex, 0);
        Pattern valuePattern = Pattern.compile(valueRegex, 0);
        String s = matcher.group(1);
        // Traced on "0:off,1:on(x)", the split gives "0:off" and "1:on(x)", which produce (0,
        // "off") and (1, "on(x)").
        String[] cvs = Arrays.stream(s.split(s1Regex)).map(String::trim).toArray(String[]::new);
        List<Tuple2<Object, String>> result = new ArrayList<>(cvs.length);
        for (String cv : cvs) {
            String[] c_v = cv.split(s2Regex);
            Matcher codeMatcher = null;
            int i = 0;
            // The code must be found in a segment before the last one, so an entry with no value
            // part, such as a lone "2", is skipped.
            for (; i < c_v.length - 1; i++) {
                codeMatcher = codePattern.matcher(c_v[i]);
                if (codeMatcher.find())
                    break;
            }
            if (codeMatcher == null || i == c_v.length - 1)
                continue;
            String code = codeMatcher.group(0);
            // The value is read after the first separator that follows the code, rather than taken
            // from c_v, so a value that itself contains separator characters stays whole.
            String containsValue = cv.substring(cv.indexOf(code) + code.length());
            Matcher s2Matcher = s2Pattern.matcher(containsValue);
            if (s2Matcher.find()) {
                String s2 = s2Matcher.group(0);
                Matcher valueMatcher = valuePattern.matcher(
                        containsValue.substring(containsValue.indexOf(s2) + s2.length()));
                if (valueMatcher.find()) {
                    String value = valueMatcher.group(0);
                    result.add(Tuple2.apply(code, clear(value)));
                }
            }
        }
        return result.isEmpty() ? Collections.emptyList() : result;
    }

    /**
     * Removes unbalanced parentheses, ASCII or full-width, and keeps matched pairs. An opening
     * index is provisionally marked, and a later closing paren unmarks it; a closing paren with
     * nothing open is marked. So "a(b" becomes "ab", "on)" becomes "on", and "on(x)" is kept
     * unchanged.
     */
    private String clear(String s) {
        int len = s.length();
        if (len <= 1)
            return s;
        Set<Integer> clears = new HashSet<>();
        IArrayStack stack = IArrayStack.of();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c == '(' || c == '（') {
                clears.add(i);
                stack.push(i);
            } else if (c == ')' || c == '）') {
                if (!stack.isEmpty()) {
                    clears.remove(stack.pop());
                } else {
                    clears.add(i);
                }
            }
        }
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            if (!clears.contains(i))
                sb.append(s.charAt(i));
        }
        return sb.toString();
    }

    /**
     * 创建类/方法的作者
     */
    protected String user(Table table) {
        // Uses the operating-system account name from the user.name system property.
        return System.getProperty("user.name");
    }

    /**
     * Only the first table that matches sourceTnp is used, and if none matches nothing happens.
     * update may modify the table before it is created on this generator's jdbcServer, and
     * generation then uses the table's schema and name as they stand after update.
     */
    public final void createTable(JdbcServer sourceServer, TNP sourceTnp, Consumer<Table> update) {
        List<Table> tables = sourceServer.apply((ep, executor) -> executor.getTables(ep, sourceTnp.tableSchem, sourceTnp.tableName));
        if (R.isEmpty(tables))
            return;
        Table table = tables.get(0);
        update.accept(table);
        jdbcServer.accept((ep, executor) -> executor.createTable(ep, table));
        generate(table.getTableSchem(), table.getTableName());
    }
}
