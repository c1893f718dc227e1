/*
 * Shows news-interest categories as toggleable chips under a localized title, on top of the prompt
 * layout of FeedPromptCell. The list builds each row through Factory.of, which wraps the
 * categories, the selected ids and a selection callback in an immutable Model; Factory.bindView
 * then passes that Model through bindCell to bind. bind keeps a copy of the last bound category
 * list, so it rebuilds the chips only when the categories change. When only the selection changes,
 * it animates the existing chips' checked state instead.
 */
package org.telegram.ui.Cells;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Emoji;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.tl.TL_feed;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AnimatedEmojiDrawable;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.ScaleStateListAnimator;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalRecyclerView;

public class FeedCategoriesCell extends FeedPromptCell {

    /**
     * Copy of the category list used for the current chips; it is compared with each new Model to
     * choose between updating and rebuilding.
     */
    private ArrayList<TL_feed.InterestCategory> boundCategories;

    public FeedCategoriesCell(Context context, int currentAccount, Theme.ResourcesProvider resourcesProvider) {
        super(context, currentAccount, resourcesProvider);

        title.setText(LocaleController.getString(R.string.NewsInterests));
    }

    /**
     * Two paths: with the same categories as last time it only refreshes checked state and click
     * listeners, otherwise it clears and recreates every chip.
     */
    private void bind(Model model) {
        // ArrayList.equals compares element by element, so a new list with equal entries still
        // takes the cheap path.
        if (boundCategories != null && boundCategories.equals(model.categories)) {
            for (int i = 0; i < model.categories.size(); ++i) {
                // Relies on chips having been filled from this same category list by the rebuild
                // branch, in the same order.
                Chip chip = chips.get(i);
                final int id = model.categories.get(i).id;
                // The true flag animates the toggle; the rebuild branch passes false so new chips
                // start in their final state.
                chip.setChecked(model.selected.contains(id), true);
                // Listeners are replaced because each Model carries its own onSelect, which
                // contentsEquals ignores.
                chip.setOnClickListener(v -> model.onSelect.run(id));
            }
        } else {
            // Copied so that later changes to the caller's list can't make the next comparison
            // lie.
            boundCategories = new ArrayList<>(model.categories);
            clearChipsAndButtons();

            for (TL_feed.InterestCategory category : model.categories) {
                Chip chip = new Chip(getContext());
                chip.setTextSize(13f);
                chip.setTypeface(AndroidUtilities.bold());
                chip.setIncludeFontPadding(false);
                chip.setGravity(Gravity.CENTER);
                chip.setText(category.title);
                chip.setPadding(dp(8), 0, dp(11), 0);
                Drawable emoji = null;
                // A non-zero custom emoji document id takes priority over the plain emoji string.
                if (category.emoji_document_id != 0) {
                    chip.animatedEmoji = new AnimatedEmojiDrawable.SwapAnimatedEmojiDrawable(chip, dp(19));
                    chip.animatedEmoji.setCurrentAccount(currentAccount);
                    chip.animatedEmoji.set(category.emoji_document_id, false);
                    emoji = chip.animatedEmoji;
                } else if (category.emoji != null) {
                    emoji = Emoji.getEmojiDrawable(category.emoji);
                    if (emoji == null) {
                        // Retries without the U+FE0F variation selector, since a drawable may
                        // exist only for the bare code point.
                        emoji = Emoji.getEmojiDrawable(category.emoji.replace("\uFE0F", ""));
                    }
                    if (emoji == null) {
                        // With no drawable at all, the emoji is kept as text in front of the
                        // title.
                        chip.setText(category.emoji + " " + category.title);
                    }
                }
                if (emoji != null) {
                    // Explicit bounds are needed because setCompoundDrawablesRelative draws at the
                    // drawable's bounds.
                    emoji.setBounds(0, 0, dp(19), dp(19));
                    chip.setCompoundDrawablesRelative(emoji, null, null, null);
                    chip.setCompoundDrawablePadding(dp(5));
                }
                chip.setChecked(model.selected.contains(category.id), false);
                ScaleStateListAnimator.apply(chip);
                // Uses the title only, so screen readers don't read the emoji.
                chip.setContentDescription(category.title);
                chip.setOnClickListener(v -> model.onSelect.run(category.id));

                chips.add(chip);
                addView(chip);
            }
        }
    }

    /**
     * Snapshot of one bind: the constructor copies the list and the set, so later changes by the
     * caller are not seen by the cell.
     */
    private static class Model {
        final ArrayList<TL_feed.InterestCategory> categories;
        final HashSet<Integer> selected;
        final Utilities.Callback<Integer> onSelect;

        public Model(ArrayList<TL_feed.InterestCategory> categories, HashSet<Integer> selected, Utilities.Callback<Integer> onSelect) {
            this.categories = new ArrayList<>(categories);
            this.selected = new HashSet<>(selected);
            this.onSelect = onSelect;
        }
    }

    public static class Factory extends UItem.UItemFactory<FeedCategoriesCell> {
        static {
            // Registers a Factory instance with setup when the class is initialized.
            setup(new Factory());
        }

        @Override
        public FeedCategoriesCell createView(Context context, RecyclerListView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider) {
            return new FeedCategoriesCell(context, currentAccount, resourcesProvider);
        }

        @Override
        public boolean isClickable() { return false; }
        @Override
        public boolean equals(UItem a, UItem b) { return true; }
        @Override
        public void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView) {
            bindCell((FeedCategoriesCell) view, (Model) item.object);
        }
        @Override
        public boolean contentsEquals(UItem a, UItem b) {
            Model ma = (Model) a.object;
            Model mb = (Model) b.object;
            // Only categories and selected are compared, so a new onSelect alone does not trigger
            // a rebind.
            return ma.categories.equals(mb.categories) && ma.selected.equals(mb.selected);
        }

        public static UItem of(ArrayList<TL_feed.InterestCategory> categories, HashSet<Integer> selected, Utilities.Callback<Integer> onSelect) {
            UItem u = UItem.ofFactory(Factory.class);
            u.object = new Model(categories, selected, onSelect);
            return u;
        }
    }

    public static void bindCell(FeedCategoriesCell cell, Model model) {
        cell.bind(model);
    }

}
