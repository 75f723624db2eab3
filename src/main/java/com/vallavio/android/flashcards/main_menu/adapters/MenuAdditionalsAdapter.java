/*
 * Shows MenuCardAdditionalItem entries as clickable cards in a RecyclerView. The RecyclerView
 * calls onCreateViewHolder to inflate menu_additional_item and cache its views in a
 * CardsAdditionalViewHolder. It then calls onBindViewHolder to fill those views from the item at a
 * position and send card clicks to that item's ItemClickListener. The list is kept by reference,
 * so edits to it appear only once the RecyclerView is notified.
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
import com.vallavio.android.flashcards.main_menu.models.MenuCardAdditionalItem;

import java.util.List;

public class MenuAdditionalsAdapter extends RecyclerView.Adapter<MenuAdditionalsAdapter.CardsAdditionalViewHolder> {

    // variables
    private List<MenuCardAdditionalItem> items;

    /**
     * MenuAdditionalsAdapter shows the additional menu cards
     *
     * @param items are the additional menu cards to show
     */
    public MenuAdditionalsAdapter(List<MenuCardAdditionalItem> items) {
        // Stores the caller's list itself, not a copy; null is allowed and counts as empty.
        this.items = items;
    }

    @NonNull
    @Override
    public CardsAdditionalViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the layout's own layout params are applied.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.menu_additional_item, parent, false);
        return new CardsAdditionalViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull CardsAdditionalViewHolder holder, int position) {
        final MenuCardAdditionalItem selectedItem = items.get(position);
        holder.ivIcon.setImageResource(selectedItem.drawable);
        holder.root.setCardBackgroundColor(selectedItem.bgColor);
        holder.tvTitle.setText(selectedItem.title);
        // Each bind replaces the listener, so a recycled card always calls the item it now shows.
        holder.root.setOnClickListener(v -> selectedItem.clickListener.onClick());

        // Before Lollipop, CardView pads its content to keep it off the rounded corners; turning
        // this off lets the content fill the card.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            holder.root.setPreventCornerOverlap(false);
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * class CardsAdditionalViewHolder holds the widgets of an additional menu card.
     */
    static class CardsAdditionalViewHolder extends RecyclerView.ViewHolder {

        // view
        private CardView root;
        private AppCompatImageView ivIcon;
        private AppCompatTextView tvTitle;

        CardsAdditionalViewHolder(@NonNull View itemView) {
            super(itemView);

            // setup view
            root = itemView.findViewById(R.id.root);
            ivIcon = itemView.findViewById(R.id.ivIcon);
            tvTitle = itemView.findViewById(R.id.tvTitle);
        }
    }
}
