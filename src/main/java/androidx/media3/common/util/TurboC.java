/*
 * Stateless static one-liners covering arithmetic, string building and a few Android, Play
 * services and Firebase encoder calls. None of them calls another. A few mutate the builder, list,
 * buffer or parcel they receive.
 */
package androidx.media3.common.util;

import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.ads.zzcbn;
import com.google.android.gms.internal.ads.zzez;
import com.google.android.gms.internal.ads.zzgvt;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.proto.AtProtobuf;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public abstract class TurboC {
   /**
    * Evaluates left to right, so the product comes before the division: 3, 4, 2, 1 gives 3*4/2+1 =
    * 7.
    */
   public static float multiplyThenDivideAdd(float value, float factor, float divisor, float offset) {
      return value * factor / divisor + offset;
   }

   public static int sumWithHash(int value, int first, int second) {
      // Adds first and second to whatever zzgvt.zzA returns for value, wrapping on int overflow.
      return zzgvt.zzA(value) + first + second;
   }

   /**
    * Example: first 2, second 3, factor 4, offset 1 gives (2+3)*4+1 = 21.
    */
   public static int multiplySumAdd(int first, int second, int factor, int offset) {
      return (first + second) * factor + offset;
   }

   /**
    * capacity only presizes the builder. The output is prefix then value, so "id=" and 5 give
    * "id=5".
    */
   public static String buildStringWithCapacity(int capacity, int value, String prefix) {
      return new StringBuilder(capacity)
         .append(prefix)
         .append(value)
         .toString();
   }

   /**
    * The division comes first: 6, 3, 4, 1 gives 6/3*4+1 = 9.
    */
   public static float divideThenMultiplyAdd(float value, float divisor, float factor, float offset) {
      return value / divisor * factor + offset;
   }

   /**
    * Integer division truncates toward zero before the result is doubled. Value 7, divisor 2,
    * offset 1 gives 3+3+1 = 7. A divisor of 0 throws ArithmeticException.
    */
   public static int divideDoubleAdd(int value, int divisor, int offset) {
      value /= divisor;
      return value + value + offset;
   }

   public static int subtractThree(int value, int first, int second, int third) {
      return value - first - second - third;
   }

   /**
    * Autoboxes value and appends it to list. The return value ignores value and is just first +
    * second.
    */
   public static int addToListAndSum(int value, int first, int second, ArrayList list) {
      list.add(value);
      return first + second;
   }

   /**
    * Adds offset to the string's hash and multiplies by factor, wrapping on overflow. A null text
    * throws NullPointerException.
    */
   public static int hashMultiply(int offset, int factor, String text) {
      return (text.hashCode() + offset) * factor;
   }

   /**
    * String.valueOf turns a null text into "null", so null counts as length 4.
    */
   public static int lengthPlus(int offset, String text) {
      return String.valueOf(text).length() + offset;
   }

   public static Bundle boolBundle(String key, boolean value) {
      Bundle bundle = new Bundle();
      bundle.putBoolean(key, value);
      return bundle;
   }

   /**
    * Reports message and error through zzcbn.zzh, then returns a new RemoteException that carries
    * neither, for the caller to throw.
    */
   public static RemoteException remoteError(String message, Throwable error) {
      zzcbn.zzh(message, error);
      return new RemoteException();
   }

   /**
    * Recycles the parcel after reading one binder, so the caller must not use the parcel again.
    */
   public static IObjectWrapper readWrapper(Parcel parcel) {
      IObjectWrapper wrapper = IObjectWrapper.Stub.asInterface(parcel.readStrongBinder());
      parcel.recycle();
      return wrapper;
   }

   /**
    * Builds an AtProtobuf property with the given tag, attaches it to the builder and builds the
    * descriptor.
    */
   public static FieldDescriptor withTag(int tag, FieldDescriptor.Builder builder) {
      return builder.withProperty(AtProtobuf.builder().tag(tag).build()).build();
   }

   /**
    * offset counts back from the end, so offset 1 removes the last element. Offset 0, or any
    * offset above the size, gives an index outside the list.
    */
   public static Object removeFromEnd(int offset, ArrayList list) {
      return list.remove(list.size() - offset);
   }

   /**
    * The middle string sits between the two numbers: 3, 4 and "x" give "3x4".
    */
   public static String concatIntStringInt(int first, int second, String middle) {
      return first + middle + second;
   }

   public static String concatStringInt(int value, String prefix) {
      return new StringBuilder(prefix)
         .append(value)
         .toString();
   }

   public static String concatStringIntString(int value, String prefix, String suffix) {
      return new StringBuilder(prefix)
         .append(value)
         .append(suffix)
         .toString();
   }

   public static String concatLongStrings(long value, String prefix, String suffix) {
      return new StringBuilder(prefix)
         .append(value)
         .append(suffix)
         .toString();
   }

   /**
    * Appends to the caller's builder, which stays changed, and returns its whole content, not just
    * the label.
    */
   public static String appendExceptionLabel(RecyclerView view, StringBuilder builder) {
      builder.append(view.exceptionLabel());
      return builder.toString();
   }

   public static String concatThreeStrings(String first, String second, String third) {
      return first + second + third;
   }

   public static String concatFourStrings(String first, String second, String third, String fourth) {
      return first + second + third + fourth;
   }

   public static String appendIntString(StringBuilder builder, int value, String suffix) {
      builder.append(value);
      builder.append(suffix);
      return builder.toString();
   }

   public static String appendStringInt(StringBuilder builder, String prefix, int value) {
      builder.append(prefix);
      builder.append(value);
      return builder.toString();
   }

   public static String appendElementName(XmlPullParser parser, StringBuilder builder) {
      builder.append(parser.getName());
      return builder.toString();
   }

   /**
    * Changes the buffer's own byte order to native before creating the float view, so the caller's
    * buffer keeps that order afterwards.
    */
   public static FloatBuffer asNativeFloatBuffer(ByteBuffer buffer) {
      return buffer.order(ByteOrder.nativeOrder()).asFloatBuffer();
   }

   /**
    * Logs prefix followed by value under tag through zzez.zzf.
    */
   public static void logFormatted(int value, String prefix, String tag) {
      zzez.zzf(tag, new StringBuilder(prefix)
         .append(value)
         .toString());
   }

   /**
    * These appenders return nothing. The caller reads the builder after the call.
    */
   public static void appendAlternating(StringBuilder builder, int first, String firstSuffix, int second, String secondSuffix) {
      builder.append(first);
      builder.append(firstSuffix);
      builder.append(second);
      builder.append(secondSuffix);
   }

   public static void appendWithLong(StringBuilder builder, String prefix, long value, String suffix) {
      builder.append(prefix);
      builder.append(value);
      builder.append(suffix);
   }

   public static void appendFourStrings(StringBuilder builder, String first, String second, String third, String fourth) {
      builder.append(first);
      builder.append(second);
      builder.append(third);
      builder.append(fourth);
   }
}
