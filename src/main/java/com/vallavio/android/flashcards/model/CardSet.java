package com.vallavio.android.flashcards.model;

import java.util.ArrayList;

/**
 * Card set plus the alert title, body and link shown for it; isCardSelected is mutable UI state,
 * and the cards list is returned without copying.
 */
public class CardSet {

    // variables
    private String image;
    private String name;
    private ArrayList<Card> cards;
    private String mTitleAlert;
    private String mAlert;
    private String mLink;
    private boolean isCardSelected = false;

    /**
     * CardSet allows to create a model
     *
     * @param image refers to picture
     * @param nameSet refers to name of the card set
     * @param cards refers to array of cards
     * @param titleAlert refers to alert title
     * @param bodyAlert refers to alert body
     * @param btnAlert refers to alert link
     */
    public CardSet(String image, String nameSet, ArrayList<Card> cards, String titleAlert,
                   String bodyAlert, String btnAlert) {
        this.image = image;
        this.name = nameSet;
        this.cards = cards;
        this.mTitleAlert = titleAlert;
        this.mAlert = bodyAlert;
        this.mLink = btnAlert;
    }

    /**
     * Only this selection flag can change after construction.
     */
    public void setCardSelection(boolean cardSelection) {
        this.isCardSelected = cardSelection;
    }

    public boolean isCardSelected() {
        return isCardSelected;
    }

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the stored list itself, so changes made by callers change this set.
     */
    public ArrayList<Card> getCards() {
        return cards;
    }

    public String getmTitleAlert() {
        return mTitleAlert;
    }

    public String getmAlert() {
        return mAlert;
    }

    public String getmLink() {
        return mLink;
    }
}
