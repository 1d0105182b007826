package com.rendavan.praktiske;

/**
 * Build settings; written by hand, as this build has no Android Gradle plugin to generate it.
 */
public final class BuildConfig {
    public static final int MAX_ARTICLES_TO_VIEW_BEFORE_PURCHASE = 5;
}
