// Stand-in for the RTEditor library's RTMediaFactoryImpl, which is not served: the editor here inserts no images or other media.
package com.onegravity.rteditor.api;

import android.content.Context;

public class RTMediaFactoryImpl {

    public RTMediaFactoryImpl(Context context, boolean externalStorage) {
    }
}
