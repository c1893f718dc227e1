/*
 * A Provider whose get() calls ComponentRuntime.c on the stored registrar when a is 0, and
 * ComponentRuntime.Builder.a for any other value, deferring that work until a value is requested.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

public final class TurboD implements Provider {

    public final int a;
    public final ComponentRegistrar b;

    public TurboD(ComponentRegistrar componentRegistrar, int i) {
        a = i;
        b = componentRegistrar;
    }

    @Override
    public final Object get() {
        switch (a) {
            case 0:
                return ComponentRuntime.c(b);
            default:
                return ComponentRuntime.Builder.a(b);
        }
    }
}
