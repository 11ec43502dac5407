package appkit.shared.core.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.rennenia.applib.R;

/**
 * Stand-in for the side menu item of the maker's app library (see README): an icon, a title and
 * whether the item is highlighted.
 */
public class SideMenuItem {

    private final Drawable icon;
    public final String title;
    public final boolean highlighted;

    private SideMenuItem(Builder builder) {
        icon = builder.icon;
        title = builder.title;
        highlighted = builder.highlighted;
    }

    /**
     * A mutable drawable of its own, so a colour filter tints this item alone.
     */
    public Drawable getIcon() {
        return icon;
    }

    public static class Builder {
        private final Drawable icon;
        private final String title;
        private boolean highlighted;

        public Builder(Context context, int iconRes, int titleRes) {
            icon = context.getResources().getDrawable(iconRes).mutate();
            title = context.getString(titleRes);
        }

        public static Builder rateUs(Context context) {
            return new Builder(context, R.drawable.applib_ic_rate_us, R.string.applib_sidemenu_rate_us_button);
        }

        public Builder setHighlighted(boolean highlighted) {
            this.highlighted = highlighted;
            return this;
        }

        public SideMenuItem build() {
            return new SideMenuItem(this);
        }
    }
}
