// Stands in for link_builder's Link (no registry serves it): working replacement, the text to make
// clickable with its colour, typeface, underline setting and click listener.
package com.klinker.android.link_builder;

import android.graphics.Typeface;

public class Link {
    String text;
    Typeface typeface;
    boolean underlined = true;
    int textColor;
    OnClickListener clickListener;

    public Link(String text) {
        this.text = text;
    }

    public Link setTypeface(Typeface typeface) {
        this.typeface = typeface;
        return this;
    }

    public Link setUnderlined(boolean underlined) {
        this.underlined = underlined;
        return this;
    }

    public Link setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public Link setOnClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public interface OnClickListener {
        void onClick(String clickedText);
    }
}
