/*
 * Hands the host's widget broadcasts to one HomeWidget, which draws every widget of this provider.
 */
package cc.miledor.oboeru_app.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/**
 * The widget's entry point, declared in the manifest: the launcher's host calls it.
 */
class HomeWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = HomeWidget()
}
