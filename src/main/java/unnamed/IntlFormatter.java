package unnamed;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes a locale's number formatting for the widget sandbox's Intl support, as JSON: the
 * resolved language tag and the decimal, grouping, minus and percent signs. An empty tag means the
 * device's locale.
 */
public final class IntlFormatter {
    public static String format(String languageTag) {
        Locale locale = languageTag == null || languageTag.isEmpty()
                ? Locale.getDefault() : Locale.forLanguageTag(languageTag);
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(locale);
        try {
            return new JSONObject()
                    .put("locale", locale.toLanguageTag())
                    .put("decimal", String.valueOf(symbols.getDecimalSeparator()))
                    .put("group", String.valueOf(symbols.getGroupingSeparator()))
                    .put("minus", String.valueOf(symbols.getMinusSign()))
                    .put("percent", String.valueOf(symbols.getPercent()))
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
