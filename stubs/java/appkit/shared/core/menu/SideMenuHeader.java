/*
 * Builds an immutable header from a logo and text, with a white background and black text unless
 * the setters change them.
 */
package appkit.shared.core.menu;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for the side menu header of the maker's app library (see README): a logo and a text
 * on a background colour.
 */
public class SideMenuHeader {

    public final Drawable logo;
    public final CharSequence text;
    public final int backgroundColor;
    public final int textColor;

    private SideMenuHeader(Builder builder) {
        logo = builder.logo;
        text = builder.text;
        backgroundColor = builder.backgroundColor;
        textColor = builder.textColor;
    }

    public static class Builder {
        private final Drawable logo;
        private final CharSequence text;
        private int backgroundColor = Color.WHITE;
        private int textColor = Color.BLACK;

        public Builder(Drawable logo, CharSequence text) {
            this.logo = logo;
            this.text = text;
        }

        public Builder setBackgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        public Builder setTextColor(int color) {
            textColor = color;
            return this;
        }

        public SideMenuHeader build() {
            return new SideMenuHeader(this);
        }
    }
}
