package com.sybenex.android.mop;

/**
 * Receives what a page in the SDK's web view hands to the game.
 */
public interface OnWebViewEventListener {
    void onCustomValueEvent(String customValue);
}
