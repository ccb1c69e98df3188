/*
 * Gives the widget's list a TwitterRemoteViewsFactory built from the application context and the
 * binding intent.
 */
package com.alravia.dm2widget.twitter;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class TwitterListWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new TwitterRemoteViewsFactory(getApplicationContext(), intent);
    }

}
