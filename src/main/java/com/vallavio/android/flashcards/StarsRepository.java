/*
 * Keeps the user's starred cards as a JSON array of Card in the star-list preference and parses it
 * again with Gson on every call, with no cache. addStar skips a card that is already present by
 * Card equality, then reorders the list to match the order of cards in the first and second card
 * sets. removeStar drops a card without reordering. A missing preference counts as an empty list
 * throughout.
 */
package com.vallavio.android.flashcards;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vallavio.android.flashcards.model.Card;
import com.vallavio.android.flashcards.model.CardSet;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class StarsRepository {

    private final SharedPreferencesManager preferences;
    private final Gson gson;
    /**
     * Generic ArrayList<Card> type token, which lets Gson deserialize the elements as Card objects
     * instead of generic maps.
     */
    private final Type type;

    private static final StarsRepository ourInstance = new StarsRepository();

    public static StarsRepository getInstance() {
        return ourInstance;
    }

    private StarsRepository() {
        type = new TypeToken<ArrayList<Card>>(){}.getType();
        gson = new Gson();
        preferences = SharedPreferencesManager.getInstance();
    }

    public void addStar(Card card) {
        String json = preferences.getStarList();
        ArrayList<Card> list = json==null?new ArrayList<>():(ArrayList<Card>) gson.fromJson(json, type);
        if (!list.contains(card)) list.add(card);
        // Besides reordering, this drops any starred card that no loaded card set contains.
        list = sort(list);
        json = gson.toJson(list, type);
        preferences.setStarList(json);
    }

    public void removeStar(Card card) {
        String json = preferences.getStarList();
        ArrayList<Card> list = json==null?new ArrayList<>():(ArrayList<Card>) gson.fromJson(json, type);
        // remove deletes only the first element equal to card.
        if (list.contains(card)) list.remove(card);
        json = gson.toJson(list, type);
        preferences.setStarList(json);
    }

    public boolean isCardStarred(Card card) {
        String json = preferences.getStarList();
        return (json==null?new ArrayList<>():(ArrayList<Card>) gson.fromJson(json, type)).contains(card);
    }

    public boolean isStarsEmpty() {
        String json = preferences.getStarList();
        return (json==null?new ArrayList<>():(ArrayList<Card>) gson.fromJson(json, type)).isEmpty();
    }

    /**
     * Walks the cards of the first sets and then the second sets, skipping null sets, and keeps
     * those that are in list, so the result follows set order; for example, sets [A,B] and [C]
     * with stars [C,A] give [A,C].
     */
    private ArrayList<Card> sort(ArrayList<Card> list){
        List<CardSet> firstCardSets = FlashCardsApplication.getInstance().getExpansionFileInfoManager().getFirstCardSets();
        List<CardSet> secondCardSets = FlashCardsApplication.getInstance().getExpansionFileInfoManager().getSecondCardSets();
        ArrayList<Card> allCards = new ArrayList<>();
        for (CardSet cardSet: firstCardSets) if (cardSet!=null) allCards.addAll(cardSet.getCards());
        for (CardSet cardSet: secondCardSets) if (cardSet!=null) allCards.addAll(cardSet.getCards());
        ArrayList<Card> newList = new ArrayList<>();
        for(Card card: allCards) if(list.contains(card)) newList.add(card);
        return newList;
    }

    private ArrayList<Card> getStars(){
        String json = preferences.getStarList();
        return json==null?new ArrayList<>():(ArrayList<Card>) gson.fromJson(json, type);
    }

    public CardSet getStarsCardSet(){
        // Built fresh from the stored stars on each call, so later star changes do not appear in a
        // set returned earlier.
        return new CardSet(null, "STARRED", getStars(), "Favorite", null, null);
    }

}
