package com.tallatix.android.component.speech;

/**
 * The speech engines the reader can ask SpeechEngineFactory for.
 */
public enum SpeechType {
    IFLYTEK
}
