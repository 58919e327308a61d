/*
 * Rebuilds the language row: one bold button per language, with the button for the current
 * language at full opacity and the others dimmed. Languages come from the runtime's screen
 * configuration and fall back to the built-in English and Chinese pair. Tapping a button sets the
 * application locales to that button's tag through AppCompatDelegate.
 */
package com.torlarex.ui.singapore;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import com.torlarex.runtime.MachineRuntime;
import com.torlarex.runtime.ScreenConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Draws the language buttons from the machine's own screen configuration.
 */
final class LanguageBar
{
    // Used when the configuration lists no languages.
    private static final String[][] LANGUAGES =
            {
                    {"en", "English"},
                    {"zh", "\u4e2d\u6587"}
            };

    private LanguageBar() { }

    static void install(Activity page)
    {
        LinearLayout row = page.findViewById(R.id.llLanguages);
        if (row == null) return;

        // Clears the row first, so installing again replaces the buttons instead of adding a
        // second set.
        row.removeAllViews();

        String current = currentTag();

        for (String[] lang : languages())
        {
            String tag = lang[0];
            // The match is exact, so a configured code is highlighted only if it equals the bare
            // language of the first application locale.
            row.addView(slot(page, tag, lang[1], tag.equals(current)));
        }
    }

    /**
     * The configured languages in their order, without duplicates and at most four; the built-in
     * two when there are none.
     */
    private static List<String[]> languages()
    {
        List<String[]> out = new ArrayList<>();

        MachineRuntime rt = MachineRuntime.current();
        if (rt != null)
            for (ScreenConfig.Language l : rt.screenConfig().languages())
            {
                boolean seen = false;
                for (String[] have : out) seen |= have[0].equals(l.code);
                // Skipping instead of breaking keeps the first four distinct codes: en, zh, en,
                // ms, ta, fr gives en, zh, ms, ta.
                if (seen || out.size() == 4) continue;

                // A blank name falls back to the upper-cased code, so "ms" shows as "MS".
                String name = (l.name == null || l.name.trim().isEmpty()) ? l.code.toUpperCase(Locale.ROOT) : l.name;
                out.add(new String[]{l.code, name});
            }

        // The fallback also applies when there is no runtime.
        if (out.isEmpty()) out.addAll(Arrays.asList(LANGUAGES));
        return out;
    }

    private static TextView slot(Activity page, String tag, String name, boolean picked)
    {
        TextView button = new TextView(page);
        button.setText(name);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        button.setTypeface(button.getTypeface(), Typeface.BOLD);
        button.setBackgroundResource(R.drawable.btn_end_style);
        button.setAlpha(picked ? 1.0f : 0.55f);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(page, 160), dp(page, 65));
        lp.setMarginEnd(dp(page, 25));
        button.setLayoutParams(lp);

        button.setOnClickListener(v -> AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag)));

        return button;
    }

    private static int dp(Activity page, int value)
    {
        // The cast truncates: 65 dp at density 1.5 becomes 97 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, page.getResources().getDisplayMetrics());
    }

    private static String currentTag()
    {
        LocaleListCompat locales = AppCompatDelegate.getApplicationLocales();
        // An empty list, where no app locale has been set, counts as the first built-in language.
        if (locales.isEmpty()) return LANGUAGES[0][0];

        String tag = locales.get(0).getLanguage();
        return (tag == null) ? LANGUAGES[0][0] : tag;
    }
}
