package com.vallavio.android.flashcards.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * One multiple-choice question: a single correct card and a list of wrong cards.
 */
public class WordQuestion implements Parcelable {

    // static variables
    public static int TOTAL_ITEMS = 5;

    // variables
    private Card correct;
    private List<Card> wrong;

    /**
     * WordQuestion allows to create a model
     *
     * @param correct refers to the correct card
     */
    public WordQuestion(Card correct) {
        this.correct = correct;
        wrong = new ArrayList<>();
    }

    /**
     * addWrong allows adding card to wrong card list
     *
     * @param card refers to Card
     */
    public void addWrong(Card card) {
        wrong.add(card);
    }

    public Card getCorrect() {
        return correct;
    }

    /**
     * size includes the correct card, so getData(4) returns the correct card plus the first 3
     * wrong cards, shuffled; with fewer than size-1 wrong cards all of them are returned.
     */
    public List<Card> getData(int size) {
        List<Card> cardList = new ArrayList<>(size);
        cardList.add(correct);

        for (int i = 0; i < Math.min(size - 1, wrong.size()); i++) {
            cardList.add(wrong.get(i));
        }

        // Seeding from the clock gives a different order on each call.
        long seed = System.nanoTime();
        Collections.shuffle(cardList, new Random(seed));
        return cardList;
    }

    public boolean isCorrect(Card card) {
        // Compares by image only, so another card with the same image also counts as correct.
        return correct.getImage().equals(card.getImage());
    }

    public boolean contains(Card source) {
        // Compares references, not equals, so an equal copy of a card is not found.
        if (correct == source) {
            return true;
        }

        for (Card card : wrong) {
            if (card == source) {
                return true;
            }
        }

        return false;
    }

    /**
     * Counts the correct card plus all wrong cards; with 4 wrong cards this gives 5.
     */
    public int size() {
        int size = 0;
        size += correct != null ? 1 : 0;
        size += wrong != null ? wrong.size() : 0;
        return size;
    }

    /*
     * No special objects are contained in the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write method receives a Parcel and the values
     * are written directly to it
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The correct card is written before the wrong list; the Parcel constructor reads them
        // back in that order.
        dest.writeParcelable(correct, flags);
        dest.writeList(wrong);
    }

    /*
     * The read method has to read in values in the same order you
     * wrote to the Parcel
     */
    protected WordQuestion(Parcel in) {
        correct = in.readParcelable(Card.class.getClassLoader());
        wrong = new ArrayList<>();
        // Wrong cards are read with Card's class loader, so the list holds Card objects again.
        in.readList(wrong, Card.class.getClassLoader());
    }

    /*
     * This is a static second object which is of type Creator which
     * needs to exist in any object implementing Parcelable
     */
    public static final Creator<WordQuestion> CREATOR = new Creator<WordQuestion>() {
        @Override
        public WordQuestion createFromParcel(Parcel in) {
            return new WordQuestion(in);
        }

        @Override
        public WordQuestion[] newArray(int size) {
            return new WordQuestion[size];
        }
    };
}
