// Stand-in for the RTEditor library's RTEditText, which is not served: an EditText that takes rich text as HTML and gives it back, with android.text.Html.
package com.onegravity.rteditor;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.onegravity.rteditor.api.format.RTFormat;

public class RTEditText extends AppCompatEditText {

    public RTEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows content: HTML turned into spans when rich, else the text as it is. */
    public void setRichTextEditing(boolean useRichText, String content) {
        if (!useRichText) {
            setText(content);
            return;
        }
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY));
        // Html ends block elements with line breaks; dropped so that a note does not grow with each save.
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == '\n') end--;
        text.delete(end, text.length());
        setText(text);
    }

    public String getText(RTFormat format) {
        if (format == RTFormat.HTML) {
            return Html.toHtml(getText(), Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE);
        }
        return getText().toString();
    }
}
