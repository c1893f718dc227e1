package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/** A map that holds at most its initial capacity, dropping the least recently used entry. */
public final class LruMap extends LinkedHashMap<String, Float> {
    private final int capacity;

    public LruMap(int capacity, float loadFactor, boolean accessOrder, byte kind) {
        super(capacity, loadFactor, accessOrder);
        this.capacity = capacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, Float> eldest) {
        return size() > capacity;
    }
}
