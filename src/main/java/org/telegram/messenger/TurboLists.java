/*
 * Forwards to ListUtils.getOrNull, passing the index before the list.
 */
package org.telegram.messenger;

import java.util.List;

import unnamed.ListUtils;

public abstract class TurboLists {
    public static Object itemAt(int index, List list) {
        return ListUtils.getOrNull(index, list);
    }
}
