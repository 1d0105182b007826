package com.rendavan.praktiske.presentation

/**
 * Shows and hides the progress that blocks the screen while the database opens.
 */
interface ProgressIndicator {
    /**
     * Implemented by the activity; the article lists cast their activity to it.
     */
    fun showBlockingProgress()
    fun hideBlockingProgress()
}
