/*
 * Interface through which a caller supplies an int score and an int count for a given category
 * string.
 */
package com.welrarex.middleware.callback;

public interface FilterListener {
    int getScoresByCategory(String category);

    int getCountByCategoryData(String category);
}
