// Stand-in for the RTEditor library's toolbar button, which is not served: an image button of the formatting toolbar.
package com.onegravity.rteditor.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class RTToolbarImageButton extends ImageButton {

    public RTToolbarImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
