/*
 * Runs the query engine over four fixed items, through parsed SQL-like text and through the fluent
 * builder, and compares the names of the returned rows. QueryEngineBase is subclassed inline to
 * supply a query object, a result set wrapping the row list, and the single repository named
 * items. Queries reach Item's values through its getters, with isActive as active and color() as
 * color. The rows are a(qty 1, price 2.5, RED), b(2, null, BLUE), c(3, 10.0, RED) and d(4, 2.5,
 * GREEN), and the traces below use these values.
 */
package com.prilavia.query;

import com.prilavia.query.index.IdxField;
import com.prilavia.query.predicates.Comparison;
import org.junit.Test;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

public class QueryTest {
    public enum Color { RED, BLUE, GREEN }

    public static final class Item {
        private final String name;
        private final int qty;
        private final Double price;
        private final float weight;
        private final Color color;

        Item(String name, int qty, Double price, float weight, Color color) {
            this.name = name;
            this.qty = qty;
            this.price = price;
            this.weight = weight;
            this.color = color;
        }

        public String getName() { return name; }
        public int getQty() { return qty; }
        public Double getPrice() { return price; }
        public float getWeight() { return weight; }
        /**
         * True for qty 1 and 3, so a and c are active; queries refer to it as active.
         */
        public boolean isActive() { return qty % 2 == 1; }
        /**
         * Has no get prefix, yet queries reach it as color.
         */
        public Color color() { return color; }
    }

    static final class ItemQuery extends QueryBase<Item, ItemQuery> {
    }

    static final class Items implements QueryRepository<Integer, Item> {
        final List<Item> items = List.of(new Item("a", 1, 2.5, 0.1f, Color.RED), new Item("b", 2, null, 1f, Color.BLUE),
                new Item("c", 3, 10.0, 2f, Color.RED), new Item("d", 4, 2.5, 3f, Color.GREEN));

        public String getName() { return "items"; }
        public Iterator<Item> iterator() { return items.iterator(); }
    }

    final Items items = new Items();
    final QueryEngineBase<Integer, Item, ItemQuery, QueryResultSet<Item>> engine =
            new QueryEngineBase<Integer, Item, ItemQuery, QueryResultSet<Item>>(Item.class) {
                protected ItemQuery newQuery() { return new ItemQuery(); }
                // QueryResultSet serves as a functional interface here: the lambda just returns
                // the row list the engine built.
                protected QueryResultSet<Item> newResultSet(List<QueryResultSet.Row<Item>> rows) { return () -> rows; }
                public Collection<Items> getRepositories() { return List.of(items); }
            };

    private String names(String where) {
        return rows(engine.execute("select * from items where " + where));
    }

    private static String rows(QueryResultSet<Item> result) {
        // Appends a row's selected values only when there are some, so SELECT * prints bare names
        // while a column list prints, for example, a[a, 1].
        return result.getRows().stream().map(r -> r.getObject().getName() + (r.getValues().isEmpty() ? "" : r.getValues()))
                .collect(Collectors.joining(" "));
    }

    @Test
    public void andOrNotPrecedenceAndParentheses() {
        // AND binds tighter: active (a c) OR (qty > 1 AND BLUE, which is b) gives a b c; with
        // parentheses the OR matches all four and BLUE leaves b.
        assertEquals("a b c", names("active = true OR qty > 1 AND color = 'BLUE'"));
        assertEquals("b", names("(active = true OR qty > 1) AND color = 'BLUE'"));
        // NOT binds tighter than AND: not active is b d, and both have qty > 1; negating the whole
        // OR leaves nothing.
        assertEquals("b d", names("NOT active = true AND qty > 1"));
        assertEquals("", names("NOT (active = true OR qty > 1)"));
        // qty != 1 leaves b c d; c passes price > 2.5, b price = null and d GREEN, so all three
        // stay.
        assertEquals("b c d", names("not qty = 1 and (price > 2.5 or price = null or color = 'GREEN')"));
    }

    @Test
    public void comparisonsAcrossNumberTypesTextAndNull() {
        // The int qty equals the literal 2.0, so numbers compare by value across types.
        assertEquals("b", names("qty = 2.0"));
        assertEquals("a c d", names("qty != 2"));
        // The null price of b matches neither < nor <= 10; only = null and != null treat null as a
        // value.
        assertEquals("a d", names("price < 10"));
        assertEquals("a c d", names("price <= 10"));
        assertEquals("c", names("price > 3"));
        assertEquals("a c d", names("price >= 2.5"));
        assertEquals("b", names("price = null"));
        assertEquals("a c d", names("price != null"));
        // The float 0.1f matches the literal 0.1, although 0.1f widened to double differs from
        // 0.1.
        assertEquals("a", names("weight = 0.1"));
        assertEquals("a b", names("weight <= 1"));
        // Text compares lexically, and the enum compares by its constant name as text.
        assertEquals("c d", names("name >= 'c'"));
        assertEquals("a c", names("color = 'RED'"));
        assertEquals("b d", names("active = false"));
    }

    @Test
    public void orderLimitGroupHavingAndBuiltQueries() {
        // Null sorts last in DESC and first in asc, and the tie at 2.5 keeps a before d both ways.
        assertEquals("c a d b", rows(engine.execute("SELECT * FROM items ORDER BY price DESC")));
        assertEquals("b a d c", rows(engine.execute("SELECT * FROM items ORDER BY price asc")));
        // LIMIT 1, 2 skips one row and takes two: from c a d b that leaves a d, each with its name
        // and qty values.
        assertEquals("a[a, 1] d[d, 4]", rows(engine.execute("SELECT name, qty FROM items ORDER BY price DESC LIMIT 1, 2")));
        // A field may be qualified by the binary class name; qty > 1 gives b c d, and LIMIT 1, 1
        // picks c.
        assertEquals("c[3]", rows(engine.execute("SELECT com.prilavia.query.QueryTest$Item.qty FROM items "
                + "WHERE qty > 1 LIMIT 1, 1")));
        // Each group shows its first item, so RED is a, BLUE b and GREEN d; HAVING drops BLUE.
        assertEquals("a[RED] d[GREEN]", rows(engine.execute("SELECT color FROM items GROUP BY color HAVING color != 'BLUE'")));
        // qty > 1 leaves prices null, 10.0 and 2.5; HAVING keeps 2.5 and null, DESC puts 2.5
        // first, and LIMIT 1 keeps d.
        assertEquals("d[2.5]", rows(engine.execute("SELECT price FROM items WHERE qty > 1 GROUP BY price "
                + "HAVING price < 5 OR price = null ORDER BY price DESC LIMIT 1")));
        IdxField<Item, Integer> qty = engine.getField("qty");
        // qty < 4 matches a b c, DESC orders them c b a, and limit(1, 5) skips c, leaving b a.
        ItemQuery built = engine.createQuery().select(qty).from(items).where(new Comparison<>(qty, "<", 4))
                .orderBy(qty, Query.SortOrder.DESC).limit(1, 5);
        assertEquals("b[2] a[1]", rows(engine.evaluate(built)));
        // Builder calls apply to the query parsed from text: of the active a and c, DESC with
        // limit(1) leaves only c.
        assertEquals("c[3]", rows(engine.evaluate(engine.createQuery("SELECT qty FROM items WHERE active = true")
                .orderBy(qty, Query.SortOrder.DESC).limit(1))));
    }

    @Test
    public void errors() {
        // Malformed text must raise QueryParseException; this includes HAVING without GROUP BY,
        // HAVING on a field not grouped by, and comparing qty with a field name.
        for (String text : new String[] {"SELECT FROM items", "SELECT * items", "SELECT * FROM items WHERE qty >",
                "SELECT * FROM items WHERE (qty > 1", "SELECT * FROM items WHERE qty > 1 qty", "SELECT * FROM items WHERE name = 'x",
                "SELECT * FROM items WHERE qty = name", "SELECT * FROM items LIMIT 1,", "SELECT * FROM items HAVING qty > 1",
                "SELECT * FROM items GROUP BY color HAVING qty > 1", "SELECT * FROM items WHERE qty # 1"}) {
            try {
                engine.execute(text);
                fail("parsed: " + text);
            }
            catch (QueryParseException e) {
                // expected
            }
        }
        // Well-formed queries naming an unknown field, repository or type, or comparing text with
        // a number, must fail with a QueryException that is not a parse error.
        for (String text : new String[] {"SELECT nothing FROM items", "SELECT * FROM nothing",
                "SELECT * FROM items WHERE name > 3", "SELECT no.such.Type.qty FROM items"}) {
            try {
                engine.execute(text);
                fail("ran: " + text);
            }
            catch (QueryException e) {
                assertFalse(text, e instanceof QueryParseException);
            }
        }
    }
}
