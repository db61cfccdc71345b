/*
 * Gives the widget host a ContactRemoteViewsFactory built from this service and the binding
 * intent.
 */
package tma.contactwidgetresizable2.appwidget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ContactRemoteViewsFactory(this, intent);
    }
}
