/*
 * Builds a fluent description of a multi-table query without producing SQL itself. The static
 * select(fields) creates a Select, its from(cls, alias) creates a From, and each From join method
 * creates a Join. A Join is recorded on its From only when on(...) is called, and on returns that
 * same From so further joins can be chained. All state is held in public fields of these objects.
 */
package shz.jdbc.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * 多表查询Wrapper
 */
public interface MultiQueryWrapper {

    enum JoinType {
        inner, left, right
    }

    /**
     * 连表
     */
    final class Join {
        /**
         * Back-reference to the owning From; on(...) appends this Join to that From's joins list.
         */
        private final From from;
        public final JoinType joinType;
        public final Class<?> cls;
        public final String alias;
        public final Class<?> joinCls;
        public final String joinAlias;
        /**
         * These three stay null until on(...) is called, which is why they are not final.
         */
        public String field;
        public String condition;
        public String joinField;

        private Join(From from, JoinType joinType,
                     Class<?> cls, String alias, Class<?> joinCls, String joinAlias) {
            this.from = from;
            this.joinType = joinType;
            this.cls = cls;
            this.alias = alias;
            this.joinCls = joinCls;
            this.joinAlias = joinAlias;
        }

        /**
         * on
         *
         * @param field     字段
         * @param condition 条件：=... like...
         * @param joinField 条件字段
         * @return From
         */
        public From on(String field, String condition, String joinField) {
            this.field = field;
            this.condition = condition;
            this.joinField = joinField;
            // The list is created lazily, so a From whose joins were never completed with on(...)
            // keeps joins as null rather than an empty list.
            if (from.joins == null) {
                from.joins = new ArrayList<>();
            }
            from.joins.add(this);
            return from;
        }

        /**
         * Shorthand for an equality join: on("id", "uid") stores condition "=".
         */
        public From on(String field, String joinField) {
            return on(field, "=", joinField);
        }
    }

    /**
     * from()
     */
    final class From {
        public final Select select;
        public final Class<?> cls;
        public final String alias;
        public List<Join> joins;

        private From(Select select, Class<?> cls, String alias) {
            this.select = select;
            this.cls = cls;
            this.alias = alias;
        }

        /**
         * The four-argument form sets the left side of the join to any class and alias, not only
         * the From's own table.
         */
        private Join join(JoinType joinType, Class<?> cls, String alias, Class<?> joinCls, String joinAlias) {
            return new Join(this, joinType, cls, alias, joinCls, joinAlias);
        }

        public Join innerJoin(Class<?> cls, String alias, Class<?> joinCls, String joinAlias) {
            return join(JoinType.inner, cls, alias, joinCls, joinAlias);
        }

        public Join leftJoin(Class<?> cls, String alias, Class<?> joinCls, String joinAlias) {
            return join(JoinType.left, cls, alias, joinCls, joinAlias);
        }

        public Join rightJoin(Class<?> cls, String alias, Class<?> joinCls, String joinAlias) {
            return join(JoinType.right, cls, alias, joinCls, joinAlias);
        }

        /**
         * The two-argument form uses this From's own cls and alias as the left side.
         */
        private Join join(JoinType joinType, Class<?> joinCls, String joinAlias) {
            return new Join(this, joinType, cls, alias, joinCls, joinAlias);
        }

        public Join innerJoin(Class<?> joinCls, String joinAlias) {
            return join(JoinType.inner, joinCls, joinAlias);
        }

        public Join leftJoin(Class<?> joinCls, String joinAlias) {
            return join(JoinType.left, joinCls, joinAlias);
        }

        public Join rightJoin(Class<?> joinCls, String joinAlias) {
            return join(JoinType.right, joinCls, joinAlias);
        }
    }

    /**
     * select()
     */
    final class Select {
        /**
         * The varargs array is assigned as passed; calling select() with no fields leaves an empty
         * array.
         */
        public final String[] values;

        private Select(String... values) {
            this.values = values;
        }

        public From from(Class<?> cls, String alias) {
            return new From(this, cls, alias);
        }
    }

    /**
     * select将要select的字段<br>
     * 必须有: xx.xx<br>
     * xx.xx as 别名, ...
     */
    static Select select(String... fields) {
        return new Select(fields);
    }

}
