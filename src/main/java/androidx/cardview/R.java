package androidx.cardview;

/**
 * Collection of project resource properties.
 */
public final class R {
    public R() {
    }

    /**
     * Custom attribute definitions associated with project objects.
     */
    public static final class attr {
        public static final int cardBackgroundColor = 2130968751;
        public static final int cardCornerRadius = 2130968752;
        public static final int cardElevation = 2130968753;
        public static final int cardMaxElevation = 2130968755;
        public static final int cardPreventCornerOverlap = 2130968756;
        public static final int cardUseCompatPadding = 2130968757;
        public static final int cardViewStyle = 2130968758;
        public static final int contentPadding = 2130968953;
        public static final int contentPaddingBottom = 2130968954;
        public static final int contentPaddingLeft = 2130968956;
        public static final int contentPaddingRight = 2130968957;
        public static final int contentPaddingTop = 2130968959;

        private attr() {
        }
    }

    /**
     * Collection of resource identifiers used to access colors.
     */
    public static final class color {
        public static final int cardview_dark_background = 2131099785;
        public static final int cardview_light_background = 2131099786;
        public static final int cardview_shadow_end_color = 2131099787;
        public static final int cardview_shadow_start_color = 2131099788;

        private color() {
        }
    }

    /**
     * Collection of resource identifiers used to access dimensions.
     */
    public static final class dimen {
        public static final int cardview_compat_inset_shadow = 2131165280;
        public static final int cardview_default_elevation = 2131165281;
        public static final int cardview_default_radius = 2131165282;

        private dimen() {
        }
    }

    /**
     * Collection of resource references grouped by style.
     */
    public static final class style {
        public static final int Base_CardView = 2131820564;
        public static final int CardView = 2131820841;
        public static final int CardView_Dark = 2131820842;
        public static final int CardView_Light = 2131820843;

        private style() {
        }
    }

    /**
     * Styleable attribute arrays and the indices of their entries.
     */
    public static final class styleable {
        public static final int[] CardView = new int[]{16843071, 16843072, 2130968751, 2130968752, 2130968753, 2130968755, 2130968756, 2130968757, 2130968953, 2130968954, 2130968956, 2130968957, 2130968959};
        public static final int CardView_android_minHeight = 1;
        public static final int CardView_android_minWidth = 0;
        public static final int CardView_cardBackgroundColor = 2;
        public static final int CardView_cardCornerRadius = 3;
        public static final int CardView_cardElevation = 4;
        public static final int CardView_cardMaxElevation = 5;
        public static final int CardView_cardPreventCornerOverlap = 6;
        public static final int CardView_cardUseCompatPadding = 7;
        public static final int CardView_contentPadding = 8;
        public static final int CardView_contentPaddingBottom = 9;
        public static final int CardView_contentPaddingLeft = 10;
        public static final int CardView_contentPaddingRight = 11;
        public static final int CardView_contentPaddingTop = 12;

        private styleable() {
        }
    }
}
