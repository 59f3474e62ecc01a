package com.zentatix.lib.privacy.models;

/**
 * Told when a TCScrollView is scrolled to its end.
 */
public interface ScrollViewListener {
    void onBottomReached();
}
