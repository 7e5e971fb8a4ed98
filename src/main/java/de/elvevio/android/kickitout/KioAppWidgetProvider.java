package de.elvevio.android.kickitout;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * The home-screen widget. Each update starts WidgetUpdateService, which loads the team's news and
 * pushes them into the widget. MatchResultActivity's broadcast after a match asks for one too.
 */
public class KioAppWidgetProvider extends AppWidgetProvider {
	static final String ACTION_UPDATE = "de.elvevio.android.kickitout.widget.update";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_UPDATE.equals(intent.getAction())) {
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, KioAppWidgetProvider.class)));
		} else {
			super.onReceive(context, intent);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		context.startService(new Intent(context, WidgetUpdateService.class));
	}
}
