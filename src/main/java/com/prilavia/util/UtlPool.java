package com.prilavia.util;

import java.util.Arrays;

/**
 * A pool of reusable items. get() hands out a free item or makes one through the factory (then
 * sets its pool); every item handed out is init()ed. put() takes an item back; after close()
 * items put back are dropped. A threaded pool may be used from several threads.
 */
public final class UtlPool<T extends UtlPool.Item<T>> {

    /**
     * setPool is called once, when the factory makes the item. init is called on every get, the
     * first included.
     */
    public interface Item<T extends Item<T>> {
        T init();

        T setPool(UtlPool<T> pool);
    }

    public interface Factory<T> {
        T createItem(Object createArg);

        T[] createItemArray(int size);
    }

    public static final class Params {
        private boolean threaded = true;

        private Params() {
        }

        public static Params create() {
            return new Params();
        }

        public Params setThreaded(boolean threaded) {
            this.threaded = threaded;
            return this;
        }
    }

    private final Factory<T> factory;
    private final boolean threaded;
    private T[] free;
    private int count;
    private boolean closed;

    private UtlPool(Factory<T> factory, boolean threaded) {
        this.factory = factory;
        this.threaded = threaded;
        // The free array starts at 16 slots and doubles when full: 16, 32, 64.
        this.free = factory.createItemArray(16);
    }

    /**
     * @param type the kind of item pooled and name the pool's owner (may be null); both only
     *            identify the pool.
     */
    public static <T extends Item<T>> UtlPool<T> create(String type, String name, Factory<T> factory, Params params) {
        // type and name are not kept; only factory and threaded matter.
        return new UtlPool<T>(factory, params.threaded);
    }

    public T get(Object createArg) {
        T item;
        // An unthreaded pool takes no lock, so only one thread may use it.
        if (threaded) {
            synchronized (this) {
                item = take();
            }
        } else {
            item = take();
        }
        // createItem and init run outside the lock, so a slow factory does not block other
        // threads.
        if (item == null) {
            item = factory.createItem(createArg);
            item.setPool(this);
        }
        item.init();
        return item;
    }

    public void put(T item) {
        if (threaded) {
            synchronized (this) {
                add(item);
            }
        } else {
            add(item);
        }
    }

    /**
     * Drops the free items.
     */
    public void close() {
        if (threaded) {
            synchronized (this) {
                closeCore();
            }
        } else {
            closeCore();
        }
    }

    private T take() {
        if (count == 0) {
            return null;
        }
        // Last in, first out: the most recently returned item is handed out first.
        final T item = free[--count];
        free[count] = null;
        return item;
    }

    private void add(T item) {
        // After close, returned items are dropped, while get still works by creating new ones.
        if (closed) {
            return;
        }
        if (count == free.length) {
            final T[] grown = factory.createItemArray(count * 2);
            System.arraycopy(free, 0, grown, 0, count);
            free = grown;
        }
        free[count++] = item;
    }

    private void closeCore() {
        closed = true;
        // Nulling the slots lets dropped items be collected; the array keeps its size.
        Arrays.fill(free, 0, count, null);
        count = 0;
    }
}
