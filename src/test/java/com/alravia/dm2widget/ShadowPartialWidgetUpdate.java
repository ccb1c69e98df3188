/*
 * A Robolectric shadow of AppWidgetManager that adds partial updates on top of
 * ShadowAppWidgetManager, so a partial update reaches both the stored views and the view the tests
 * read back.
 */
package com.alravia.dm2widget;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The widget service's and the home screen's part of a partial widget update, which Robolectric
 * drops: the change is merged into the views kept for the widget and applied to the view shown.
 */
@Implements(AppWidgetManager.class)
public class ShadowPartialWidgetUpdate extends ShadowAppWidgetManager {

    @Implementation
    protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
        // widgetInfos and lastRemoteViews are private fields of ShadowAppWidgetManager, reached
        // through ReflectionHelpers. Merging into the stored views keeps the partial change for
        // any later reads of the whole widget.
        Object widget = ((Map<?, ?>) ReflectionHelpers.getField(this, "widgetInfos")).get(appWidgetId);
        RemoteViews kept = ReflectionHelpers.getField(widget, "lastRemoteViews");
        kept.mergeRemoteViews(views);
        // reapply runs only the actions carried by the partial views on the view already inflated
        // for this id. The view object is reused, and unchanged parts keep their state.
        views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
    }
}
