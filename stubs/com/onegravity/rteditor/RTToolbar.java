// Stand-in for the RTEditor library's formatting toolbar, which is not served: the layout's container of the toolbar buttons.
package com.onegravity.rteditor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class RTToolbar extends LinearLayout {

    public RTToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
