/*
 * Tests the store query engine and the store indexes on a queryable store binding. Item objects
 * with a symbol and a quantity are committed, then read through text queries, built queries and
 * unique and non-unique indexes. The index test checks that pending puts, removes and field
 * updates show in the indexes at once, that rollback undoes them, and that a duplicate unique key
 * is refused and leaves the store unchanged. A store created with queryable off must refuse to
 * hand out a query engine.
 */
package com.prilavia.ods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.eaio.uuid.UUID;
import com.prilavia.pkt.PktFactory;
import com.prilavia.pkt.PktPacket;
import com.prilavia.query.Query;
import com.prilavia.query.QueryException;
import com.prilavia.query.QueryParseException;
import com.prilavia.query.QueryResultSet;
import com.prilavia.query.predicates.Comparison;
import com.prilavia.rog.IRogCollectionNodeElement;
import com.prilavia.rog.impl.RogCollectionNode;
import com.prilavia.lang.XIterator;

public class StoreQueryTest {

    /** A store object with two fields, changed in place by the tests (a collection node with no elements). */
    public static final class Item extends RogCollectionNode<Item> implements IRogCollectionNodeElement {
        /**
         * Plain package fields, so a test can change them in place and then report the change
         * through recordFieldUpdate.
         */
        String symbol;
        long qty;

        Item(String symbol, long qty) {
            // Each item gets a new UUID, so every instance has its own oid.
            super(IStoreObjectFactory.OFID_ODS_BINDING_UNIT_TEST, (short) 0, (short) 1, new UUID(), false);
            this.symbol = symbol;
            this.qty = qty;
        }

        public String getSymbol() {
            return symbol;
        }

        public long getQty() {
            return qty;
        }

        @Override
        protected XIterator<Item> reusableChildIterator() {
            // An iterator that is empty from the start, because an item never holds child
            // elements.
            return new XIterator<Item>() {
                public boolean hasNext() {
                    return false;
                }

                public Item next() {
                    throw new java.util.NoSuchElementException();
                }
            };
        }

        @Override
        protected PktPacket getStoreCommitPacket() {
            // Each commit takes a fresh packet from the shared packet factory.
            return PktFactory.getInstance().createPacket(264);
        }
    }

    /**
     * Fields are addressed in queries by the full class name and a dot, for example "<class>.qty";
     * a bare field name does not resolve.
     */
    private static final String T = Item.class.getName() + ".";

    /**
     * Opens a single member with a no-op event handler; queryable decides whether getQueryEngine
     * works.
     */
    private static IStoreBinding open(String name, boolean queryable) throws OdsException {
        final StoreDescriptor descriptor = StoreDescriptor.create(name);
        descriptor.setQueryable(queryable);
        final IStoreBinding binding = StoreBinding.create(name + "-member", descriptor, event -> { }, 0);
        binding.open();
        return binding;
    }

    private static List<List<Object>> values(QueryResultSet<IStoreObject> result) {
        final List<List<Object>> values = new ArrayList<List<Object>>();
        for (QueryResultSet.Row<IStoreObject> row : result.getRows()) {
            values.add(row.getValues());
        }
        return values;
    }

    /**
     * The query must fail, but not while parsing: it is valid text whose field or store cannot be
     * resolved.
     */
    private static void assertQueryException(IStoreQueryEngine engine, String query) {
        try {
            engine.execute(query);
            fail(query);
        } catch (QueryException e) {
            assertFalse(query, e instanceof QueryParseException);
        }
    }

    @Test
    public void textAndBuiltStoreQueries() throws Exception {
        final IStoreBinding binding = open("qStore", true);
        final Item a = new Item("AAPL", 10), b = new Item("MSFT", 5), c = new Item("AAPL", 7), d = new Item("IBM", 3);
        binding.put(a).put(b).put(c).put(d).commit(null);
        final IStoreQueryEngine engine = binding.getQueryEngine();
        assertEquals(List.of(binding.asQueryRepository()), new ArrayList<Object>(engine.getRepositories()));

        // qty > 3 drops IBM's 3; sorting by qty descending gives AAPL 10, AAPL 7, MSFT 5.
        assertEquals(List.of(List.of("AAPL", 10L), List.of("AAPL", 7L), List.of("MSFT", 5L)),
                values(engine.execute("select " + T + "symbol, " + T + "qty from qStore where " + T + "qty > 3 order by " + T + "qty desc")));
        // Grouping yields the AAPL, MSFT and IBM groups, the having clause removes IBM, and offset
        // 1 of limit 1, 5 skips AAPL, leaving MSFT.
        assertEquals(List.of(List.of("MSFT")),
                values(engine.execute("select " + T + "symbol from qStore group by " + T + "symbol having " + T + "symbol != 'IBM' limit 1, 5")));

        final IStoreField<Long> qty = engine.getField(Item.class, "qty", Long.class);
        final IStoreQuery query = engine.createQuery().select(qty).select(engine.getField("oid"))
                .from(binding.asQueryRepository()).where(new Comparison<IStoreObject>(engine.getField(Item.class.getName(), "symbol"), "=", "AAPL"))
                .orderBy(engine.getField(Item.class, "qty"), Query.SortOrder.ASC).limit(0, 5);
        // Only a (qty 10) and c (qty 7) have symbol AAPL; ascending order puts c first, and each
        // row holds qty and then oid.
        assertEquals(List.of(List.of(7L, c.getOid()), List.of(10L, a.getOid())), values(engine.execute(query)));

        // Fails because the field lacks the class prefix.
        assertQueryException(engine, "select symbol from qStore");
        // Fails because no repository named otherStore is registered with the engine.
        assertQueryException(engine, "select * from otherStore");
        binding.close(0);

        final IStoreBinding notQueryable = open("plainStore", false);
        try {
            notQueryable.getQueryEngine();
            fail("the store is not queryable");
        } catch (IllegalStateException e) {
            // expected
        }
        notQueryable.close(0);
    }

    @Test
    public void indexesStayRightAndUniqueKeysAreRefused() throws Exception {
        final IStoreBinding binding = open("idxStore", true);
        final Item a = new Item("AAPL", 10), b = new Item("MSFT", 10), c = new Item("IBM", 5);
        binding.put(a).put(b).commit(null);
        // Indexes created after the commit are built over the objects already in the store.
        final IStoreUniqueIndex<String, Item> bySymbol = binding.createUniqueIndex(T + "symbol", "bySymbol");
        final IStoreNonUniqueIndex<Long, Item> byQty = binding.createNonUniqueIndex(T + "qty", "byQty");
        assertSame(a, bySymbol.get("AAPL"));
        // Both items have qty 10, so the non-unique index lists them in the order they were put.
        assertEquals(List.of(a, b), byQty.get(10L));

        try {
            binding.put(new Item("AAPL", 1));
            fail("a second object under the unique key AAPL");
        } catch (IllegalArgumentException e) {
            // The refused put leaves no trace: the store still holds two objects, and the
            // non-unique index has nothing under qty 1.
            assertEquals(2, binding.size());
            assertEquals(List.of(), byQty.get(1L));
        }

        binding.put(c).remove(b);
        assertSame(c, bySymbol.get("IBM"));
        assertNull(bySymbol.get("MSFT"));
        // Uncommitted puts and removes already show in both indexes before any commit.
        assertEquals(List.of(a), byQty.get(10L));
        // Rollback undoes both pending changes in the indexes: IBM goes and MSFT comes back.
        binding.rollback();
        assertNull(bySymbol.get("IBM"));
        assertSame(b, bySymbol.get("MSFT"));
        assertEquals(List.of(a, b), byQty.get(10L));

        binding.put(c).commit(null);
        assertSame(c, bySymbol.get("IBM"));
        a.qty = 5;
        // The field was already changed in place; recordFieldUpdate moves a from the 10 bucket to
        // the 5 bucket, after c, which is already there.
        binding.recordFieldUpdate(a, binding.getQueryEngine().getField(T + "qty"), 10L, 5L);
        assertEquals(List.of(b), byQty.get(10L));
        assertEquals(List.of(c, a), byQty.get(5L));
        try {
            // Only the index key is asked to change; IBM already belongs to c, so the update is
            // refused and a stays under AAPL.
            binding.recordFieldUpdate(a, binding.getQueryEngine().getField(T + "symbol"), "AAPL", "IBM");
            fail("a second object under the unique key IBM");
        } catch (IllegalArgumentException e) {
            assertSame(a, bySymbol.get("AAPL"));
        }

        assertSame(bySymbol, binding.getUniqueIndex(T + "symbol"));
        // The symbol field has only a unique index, so a non-unique lookup for it returns null.
        assertNull(binding.getNonUniqueIndex(T + "symbol"));
        assertSame(byQty, binding.getNonUniqueIndex(T + "qty"));
        assertTrue(binding.dropIndex(T + "qty"));
        assertTrue(binding.dropIndexByName("bySymbol"));
        // bySymbol was just dropped by name, so dropping it again by reference returns false.
        assertFalse(binding.dropIndex(bySymbol));
        assertNull(binding.getUniqueIndex(T + "symbol"));
        binding.close(0);
    }
}
