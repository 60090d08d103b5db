/*
 * Tests RogLogQueryEngineImpl against a small log written by writeLog: five entries in two
 * transactions, registered as the repository q. One test runs a text query and a built query,
 * reading both entry fields and object fields, and shows how type inference and static fields
 * change how field names resolve. The other checks that syntax errors raise QueryParseException,
 * while unknown fields and repositories raise a plain QueryException.
 */
package com.prilavia.rog.log;

import static com.prilavia.rog.impl.TestMessages.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.prilavia.ods.IStoreBinding.Operation;
import com.prilavia.ods.StoreCommitEntry;
import com.prilavia.query.QueryException;
import com.prilavia.query.QueryParseException;
import com.prilavia.query.QueryResultSet;
import com.prilavia.query.predicates.Comparison;
import com.prilavia.rog.impl.RogPacketMessage;
import com.prilavia.rog.log.RogLogReader.Entry;

public class RogLogQueryEngineImplTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // tx 1: Put a, Put b; tx 2: Update a, Remove b, Send c; returns a, b, c
    private RogPacketMessage[] writeLog(File root) throws Exception {
        // The log sits under the given root with 1m allocated up front, and is closed before any
        // query runs.
        final Properties props = new Properties();
        props.setProperty("storeRoot", root.getPath());
        props.setProperty("initialLogLength", "1m");
        final RogLog log = RogLog.create("q", props);
        log.open();
        final RogPacketMessage a = message("a"), b = message("b"), c = message("c");
        // The Update reuses a's id with new content, and the Remove reuses b itself; c is only
        // ever sent.
        final RogPacketMessage[] objects = {a, b, message(a.getOid(), "a2"), b, c};
        final Operation[] ops = {Operation.Put, Operation.Put, Operation.Update, Operation.Remove, Operation.Send};
        final StoreCommitEntry entry = StoreCommitEntry.create();
        for (int i = 0; i < 5; i++) {
            // The first two entries belong to transaction 1 and the rest to transaction 2, with
            // stable id txid - 1.
            final long txid = i < 2 ? 1 : 2;
            // Entries 0 and 2 start a transaction and entries 1 and 4 end one, which forms the two
            // commits.
            entry.init(ops[i], objects[i].getOid(), objects[i].getOfid(), objects[i].getObjectType(), txid, txid - 1, 0, objects[i],
                    objects[i].getContentEncodingType(), i == 0 || i == 2, i == 1 || i == 4);
            log.writeCommitEntry(entry.serializedObject, false);
        }
        log.close();
        return new RogPacketMessage[] {a, b, c};
    }

    /**
     * Returns each row's selected values in row order.
     */
    private static List<List<Object>> values(QueryResultSet<Entry> result) {
        final List<List<Object>> values = new ArrayList<List<Object>>();
        for (QueryResultSet.Row<Entry> row : result.getRows()) {
            values.add(row.getValues());
        }
        return values;
    }

    @Test
    public void textAndBuiltQueriesOverEntriesAndTheirObjects() throws Exception {
        final File root = tmp.newFolder("logs");
        final RogPacketMessage[] abc = writeLog(root);
        final RogLogQueryEngineImpl engine = new RogLogQueryEngineImpl();
        // The log file q.log is registered under the name q, which the queries use in FROM.
        final RogLogQueryRepository repository = engine.addTransactionLogForQuery(new File(root, "q.log"), "q");
        assertEquals(List.of(repository), new ArrayList<RogLogQueryRepository>(engine.getRepositories()));

        // the entry's own fields and, by TYPE.FIELD, its object's
        assertEquals(List.of(List.of(Operation.Send, abc[2].getOid()), List.of(Operation.Remove, abc[1].getOid()), List.of(Operation.Update, abc[0].getOid())),
                values(engine.execute("SELECT operation, com.prilavia.rog.impl.RogPacketMessage.oid FROM q WHERE transactionId = 2 ORDER BY filePosition DESC")));

        // Of the two Puts in transaction 1, only b's row comes back, so limit(1, 5) skips the
        // first match here.
        final RogLogQuery built = engine.createQuery().select(engine.getField(Entry.class, "transactionId"))
                .from(repository).where(new Comparison<Entry>(engine.getField("operation"), "=", "Put")).limit(1, 5);
        assertEquals(List.of(List.of(1L)), values(engine.execute(built)));
        assertEquals(abc[1].getOid(), engine.execute(built).getRows().get(0).getObject().getObjectId());

        // with type inference a name without TYPE that the entry lacks is read from its object;
        // without static fields, every such name is
        try {
            // Without type inference, oid resolves only against the entry, where it is not a
            // field, so this is a QueryException but not a parse error.
            engine.getField("oid");
            fail("'oid' is not an entry field");
        } catch (QueryException e) {
            assertFalse(e instanceof QueryParseException);
        }
        engine.enableTypeInference(true);
        // With inference, oid is read from each object, and grouping gives a, b and c in that
        // order.
        assertEquals(List.of(List.of(abc[0].getOid()), List.of(abc[1].getOid()), List.of(abc[2].getOid())),
                values(engine.execute("select oid from q group by oid")));
        // size resolves as an entry field, and all five entries have a positive size.
        assertEquals(5, engine.execute("select * from q where size > 0").getRows().size());
        engine.enableStaticFields(false);
        // With static fields off, size is no longer an entry field and no row matches.
        assertEquals(0, engine.execute("select * from q where size > 0").getRows().size());
    }

    @Test
    public void parseUnknownFieldAndUnknownRepositoryErrors() throws Exception {
        writeLog(tmp.getRoot());
        final RogLogQueryEngineImpl engine = new RogLogQueryEngineImpl();
        engine.addTransactionLogForQuery(new File(tmp.getRoot(), "q.log"), "q");
        // Each of these is malformed and must fail to parse.
        for (String query : new String[] {"select from q", "select * from q where", "select * q"}) {
            try {
                engine.execute(query);
                fail(query);
            } catch (QueryParseException e) {
                // expected
            }
        }
        // These parse correctly but name an unknown field or repository, so they fail with a
        // QueryException that is not a parse error.
        for (String query : new String[] {"select nosuch from q", "select * from nolog"}) {
            try {
                engine.execute(query);
                fail(query);
            } catch (QueryException e) {
                assertFalse(query, e instanceof QueryParseException);
            }
        }
        engine.enableStaticFields(false);
        try {
            // Once static fields are disabled, even an explicit Entry.class lookup of size fails.
            engine.getField(Entry.class, "size");
            fail("static fields are disabled");
        } catch (QueryException e) {
            // expected
        }
    }
}
