/*
 * Text helpers the widget uses to label the last session and to decide whether it happened today.
 */
package cc.miledor.oboeru_app.widget

import cc.miledor.oboeru_app.api.LastStudyResponse
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId

/** The item's name, or a placeholder when the item or its name is missing or blank. */
internal fun LastStudyResponse.NamedItem?.safeName(): String =
    this?.name?.takeIf { it.isNotBlank() } ?: "(名称なし)"

/** True when this ISO-8601 timestamp falls on today's date in the device's time zone. */
internal fun String.isTodayStudy(): Boolean = runCatching {
    val zone = ZoneId.systemDefault()
    // Both dates use the same zone; a string that won't parse returns false.
    OffsetDateTime.parse(this).atZoneSameInstant(zone).toLocalDate() == LocalDate.now(zone)
}.getOrDefault(false)
