/*
 * Hands each widget collection request a new FBRemoteViewsFactory built from the application
 * context and the request intent.
 */
package com.alravia.dm2widget.facebook;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class FBListWidgetService extends RemoteViewsService {

	
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new FBRemoteViewsFactory(getApplicationContext(), intent);
	}

}
