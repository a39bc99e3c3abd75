package com.bellatro.meets.modle;

/**
 * One emoji: its name as it is written in the text, brackets included (for example [微笑]), and
 * its picture.
 */
public class EmojiModel {
    private String name;
    private int res;

    public EmojiModel(String name, int res) {
        this.name = name;
        this.res = res;
    }

    public String getName() {
        return name;
    }

    public int getRes() {
        return res;
    }
}
