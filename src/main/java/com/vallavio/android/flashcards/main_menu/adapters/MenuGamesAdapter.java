/*
 * Renders MenuCardGameItem entries as cards in a RecyclerView, one menu_game_item layout per
 * entry. onCreateViewHolder inflates the row and looks up its card, icon and title once in a
 * CardsGameViewHolder. onBindViewHolder then sets that item's icon resource, background color and
 * title, and hooks the card's click to its ItemClickListener.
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
import com.vallavio.android.flashcards.main_menu.models.MenuCardGameItem;

import java.util.List;

public class MenuGamesAdapter extends RecyclerView.Adapter<MenuGamesAdapter.CardsGameViewHolder> {

    // variables
    private List<MenuCardGameItem> items;

    /**
     * MenuGamesAdapter shows the game menu cards
     *
     * @param items are the game menu cards to show
     */
    public MenuGamesAdapter(List<MenuCardGameItem> items) {
        // The list is held by reference; a null list makes getItemCount report zero rows.
        this.items = items;
    }

    @NonNull
    @Override
    public CardsGameViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false lets the XML layout params resolve while leaving
        // attachment to RecyclerView.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.menu_game_item, parent, false);
        return new CardsGameViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull CardsGameViewHolder holder, int position) {
        final MenuCardGameItem selectedItem = items.get(position);
        holder.ivIcon.setImageResource(selectedItem.drawable);
        // bgColor is used as a color value, not a color resource id.
        holder.root.setCardBackgroundColor(selectedItem.bgColor);
        holder.tvTitle.setText(selectedItem.title);
        // Set on every bind so a reused holder never keeps the previous item's click action.
        holder.root.setOnClickListener(v -> selectedItem.clickListener.onClick());

        // On versions before Lollipop, CardView adds inner padding to avoid corner overlap;
        // disabling it keeps game cards free of that padding.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            holder.root.setPreventCornerOverlap(false);
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * class CardsGameViewHolder holds the widgets of a game menu card.
     */
    static class CardsGameViewHolder extends RecyclerView.ViewHolder {

        // view
        private CardView root;
        private AppCompatImageView ivIcon;
        private AppCompatTextView tvTitle;

        CardsGameViewHolder(@NonNull View itemView) {
            super(itemView);

            // setup view
            root = itemView.findViewById(R.id.root);
            ivIcon = itemView.findViewById(R.id.ivIcon);
            tvTitle = itemView.findViewById(R.id.tvTitle);
        }
    }
}
