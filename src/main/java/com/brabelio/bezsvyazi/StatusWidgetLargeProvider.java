/*
 * Drives the large home-screen status widget. Each refresh first pushes a "checking" placeholder
 * with the threat sections hidden. It then wires the refresh button to a broadcast back to this
 * provider and the whole widget to open MainActivity. Finally it passes the views to a
 * WidgetRefreshTask on a background scope. Refreshes come from the system's update calls through
 * onUpdate, or from the custom refresh action through onReceive.
 */
package com.brabelio.bezsvyazi;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import java.util.concurrent.atomic.AtomicInteger;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import unnamed.WidgetRefreshTask;

/**
 * Large status widget showing network state and threats.
 */
public final class StatusWidgetLargeProvider extends AppWidgetProvider {

    /**
     * A custom action, so the provider can tell its own refresh taps apart from system broadcasts.
     */
    private static final String REFRESH_ACTION = "com.brabelio.bezsvyazi.widget.ACTION_REFRESH_LARGE";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // goAsync answers only its first call in a broadcast, so the widgets' refreshes share one
        // PendingResult, and the last of them to end finishes it.
        BroadcastReceiver.PendingResult pendingResult = goAsync();
        AtomicInteger remaining = new AtomicInteger(appWidgetIds.length);
        for (int widgetId : appWidgetIds) {
            refreshWidget(context, appWidgetManager, widgetId, pendingResult, remaining);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super runs first so standard update broadcasts still reach onUpdate; the custom action
        // is then handled separately.
        super.onReceive(context, intent);
        if (REFRESH_ACTION.equals(intent.getAction())) {
            int widgetId = intent.getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            // Intents with no widget id are ignored.
            if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                refreshWidget(context, AppWidgetManager.getInstance(context), widgetId, goAsync(), new AtomicInteger(1));
            }
        }
    }

    public void refreshWidget(Context context, AppWidgetManager mgr, int widgetId,
            BroadcastReceiver.PendingResult pendingResult, AtomicInteger remaining) {
        RemoteViews views = new RemoteViews(
                context.getPackageName(),
                R.layout.widget_status_large);

        views.setTextViewText(R.id.widget_large_network_text,
                context.getString(R.string.widget_checking));
        views.setImageViewResource(R.id.widget_large_network_icon, R.drawable.ms_wifi_fill);
        views.setInt(R.id.widget_large_network_icon, "setColorFilter",
                context.getColor(R.color.text_secondary));

        // Earlier threat rows are removed and the threat sections hidden, so stale results are not
        // shown during the check.
        views.removeAllViews(R.id.widget_large_threats_container);
        views.setViewVisibility(R.id.widget_large_threats_empty, View.GONE);
        views.setViewVisibility(R.id.widget_large_threats_container, View.VISIBLE);
        views.setViewVisibility(R.id.widget_large_threats_section, View.GONE);
        views.setViewVisibility(R.id.widget_large_threats_divider, View.GONE);

        mgr.updateAppWidget(widgetId, views);

        Intent refreshIntent = new Intent(context, StatusWidgetLargeProvider.class);
        refreshIntent.setAction(REFRESH_ACTION);
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Using the widget id as the request code gives each widget its own PendingIntent, and
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one.
        PendingIntent refreshPending = PendingIntent.getBroadcast(
                context,
                widgetId,
                refreshIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_large_refresh, refreshPending);

        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent openPending = PendingIntent.getActivity(
                context,
                widgetId,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_large_container, openPending);

        // The PendingResult from goAsync keeps the broadcast alive after onReceive returns. It is
        // handed to the task, and the broadcast ends only when it is finished.
        BuildersKt.launch(
                CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()),
                EmptyCoroutineContext.INSTANCE,
                CoroutineStart.DEFAULT,
                new WidgetRefreshTask(context, pendingResult, remaining, views, mgr, widgetId));
    }
}
