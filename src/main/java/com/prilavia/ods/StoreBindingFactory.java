package com.prilavia.ods;

import com.prilavia.ods.impl.StoreBindingImpl;

/**
 * Creates store bindings. With {@link #FLG_CREATE_CORE_BINDING} it creates the core binding that
 * the {@link StoreBinding} facade wraps; without it, a facade.
 */
public final class StoreBindingFactory {
    public static final int FLG_CREATE_CORE_BINDING = 0x02;

    private static final StoreBindingFactory instance = new StoreBindingFactory();

    private StoreBindingFactory() {
    }

    public static StoreBindingFactory getInstance() {
        return instance;
    }

    public IStoreBinding createBinding(String name, StoreDescriptor descriptor, IStoreEventHandler eventHandler,
            IStoreReplicatorNotificationHandler notificationHandler, int flags) throws OdsException {
        // No core flag: a facade is built and gets the same flags. The flag is the single bit
        // 0x02, and the other bits pass unchanged to whichever binding is built.
        if ((flags & FLG_CREATE_CORE_BINDING) == 0) {
            return StoreBinding.create(name, descriptor, eventHandler, notificationHandler, flags);
        }
        return new StoreBindingImpl(name, descriptor, eventHandler, notificationHandler, flags);
    }
}
