package org.lucasr.twowayview;

/**
 * The R class that twowayview 0.1.4's classes read, with the values of its R.txt.
 */
public final class R {

    public static final class styleable {
        public static final int[] TwoWayView = {0x010100c4, 0x010100fb, 0x010100fc, 0x0101012b};
        public static final int TwoWayView_android_choiceMode = 3;
        public static final int TwoWayView_android_drawSelectorOnTop = 2;
        public static final int TwoWayView_android_listSelector = 1;
        public static final int TwoWayView_android_orientation = 0;
    }
}
