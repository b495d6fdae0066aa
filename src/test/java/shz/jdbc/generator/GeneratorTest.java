/*
 * Checks DefaultGenerator and table metadata on the database. Before each test gen_user and
 * gen_order_detail are recreated, gen_user_copy is dropped, and a generator for package
 * com.example writes into a fresh temporary folder. One test generates files for all tables
 * matching gen_% and checks the file list and key parts of the output. The other copies gen_user
 * under a new name through createTable, then reads the copy's metadata back and checks its columns
 * and generated entity.
 */
package shz.jdbc.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import shz.jdbc.Db;
import shz.jdbc.JdbcServer;
import shz.jdbc.TNP;
import shz.jdbc.model.Table;

/**
 * Table metadata, table copy and the code generator on MariaDB.
 */
class GeneratorTest {
    static final JdbcServer server = Db.mysql();

    /**
     * JUnit supplies a new folder per test, so file lists never include another test's output.
     */
    @TempDir
    File dir;
    DefaultGenerator generator;

    @BeforeEach
    void setUp() {
        // gen_user has remarks, a not-null default, tinyint, decimal and datetime columns so
        // generated types, enum and comments can be checked; the amount remark holds a doubled
        // quote, stored as it's.
        Db.exec(server, "drop table if exists gen_user", "drop table if exists gen_user_copy", "drop table if exists gen_order_detail",
                "create table gen_user (id bigint auto_increment primary key comment '主键', name varchar(32) not null default 'x' comment '名称',"
                        + " status tinyint comment '状态 1:启用,2:禁用', amount decimal(10,2) comment 'it''s', created datetime) comment '用户表'",
                "create table gen_order_detail (id bigint primary key, qty int) comment '明细表'");
        generator = new DefaultGenerator("com.example", server);
        // Output goes to the temp folder, against which files() and read() resolve paths.
        generator.setFolder(dir.getPath());
    }

    String read(String path) throws Exception {
        return Files.readString(dir.toPath().resolve(path));
    }

    List<String> files() throws Exception {
        try (Stream<Path> walk = Files.walk(dir.toPath())) {
            // Paths are made relative, use / on every platform and are sorted, so the list
            // compares equal whatever the walk order or OS.
            return walk.filter(Files::isRegularFile).map(p -> dir.toPath().relativize(p).toString().replace('\\', '/')).sorted().collect(Collectors.toList());
        }
    }

    @Test
    void generateWritesEveryFileOfEachTable() throws Exception {
        // A null schema and the pattern gen_% select both tables.
        generator.generate(null, "gen_%");
        String java = "src/main/java/com/example/";
        // gen_user gets controller, service and service impl files that gen_order_detail does not;
        // both get entity, mapper, mapper XML and add, query and update DTOs and VOs.
        assertEquals(List.of(java + "controller/GenUserController.java",
                java + "dto/AddGenOrderDetailDto.java", java + "dto/AddGenUserDto.java", java + "dto/QueryGenOrderDetailDto.java",
                java + "dto/QueryGenUserDto.java", java + "dto/UpdateGenOrderDetailDto.java", java + "dto/UpdateGenUserDto.java",
                java + "entity/GenOrderDetail.java", java + "entity/GenUser.java",
                java + "mapper/GenOrderDetailMapper.java", java + "mapper/GenUserMapper.java",
                java + "service/GenUserService.java", java + "service/impl/GenUserServiceImpl.java",
                java + "vo/AddGenOrderDetailVo.java", java + "vo/AddGenUserVo.java", java + "vo/QueryGenOrderDetailVo.java",
                java + "vo/QueryGenUserVo.java", java + "vo/UpdateGenOrderDetailVo.java", java + "vo/UpdateGenUserVo.java",
                "src/main/resources/mapper/GenOrderDetailMapper.xml", "src/main/resources/mapper/GenUserMapper.xml"), files());

        String entity = read(java + "entity/GenUser.java");
        // Expected pieces: imports for the decimal and datetime types, @Id and the remark on id,
        // @Column on name, Byte for tinyint, an enum constant per value listed in the status
        // remark, and the mapped field types.
        for (String part : List.of("package com.example.entity;", "import java.math.BigDecimal;", "import java.time.LocalDateTime;",
                "@Table(name = \"gen_user\")", "public final class GenUser {", "     * 主键\n     */\n    @Id\n    private Long id;",
                "@Column(name = \"name\")\n    private String name;", "private Byte status;", "V_1((byte) 1, \"启用\"),", "V_2((byte) 2, \"禁用\"),",
                "private BigDecimal amount;", "private LocalDateTime created;")) {
            assertTrue(entity.contains(part), part);
        }
        assertTrue(read(java + "service/GenUserService.java").contains("import shz.jdbc.IService;"));
        String impl = read(java + "service/impl/GenUserServiceImpl.java");
        assertTrue(impl.contains("import shz.jdbc.IServiceImpl;") && impl.contains("import shz.jdbc.JdbcServer;"));
        assertTrue(read("src/main/resources/mapper/GenUserMapper.xml").contains("<mapper namespace=\"com.example.mapper.GenUserMapper\">"));
        assertTrue(read(java + "controller/GenUserController.java").contains("@RequestMapping(\"/gen_user\")"));
    }

    @Test
    void createTableCopiesATableAndGeneratesItsFiles() throws Exception {
        // The callback renames the table and sets a remark with an apostrophe, and the copy is
        // created under the new name.
        generator.createTable(server, TNP.of().tableName("gen_user"), table -> {
            table.setTableName("gen_user_copy");
            table.setRemarks("user's");
        });
        Table copy = server.apply((ep, executor) -> executor.getTables(ep, null, "gen_user_copy")).get(0);
        // Each column prints as name, type, nullable flag (0 for id and name, which are not null),
        // remark and default when present, so the copy keeps types, nullability, remarks including
        // it's, and name's default x.
        assertEquals("id BIGINT 0 主键, name VARCHAR 0 名称 x, status TINYINT 1 状态 1:启用,2:禁用, amount DECIMAL 1 it's, created DATETIME 1",
                copy.getColumns().stream().map(c -> c.getColumnName() + " " + c.getTypeName() + " " + c.getNullable()
                        + (c.getRemarks() == null || c.getRemarks().isEmpty() ? "" : " " + c.getRemarks())
                        + (c.getColumnDef() == null ? "" : " " + c.getColumnDef())).collect(Collectors.joining(", ")));
        assertEquals("id", copy.getPrimaryKeys().get(0).getColumnName());
        assertTrue(read("src/main/java/com/example/entity/GenUserCopy.java").contains("public final class GenUserCopy {"));
        // Only the copy's files are generated, none for gen_user.
        assertFalse(Files.exists(dir.toPath().resolve("src/main/java/com/example/entity/GenUser.java")));
    }
}
