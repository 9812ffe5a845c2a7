/*
 * Maps the theme name stored in AppPreferences to style resources, and resolves theme attributes
 * to colors or resource ids. Style lookups go by name through getIdentifier, so each helper builds
 * a name from the stored theme string and gets 0 back when no style has that name. getThemeStyle
 * alone falls back to the dark theme in that case. The tint helpers resolve a color attribute
 * against the context's theme and apply it as an SRC_ATOP color filter.
 */
package com.lorvirio.asm.volume;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.widget.NumberPicker;

import com.lorvirio.asm.R;
import com.lorvirio.asm.preferences.AppPreferences;

import java.lang.reflect.Field;

public class ThemeUtils {

    public static int getThemeStyle(Context context)
    {
        int resId = context.getResources().getIdentifier(AppPreferences.getRawTheme(context), "style", context.getPackageName());

        // A zero id means the stored name matches no style. The preference is rewritten, so later
        // lookups and the light and amoled checks also see the fallback name.
        if(resId == 0)
        {
            AppPreferences.setTheme(context, "silencer_dark.android");
            resId =  context.getResources().getIdentifier("silencer_dark.android", "style", context.getPackageName());
        }

        return resId;
    }


    public static boolean isLightTheme(Context context)
    {
        return AppPreferences.getRawTheme(context).startsWith("silencer_light");
    }


    public static boolean isAmoledTheme(Context context)
    {
        return AppPreferences.getRawTheme(context).endsWith("amoled");
    }


    public static int getThemeAttrData(Context context, int attr)
    {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // Passing true follows references, so data holds the final value, such as a color, rather
        // than a reference to it.
        theme.resolveAttribute(attr, typedValue, true);

        return typedValue.data;
    }


    public static int getThemeAttrResourceId(Context context, int attr)
    {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(attr, typedValue, true);

        // resourceId identifies the resource that the attribute finally resolved to, for callers
        // that need an id rather than a value.
        return typedValue.resourceId;
    }


    public static int getTimePickerStyle(Context context)
    {
        String theme = AppPreferences.getRawTheme(context);

        // For example, a stored theme "silencer_dark.android" looks up the style
        // "silencer_dark.android.TimePicker".
        return context.getResources().getIdentifier(theme + ".TimePicker", "style", context.getPackageName());
    }


    public static int getPopupStyle(Context context)
    {
        String styleName;

        if(isLightTheme(context))
            styleName =  "silencer_light.Popup";
        else
            styleName = "silencer_dark.Popup";

        // The amoled check runs last, so it overrides the light or dark choice.
        if(isAmoledTheme(context))
            styleName = "silencer_dark.AmoledPopup";

        return context.getResources().getIdentifier(styleName, "style", context.getPackageName());
    }


    // 0 lets the dialog builder take the dialog theme of the context's theme.
    public static int getDialogTheme(Context context)
    {
        return 0;
    }


    public static int getSettingsStyle(Context context)
    {
        String theme = AppPreferences.getRawTheme(context);

        return context.getResources().getIdentifier(theme + ".Settings", "style", context.getPackageName());
    }

    public static Drawable getTintedDrawable(Context context, int drawableResId, int colorAttr)
    {
        Drawable icon = ContextCompat.getDrawable(context, drawableResId);
        // mutate keeps the color filter from reaching other drawables loaded from the same
        // resource, which otherwise share their state.
        icon.mutate();
        icon.setColorFilter(getThemeAttrData(context, colorAttr), PorterDuff.Mode.SRC_ATOP);

        return icon;
    }

    // Replaces the picker's private selection divider drawable via reflection
    public static void tintPickerDivider(Context context, NumberPicker picker) {
        if(picker != null)
        {
            for (int i = 0; i < picker.getChildCount(); i++) {
                // Exceptions are swallowed, so a picker that lacks this field keeps its default
                // divider.
                try {
                    Field field = picker.getClass().getDeclaredField("mSelectionDivider");
                    field.setAccessible(true);
                    field.set(picker, new ColorDrawable(getThemeAttrData(context, R.attr.colorAccent)));
                    picker.invalidate();
                } catch (Exception e) {

                }
            }
        }
    }

}
