/*
 * Adapts a java.util.function.UnaryOperator to the j$ UnaryOperator interface by keeping it as a
 * delegate and forwarding each call to it. andThen and compose pass their Function argument
 * through Function$Unwrapper.a before calling the delegate, and wrap the result with
 * Function$VivifiedWrapper.convert.
 */
package j$.util.function;

public final class UnaryOperator$VivifiedWrapper implements UnaryOperator {
    public final java.util.function.UnaryOperator delegate;

    private UnaryOperator$VivifiedWrapper(java.util.function.UnaryOperator delegate) {
        this.delegate = delegate;
    }

    public static UnaryOperator convert(java.util.function.UnaryOperator delegate) {
        if (delegate == null) {
            return null;
        }
        // An object that is already a UnaryOperator$Wrapper gives back its own delegate, so no
        // wrapper is built around another wrapper.
        if (!(delegate instanceof UnaryOperator$Wrapper)) {
            return new UnaryOperator$VivifiedWrapper(delegate);
        }
        return ((UnaryOperator$Wrapper) delegate).delegate;
    }

    public final Function andThen(Function function) {
        return Function$VivifiedWrapper.convert(this.delegate.andThen(Function$Unwrapper.a(function)));
    }

    public final Object apply(Object obj) {
        return this.delegate.apply(obj);
    }

    public final Function compose(Function function) {
        return Function$VivifiedWrapper.convert(this.delegate.compose(Function$Unwrapper.a(function)));
    }

    public final boolean equals(Object obj) {
        Object obj2 = this.delegate;
        // Unwrapping obj makes two wrappers around equal delegates compare equal.
        if (obj instanceof UnaryOperator$VivifiedWrapper) {
            obj = ((UnaryOperator$VivifiedWrapper) obj).delegate;
        }
        return obj2.equals(obj);
    }

    /**
     * Uses the delegate's hash so it stays consistent with equals.
     */
    public final int hashCode() {
        return this.delegate.hashCode();
    }
}
