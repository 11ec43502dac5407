/*
 * Feeds a RecyclerView with a fixed list of effect images. Premium items get a lock overlay while
 * the user is not premium, and the chosen unlocked item gets a selection box. A tap on an unlocked
 * item goes from the view holder to selectItem, which moves the highlight and then reports the
 * drawable to the subclass through onEffectSelected. A tap on a locked item calls
 * onPremiumRequested instead. refreshItems rereads the premium flag and rebinds every row, so it
 * has to run after premium changes for the locks to update.
 */
package com.rennenia.drawingboardforkids;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import com.rennenia.applib.util.AppSettings;

public abstract class EffectListAdapter extends RecyclerView.Adapter<EffectListAdapter.EffectViewHolder> {
    private Context context;
    /**
     * Cached premium flag, written only in refreshItems and read by bind, so a change shows only
     * after refreshItems runs.
     */
    private boolean premiumUser;
    private EffectItem[] items;
    /**
     * Every user sees all of them: the four free ones first, then the premium ones, locked until
     * premium is activated.
     */
    private EffectItem[] allItems = new EffectItem[] {
            new EffectItem(R.drawable.heart_neon), new EffectItem(R.drawable.heart_rainbow), new EffectItem(R.drawable.stamps_flowers),
            new EffectItem(R.drawable.stamps_stars), new EffectItem(R.drawable.stamps_stars_2, true), new EffectItem(R.drawable.stamps_stars_3, true),
            new EffectItem(R.drawable.stamps_hearts_1, true), new EffectItem(R.drawable.stamps_hearts_2, true), new EffectItem(R.drawable.stamps_hearts_3, true),
            new EffectItem(R.drawable.stamps_fireworks_1, true), new EffectItem(R.drawable.stamps_fireworks_2, true), new EffectItem(R.drawable.stamps_fireworks_3, true),
            new EffectItem(R.drawable.stamps_fireworks_4, true), new EffectItem(R.drawable.stamps_fireworks_5, true) };
    /**
     * Position of the highlighted item within items, or -1 before anything is chosen; positions
     * stay valid because items is always the same allItems array.
     */
    private int selectedIndex = -1;

    public EffectListAdapter(Context ctx) {
        this.context = ctx;
        // Field initialisers run before this body, so allItems is already built when refreshItems
        // copies it into items.
        refreshItems();
    }

    /**
     * Linear search returning the first position whose drawable matches, or -1 when none does, in
     * which case selectItem does nothing.
     */
    private int indexOfDrawable(int drawableRes) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].drawableRes == drawableRes) {
                return i;
            }
        }
        return -1;
    }

    private void selectItem(int drawableRes) {
        int selected = indexOfDrawable(drawableRes);
        if (selected < 0) {
            return;
        }
        // Both the old and the new row are notified, so the old one loses its box and the new one
        // gains it; tapping the selected item again notifies that one row twice and still fires
        // the callback.
        int prev = selectedIndex;
        selectedIndex = selected;
        if (prev >= 0) {
            notifyItemChanged(prev);
        }
        notifyItemChanged(selectedIndex);
        onEffectSelected(items[selectedIndex].drawableRes);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.length;
    }

    @Override
    public void onBindViewHolder(EffectViewHolder holder, int position) {
        // The selected flag decides which box drawable bind puts behind an unlocked item.
        holder.bind(items[position], selectedIndex == position);
    }

    @Override
    public EffectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.effect_list_item, parent, false);
        return new EffectViewHolder(itemView);
    }

    abstract void onPremiumRequested();

    abstract void onEffectSelected(int drawableRes);

    static class EffectItem {
        private int drawableRes;
        private boolean premium;

        public EffectItem(int drawableRes) {
            this(drawableRes, false);
        }

        public EffectItem(int drawableRes, boolean premium) {
            this.premium = premium;
            this.drawableRes = drawableRes;
        }
    }

    class EffectViewHolder extends RecyclerView.ViewHolder {
        private View background;
        private View disabledOverlay;
        private ImageButton image;
        private EffectItem item;

        public EffectViewHolder(View itemView) {
            super(itemView);
            background = itemView.findViewById(R.id.effect_bg);
            disabledOverlay = itemView.findViewById(R.id.effect_disabled);
            image = itemView.findViewById(R.id.effect_img);
        }


        public void requestPremium() {
            onPremiumRequested();
        }

        public void bind(EffectItem item, boolean selected) {
            this.item = item;
            image.setImageResource(item.drawableRes);
            // Locked only for premium items while the cached flag is false; such rows show the
            // overlay, ask for premium on click, and have no background set here.
            if (item.premium && !premiumUser) {
                disabledOverlay.setVisibility(View.VISIBLE);
                image.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        requestPremium();
                    }
                });
            } else {
                disabledOverlay.setVisibility(View.GONE);
                background.setBackgroundResource(selected ? R.drawable.ic_box_select : R.drawable.ic_box_unselect);
                image.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Reads the holder's current item at click time, so after recycling the
                        // click acts on whatever was bound last.
                        selectEffect(EffectViewHolder.this.item.drawableRes);
                    }
                });
            }
        }

        public void selectEffect(int drawableRes) {
            selectItem(drawableRes);
        }
    }

    public void refreshItems() {
        premiumUser = AppSettings.isPremium(context);
        items = allItems;
        // Rebinds every row so overlays and click handlers follow the new premium flag.
        notifyDataSetChanged();
    }

}
