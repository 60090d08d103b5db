package com.prilavia.rog.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import com.prilavia.lang.XIterator;
import com.prilavia.ods.IStoreBinding;
import com.prilavia.pkt.PktFactory;
import com.prilavia.pkt.PktPacket;
import com.prilavia.rog.ERogIllegalParentReferenceException;
import com.prilavia.rog.IRogCollectionNodeElement;

public class RogCollectionNodeTest {

    /** A collection node as generated code writes one: a bag of bags, with two fields of its own. */
    static final class Bag extends RogCollectionNode<Bag> implements IRogCollectionNodeElement {
        private final List<Bag> elements = new ArrayList<Bag>();

        Bag() {
            super((short) 100, (short) 100, (short) 1, null, false);
        }

        void add(Bag b) {
            addChild(b);
            elements.add(b);
        }

        void remove(Bag b) {
            removeChild(b);
            elements.remove(b);
        }

        @Override
        protected long getLastFid() {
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
    public void elementsGetFidsOneParentAndFollowTheNodeInAndOutOfTheStore() {
        final Set<Object> stored = new HashSet<Object>();
        final IStoreBinding store = (IStoreBinding) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IStoreBinding.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("put")) {
                        stored.add(args[0]);
                    } else if (method.getName().equals("remove")) {
                        stored.remove(args[0]);
                    } else {
                        throw new AssertionError(method);
                    }
                    return proxy;
                });
        final Bag root = new Bag(), a = new Bag(), a1 = new Bag(), b = new Bag();
        root.add(a);
        a.add(a1);
        assertEquals(3, a.getFid());
        assertEquals(3, a1.getFid());
        assertSame(root, a.getParent());

        root.onAddedToStore(store);
        assertEquals(Set.of(a, a1), stored);
        root.add(b);
        assertEquals(4, b.getFid());
        assertTrue(stored.contains(b));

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

        root.remove(a);
        assertEquals(0, a.getFid());
        assertNull(a.getParent());
        assertEquals(Set.of(b), stored);
        root.onRemovedFromStore();
        assertTrue(stored.isEmpty());
    }
}
