/*
 * Builds the text of generated source files for one database table: a JPA-annotated Lombok entity,
 * Add/Update/Query DTOs and VOs, a tk.mybatis mapper interface with its XML, a service interface
 * and implementation, and a REST controller. Every Java kind goes through append, which calls the
 * per-kind hooks for comment, annotations, class header and body. The annotation, header and body
 * hooks add lines to a shared import set. The mapper XML skips append and writes its lines
 * directly. The overrides at the end drop service and controller output for detail tables and
 * reshape the names, URL and labels that the hooks use.
 */
package shz.jdbc.generator;

import java.text.Collator;
import java.time.Instant;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import shz.R;
import shz.TimeHelp;
import shz.ToList;
import shz.ToSet;
import shz.jdbc.JdbcServer;
import shz.jdbc.model.Column;
import shz.jdbc.model.PrimaryKey;
import shz.jdbc.model.Table;
import shz.p.Validator;
import shz.s.tuple.Tuple2;

/**
 * @ClassName: DefaultGenerator
 * @Description 默认实现
 */
public class DefaultGenerator extends Generator {

    public DefaultGenerator(String projectPackage
        , JdbcServer jdbcServer) {
        super(projectPackage, jdbcServer);
    }

    /**
     * Writes one complete Java file into data. The package is projectPackage + "." + name,
     * followed by the tp result and name2 as extra segments unless R.isBlank reports them blank.
     * For example, package "com.x", name "service", a blank tp result and name2 "impl" give
     * "package com.x.service.impl;". The annotation, class and body functions must run before the
     * import set is sorted and written, because each of them may still add imports. The comment
     * function takes no import set, so it can run after the imports are emitted.
     */
    private void append(List<String> data, Table table, String name, String name2,
                        Function<Table, String> commentFunc, BiFunction<Table, Set<String>, List<String>> annotationsFunc
        , BiFunction<Table, Set<String>, String> classFunc, BiFunction<Table, Set<String>, List<String>> contentFunc) {
        String className = className(table);
        String tp = tp(className);
        data.add("package " + projectPackage + "." + name
            + (R.isBlank(tp) ? "" : "." + tp)
            + (R.isBlank(name2) ? "" : "." + name2) + ";\n");
        // A HashSet drops imports that several hooks add. For example, the service implementation
        // body and the controller body both add the Autowired import.
        Set<String> imports = new HashSet<>();
        List<String> annotations = annotationsFunc.apply(table, imports);
        String classStr = classFunc.apply(table, imports);
        List<String> content = contentFunc.apply(table, imports);
        data.addAll(sort(imports));
        data.add(commentFunc.apply(table));
        data.addAll(annotations);
        data.add(classStr + " {");
        data.addAll(content);
        data.add("}");
    }

    /**
     * Copies the collection into a list and orders it with an English-locale Collator, so the
     * import block comes out in a stable order from run to run.
     */
    private List<String> sort(Collection<String> collection) {
        List<String> list = ToList.explicitCollect(collection.stream(), collection.size());
        list.sort(Collator.getInstance(Locale.ENGLISH));
        return list;
    }

    @Override
    protected final void appendEntityData(List<String> data, Table table) {
        append(data, table, "entity", null, this::entityComment, this::entityAnnotations, this::entityClass
            , this::entityContent);
    }

    protected String entityComment(Table table) {
        return "\n/**\n * @Description " + urlTag(table) + "实体类\n" +
            " * @Author " + user(table) + '\n' +
            " * @Date " + TimeHelp.format(Instant.now(), "yyyy/M/d H:m") + '\n' +
            " */";
    }

    protected List<String> entityAnnotations(Table table, Set<String> imports) {
        List<String> annotations = new LinkedList<>();
        annotations.add("@Getter");
        annotations.add("@Setter");
        annotations.add("@ToString");
        annotations.add("@Accessors(chain = true)");
        annotations.add("@RequiredArgsConstructor(staticName = \"of\")");
        String s;
        // A subclass can return a blank string from tableAnnotation to leave @Table off the
        // entity. Its import is still added unless that override skips it as well.
        if (R.nonBlank(s = tableAnnotation(table, imports))) {
            annotations.add(s);
        }
        imports.add("import lombok.Getter;");
        imports.add("import lombok.Setter;");
        imports.add("import lombok.ToString;");
        imports.add("import lombok.experimental.Accessors;");
        imports.add("import lombok.RequiredArgsConstructor;");
        return annotations;
    }

    protected String tableAnnotation(Table table, Set<String> imports) {
        imports.add("import javax.persistence.Table;");
        return "@Table(name = \"" + tableName(table) + "\")";
    }

    protected String entityClass(Table table, Set<String> imports) {
        return "public final class " + className(table);
    }

    protected List<String> entityContent(Table table, Set<String> imports) {
        List<String> content = new LinkedList<>();
        List<Column> columns = table.getColumns();
        // Primary keys are matched by column name through a set. If the table has a composite key,
        // every column in it gets @Id rather than @Column.
        Set<String> primaryKeys = ToSet.collect(table.getPrimaryKeys().stream().map(PrimaryKey::getColumnName));
        columns.forEach(column -> {
            boolean isPrimaryKey = primaryKeys.contains(column.getColumnName());
            String fieldName = fieldName(table, column, isPrimaryKey);
            if (ignoreField(fieldName)) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            if (R.nonBlank(column.getRemarks())) {
                sb.append("    /**\n     * ").append(column.getRemarks()).append("\n     */\n");
            }
            String s;
            if (isPrimaryKey) {
                s = idAnnotation(table, imports);
            } else {
                s = columnAnnotation(table, column, imports);
            }
            if (R.nonBlank(s)) {
                sb.append("    ").append(s).append("\n");
            }
            String type = getType(table, column, isPrimaryKey);
            sb.append("    private ").append(type).append(" ").append(fieldName).append(";");
            String _import;
            // getImport returning null means the field type needs no import line.
            if ((_import = getImport(type)) != null) {
                imports.add(_import);
            }
            List<Tuple2<Object, String>> _enum;
            if (R.nonEmpty(_enum = getEnum(column.getRemarks()))) {
                // The enum name is the field name turned into a class name plus "Enum". It is
                // declared inside the entity right after that field.
                String enumType = fieldNameToClassName(fieldName) + "Enum";
                sb.append("\n\n    public enum ").append(enumType).append(" {\n");
                String prefix = "";
                String suffix = "";
                // Picks the Java type of the enum's code from the field's wrapper type. Byte and
                // Short get a cast prefix because a plain int literal does not narrow to byte or
                // short when passed as a constructor argument. Integer maps to int with no cast.
                // Every other type, Long included, falls back to a quoted String code. For
                // example, Byte with the pair (1, "启用") emits V_1((byte) 1, "启用"),
                switch (type) {
                    case "Byte":
                        type = "byte";
                        prefix = "(byte) ";
                        break;
                    case "Short":
                        type = "short";
                        prefix = "(short) ";
                        break;
                    case "Integer":
                        type = "int";
                        break;
                    default:
                        type = "String";
                        prefix = "\"";
                        suffix = "\"";
                        break;
                }
                for (Tuple2<Object, String> tuple2 : _enum) {
                    // Each constant is named "V_" plus its code, so the generated get(code) can
                    // rebuild the name and look it up with valueOf. An unknown code makes valueOf
                    // throw IllegalArgumentException.
                    sb.append("        V_").append(tuple2._1).append("(").append(prefix).append(tuple2._1).append(suffix).append(", \"").append(tuple2._2).append("\"),\n");
                }
                // Every constant line ends in a comma, so a lone semicolon on its own line closes
                // the constant list before the fields start.
                sb.append("\n        ;\n");
                sb.append("        private final ").append(type).append(" code;\n");
                sb.append("        private final String value;\n\n");
                sb.append("        ").append(enumType).append("(").append(type).append(" code, String value) {\n");
                sb.append("            this.code = code;\n");
                sb.append("            this.value = value;\n        }\n\n");
                sb.append("        public ").append(type).append(" getCode() {\n");
                sb.append("           return code;\n        }\n\n");
                sb.append("        public String getValue() {\n");
                sb.append("            return value;\n        }\n\n");
                sb.append("        public static ").append(enumType).append(" get(").append(type).append(" code) {\n");
                sb.append("            return ").append(enumType).append(".valueOf(\"V_\" + code);\n        }\n");
                sb.append("    }");
            }
            content.add(sb.toString());
        });
        return content;
    }

    /**
     * Hook that returns false by default. Overriding it to return true for a field name drops that
     * column's field, annotation and enum from the entity.
     */
    protected boolean ignoreField(String fieldName) {
        return false;
    }

    protected String idAnnotation(Table table, Set<String> imports) {
        imports.add("import javax.persistence.Id;");
        return "@Id";
    }

    protected String columnAnnotation(Table table, Column column, Set<String> imports) {
        imports.add("import javax.persistence.Column;");
        // The third argument is always false here, because primary-key columns take the
        // idAnnotation branch and never reach this method.
        return "@Column(name = \"" + columnName(table, column, false) + "\")";
    }

    @Override
    protected final void appendDtoData(List<String> data, Table table, String dtoName) {
        // The lambdas capture dtoName, so the per-DTO hooks fit the same function shapes that
        // append expects. All DTOs land in the dto package with the same extra segment.
        append(data, table, "dto", null, t -> dtoComment(t, dtoName), (t, u) -> dtoAnnotations(t, u, dtoName)
            , (t, u) -> dtoClass(t, u, dtoName), (t, u) -> dtoContent(t, u, dtoName));
    }

    protected String dtoComment(Table table, String dtoName) {
        String note = note(table);
        // The description prefix depends on the DTO name. Suppose note returns "用户" after dropping
        // a trailing 表. Then "UpdateUserDto" yields "更新用户Dto类", and a name with none of the three
        // prefixes yields "用户Dto类".
        String s = dtoName.startsWith("Add") ? ("添加" + note)
            : dtoName.startsWith("Update") ? ("更新" + note)
            : dtoName.startsWith("Query") ? ("查询" + note)
            : note;
        s += "Dto类";
        return "\n/**\n * @Description " + s + '\n' +
            " * @Author " + user(table) + '\n' +
            " * @Date " + TimeHelp.format(Instant.now(), "yyyy/M/d H:m") + '\n' +
            " */";
    }

    protected List<String> dtoAnnotations(Table table, Set<String> imports, String dtoName) {
        List<String> annotations = new LinkedList<>();
        annotations.add("@Getter");
        annotations.add("@Setter");
        annotations.add("@ToString");
        annotations.add("@Accessors(chain = true)");
        annotations.add("@RequiredArgsConstructor(staticName = \"of\")");
        imports.add("import lombok.Getter;");
        imports.add("import lombok.Setter;");
        imports.add("import lombok.ToString;");
        imports.add("import lombok.experimental.Accessors;");
        imports.add("import lombok.RequiredArgsConstructor;");
        return annotations;
    }

    protected String dtoClass(Table table, Set<String> imports, String dtoName) {
        // Unlike the entity and the VOs, DTO classes are non-final and implement Serializable.
        String classStr = "public class " + dtoName + " implements Serializable";
        imports.add("import java.io.Serializable;");
        return classStr;
    }

    protected List<String> dtoContent(Table table, Set<String> imports, String dtoName) {
        List<String> content = new LinkedList<>();
        // Only Update DTOs get an id field, marked @Valid with Validator.NONBLANK so that a blank
        // id is rejected. The other DTOs get an empty class body.
        if (dtoName.startsWith("Update")) {
            content.add("    @Valid(funcs = Validator.NONBLANK)");
            content.add("    private String id;");
            imports.add("import shz.p.Valid;");
            imports.add("import shz.p.Validator;");
        }
        return content;
    }

    @Override
    protected final void appendVoData(List<String> data, Table table, String voName) {
        append(data, table, "vo", null, t -> voComment(t, voName), (t, u) -> voAnnotations(t, u, voName)
            , (t, u) -> voClass(t, u, voName), (t, u) -> voContent(t, u, voName));
    }

    protected String voComment(Table table, String voName) {
        String note = note(table);
        // Uses the same prefix rules as dtoComment, but ends with "Vo类". For example,
        // "QueryUserVo" with note "用户" gives "查询用户Vo类".
        String s = voName.startsWith("Add") ? ("添加" + note)
            : voName.startsWith("Update") ? ("更新" + note)
            : voName.startsWith("Query") ? ("查询" + note)
            : note;
        s += "Vo类";
        return "\n/**\n * @Description " + s + '\n' +
            " * @Author " + user(table) + '\n' +
            " * @Date " + TimeHelp.format(Instant.now(), "yyyy/M/d H:m") + '\n' +
            " */";
    }

    protected List<String> voAnnotations(Table table, Set<String> imports, String voName) {
        List<String> annotations = new LinkedList<>();
        annotations.add("@Getter");
        annotations.add("@Setter");
        annotations.add("@ToString");
        annotations.add("@Accessors(chain = true)");
        annotations.add("@RequiredArgsConstructor(staticName = \"of\")");
        imports.add("import lombok.Getter;");
        imports.add("import lombok.Setter;");
        imports.add("import lombok.ToString;");
        imports.add("import lombok.experimental.Accessors;");
        imports.add("import lombok.RequiredArgsConstructor;");
        return annotations;
    }

    protected String voClass(Table table, Set<String> imports, String voName) {
        return "public class " + voName;
    }

    protected List<String> voContent(Table table, Set<String> imports, String voName) {
        List<String> content = new LinkedList<>();
        // Only Query VOs carry an id field, and it has no validation annotation.
        if (voName.startsWith("Query")) {
            content.add("    private String id;");
        }
        return content;
    }

    @Override
    protected final void appendMapperData(List<String> data, Table table) {
        append(data, table, "mapper", null, this::mapperComment, this::mapperAnnotations
            , this::mapperClass, this::mapperContent);
    }

    protected String mapperComment(Table table) {
        return "\n/**\n * @Description " + urlTag(table) + "Mapper接口\n" +
            " * @Author " + user(table) + '\n' +
            " * @Date " + TimeHelp.format(Instant.now(), "yyyy/M/d H:m") + '\n' +
            " */";
    }

    protected List<String> mapperAnnotations(Table table, Set<String> imports) {
        List<String> annotations = new LinkedList<>();
        annotations.add("@Repository");
        imports.add("import org.springframework.stereotype.Repository;");
        return annotations;
    }

    protected String mapperClass(Table table, Set<String> imports) {
        String className = className(table);
        String tp = tp(className);
        // The mapper extends the tk.mybatis generic Mapper typed on the entity. The entity import
        // repeats the package layout that append uses for entities, including the same tp segment.
        String classStr = "public interface " + className + "Mapper extends Mapper<" + className + ">";
        imports.add("import " + projectPackage + ".entity" + (R.isBlank(tp) ? "" : ("." + tp)) + "." + className + ";");
        imports.add("import tk.mybatis.mapper.common.Mapper;");
        return classStr;
    }

    protected List<String> mapperContent(Table table, Set<String> imports) {
        return new LinkedList<>();
    }

    /**
     * XML is written directly rather than through append, because it has no package, imports or
     * class header. Its namespace must equal the mapper interface's full name. For projectPackage
     * "com.x", a blank tp result and class User, that is com.x.mapper.User plus "Mapper", matching
     * what appendMapperData produces.
     */
    @Override
    protected final void appendMapperXmlData(List<String> data, Table table) {
        String className = className(table);
        String tp = tp(className);
        data.add("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        data.add("<!DOCTYPE mapper PUBLIC \"-//mybatis.org//DTD Mapper 3.0//EN\" \"http://mybatis.org/dtd/mybatis-3-mapper.dtd\" >");
        data.add("<mapper namespace=\"" + projectPackage + ".mapper" + (R.isBlank(tp) ? "" : "." + tp) + "." + className + "Mapper\">");
        data.addAll(mapperXmlContent(table));
        data.add("\n</mapper>");
    }

    /**
     * Hook that returns an empty list by default. Whatever it returns is placed between the
     * opening and closing mapper tags.
     */
    protected List<String> mapperXmlContent(Table table) {
        return new LinkedList<>();
    }

    @Override
    protected final void appendServiceData(List<String> data, Table table) {
        append(data, table, "service", null, this::serviceComment, this::serviceAnnotations
            , this::serviceClass, this::serviceContent);
    }

    protected String serviceComment(Table table) {
        return "\n/**\n * @Description " + urlTag(table) + "接口\n" +
            " * @Author " + user(table) + '\n' +
            " * @Date " + TimeHelp.format(Instant.now(), "yyyy/M/d H:m") + '\n' +
            " */";
    }

    protected List<String> serviceAnnotations(Table table, Set<String> imports) {
        return new LinkedList<>();
    }

    protected String serviceClass(Table table, Set<String> imports) {
        String className = className(table);
        String tp = tp(className);
        String classStr = "public interface " + className + "Service extends IService<" + className + ">";
        imports.add("import " + projectPackage + ".entity" + (R.isBlank(tp) ? "" : ("." + tp)) + "." + className + ";");
        imports.add("import shz.jdbc.IService;");
        return classStr;
    }

    protected List<String> serviceContent(Table table, Set<String> imports) {
        return new LinkedList<>();
    }

    @Override
    protected final void appendServiceImplData(List<String> data, Table table) {
        // Passing "impl" as name2 places implementations in the service package plus an impl
        // segment. That is why serviceImplClass imports the service interface from the parent
        // package.
        append(data, table, "service", "impl", this::serviceImplComment, this::serviceImplAnnotations
            , this::serviceImplClass, this::serviceImplContent);
    }

    protected String serviceImplComment(Table table) {
        return "\n/**\n * @Description " + urlTag(table) + "接口实现类\n" +
            " * @Author " + user(table) + '\n' +
            " * @Date " + TimeHelp.format(Instant.now(), "yyyy/M/d H:m") + '\n' +
            " */";
    }

    protected List<String> serviceImplAnnotations(Table table, Set<String> imports) {
        List<String> annotations = new LinkedList<>();
        annotations.add("@Slf4j");
        annotations.add("@Service");
        imports.add("import lombok.extern.slf4j.Slf4j;");
        imports.add("import org.springframework.stereotype.Service;");
        return annotations;
    }

    protected String serviceImplClass(Table table, Set<String> imports) {
        String className = className(table);
        String tp = tp(className);
        // The class header has no public modifier, so the generated implementation is
        // package-private. Other packages reach it only through its Service interface.
        String classStr = "class " + className + "ServiceImpl extends IServiceImpl<" + className + "> implements " + className + "Service";
        imports.add("import " + projectPackage + ".entity" + (R.isBlank(tp) ? "" : ("." + tp)) + "." + className + ";");
        imports.add("import " + projectPackage + ".service" + (R.isBlank(tp) ? "" : ("." + tp)) + "." + className + "Service;");
        imports.add("import shz.jdbc.IServiceImpl;");
        return classStr;
    }

    protected List<String> serviceImplContent(Table table, Set<String> imports) {
        List<String> content = new LinkedList<>();
        String className = className(table);
        String tp = tp(className);
        String classFieldName = classNameToFieldName(className);
        content.add("    @Autowired");
        content.add("    " + className + "Mapper " + classFieldName + "Mapper;");
        content.add("\n    @Autowired(required = false)");
        content.add("    " + className + "ServiceImpl (JdbcServer jdbcServer) {");
        content.add("        super(jdbcServer);");
        content.add("    }");
        imports.add("import " + projectPackage + ".mapper" + (R.isBlank(tp) ? "" : ("." + tp)) + "." + className + "Mapper;");
        imports.add("import shz.jdbc.JdbcServer;");
        imports.add("import org.springframework.beans.factory.annotation.Autowired;");
        return content;
    }

    @Override
    protected final void appendControllerData(List<String> data, Table table) {
        append(data, table, "controller", null, this::controllerComment, this::controllerAnnotations
            , this::controllerClass, this::controllerContent);
    }

    protected String controllerComment(Table table) {
        return "\n/**\n * @Description " + urlTag(table) + "控制类\n" +
            " * @Author " + user(table) + '\n' +
            " * @Date " + TimeHelp.format(Instant.now(), "yyyy/M/d H:m") + '\n' +
            " */";
    }

    protected List<String> controllerAnnotations(Table table, Set<String> imports) {
        List<String> annotations = new LinkedList<>();
        String tag = urlTag(table);
        annotations.add("@RestController");
        annotations.add("@RequestMapping(\"/" + urlMapping(table) + "\")");
        annotations.add("@Api(value = \"" + tag + "\", tags = \"" + tag + "\")");
        imports.add("import org.springframework.web.bind.annotation.RestController;");
        imports.add("import org.springframework.web.bind.annotation.RequestMapping;");
        imports.add("import io.swagger.annotations.Api;");
        return annotations;
    }

    protected String controllerClass(Table table, Set<String> imports) {
        return "public class " + className(table) + "Controller";
    }

    /**
     * The controller gets only an autowired service field. It imports the service interface from
     * the same service package layout that appendServiceData writes to.
     */
    protected List<String> controllerContent(Table table, Set<String> imports) {
        List<String> content = new LinkedList<>();
        String className = className(table);
        String tp = tp(className);
        String classFieldName = classNameToFieldName(className);
        content.add("    @Autowired");
        content.add("    " + className + "Service " + classFieldName + "Service;");
        imports.add("import " + projectPackage + ".service" + (R.isBlank(tp) ? "" : ("." + tp)) + "." + className + "Service;");
        imports.add("import org.springframework.beans.factory.annotation.Autowired;");
        return content;
    }

    /**
     * Tables whose name contains "DETAIL", in any case, have FILE_SERVICE and FILE_CONTROLLER
     * cleared from the base flags. All other bits stay as the base class computed them.
     */
    @Override
    protected long flags(Table table) {
        long flags = super.flags(table);
        String tableName = tableName(table);
        if (tableName.toUpperCase().contains("DETAIL")) {
            flags &= ~FILE_SERVICE;
            flags &= ~FILE_CONTROLLER;
        }
        return flags;
    }

    @Override
    protected Set<String> dtoNames(Table table) {
        String className = className(table);
        return ToSet.asSet(new String[]{"Add" + className + "Dto", "Update" + className + "Dto", "Query" + className + "Dto"});
    }

    @Override
    protected Set<String> voNames(Table table) {
        // Mirrors dtoNames with a Vo suffix, giving the Add, Update and Query names that voComment
        // and voContent branch on.
        String className = className(table);
        return ToSet.asSet(new String[]{"Add" + className + "Vo", "Update" + className + "Vo", "Query" + className + "Vo"});
    }

    @Override
    protected String urlMapping(Table table) {
        // The suffix check ignores case, and 5 is the length of "_info". For example, "user_info"
        // becomes "user", and a value without the suffix is returned unchanged.
        String s = super.urlMapping(table);
        return s.toLowerCase().endsWith("_info") ? s.substring(0, s.length() - 5) : s;
    }

    @Override
    protected String urlTag(Table table) {
        // A nonblank tag ending in 表 has that last character replaced by 管理. For example, "用户表"
        // becomes "用户管理", which is what the entity, mapper, service and controller headers and the
        // @Api annotation show.
        String tag = super.urlTag(table);
        if (Validator.nonBlank(tag) && tag.endsWith("表")) {
            tag = tag.substring(0, tag.length() - 1) + "管理";
        }
        return tag;
    }

    @Override
    protected String note(Table table) {
        // Drops a trailing 表 without adding anything in its place. For example, "用户表" becomes
        // "用户", so the DTO and VO descriptions read as "添加用户Dto类" and similar.
        String note = super.note(table);
        if (Validator.nonBlank(note) && note.endsWith("表")) {
            note = note.substring(0, note.length() - 1);
        }
        return note;
    }
}
