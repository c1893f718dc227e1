/*
 * Returns the float list's mutableCopyWithCapacity_2 result for the given capacity, typed as a
 * ProtobufList.
 */
package androidx.datastore.preferences.protobuf;

public abstract class TurboC {
   public static Internal.ProtobufList copyWithCapacity(Internal.FloatList list, int capacity) {
      return list.mutableCopyWithCapacity_2(capacity);
   }
}
