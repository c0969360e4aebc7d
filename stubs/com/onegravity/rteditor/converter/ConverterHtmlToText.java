// Stand-in for the RTEditor library's ConverterHtmlToText, which is not served: HTML to plain text with android.text.Html.
package com.onegravity.rteditor.converter;

import android.text.Html;

public final class ConverterHtmlToText {

    public static String convert(String html) {
        // Html ends block elements with line breaks; the trailing ones carry no text.
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().replaceAll("\\s+$", "");
    }
}
