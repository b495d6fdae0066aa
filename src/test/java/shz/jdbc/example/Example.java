/*
 * Shows a caller's use of the library in main: it builds a JdbcServer from a URL and Properties
 * and recreates example_user through raw executor calls. It then drives a UserService through
 * insert, reads, an update, a page, counts and a delete, printing each result. The URL comes from
 * the system property shz.jdbc.url, else a default. The table must exist before the service is
 * used, hence the order of steps.
 */
package shz.jdbc.example;

import java.util.List;
import java.util.Properties;

import shz.jdbc.IServiceImpl;
import shz.jdbc.JdbcServer;
import shz.jdbc.PageInfo;
import shz.jdbc.annotation.Id;
import shz.jdbc.annotation.Table;
import shz.jdbc.sql.WhereWrapper;

/** What a caller does: an entity, its service, and a few calls on a local MariaDB. */
public class Example {

    @Table(name = "example_user")
    public static class User {
        @Id
        Long id;
        String name;
        Integer age;

        public User() {
        }

        User(String name, Integer age) {
            this.name = name;
            this.age = age;
        }

        @Override
        public String toString() {
            return "User{id=" + id + ", name=" + name + ", age=" + age + "}";
        }
    }

    /**
     * The type argument binds the service to User; nothing else is needed.
     */
    public static class UserService extends IServiceImpl<User> {
        public UserService(JdbcServer server) {
            super(server);
        }
    }

    /** A where: the text is appended after " where", the values fill its '?'s. */
    record Where(String sql, Object[] values) implements WhereWrapper {
    }

    public static void main(String[] args) {
        String url = System.getProperty("shz.jdbc.url", "jdbc:mysql://localhost:3306/test");
        Properties prop = new Properties();
        prop.setProperty("user", "root");
        prop.setProperty("password", "");
        JdbcServer server = JdbcServer.of(url, prop);

        // Dropping first lets main run repeatedly against the same database.
        server.accept((ep, executor) -> executor.execute(ep, "drop table if exists example_user"));
        server.accept((ep, executor) -> executor.execute(ep,
                "create table example_user (id bigint auto_increment primary key, name varchar(64), age int)"));

        UserService service = new UserService(server);
        User ann = new User("Ann", 19), bob = new User("Bob", 25), cid = new User("Cid", 31);
        for (User u : List.of(ann, bob, cid)) {
            // insert writes the generated id into u, so the ids of ann, bob and cid are known for
            // the later by-id calls.
            System.out.println("insert ok=" + service.insert(u).isOk() + " id=" + u.id);
        }

        System.out.println("all: " + service.selectList((WhereWrapper) null, null).getData());
        System.out.println("by id " + bob.id + ": " + service.selectById(bob.id).getData());

        // Built once and used for both the ordered list and a count.
        WhereWrapper older = new Where(" `age` > ?", new Object[]{20});
        System.out.println("age > 20, oldest first: " + service.selectList(older, List.of("age desc")).getData());

        ann.age = 20;
        // updateById finds the row by ann.id from the insert; the read after it shows age 20.
        System.out.println("updateById ok=" + service.updateById(ann).isOk()
                + " -> " + service.selectById(ann.id).getData());

        // Page 1 of size 2 over three rows: total 3, pages 2, two users in data.
        PageInfo<User> page = service.selectPage(PageInfo.of(1, 2), (WhereWrapper) null, null).getData();
        System.out.println("page 1: total=" + page.getTotal() + " pages=" + page.getPages() + " data=" + page.getData());

        System.out.println("count all=" + service.selectCount((WhereWrapper) null).getData()
                + " count age > 20=" + service.selectCount(older).getData());

        // deleteById removes cid by the id written back on insert; when it succeeds the count
        // printed after it drops from three to two.
        System.out.println("deleteById(" + cid.id + ") ok=" + service.deleteById(cid.id).isOk()
                + " count now=" + service.selectCount((WhereWrapper) null).getData());
    }
}
