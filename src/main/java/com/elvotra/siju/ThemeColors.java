/*
 * Holds the app's color palette as static ints parsed once, when the class loads, by
 * Color.parseColor, which accepts #RRGGBB or #AARRGGBB; a malformed string would fail class
 * initialization. The fields are public and not final, so any code can reassign a color and later
 * readers will see the new value. Several names hold the same color but are separate fields, so
 * reassigning one leaves the others unchanged. The two arrays and backgroundColor copy values from
 * other fields at load time. ChatUtils.showSnackbar reads white from here.
 */
package com.elvotra.siju;

import android.graphics.Color;

public class ThemeColors
{
    /* THEME COLOR COLLECTION */
    public static int accent = Color.parseColor("#11c1ff");
    public static int lightBlue200 = Color.parseColor("#81D4FA");
    public static int blue600 = Color.parseColor("#039be5");
    public static int paleBlue = Color.parseColor("#98e4ff");
    public static int deepBlue = Color.parseColor("#0494d9");
    public static int midBlue = Color.parseColor("#19a2e7");
    public static int lightGrayE7 = Color.parseColor("#e7e7e7");
    public static int midGray97 = Color.parseColor("#979797");
    public static int softBlack = Color.parseColor("#121212");


    /**
     * Holds the same color as accent and accentAlt, but each is its own field.
     */
    public static int primary = Color.parseColor("#11c1ff");
    public static int white = Color.parseColor("#ffffff");

    /**
     * The leading byte is alpha: 0x99 is 153 out of 255, about 60% opacity.
     */
    public static int whiteTranslucent60 = Color.parseColor("#99ffffff");
    /**
     * Alpha 0xD9 is 217 out of 255, about 85% opacity.
     */
    public static int whiteTranslucent85 = Color.parseColor("#D9ffffff");

    public static int whiteSmoke = Color.parseColor("#fafafa");
    public static int slateGray = Color.parseColor("#41484e");
    public static int charcoal = Color.parseColor("#2e3234");
    /**
     * An alpha byte of 00 makes this fully transparent whatever its color bytes are.
     */
    public static int transparent = Color.parseColor("#00000000");
    public static int nearBlack = Color.parseColor("#161819");
    public static int silver = Color.parseColor("#CCCCCC");
    public static int darkSlate = Color.parseColor("#2b2e30");
    public static int black2 = Color.parseColor("#1b1b1b");
    public static int amber = Color.parseColor("#D5A100");
    public static int red = Color.parseColor("#DB4437");
    public static int orange = Color.parseColor("#EF6C00");
    public static int green = Color.parseColor("#67bf74");
    public static int cyan700 = Color.parseColor("#0097A7");
    public static int googleBlue = Color.parseColor("#4285F4");
    public static int blueAlt = Color.parseColor("#039be5");
    public static int gray600 = Color.parseColor("#757575");
    public static int grayLighter = Color.parseColor("#c1c1c1");
    public static int redBright = Color.parseColor("#FF392E");
    public static int yellow = Color.parseColor("#FFCC33");
    public static int accentAlt = Color.parseColor("#11c1ff");

    public static int indigo = Color.parseColor("#6562a7");
    public static int pink = Color.parseColor("#ff3366");
    public static int orchid = Color.parseColor("#d667cd");
    public static int teal = Color.parseColor("#0f9ed1");
    public static int violet = Color.parseColor("#524f87");
    public static int crimson = Color.parseColor("#c2254c");
    public static int purple = Color.parseColor("#a950a2");
    public static int skyBlue = Color.parseColor("#46cbfa");
    public static int skyBlueAlt = Color.parseColor("#46cbfa");
    public static int coral = Color.parseColor("#ff5c84");
    public static int orchidSoft = Color.parseColor("#ce83c8");
    public static int lightGray = Color.parseColor("#F0F0F0");
    public static int transparentAlt = Color.parseColor("#00000000");
    /**
     * Alpha 0x33 is 51 out of 255, so this is black at about 20% opacity.
     */
    public static int shadow = Color.parseColor("#33000000");
    public static int offWhite = Color.parseColor("#FAFAFA");
    public static int grayBright = Color.parseColor("#bbbbbb");
    public static int whiteAlt = Color.parseColor("#FFFFFF");
    public static int whiteAlt2 = Color.parseColor("#FFFFFF");
    public static int gray3 = Color.parseColor("#BEBEBE");
    public static int gray4 = Color.parseColor("#787878");
    public static int gray5 = Color.parseColor("#565656");
    public static int gray6 = Color.parseColor("#f0f0f0");
    public static int gray7 = Color.parseColor("#cacaca");
    public static int gray8 = Color.parseColor("#e6e6e6");
    public static int gray9 = Color.parseColor("#4d4d4d");
    public static int gray10 = Color.parseColor("#E7E7E7");
    public static int gray11 = Color.parseColor("#f1efef");
    public static int gray12 = Color.parseColor("#F0F0F0");
    public static int gray4Alt = Color.parseColor("#787878");
    public static int gray4Alt2 = Color.parseColor("#787878");
    public static int gray4Alt3 = Color.parseColor("#787878");
    public static int gray4Alt4 = Color.parseColor("#787878");
    public static int gray13 = Color.parseColor("#808080");
    public static int gray14 = Color.parseColor("#979797");
    public static int pinkBright = Color.parseColor("#FF61D7");
    public static int pinkSoft = Color.parseColor("#F06292");
    /**
     * An eight-digit value whose alpha byte is FF, so it is fully opaque.
     */
    public static int lightGreen = Color.parseColor("#FF88D989");
    public static int lightGreenAlt = Color.parseColor("#FF88D989");
    public static int gray7a = Color.parseColor("#7a7a7a");
    public static int redDark = Color.parseColor("#CC0000");
    public static int cyanLight = Color.parseColor("#61FFFF");
    public static int gray8Alt = Color.parseColor("#e6e6e6");
    public static int darkSlateAlt = Color.parseColor("#2b2e30");
    public static int offWhiteAlt = Color.parseColor("#FAFAFA");
    public static int gray66 = Color.parseColor("#666666");
    public static int whiteAlt3 = Color.parseColor("#FFFFFF");
    /**
     * Filled with the values of teal, violet, crimson and purple at class load. Reassigning those
     * fields later does not change the array, but its slots can be written directly.
     */
    public static int[] blueGroup =
    {
        teal,
        violet,
        crimson,
        purple
    };
    /**
     * Captured at class load like blueGroup. skyBlue and skyBlueAlt hold the same color, so its
     * first two entries match.
     */
    public static int[] skyGroup =
    {
        skyBlue,
        skyBlueAlt,
        coral,
        orchidSoft
    };
    public static int yellowDark = Color.parseColor("#FFCC33");
    public static int greenDark = Color.parseColor("#5DAE00");
    public static int gray5Alt = Color.parseColor("#565656");
    public static int redAlt = Color.parseColor("#FF392E");
    public static int transparentAlt2 = Color.parseColor("#00000000");
    public static int accentUpper = Color.parseColor("#11C1FF");
    public static int amethyst = Color.parseColor("#9966CC");
    public static int rose = Color.parseColor("#FE0054");
    public static int magenta = Color.parseColor("#EC1FFF");
    public static int paleCyan = Color.parseColor("#88CDE4");
    public static int accentUpperAlt = Color.parseColor("#11C1FF");
    public static int oceanBlue = Color.parseColor("#0D8DBA");
    public static int plum = Color.parseColor("#654486");
    public static int wine = Color.parseColor("#B9003D");
    public static int grape = Color.parseColor("#9B15A7");
    public static int olive = Color.parseColor("#658621");
    public static int oceanBlueAlt = Color.parseColor("#0D8DBA");
    public static int sky80 = Color.parseColor("#80DFFF");
    public static int lavender = Color.parseColor("#C3A4E1");
    public static int pinkRose = Color.parseColor("#FE79A4");
    public static int orchidBright = Color.parseColor("#F587FF");
    public static int pistachio = Color.parseColor("#CEE79D");
    public static int sky80Alt = Color.parseColor("#80DFFF");
    /** Background of the recipient drop-down. */
    public static int backgroundColor = white;
}
