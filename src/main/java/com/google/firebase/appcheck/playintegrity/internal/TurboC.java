/*
 * One object that serves as four unrelated callbacks. Each interface method casts b to a different
 * type, so an instance works only through the method that matches what was stored. then() forwards
 * a Play Integrity response to PlayIntegrityAppCheckProvider.a. onToggle may switch a story
 * shell's mode, and onListUpdated keeps two lists free of shared items. onSpoilerClicked hands a
 * click to SpoilersTextView.
 */
package com.google.firebase.appcheck.playintegrity.internal;

import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityTokenResponse;

import java.util.ArrayList;

import org.telegram.ui.Components.spoilers.SpoilerEffect;
import org.telegram.ui.Components.spoilers.SpoilersClickDetector;
import org.telegram.ui.Components.spoilers.SpoilersTextView;
import org.telegram.ui.Stories.StoryModeHolder;
import org.telegram.ui.Stories.StoryShell;
import org.telegram.ui.Stories.ToggleListener;
import org.telegram.ui.ListUpdateListener;

import lists.AddRemoveLists;

// Shared callback: b holds the target object, a a flag passed along to it.
public final class TurboC implements SuccessContinuation, SpoilersClickDetector.OnSpoilerClickedListener,
    ToggleListener, ListUpdateListener {

  public final boolean a;
  public final Object b;

  public TurboC(Object target, boolean flag) {
    this.b = target;
    this.a = flag;
  }

  @Override
  public Task then(Object response) {
    return PlayIntegrityAppCheckProvider.a((PlayIntegrityAppCheckProvider) this.b, this.a, (IntegrityTokenResponse) response);
  }

  @Override
  public void onToggle(boolean isAnimatingClose) {
    StoryModeHolder holder = (StoryModeHolder) b;
    // Nothing happens when the flag is set, or when the toggle is not an animated close.
    if (this.a || !isAnimatingClose) {
      return;
    }
    // Mode 1 checks primaryModeAvailable and passes true to applyMode; any other mode checks
    // secondaryModeAvailable and passes false.
    boolean isPhotoCollage = holder.mode == 1;
    StoryShell shell = holder.shell;
    if (isPhotoCollage ? shell.primaryModeAvailable : shell.secondaryModeAvailable) {
      shell.applyMode(isPhotoCollage);
    }
  }

  @Override
  public void onListUpdated(int value, ArrayList updates) {
    AddRemoveLists state = (AddRemoveLists) b;
    ArrayList removedItems = state.removedItems;
    ArrayList addedItems = state.addedItems;
    // The updated list is replaced by updates, and each new entry is removed from the other list,
    // so no item stays in both. For example, with removed [x, y] and updates [y] under a true
    // flag, added becomes [y] and removed becomes [x].
    if (this.a) {
      state.addedValue = value;
      addedItems.clear();
      addedItems.addAll(updates);
      int i = 0;
      while (i < addedItems.size()) {
        removedItems.remove(addedItems.get(i));
        i++;
      }
    } else {
      state.removedValue = value;
      removedItems.clear();
      removedItems.addAll(updates);
      int i = 0;
      while (i < removedItems.size()) {
        addedItems.remove(removedItems.get(i));
        i++;
      }
    }
    // Runs once per call, after both lists and the stored value are settled.
    state.onUpdate.run();
  }

  @Override
  public void onSpoilerClicked(SpoilerEffect spoilerEffect, float f, float f2) {
    SpoilersTextView.handleSpoilerClick((SpoilersTextView) b, a, spoilerEffect, f, f2);
  }
}
