/*
 * Loads several parallel color-string arrays from resources, where one position means the same
 * palette slot in each, and returns parsed color ints for a slot, swapping in a dark-theme array
 * or fixed color when asked. loadColors must run before any getter, because the arrays stay null
 * until then. It also builds customColors as three grays chosen by AppSettings.isDarkMode, then
 * black, white, the 400 shades and the 150 shades.
 */
package com.belrafen.celebrate.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

import com.belrafen.celebrate.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ColorPalette {
    public static List<String> customColors;
    public static String[] colors100;
    private static String[] darkBgColors100;
    private static String[] colors50;
    private static String[] colors400;
    public static int customColorCount;
    private static String[] colors150;
    private static String[] darkStrokeColors250;
    private static String darkTextColor  = "#FF202020";

    public static void loadColors(Context context){
        Resources res = context.getResources();
        colors50 = res.getStringArray(R.array.default_colors_50);
        colors100 = res.getStringArray(R.array.default_colors_100);
        darkBgColors100 = res.getStringArray(R.array.default_bg_colors_100_dark);
        colors400 = res.getStringArray(R.array.default_colors_400);
        colors150 = res.getStringArray(R.array.default_colors_150);
        darkStrokeColors250 = res.getStringArray(R.array.default_stroke_colors_250_dark);

        customColors = new ArrayList<>();
        if (AppSettings.isDarkMode){
            customColors.add("#afafaf");
            customColors.add("#959595");
            customColors.add("#676767");
        } else {
            customColors.add("#000000");
            customColors.add("#383838");
            customColors.add("#5a5a5a");
        }
        // Counts only the three mode-dependent grays at the front of customColors.
        customColorCount = 3;
        customColors.add("#000000");
        customColors.add("#FFFFFF");
        customColors.addAll(Arrays.asList(colors400));

        customColors.addAll(Arrays.asList(res.getStringArray(R.array.default_colors_150)));
    }

    /**
     * In dark mode this returns the dark background-100 entry rather than a 150 shade; colors150
     * is indexed first, so the position must be valid there in either mode.
     */
    public static int getColor150(int position, boolean dark){
        String color = colors150[position];
        return Color.parseColor(dark ? darkBgColors100[position] : color);
    }

    public static int getColor50(int position, boolean dark){
        String color = colors50[position];
        // In dark mode every position gets the same fixed text color.
        return Color.parseColor(dark ? darkTextColor : color);
    }
    public static int getColor400(int position, boolean dark){
        String color = colors400[position];
        return Color.parseColor(dark ? darkStrokeColors250[position] : color);
    }

    public static int getStrokeColor150(int position, boolean dark){
        String color = colors150[position];
        return Color.parseColor(dark ? darkStrokeColors250[position] : color);
    }
    public static int getColor100(int position, boolean dark){
        String color = colors100[position];
        return Color.parseColor(dark ? darkBgColors100[position] : color);
    }

    public static int randomColorIndex(){
        // Yields an index from 0 to length minus 3, so the last two entries are never picked; with
        // 10 colors the result is 0 to 7.
        return (int) (Math.random() * (colors100.length - 2));
    }

    public static int getCustomColor(int position){
        // Position indexes the combined list built in loadColors, so index 3 is black and 4 is
        // white.
        return Color.parseColor(customColors.get(position));
    }
}
