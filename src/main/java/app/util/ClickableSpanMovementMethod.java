/*
 * Extends arrow-key text movement so that a touch on a clickable span in a TextView selects the
 * span on press and fires its click on release. Touches off a span, and other actions, go to the
 * default handling. getInstance hands out one lazily created shared instance.
 */
package app.util;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class ClickableSpanMovementMethod extends ArrowKeyMovementMethod {
    private static ClickableSpanMovementMethod instance;

    public static MovementMethod getInstance() {
        if (instance == null) {
            instance = new ClickableSpanMovementMethod();
        }
        return instance;
    }

    @Override // android.text.method.ArrowKeyMovementMethod, android.text.method.MovementMethod
    public boolean onTouchEvent(TextView textView, Spannable spannable, MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        // Other actions go straight to the superclass.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) motionEvent.getX();
            int y = (int) motionEvent.getY();
            // Maps the touch from view coordinates to text-layout coordinates by removing the
            // padding and adding the scroll offset, so the right line and character are found even
            // when the text is scrolled.
            int scrollY = (y - textView.getTotalPaddingTop()) + textView.getScrollY();
            Layout layout = textView.getLayout();
            int offsetForHorizontal = layout.getOffsetForHorizontal(layout.getLineForVertical(scrollY), (x - textView.getTotalPaddingLeft()) + textView.getScrollX());
            // An empty range at the offset returns the spans covering that character; when several
            // overlap, only the first is used.
            ClickableSpan[] clickableSpanArr = spannable.getSpans(offsetForHorizontal, offsetForHorizontal, ClickableSpan.class);
            if (clickableSpanArr.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    clickableSpanArr[0].onClick(textView);
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(spannable, spannable.getSpanStart(clickableSpanArr[0]), spannable.getSpanEnd(clickableSpanArr[0]));
                }
                return true;
            }
        }
        // Exceptions from the default handler are logged, and the event is still reported as
        // handled.
        try {
            return super.onTouchEvent(textView, spannable, motionEvent);
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }
}
