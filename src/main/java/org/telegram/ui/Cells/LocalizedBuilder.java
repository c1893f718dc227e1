/*
 * Builds text by appending a localized string resource followed by a given string, returning the
 * same builder for chaining.
 */
package org.telegram.ui.Cells;

import org.telegram.messenger.LocaleController;

public abstract class LocalizedBuilder {
    public static StringBuilder appendLocalized(int resId,
                                     String str,
                                     StringBuilder o) {
        return o.append(LocaleController.getString(resId)).append(str);
    }
}
