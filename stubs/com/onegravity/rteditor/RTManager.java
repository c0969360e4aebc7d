// Stand-in for the RTEditor library's RTManager, which is not served: the editors do their own HTML work and the formatting toolbar is not rebuilt, so nothing is managed here.
package com.onegravity.rteditor;

import android.os.Bundle;
import android.view.ViewGroup;

import com.onegravity.rteditor.api.RTApi;

public class RTManager {

    public RTManager(RTApi api, Bundle savedInstanceState) {
    }

    public void registerToolbar(ViewGroup toolbarContainer, RTToolbar toolbar) {
    }

    public void registerEditor(RTEditText editor, boolean useRichText) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy(boolean isSaved) {
    }
}
