/*
 * Adapts the single-argument invoke to two static JavaDataStorage helpers, each given the stored
 * storage b. The caller must pass an argument whose type matches a, or the cast throws
 * ClassCastException.
 */
package com.google.firebase.datastorage;

import android.content.Context;

import androidx.datastore.core.CorruptionException;

import functions.ObjectFunction;

// Case 0 handles a CorruptionException, any other case receives a Context.
public final class TurboA implements ObjectFunction {
  public final int a;
  public final JavaDataStorage b;

  public TurboA(JavaDataStorage dataStorage, int n) {
      this.a = n;
      this.b = dataStorage;
  }

  @Override
  public final Object invoke(Object corruptionException) {
      switch (a) {
          case 0:
              CorruptionException exc = (CorruptionException) corruptionException;
              return JavaDataStorage.b(this.b, exc);
          default:
              // Any nonzero a, including negatives, lands here.
              Context context = (Context) corruptionException;
              return JavaDataStorage.a(this.b, context);
      }
  }
}
