/*
 * Adapts a stored one-argument callback to java.util.function.Function. apply() casts the callback
 * to the helper type its tag expects, then passes it with the input to a conversion method on a
 * companion: Api34Impl for tag 0, BeginCreateCredentialUtil for tags 1 and 2, and
 * BeginGetCredentialUtil for all others. andThen and compose ignore the tag and fall back to the
 * desugared library's default composition.
 */
package androidx.credentials.provider;

import androidx.credentials.provider.utils.BeginCreateCredentialUtil;
import androidx.credentials.provider.utils.BeginGetCredentialUtil;

import callbacks.OneArgCallback;

import j$.util.function.Function$_CC;

import java.util.function.Function;

public final class TurboD implements Function {
    // Selects which conversion apply() runs.
    public final int a;
    public final OneArgCallback b;

    /**
     * The callback's runtime type must suit the tag, or apply throws ClassCastException. Tag 0
     * expects provider.TurboC; tags 1, 4, 6 and any unlisted tag expect utils.TurboA; tags 2, 3,
     * 5, 7 and 8 expect utils.TurboB.
     */
    public TurboD(int i, OneArgCallback callback) {
        this.a = i;
        this.b = callback;
    }

    @Override // java.util.function.Function
    public final Function andThen(Function function) {
        // The switch has no cases, so every tag reaches the same default composition.
        switch (this.a) {
        }
        return Function$_CC.$default$andThen(this, function);
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        // For example, new TurboD(5, cb).apply(x) returns BeginGetCredentialUtil.Companion.r(cb,
        // x), and any tag above 8 or below 0 goes to s.
        switch (this.a) {
            case 0:
                return ((PendingIntentHandler.Api34Impl.Companion) null).a((TurboC) this.b, obj);
            case 1:
                return ((BeginCreateCredentialUtil.Companion) null).c((androidx.credentials.provider.utils.TurboA) this.b, obj);
            case 2:
                return ((BeginCreateCredentialUtil.Companion) null).f((androidx.credentials.provider.utils.TurboB) this.b, obj);
            case 3:
                return ((BeginGetCredentialUtil.Companion) null).n((androidx.credentials.provider.utils.TurboB) this.b, obj);
            case 4:
                return ((BeginGetCredentialUtil.Companion) null).f((androidx.credentials.provider.utils.TurboA) this.b, obj);
            case 5:
                return ((BeginGetCredentialUtil.Companion) null).r((androidx.credentials.provider.utils.TurboB) this.b, obj);
            case 6:
                return ((BeginGetCredentialUtil.Companion) null).t((androidx.credentials.provider.utils.TurboA) this.b, obj);
            case 7:
                return ((BeginGetCredentialUtil.Companion) null).i((androidx.credentials.provider.utils.TurboB) this.b, obj);
            case 8:
                return ((BeginGetCredentialUtil.Companion) null).c((androidx.credentials.provider.utils.TurboB) this.b, obj);
            default:
                return ((BeginGetCredentialUtil.Companion) null).s((androidx.credentials.provider.utils.TurboA) this.b, obj);
        }
    }

    @Override // java.util.function.Function
    public final Function compose(Function function) {
        // As with andThen, every tag takes the same default path.
        switch (this.a) {
        }
        return Function$_CC.$default$compose(this, function);
    }
}
