package unnamed;

import java.util.concurrent.ThreadFactory;

/** Makes threads named after the kind of work that they do. */
public final class NamedThreadFactory implements ThreadFactory {
    private final byte kind;

    public NamedThreadFactory(byte kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, kind == 8 ? "WidgetEngine" : "Worker-" + kind);
    }
}
