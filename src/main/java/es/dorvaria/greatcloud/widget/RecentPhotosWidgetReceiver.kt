/*
 * Connects the recent-photos widget to system app-widget updates by supplying a RecentPhotosWidget
 * instance.
 */
package es.dorvaria.greatcloud.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class RecentPhotosWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = RecentPhotosWidget()
}
