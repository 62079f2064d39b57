package com.welrarex.middleware.callback;

public interface FilterListener {
    int getScoresByCategory(String badCategory);

    int getCountByCategoryData(String category);
}
