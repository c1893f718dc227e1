package com.google.firebase.components;

import com.google.firebase.inject.Provider;

import java.util.Collections;

// Case 0 supplies an optional provider, any other case an empty set.
public final class TurboH implements Provider {

    public final int a;

    public TurboH(int n) {
        this.a = n;
    }

    @Override
    public final Object get() {
        // Only 0 yields the optional provider; any other a, negative values included, gives the
        // shared immutable empty set.
        switch (a) {
            case 0:
                return OptionalProvider.a();
            default:
                return Collections.EMPTY_SET;
        }
    }
}
