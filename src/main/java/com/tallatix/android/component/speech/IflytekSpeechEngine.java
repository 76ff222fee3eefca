/*
 * Speaks reader text through the system TextToSpeech service and relays its callbacks to the
 * SpeechListener on the main thread. The service starts asynchronously, so speak keeps its text in
 * pendingText until onInit reports success, and speed and voice are applied once ready. Offsets
 * reported while speaking are shifted by spokenOffset so they always point into the full
 * currentText, which lets resume restart from the last spoken position.
 */
package com.tallatix.android.component.speech;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.font.AppPaths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The listening engine of the speech plugin. The plugin's voice resources must be downloaded
 * first (areResourcesReady); the text is spoken through the system's text-to-speech service.
 * Speakers "1" to "7" pick one of the available Chinese voices.
 */
public class IflytekSpeechEngine extends SpeechEngine {

    /**
     * Each name must exist as name.jet in the voice resource directory for areResourcesReady to
     * return true.
     */
    private static final String[] VOICE_RESOURCES = {
            "common", "xiaofeng", "xiaoyan", "yiping", "xiaohou", "xiaorong", "xiaoqian"
    };
    /**
     * Every utterance uses the same id, so the callbacks do not tell one speak call from another.
     */
    private static final String UTTERANCE_ID = "reader_page";

    /**
     * All engine callbacks are posted here, so the fields and the listener are touched only from
     * the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private TextToSpeech tts;
    private boolean ready;
    /**
     * Set when initialization fails; speak then reports an error instead of waiting.
     */
    private boolean initFailed;
    private String pendingText;
    private String currentText;
    // start of the part of currentText now being spoken, so that resume continues from there
    private int spokenOffset;
    /**
     * Absolute index of the last range start reported, which resume speaks from.
     */
    private int resumeOffset;
    private int speed = 50;
    private String voice = "1";

    /**
     * True when every voice resource of the plugin is on the device.
     */
    public static boolean areResourcesReady() {
        for (String name : VOICE_RESOURCES) {
            if (!new File(AppPaths.getVoiceResourceDir() + name + ".jet").exists()) {
                return false;
            }
        }
        return true;
    }

    IflytekSpeechEngine() {
        createTts();
    }

    private void createTts() {
        // The init status is handled on the main thread, as are the progress callbacks below.
        tts = new TextToSpeech(ApplicationData.instance, status -> mainHandler.post(() -> onInit(status)));
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                mainHandler.post(() -> {
                    if (listener != null) {
                        // Per the SpeechListener contract, onComplete marks the start of playback.
                        listener.onComplete(currentText);
                    }
                });
            }

            @Override
            public void onRangeStart(String utteranceId, int start, int end, int frame) {
                mainHandler.post(() -> {
                    resumeOffset = spokenOffset + start;
                    if (listener != null) {
                        // start and end are relative to the substring passed to tts.speak; e.g.
                        // after resuming at 40, a range starting at 5 is reported as 45.
                        listener.onProgress(currentText, spokenOffset + start, spokenOffset + end, spokenOffset + start);
                    }
                });
            }

            @Override
            public void onDone(String utteranceId) {
                mainHandler.post(() -> {
                    if (listener != null) {
                        // Normal end of the text, reported as onError with isError false.
                        listener.onError(null, false);
                    }
                });
            }

            @Override
            public void onError(String utteranceId) {
                mainHandler.post(() -> {
                    if (listener != null) {
                        listener.onError("speech error", true);
                    }
                });
            }
        });
    }

    private void onInit(int status) {
        // destroy may have released the engine before this posted callback ran.
        if (tts == null) {
            return;
        }
        if (status != TextToSpeech.SUCCESS) {
            initFailed = true;
            if (listener != null) {
                listener.onError("speech engine unavailable", true);
            }
            return;
        }
        ready = true;
        tts.setLanguage(Locale.CHINA);
        applySpeed();
        applyVoice();
        // Text requested before the engine was ready is spoken now.
        if (pendingText != null) {
            String text = pendingText;
            pendingText = null;
            speak(text);
        }
    }

    @Override
    public void setSpeed(int speed) {
        this.speed = speed;
        if (ready) {
            applySpeed();
        }
    }

    /**
     * E.g. speed 100 gives rate 2.0, 25 gives 0.5, and anything below 5 gives 0.1.
     */
    private void applySpeed() {
        // 50 is the normal rate, 100 twice as fast, 0 the slowest the engine allows.
        tts.setSpeechRate(Math.max(speed, 5) / 50f);
    }

    @Override
    public void setVoice(String voice) {
        this.voice = voice;
        if (ready) {
            applyVoice();
        }
    }

    private void applyVoice() {
        try {
            List<Voice> chinese = new ArrayList<>();
            if (tts.getVoices() != null) {
                for (Voice v : tts.getVoices()) {
                    if (Locale.CHINESE.getLanguage().equals(v.getLocale().getLanguage())) {
                        chinese.add(v);
                    }
                }
            }
            if (chinese.isEmpty()) {
                return;
            }
            // Voice "3" picks the third Chinese voice. The modulo wraps past the end, so with two
            // voices it picks the first, and 0 or less also picks the first; a non-numeric value
            // leaves the voice unchanged.
            int index = Integer.parseInt(voice) - 1;
            tts.setVoice(chinese.get(Math.max(index, 0) % chinese.size()));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void speak(String text) {
        currentText = text;
        spokenOffset = 0;
        resumeOffset = 0;
        // A new text clears any pause and restarts the offsets at its start.
        setPaused(false);
        if (initFailed) {
            if (listener != null) {
                listener.onError("speech engine unavailable", true);
            }
            return;
        }
        if (!ready) {
            pendingText = text;
            if (tts == null) {
                createTts();
            }
            return;
        }
        // QUEUE_FLUSH drops whatever is still playing before this text starts.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, new Bundle(), UTTERANCE_ID);
    }

    @Override
    public void pause() {
        setPaused(true);
        // Pausing before the engine is ready drops the pending text.
        pendingText = null;
        if (ready) {
            tts.stop();
        }
    }

    @Override
    public void resume() {
        if (!isPaused()) {
            return;
        }
        setPaused(false);
        // A pause made before initialization leaves nothing to resume.
        if (currentText == null || !ready) {
            return;
        }
        // The system engine cannot pause, so the rest of the text is spoken from the last
        // reported position.
        spokenOffset = Math.min(resumeOffset, currentText.length());
        tts.speak(currentText.substring(spokenOffset), TextToSpeech.QUEUE_FLUSH, new Bundle(), UTTERANCE_ID);
    }

    /**
     * Releases the system engine; the next speak starts a new one.
     */
    @Override
    public void destroy() {
        pendingText = null;
        ready = false;
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }

    @Override
    public void stop() {
        pendingText = null;
        if (ready) {
            tts.stop();
        }
    }
}
