/*
 * Turns message text into a Spannable that carries URL spans and, when emoticonsEnabled is set,
 * ImageSpans that draw emoticon character sequences as drawables. The pattern table is built once
 * in the static initializer. addSmiles scans the text with every pattern and places image spans,
 * skipping matches inside links. Because HashMap iteration order is undefined, the order in which
 * overlapping emoticons such as ":-(" and ">:-(" are tried is arbitrary. The span checks in
 * addSmiles resolve those overlaps so that the longer emoticon wins.
 */
package com.galvarex.facebookreader.util;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;

import com.galvarex.facebookreader.AppSingleton;
import com.galvarex.facebookreader.R;
import com.galvarex.facebookreader.view.ClickableUrlSpan;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmoticonsHelper {

    /**
     * Regex for a run of one or more spaces, newlines or tabs.
     */
    public static final String WHITESPACE_PATTERN = "[ \n\t]+";

    /**
     * One shared factory for every Spannable created here.
     */
    private static final Spannable.Factory spannableFactory = Spannable.Factory.getInstance();

    /**
     * Maps each compiled literal pattern to the drawable resource drawn in its place.
     */
    private static final Map<Pattern, Integer> emoticons = new HashMap<Pattern, Integer>();

    static {
        // Several entries overlap: ":)" occurs inside "O:)" and "3:)", and ":(" inside ">:(".
        // addSmiles resolves this by span containment, not by the order of this list.
        addPattern(emoticons, "O:)", R.drawable.fbangel);
        addPattern(emoticons, "O:-)", R.drawable.fbangel);
        addPattern(emoticons, ":(", R.drawable.fbfrown);
        addPattern(emoticons, ":-(", R.drawable.fbfrown);
        addPattern(emoticons, ":[", R.drawable.fbfrown);
        addPattern(emoticons, "=(", R.drawable.fbfrown);
        addPattern(emoticons, ";-)", R.drawable.fbwink);
        addPattern(emoticons, ";)", R.drawable.fbwink);
        addPattern(emoticons, "o.O", R.drawable.fbconfused);
        addPattern(emoticons, "O.o", R.drawable.fbconfused);
        addPattern(emoticons, ":'(", R.drawable.fbcry);
        addPattern(emoticons, ":3", R.drawable.fbcurlylips);
        addPattern(emoticons, "3:)", R.drawable.fbdevil);
        addPattern(emoticons, "3:-)", R.drawable.fbdevil);
        addPattern(emoticons, ":-O", R.drawable.fbgasp);
        addPattern(emoticons, ":O", R.drawable.fbgasp);
        addPattern(emoticons, ":-o", R.drawable.fbgasp);
        addPattern(emoticons, ":o", R.drawable.fbgasp);
        addPattern(emoticons, "8-)", R.drawable.fbglasses);
        addPattern(emoticons, "8)", R.drawable.fbglasses);
        addPattern(emoticons, "B-)", R.drawable.fbglasses);
        addPattern(emoticons, "B)", R.drawable.fbglasses);
        addPattern(emoticons, ":-D", R.drawable.fbgrin);
        addPattern(emoticons, ":D", R.drawable.fbgrin);
        addPattern(emoticons, "=D", R.drawable.fbgrin);
        addPattern(emoticons, ">:(", R.drawable.fbgrumpy);
        addPattern(emoticons, ">:-(", R.drawable.fbgrumpy);
        addPattern(emoticons, "<3", R.drawable.fbheart);
        addPattern(emoticons, "^_^", R.drawable.fbkiki);
        addPattern(emoticons, ":-*", R.drawable.fbkiss);
        addPattern(emoticons, ":*", R.drawable.fbkiss);
        addPattern(emoticons, ":v", R.drawable.fbpacman);
        addPattern(emoticons, "8-|", R.drawable.fbsunglasses);
        addPattern(emoticons, "8|", R.drawable.fbsunglasses);
        addPattern(emoticons, "B-|", R.drawable.fbsunglasses);
        addPattern(emoticons, "B|", R.drawable.fbsunglasses);
        addPattern(emoticons, ":)", R.drawable.fbsmile);
        addPattern(emoticons, ":]", R.drawable.fbsmile);
        addPattern(emoticons, "=)", R.drawable.fbsmile);
        addPattern(emoticons, ":-)", R.drawable.fbsmile);
        addPattern(emoticons, "-_-", R.drawable.fbsquint);
        addPattern(emoticons, ":-P", R.drawable.fbtounge);
        addPattern(emoticons, ":P", R.drawable.fbtounge);
        addPattern(emoticons, ":-p", R.drawable.fbtounge);
        addPattern(emoticons, ":p", R.drawable.fbtounge);
        addPattern(emoticons, "=P", R.drawable.fbtounge);
        addPattern(emoticons, ":/", R.drawable.fbunsure);
        addPattern(emoticons, ":-/", R.drawable.fbunsure);
        addPattern(emoticons, ">:O", R.drawable.fbupset);
        addPattern(emoticons, ">:-O", R.drawable.fbupset);
        addPattern(emoticons, ">:o", R.drawable.fbupset);
        addPattern(emoticons, ">:-o", R.drawable.fbupset);

    }

    /**
     * Pattern.quote makes characters such as ( [ * . ^ | match literally. Without it, ":(" would
     * not compile, and "o.O" would also match "oxO".
     */
    private static void addPattern(Map<Pattern, Integer> map, String smile,
                                   int resource) {
        map.put(Pattern.compile(Pattern.quote(smile)), resource);
    }


    /**
     * Returns true when at least one image span was added. Image spans that overlap a match are
     * handled first: if any reaches outside the match, a longer emoticon already covers it and the
     * match is skipped. Otherwise those spans lie inside the match and are removed so the longer
     * match replaces them. Example: with ":)" already at 1..3 in "O:)", the match 0..3 removes it
     * and sets the angel image. If "O:)" came first, the later ":)" match sees a span starting at
     * 0, before 1, and is skipped.
     */
    public static boolean addSmiles(Context context, Spannable spannable) {
        boolean hasChanges = false;
        for (Map.Entry<Pattern, Integer> entry : emoticons.entrySet()) {
            Matcher matcher = entry.getKey().matcher(spannable);
            while (matcher.find()) {
                boolean set = true;
                for (ImageSpan span : spannable.getSpans(matcher.start(),
                        matcher.end(), ImageSpan.class)) {
                        if (spannable.getSpanStart(span) < matcher.start()
                                || spannable.getSpanEnd(span) > matcher.end()) {
                            set = false;
                            break;
                        } else {
                            spannable.removeSpan(span);
                        }

                }

                // no emoticon inside a link
                for (URLSpan span : spannable.getSpans(matcher.start(),
                        matcher.end(), URLSpan.class)) {
                    set = false;
                }

                if (set) {
                    hasChanges = true;
                    // Exclusive at both ends, so text inserted next to the emoticon later is not
                    // absorbed into the image.
                    spannable.setSpan(new ImageSpan(context, entry.getValue()),
                            matcher.start(), matcher.end(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return hasChanges;
    }

    public static Spannable getSmiledText(Context context, CharSequence text){
        Spannable spannable = spannableFactory.newSpannable(text);
        UrlHelper.addUrls(context, spannable, null);
        if (AppSingleton.INSTANCE.emoticonsEnabled) {
            EmoticonsHelper.addSmiles(context, spannable);
        }

        return spannable;
    }

    /**
     * Same as the two-argument version but passes the caller's click handler to the URL spans.
     */
    public static Spannable getSmiledText(Context context, CharSequence text, ClickableUrlSpan.UrlClickHandler urlClickHandler){
        Spannable spannable = spannableFactory.newSpannable(text);
        UrlHelper.addUrls(context, spannable, urlClickHandler);
        if (AppSingleton.INSTANCE.emoticonsEnabled) {
            EmoticonsHelper.addSmiles(context, spannable);
        }
        return spannable;
    }

}
