/*
 * Turns resource names into ids, and ids into text, colors, drawables and pixel sizes, all through
 * the resources of the process's initial application. Every name lookup goes through find with a
 * fixed type, so each family of aliases (id, string, layout, color, drawable, dimen, style, anim,
 * array) differs only in that type string. The int overloads then read the resource an id names.
 */
package cn.m4399.operate;

import android.app.AppGlobals;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/**
 * Looks resources up by name, type and package in the application context; a name that is not
 * found gives 0.
 */
public class ResUtils {

    /**
     * The application of this process, which needs no init and so works before AppContext is set.
     */
    public static Context getContext() {
        // Read on each call rather than kept in a field, and every other method here reaches
        // resources through it.
        return AppGlobals.getInitialApplication();
    }

    public static Resources getResources() {
        return getContext().getResources();
    }

    public static Resources resources() {
        return getResources();
    }

    /**
     * Searches only the application's own package. Resources.getIdentifier gives 0 when no
     * resource has that name and type, and that 0 passes unchanged out of every alias below, so
     * callers must check for it.
     */
    private static int find(String name, String type) {
        Context context = getContext();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    // ids

    public static int id(String name) {
        return find(name, "id");
    }

    public static int getId(String name) {
        return id(name);
    }

    public static int viewId(String name) {
        return id(name);
    }

    public static int getViewId(String name) {
        return id(name);
    }

    public static int actionId(String name) {
        return id(name);
    }

    // strings

    public static int stringId(String name) {
        return find(name, "string");
    }

    public static int getStringId(String name) {
        return stringId(name);
    }

    public static int string(String name) {
        return stringId(name);
    }

    public static int findString(String name) {
        return stringId(name);
    }

    /**
     * The id of the string named name, as most callers use it; for its text use
     * getString(stringId(name)).
     */
    public static int getString(String name) {
        return stringId(name);
    }

    /**
     * Overloads getString(String) by argument type alone: a name gives an id, an id gives text, so
     * getString(getString("x")) yields the text of x. An id of 0 from a failed lookup throws
     * Resources.NotFoundException here.
     */
    public static String getString(int res) {
        return getContext().getString(res);
    }

    public static String getText(int res) {
        return getString(res);
    }

    public static String formatError(int res) {
        return getString(res);
    }

    public static String format(int res, Object... args) {
        // args fill the string's format placeholders; for example, a resource "%1$d left" with
        // args 3 gives "3 left".
        return getContext().getString(res, args);
    }

    public static String formatString(int res, Object... args) {
        return format(res, args);
    }

    // layouts

    public static int layout(String name) {
        return find(name, "layout");
    }

    public static int layoutId(String name) {
        return layout(name);
    }

    public static int getLayout(String name) {
        return layout(name);
    }

    public static int getLayoutId(String name) {
        return layout(name);
    }

    // colors

    public static int color(String name) {
        return find(name, "color");
    }

    public static int colorId(String name) {
        return color(name);
    }

    public static int getColorId(String name) {
        return color(name);
    }

    public static int getColorRes(String name) {
        return color(name);
    }

    /**
     * The id of the color named name.
     */
    public static int getColor(String name) {
        return color(name);
    }

    /**
     * The color value of a color resource.
     */
    @SuppressWarnings("deprecation")
    public static int getColor(int res) {
        // The one-argument Resources.getColor applies no theme, so themed color references are not
        // resolved against a theme.
        return getResources().getColor(res);
    }

    // drawables

    public static int drawable(String name) {
        return find(name, "drawable");
    }

    public static int drawableId(String name) {
        return drawable(name);
    }

    public static int getDrawableId(String name) {
        return drawable(name);
    }

    public static int getDrawableRes(String name) {
        return drawable(name);
    }

    public static int getDrawable(String name) {
        return drawable(name);
    }

    /**
     * The drawable of a drawable resource.
     */
    @SuppressWarnings("deprecation")
    public static Drawable getDrawable(int res) {
        return getResources().getDrawable(res);
    }

    // dimensions

    public static int dimen(String name) {
        return find(name, "dimen");
    }

    public static int dimenId(String name) {
        return dimen(name);
    }

    public static int getDimen(String name) {
        return dimen(name);
    }

    public static int getDimenId(String name) {
        return dimen(name);
    }

    public static int getDimenRes(String name) {
        return dimen(name);
    }

    public static int getDimenPixels(int res) {
        // res must be a dimen id, such as one from dimen(name).
        return getResources().getDimensionPixelSize(res);
    }

    public static float dpToPx(float dp) {
        // Scales by the display density; for example, 10 dp at density 2.0 gives 20.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public static int dp(float dp) {
        // Adds 0.5 before the cast so positive values round to the nearest pixel instead of down:
        // 1.3 dp at density 1.5 is 1.95 px, plus 0.5 gives 2.45, which casts to 2.
        return (int) (dpToPx(dp) + 0.5f);
    }

    // styles, animations, arrays

    public static int style(String name) {
        return find(name, "style");
    }

    public static int styleId(String name) {
        return style(name);
    }

    public static int getStyle(String name) {
        return style(name);
    }

    public static int getStyleRes(String name) {
        return style(name);
    }

    public static int anim(String name) {
        return find(name, "anim");
    }

    public static int getAnim(String name) {
        return anim(name);
    }

    public static int getAnimRes(String name) {
        return anim(name);
    }

    public static int array(String name) {
        // Typed arrays and string arrays share the resource type "array", so this one lookup
        // serves both.
        return find(name, "array");
    }
}
