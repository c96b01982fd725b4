/*
 * Maps a saved widget style index to the image shown in the widget. Indices 0 to 6 are the white
 * images, 7 to 12 the black ones and 13 the invisible one. Any other value, including the -1 used
 * when no style was saved, keeps the app-icon image, the same one as index 0.
 */
package com.dravaria.lockdevice;

public class Styles {

    /**
     * - Get the drawable resource for the chosen style index.
     */
    public static int getDrawableFromIndex(int index) {
        int drawable = R.drawable.widget_img_app_icon;
        switch (index) {
            // white
            case 0:
                drawable = R.drawable.widget_img_app_icon;
                break;
            case 1:
                drawable = R.drawable.widget_img_center_medium;
                break;
            case 2:
                drawable = R.drawable.widget_img_center_large;
                break;
            case 3:
                drawable = R.drawable.widget_img_top_left;
                break;
            case 4:
                drawable = R.drawable.widget_img_top_right;
                break;
            case 5:
                drawable = R.drawable.widget_img_bottom_left;
                break;
            case 6:
                drawable = R.drawable.widget_img_bottom_right;
                break;
            // black
            case 7:
                drawable = R.drawable.widget_img_center_medium_black;
                break;
            case 8:
                drawable = R.drawable.widget_img_center_large_black;
                break;
            case 9:
                drawable = R.drawable.widget_img_top_left_black;
                break;
            case 10:
                drawable = R.drawable.widget_img_top_right_black;
                break;
            case 11:
                drawable = R.drawable.widget_img_bottom_left_black;
                break;
            case 12:
                drawable = R.drawable.widget_img_bottom_right_black;
                break;
            // invisible
            case 13:
                drawable = R.drawable.widget_img_invisible;
                break;
            // Unknown indices keep the app-icon image set before the switch.
            default:
                break;
        }
        return drawable;
    }
}
