/*
 * Checks how a collection node gives its child elements field ids and a single parent, and how a
 * store binding tracks a node's whole subtree. Bag keeps its own child list beside the base class
 * bookkeeping: add and remove call addChild or removeChild first and only then change the list,
 * and reusableChildIterator walks that list. The test builds a small tree and puts the root into
 * an opened store. It then follows the store's size and lookups as elements are added, refused,
 * removed and re-added.
 */
package com.prilavia.rog.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

import com.eaio.uuid.UUID;
import com.prilavia.lang.XIterator;
import com.prilavia.ods.IStoreBinding;
import com.prilavia.ods.StoreBinding;
import com.prilavia.ods.StoreDescriptor;
import com.prilavia.pkt.PktFactory;
import com.prilavia.pkt.PktPacket;
import com.prilavia.rog.ERogIllegalParentReferenceException;
import com.prilavia.rog.IRogCollectionNodeElement;

public class RogCollectionNodeTest {

    /** A collection node as generated code writes one: a bag of bags, with two fields of its own. */
    static final class Bag extends RogCollectionNode<Bag> implements IRogCollectionNodeElement {
        private final List<Bag> elements = new ArrayList<Bag>();

        Bag() {
            super((short) 100, (short) 100, (short) 1, new UUID(), false);
        }

        void add(Bag b) {
            // When addChild throws for a second parent or a repeated add, the list stays
            // unchanged.
            addChild(b);
            elements.add(b);
        }

        void remove(Bag b) {
            removeChild(b);
            elements.remove(b);
        }

        @Override
        protected long getLastFid() {
            // Children get fids counting on from this value: the first child of a node gets 3 and
            // the second 4, as a, a1 and b show.
            return 2;
        }

        @Override
        protected XIterator<Bag> reusableChildIterator() {
            final Iterator<Bag> i = elements.iterator();
            return new XIterator<Bag>() {
                public boolean hasNext() {
                    return i.hasNext();
                }

                public Bag next() {
                    return i.next();
                }
            };
        }

        @Override
        protected PktPacket getStoreCommitPacket() {
            return PktFactory.getInstance().createPacket(264);
        }
    }

    @Test
    public void elementsGetFidsOneParentAndFollowTheNodeInAndOutOfTheStore() throws Exception {
        final IStoreBinding store = StoreBinding.create("bags", StoreDescriptor.create("bagStore"), event -> {
        }, 0);
        store.open();
        final Bag root = new Bag(), a = new Bag(), a1 = new Bag(), b = new Bag();
        root.add(a);
        a.add(a1);
        // Fids are counted per parent: a is root's first child and a1 is a's first child, so both
        // get 3.
        assertEquals(3, a.getFid());
        assertEquals(3, a1.getFid());
        assertSame(root, a.getParent());

        // Putting the root stores its descendants too, so root, a and a1 make 3; b, added
        // afterwards, goes straight into the store.
        store.put(root);
        assertEquals(3, store.size());
        assertSame(a1, store.get(a1.getOid()));
        root.add(b);
        assertEquals(4, b.getFid());
        assertSame(b, store.get(b.getOid()));
        store.commit(null);

        try {
            a.add(b);
            fail("second parent");
        } catch (ERogIllegalParentReferenceException expected) {
        }
        try {
            root.add(b);
            fail("added twice");
        } catch (ERogIllegalParentReferenceException expected) {
        }

        // Removing a resets its fid to 0, clears its parent and takes a1 out of the store, leaving
        // root and b; adding a back brings a1 back.
        root.remove(a);
        assertEquals(0, a.getFid());
        assertNull(a.getParent());
        assertNull(store.get(a1.getOid()));
        assertEquals(2, store.size());
        root.add(a);
        assertSame(a1, store.get(a1.getOid()));
        // Removing the root takes every stored element with it.
        store.remove(root);
        assertEquals(0, store.size());
        store.close(0);
    }
}
