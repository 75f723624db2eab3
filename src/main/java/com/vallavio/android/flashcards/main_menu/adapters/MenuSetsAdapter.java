/*
 * Turns MenuCardSetItem entries into cards in a RecyclerView using the menu_set_item layout. Each
 * row's views are found once in a CardsSetViewHolder when onCreateViewHolder inflates it.
 * onBindViewHolder fills icon, background color, title, count and description from the item at
 * that position and forwards card clicks to its ItemClickListener.
 */
package com.vallavio.android.flashcards.main_menu.adapters;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.main_menu.models.MenuCardSetItem;

import java.util.List;

public class MenuSetsAdapter extends RecyclerView.Adapter<MenuSetsAdapter.CardsSetViewHolder> {

    // variables
    private List<MenuCardSetItem> items;

    /**
     * MenuSetsAdapter shows the card set menu cards
     *
     * @param items are the card set menu cards to show
     */
    public MenuSetsAdapter(List<MenuCardSetItem> items) {
        // Kept as given, without copying; null means no rows.
        this.items = items;
    }

    @NonNull
    @Override
    public CardsSetViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // RecyclerView attaches rows itself, hence attachToRoot false; parent is passed only so
        // the layout params are built.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.menu_set_item, parent, false);
        return new CardsSetViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull CardsSetViewHolder holder, int position) {
        final MenuCardSetItem selectedItem = items.get(position);
        holder.ivIcon.setImageResource(selectedItem.drawable);
        // bgColor goes in as a color value rather than a resource id.
        holder.root.setCardBackgroundColor(selectedItem.bgColor);
        holder.tvTitle.setText(selectedItem.title);
        // count is a String, so setText shows it as text; an int here would be looked up as a
        // string resource id.
        holder.tvDescriptionCount.setText(selectedItem.count);
        holder.tvDescription.setText(selectedItem.description);
        // Rebinding swaps the listener, so a recycled card calls the listener of the set it now
        // shows.
        holder.root.setOnClickListener(v -> selectedItem.clickListener.onClick());

        // Before Lollipop CardView pads content away from its rounded corners; this removes that
        // padding.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            holder.root.setPreventCornerOverlap(false);
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * class CardsSetViewHolder holds the widgets of a card set menu card.
     */
    static class CardsSetViewHolder extends RecyclerView.ViewHolder {

        // view
        private CardView root;
        private AppCompatImageView ivIcon;
        private AppCompatTextView tvTitle;
        private AppCompatTextView tvDescription;
        private AppCompatTextView tvDescriptionCount;

        CardsSetViewHolder(@NonNull View itemView) {
            super(itemView);

            // setup view
            root = itemView.findViewById(R.id.root);
            ivIcon = itemView.findViewById(R.id.ivIcon);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvDescription = itemView.findViewById(R.id.tvDescription);
            tvDescriptionCount = itemView.findViewById(R.id.tvDescriptionCount);
        }
    }
}
