/*
 * Exercises the MySQL executor on the configured server: raw statements, generated keys, batches,
 * mapping rows onto nested objects, top-N selection, filtering, streaming and the multi-table
 * query builder. setUp rebuilds three tables and seeds one customer with two orders. Each test
 * then clears and refills shz_item itself, so neither test depends on the other. Expected strings
 * come from the nested classes' toString, e.g. an Order prints id:title:customer:items.
 */
package shz.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import shz.jdbc.annotation.Table;
import shz.jdbc.sql.MultiQueryWrapper;

/**
 * Raw SQL and the multi-table query on the MySQL executor.
 */
class ExecutorTest {
    public static class Customer {
        String name;
    }

    public static class Item {
        String sku;

        @Override
        public String toString() {
            return sku;
        }
    }

    @Table(name = "shz_order")
    public static class Order {
        Long id;
        String title;
        Customer customer;
        List<Item> items;

        @Override
        public String toString() {
            return id + ":" + title + (customer == null ? "" : ":" + customer.name) + ":" + items;
        }
    }

    /**
     * The parent field has the class's own type; the test checks that the flat sku column still
     * maps onto such a class.
     */
    public static class Node {
        Node parent;
        String sku;
    }

    @Table(name = "shz_item")
    public static class OrderItem {
        Long id;
        Long orderId;
        String sku;
        Integer qty;

        @Override
        public String toString() {
            return sku + "x" + qty;
        }
    }

    static final JdbcServer server = Db.mysql();
    /**
     * The backtick labels customer.name and items.sku fill the nested customer and the items list.
     * Ordering by o.id keeps each order's rows together, giving four rows, two per order.
     */
    static final String ORDERS = "select o.id, o.title, c.name as `customer.name`, i.sku as `items.sku`"
            + " from shz_order o join shz_customer c on c.id = o.customer_id join shz_item i on i.order_id = o.id order by o.id, i.sku";

    @BeforeAll
    static void setUp() {
        // Dropping first lets each run start from fresh tables.
        Db.exec(server, "drop table if exists shz_order", "drop table if exists shz_item", "drop table if exists shz_customer");
        server.accept((ep, executor) -> {
            executor.execute(ep, "create table shz_customer (id int primary key, name varchar(16))");
            executor.execute(ep, "create table shz_order (id bigint primary key, title varchar(16), customer_id int)");
            executor.execute(ep, "create table shz_item (id bigint auto_increment primary key, order_id bigint, sku varchar(16), qty int)");
            executor.executeBatch(ep, true, 2, "insert into shz_customer values (1, 'ann')", "insert into shz_order values (1, 't1', 1)",
                    "insert into shz_order values (2, 't2', 1)");
        });
    }

    static List<OrderItem> items(JdbcExecutor executor, EP ep) {
        return executor.selectList(ep, OrderItem.class, false, "select * from shz_item order by id");
    }

    @Test
    void rawSql() {
        server.accept((ep, executor) -> {
            executor.execute(ep, "delete from shz_item");
            // Resetting auto_increment after the delete makes the next generated id 1, which the
            // insert below must return.
            executor.execute(ep, "alter table shz_item auto_increment = 1");
            Object id = executor.insert(ep, "insert into shz_item (order_id, sku, qty) values (?, ?, ?)", 1, "a", 3);
            assertEquals(BigInteger.ONE, id);
            executor.executeBatch(ep, true, 2, "insert into shz_item (order_id, sku, qty) values (1, 'b', 1)",
                    "insert into shz_item (order_id, sku, qty) values (2, 'c', 5)", "insert into shz_item (order_id, sku, qty) values (2, 'd', 2)");
            assertEquals("[ax3, bx1, cx5, dx2]", items(executor, ep).toString());

            // With the flag true, rows that share an order id merge into one Order holding all its
            // skus; with false, each of the four rows becomes its own Order.
            List<Order> orders = executor.selectList(ep, Order.class, true, ORDERS);
            assertEquals("[1:t1:ann:[a, b], 2:t2:ann:[c, d]]", orders.toString());
            assertEquals(4, executor.selectList(ep, Order.class, false, ORDERS).size());

            // Keeps the two rows ranked highest by the qty comparator, largest first: 5 and 3 out
            // of 3, 1, 5 and 2.
            assertEquals("[cx5, ax3]", executor.selectTopN(ep, OrderItem.class, 2, null, null, (OrderItem a, OrderItem b) -> a.qty - b.qty, 100,
                    "select * from shz_item").toString());
            // A null class returns each row as a Map keyed by column label.
            assertEquals("[{qty=5}]", executor.selectTopN(ep, null, 1, null, null, (Map<String, Object> a, Map<String, Object> b) -> (Integer) a.get("qty") - (Integer) b.get("qty"), 100,
                    "select qty from shz_item").toString());
            assertEquals("a", executor.<Node>selectList(ep, Node.class, false, "select sku from shz_item order by id").get(0).sku);
            BigInteger big = BigInteger.TWO.pow(64);
            // 2^64 lies beyond the long range, and the value must print back as the same integer.
            assertEquals("[{v=" + big + "}]", executor.selectList(ep, null, false, "select cast(? as decimal(30)) as v", big).toString());
            // The map predicate drops sku a and the item predicate keeps qty above 1, which leaves
            // c and d; only cx5 returns, in line with the argument 1.
            assertEquals("[cx5]", executor.filter(ep, OrderItem.class, 1, map -> !"a".equals(map.get("sku")), (OrderItem i) -> i.qty > 1, 100,
                    "select * from shz_item where order_id >= ? order by id", 1).toString());
            List<OrderItem> consumed = new ArrayList<>();
            // The consumer gets the first three rows in id order, matching the argument 3.
            executor.consumer(ep, OrderItem.class, 3, null, (OrderItem i) -> {
                consumed.add(i);
            }, 1, "select * from shz_item order by id");
            assertEquals("[ax3, bx1, cx5]", consumed.toString());
        });
    }

    @Test
    void multiTableQuery() {
        // Order 2 has only item x, which the where clause excludes, so the inner join drops it and
        // order 1 keeps items a and b.
        Db.exec(server, "delete from shz_item", "insert into shz_item (order_id, sku, qty) values (1, 'a', 1), (1, 'b', 1), (2, 'x', 1)");
        // Join fields are given as Java field names, id of Order and orderId of OrderItem, and
        // customer is not selected, so it prints nothing.
        MultiQueryWrapper.From from = MultiQueryWrapper.select("o.id", "o.title", "i.sku as items.sku")
                .from(Order.class, "o").innerJoin(OrderItem.class, "i").on("id", "orderId");
        List<Order> orders = server.apply((ep, executor) -> executor.selectList(ep, Order.class, from,
                new Db.Where(" i.`sku` <> ?", "x"), List.of("o.id", "i.sku")));
        assertEquals("[1:t1:[a, b]]", orders.toString());
    }
}
