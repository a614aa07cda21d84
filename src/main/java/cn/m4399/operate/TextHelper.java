/*
 * Static text utilities: emptiness checks, date parsing and formatting in the default locale,
 * regex matching, HTML and styled-span formatting of resource strings, clipboard copy, and number
 * parsing with a fallback value. Parse failures are caught and printed, and the caller gets a
 * fallback instead of an exception.
 */
package cn.m4399.operate;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.util.Pair;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Text helper
 */
public class TextHelper {
    public static final String EMPTY = "";

    public static boolean isAllNotEmpty(CharSequence... sequences) {
        // A null array is false, while an empty array has nothing to fail and returns true.
        if (sequences == null) return false;

        for (CharSequence seq : sequences) {
            if (TextUtils.isEmpty(seq)) return false;
        }
        return true;
    }

    public static long parseTime(String time, String format) {
        try {
            Date parsed = new SimpleDateFormat(format, Locale.getDefault()).parse(time);
            if (parsed != null) return parsed.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // An unparsable time falls back to the current time, so callers cannot tell a failure
        // apart from now.
        return new Date().getTime();
    }

    /**
     * Match regex
     *
     * @param text  text to match
     * @param regex regex expected
     * @return true if matches the regex
     */
    public static boolean matchesRegex(String text, String regex) {
        // String.matches requires the whole text to match, not just a part, and null text is
        // false.
        return text != null && text.matches(regex);
    }

    public static CharSequence getResText(int strRes, Object... args) {
        String fmt = ResUtils.getContext().getString(strRes);
        return formatHtml(fmt, args);
    }

    public static CharSequence formatHtml(String src, Object... args) {
        // Arguments are formatted with the China locale, unlike the default-locale date helpers,
        // and the result is then read as HTML.
        String text = String.format(Locale.CHINA, src, args);
        //noinspection deprecation
        return Html.fromHtml(text);
    }

    @SafeVarargs
    public static CharSequence buildSpannable(int strRes, Pair<String, CharacterStyle[]>... words) {
        String[] args = new String[words.length];
        for (int i = 0; i < words.length; i++) {
            args[i] = words[i].first;
        }
        String text = ResUtils.format(strRes, args);
        SpannableStringBuilder span = new SpannableStringBuilder(text);
        try {
            for (Pair<String, CharacterStyle[]> word : words) {
                String toReplace = word.first;
                // Styles go on the first occurrence of each word in the formatted text; e.g. a
                // template giving "Hello Tom" styles indices 6 to 9 for Tom. A word that is not
                // found gives index -1, setSpan throws, and the catch returns the text with only
                // the spans set before that point.
                int index = text.indexOf(toReplace);
                CharacterStyle[] styles = word.second;
                for (CharacterStyle style : styles) {
                    span.setSpan(style, index, index + toReplace.length(),
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return span;
    }

    /**
     * Format time to string by pattern.
     *
     * @param time    timestamp
     * @param pattern pattern of time
     * @return string of time
     */
    public static String formatTime(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    /**
     * Plain text to clipboard.
     */
    public static void copyToClipboard(String text) {
        ClipboardManager cm = (ClipboardManager) AppContext.getContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText(EMPTY, text));
        }
    }

    public static int parseIntOr(String digit, int alternative) {
        int ret = alternative;
        try {
            // A null string, or one that is not a whole int such as "12a", leaves the fallback in
            // place.
            if (null != digit) ret = Integer.parseInt(digit);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return ret;
    }

    public static long parseLongOr(String digit, long alternative) {
        long ret = alternative;
        try {
            if (null != digit) ret = Long.parseLong(digit);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return ret;
    }

    public static double parseDoubleOr(String digit, double alternative) {
        double ret = alternative;
        try {
            if (null != digit) ret = Double.parseDouble(digit);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return ret;
    }
}
