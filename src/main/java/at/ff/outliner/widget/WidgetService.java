/*
 * Gives each widget list its own WidgetCompactFactory, built from the adapter intent.
 */
package at.ff.outliner.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetCompactFactory(this, intent);
    }
}
