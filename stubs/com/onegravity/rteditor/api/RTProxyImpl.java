// Stand-in for the RTEditor library's RTProxyImpl, which is not served: the activity the editor works for.
package com.onegravity.rteditor.api;

import android.app.Activity;

public class RTProxyImpl {

    final Activity activity;

    public RTProxyImpl(Activity activity) {
        this.activity = activity;
    }
}
