package com.tallatix.android.component.speech;

/**
 * Callbacks of a SpeechEngine, delivered on the main thread. onComplete comes when the text is
 * synthesized and starts playing, onProgress while it plays (index is the character being spoken),
 * and onError when playing ends: with isError false after the whole text was spoken, true when it
 * failed.
 */
public class SpeechListener {

    public void onComplete(String text) {
    }

    public void onProgress(String text, int beginPos, int endPos, int index) {
    }

    public void onError(String error, boolean isError) {
    }
}
