package android.support.v7.appcompat;

/**
 * Stand-in for the appcompat R, as used by DrawerArrowDrawable: each field points at the app's
 * own resource of the same name.
 */
public final class R {

    public static final class attr {
        public static final int drawerArrowStyle = com.lorvirio.asm.R.attr.drawerArrowStyle;
    }

    public static final class style {
        public static final int Base_Widget_AppCompat_DrawerArrowToggle = com.lorvirio.asm.R.style.Base_Widget_AppCompat_DrawerArrowToggle;
    }

    public static final class styleable {
        public static final int[] DrawerArrowToggle = com.lorvirio.asm.R.styleable.DrawerArrowToggle;
        public static final int DrawerArrowToggle_color = com.lorvirio.asm.R.styleable.DrawerArrowToggle_color;
        public static final int DrawerArrowToggle_thickness = com.lorvirio.asm.R.styleable.DrawerArrowToggle_thickness;
        public static final int DrawerArrowToggle_spinBars = com.lorvirio.asm.R.styleable.DrawerArrowToggle_spinBars;
        public static final int DrawerArrowToggle_gapBetweenBars = com.lorvirio.asm.R.styleable.DrawerArrowToggle_gapBetweenBars;
        public static final int DrawerArrowToggle_drawableSize = com.lorvirio.asm.R.styleable.DrawerArrowToggle_drawableSize;
        public static final int DrawerArrowToggle_barLength = com.lorvirio.asm.R.styleable.DrawerArrowToggle_barLength;
        public static final int DrawerArrowToggle_arrowHeadLength = com.lorvirio.asm.R.styleable.DrawerArrowToggle_arrowHeadLength;
        public static final int DrawerArrowToggle_arrowShaftLength = com.lorvirio.asm.R.styleable.DrawerArrowToggle_arrowShaftLength;
    }
}
