// Stand-in for the RTEditor library's RTFormat, which is not served: the formats RTEditText.getText(RTFormat) gives.
package com.onegravity.rteditor.api.format;

public final class RTFormat {

    public static final RTFormat HTML = new RTFormat();
    public static final RTFormat SPANNED = new RTFormat();
    public static final RTFormat PLAIN_TEXT = new RTFormat();

    private RTFormat() {
    }
}
