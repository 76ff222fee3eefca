package com.tallatix.android.view.reader.view.animation.upanddown;

/**
 * One drawn unit of a Line: a character, or a run of Latin letters kept together. x is its left
 * edge inside the line, width its advance.
 */
public class Word {
    public String text;
    public float x;
    public float width;

    public Word(String text, float x, float width) {
        this.text = text;
        this.x = x;
        this.width = width;
    }
}
