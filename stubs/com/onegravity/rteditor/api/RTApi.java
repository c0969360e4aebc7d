// Stand-in for the RTEditor library's RTApi, which is not served: what the editor manager is created with.
package com.onegravity.rteditor.api;

import android.content.Context;

public class RTApi {

    public RTApi(Context context, RTProxyImpl proxy, RTMediaFactoryImpl mediaFactory) {
    }
}
