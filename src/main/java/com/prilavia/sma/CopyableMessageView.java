package com.prilavia.sma;

/**
 * A message view that can make an independent copy of itself.
 */
public interface CopyableMessageView<T extends MessageView> extends MessageView {

    /**
     * T lets callers get the copy back as its concrete view type without a cast.
     */
    T copy();
}
