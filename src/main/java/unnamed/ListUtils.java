package unnamed;

import java.util.List;

public final class ListUtils {
    /** The element at index, or null when the list is null or the index out of range. */
    public static Object getOrNull(int index, List list) {
        return list != null && index >= 0 && index < list.size() ? list.get(index) : null;
    }
}
