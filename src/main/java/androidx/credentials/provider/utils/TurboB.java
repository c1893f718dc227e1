/*
 * Implements a one-argument callback whose tag picks a conversion for the value it receives. Tags
 * 0 and 1 pass a CreateEntry to BeginCreateCredentialUtil companion methods, and tags 2 to 8 pass
 * entries, actions or options to BeginGetCredentialUtil companion methods. Tags 9 to 12 and the
 * default do small local conversions. provider.TurboD casts its stored callback to this type for
 * tags 2, 3, 5, 7 and 8.
 */
package androidx.credentials.provider.utils;

import androidx.credentials.provider.Action;
import androidx.credentials.provider.AuthenticationAction;
import androidx.credentials.provider.BeginGetCredentialOption;
import androidx.credentials.provider.CreateEntry;
import androidx.credentials.provider.CredentialEntry;

import callbacks.OneArgCallback;

import holders.ValueHolder;

import items.Item;

import java.util.Map;

import records.ValuePair;

import subitems.SubItem;

public final class TurboB implements OneArgCallback {
    // Selects which conversion invoke() runs.
    public final int a;

    /**
     * The tag is not checked, and any value outside 0 to 12 uses the final SubItem branch.
     */
    public TurboB(int i) {
        this.a = i;
    }

    @Override // callbacks.OneArgCallback
    public final Object invoke(Object obj) {
        // Starts as null so the default branch returns null whenever the item is not a SubItem.
        Object subItem = null;
        switch (this.a) {
            case 0:
                return ((BeginCreateCredentialUtil.Companion) null).d((CreateEntry) obj);
            case 1:
                return ((BeginCreateCredentialUtil.Companion) null).e((CreateEntry) obj);
            case 2:
                return ((BeginGetCredentialUtil.Companion) null).p((AuthenticationAction) obj);
            case 3:
                return ((BeginGetCredentialUtil.Companion) null).q((CredentialEntry) obj);
            case 4:
                return ((BeginGetCredentialUtil.Companion) null).b((CredentialEntry) obj);
            case 5:
                return ((BeginGetCredentialUtil.Companion) null).j((Action) obj);
            case 6:
                return ((BeginGetCredentialUtil.Companion) null).d((BeginGetCredentialOption) obj);
            case 7:
                return ((BeginGetCredentialUtil.Companion) null).h((Action) obj);
            case 8:
                return ((BeginGetCredentialUtil.Companion) null).e((AuthenticationAction) obj);
            // Formats one map entry as the key, a tab, the pair's first value, a tab, and the
            // second value. For example, key id with pair (a, b) gives "id\ta\tb". A null entry
            // throws at getClass, while null parts print as the text null.
            case 9:
                Map.Entry entry = (Map.Entry) obj;
                entry.getClass();
                String str = (String) entry.getKey();
                ValuePair pair = (ValuePair) entry.getValue();
                return str + "\t" + pair.first + "\t" + pair.second;
            case 10:
                // A null holder throws NullPointerException at getClass instead of returning null.
                ValueHolder holder = (ValueHolder) obj;
                holder.getClass();
                return holder.value;
            // Acts as a null test, returning Boolean true only when the input is null.
            case 11:
                return Boolean.valueOf(obj == null);
            case 12:
                return obj;
            // instanceof is false for null, so a null input returns null. A non-null value that is
            // not an Item throws ClassCastException at the cast.
            default:
                Item item = (Item) obj;
                if (item instanceof SubItem) {
                    subItem = (SubItem) item;
                }
                return subItem;
        }
    }
}
