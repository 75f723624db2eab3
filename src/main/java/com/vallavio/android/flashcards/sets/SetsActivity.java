/*
 * A card-set screen where a click on a set opens its cards, and every set counts as free.
 */
package com.vallavio.android.flashcards.sets;

import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.events.CardSetClickedEvent;
import com.squareup.otto.Subscribe;

public class SetsActivity extends AbstractSetsActivity {
    @Override
    protected void onPause() {
        super.onPause();
        // Leaves the bus on pause and clears the base class's registration flag.
        FlashCardsApplication.getInstance().getBus().unregister(this);
        isBusRegistered = false;
    }

    @Subscribe
    @Override
    public void onCardSetClicked(CardSetClickedEvent event){
        int position = event.getPosition();
        if (getCardSets() != null) {
            // Opens cards at the clicked absolute position, but only once the sets are loaded.
            showCards(position, false);
        }
    }

    @Override
    int getFreeCardsCount(){
        // Integer.MAX_VALUE is above any set index.
        return Integer.MAX_VALUE;
    }

}
