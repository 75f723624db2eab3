/*
 * Splits the indexes 0 to listLength - 1 into consecutive inclusive (low, high) pairs of at most
 * splitSize items, with the last pair taking the remainder.
 */
package com.vallavio.android.flashcards.util;

import android.util.Pair;

import java.util.ArrayList;

public class JavaUtils {

    public static ArrayList<Pair<Integer, Integer>> calculateSplitIndexes(int listLength, int splitSize) {
        ArrayList<Pair<Integer, Integer>> result = new ArrayList<>();

        // Ceiling division: listLength 10 and splitSize 4 give 2, raised to 3, so the pairs are
        // (0,3), (4,7), (8,9). listLength 0 gives no pairs.
        int targetNumber = splitSize != 0 ? listLength / splitSize : 0;
        if (targetNumber * splitSize != listLength) {
            targetNumber += 1;
        }

        for (int i = 0; i < targetNumber; i++) {
            int low = i * splitSize;
            int high = ((i + 1) * splitSize > listLength) ? listLength - 1 : (i + 1) * splitSize - 1;

            result.add(new Pair<>(low, high));
        }
        return result;
    }
}
