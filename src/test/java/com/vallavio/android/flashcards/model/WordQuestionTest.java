/*
 * Tests WordQuestion in plain JUnit with no Android runtime, on a question built with cat as the
 * correct card and dog, owl, duck and horse added in that order as wrong cards. getData(n) gives
 * the correct card plus the first n - 1 wrong cards. isCorrect matches on a card's first
 * constructor argument alone, and contains is true only for cards that were added.
 */
package com.vallavio.android.flashcards.model;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class WordQuestionTest {
    private final Card cat = new Card("cat", "Cat", "cat"), dog = new Card("dog", "Dog", "dog"),
            owl = new Card("owl", "Owl", "owl"), duck = new Card("duck", "Duck", "duck"),
            horse = new Card("horse", "Horse", "horse");

    private WordQuestion question() {
        WordQuestion question = new WordQuestion(cat);
        for (Card wrong : Arrays.asList(dog, owl, duck, horse)) question.addWrong(wrong);
        return question;
    }

    @Test
    public void answersAreTheCorrectCardAndTheFirstWrongOnes() {
        WordQuestion question = question();
        assertEquals(5, question.size());
        // Three items are the correct card plus the first two wrong ones: cat, dog and owl.
        List<Card> three = question.getData(3);
        assertEquals(3, three.size());
        assertTrue(three.containsAll(Arrays.asList(cat, dog, owl)));
        List<Card> five = question.getData(5);
        assertEquals(5, five.size());
        assertTrue(five.containsAll(Arrays.asList(cat, dog, owl, duck, horse)));
    }

    @Test
    public void theAnswerIsRightByItsImageAndTheQuestionHoldsItsOwnCards() {
        WordQuestion question = question();
        assertTrue(question.isCorrect(cat));
        // This card differs from cat in its name and sound but shares the first argument, and it
        // still counts as correct.
        assertTrue(question.isCorrect(new Card("cat", "Kitten", "kitten")));
        assertFalse(question.isCorrect(dog));
        assertTrue(question.contains(cat) && question.contains(horse));
        // A card that was never added is not part of the question.
        assertFalse(question.contains(new Card("lion", "Lion", "lion")));
    }
}
