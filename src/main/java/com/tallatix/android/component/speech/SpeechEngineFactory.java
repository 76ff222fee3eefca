/*
 * Lazily creates one engine per SpeechType and returns the same instance on every later call, so
 * all callers share its state and listener.
 */
package com.tallatix.android.component.speech;

import java.util.EnumMap;

/**
 * Hands out one engine per speech type for the whole app.
 */
public class SpeechEngineFactory {

    private static SpeechEngineFactory instance;
    private final EnumMap<SpeechType, SpeechEngine> engines = new EnumMap<>(SpeechType.class);

    private SpeechEngineFactory() {
    }

    public static synchronized SpeechEngineFactory getInstance() {
        if (instance == null) {
            instance = new SpeechEngineFactory();
        }
        return instance;
    }

    /**
     * Synchronized so two threads cannot create two engines for one type; any type without its own
     * case falls to the default branch.
     */
    public synchronized SpeechEngine getEngine(SpeechType type) {
        SpeechEngine engine = engines.get(type);
        if (engine == null) {
            switch (type) {
                case IFLYTEK:
                default:
                    engine = new IflytekSpeechEngine();
                    break;
            }
            engines.put(type, engine);
        }
        return engine;
    }
}
