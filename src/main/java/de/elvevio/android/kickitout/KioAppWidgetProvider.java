package de.elvevio.android.kickitout;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * The home-screen widget. Each update starts WidgetUpdateService, which loads the team's news and
 * pushes them into the widget.
 */
public class KioAppWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		context.startService(new Intent(context, WidgetUpdateService.class));
	}
}
