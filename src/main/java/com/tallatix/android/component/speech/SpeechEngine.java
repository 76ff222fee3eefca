package com.tallatix.android.component.speech;

/**
 * A text-to-speech engine used by the reader. It keeps the listener and the state flags the reader
 * reads back; the engines do the speaking.
 */
public abstract class SpeechEngine {

    protected SpeechListener listener;
    private boolean stopped;
    private boolean paused;

    public void setListener(SpeechListener listener) {
        this.listener = listener;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * @param speed 0 to 100, 50 being the normal pace
     */
    public abstract void setSpeed(int speed);

    public abstract void setVoice(String voice);

    public abstract void speak(String text);

    public abstract void pause();

    public abstract void resume();

    public abstract void stop();

    public abstract void destroy();
}
