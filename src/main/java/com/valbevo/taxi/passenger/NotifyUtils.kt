/*
 * Posts a heads-up order notification built from a Bundle's title and message strings, and clears
 * the app's notifications. The notification manager is fetched once and cached in this object, so
 * posting and cancelling share it. On Android O and newer, the high-importance "order" channel is
 * created before each post, because the builder targets that channel id. Tapping the notification
 * opens MainActivity with the whole bundle as its extras.
 */
package com.valbevo.taxi.passenger

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle

import androidx.core.app.NotificationCompat

object NotifyUtils {


    const val NOTIFY_TITLE_KEY = "NotifyTitle"
    const val NOTIFY_MESSAGE_KEY = "NotifyMessage"


    // Request code taken from the last eight digits of the current time
    private val notifyId: Int
        get() {
            // The millisecond time string is longer than eight digits, so the substring always
            // exists. A time ending in 98765432 gives 98765432, which is at most 99,999,999 and
            // fits in an Int.
            val now = System.currentTimeMillis().toString()
            return now.substring(now.length - 8, now.length).toInt()
        }

    private var cachedManager: NotificationManager? = null


    fun getNotificationManager(context: Context): NotificationManager {
        // The service from the first context passed in is kept and reused on every later call.
        if (null == cachedManager) {
            cachedManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }
        return cachedManager!!
    }

    fun showChannelHeadsUpNotification(context: Context, bundle: Bundle) {
        val manager = getNotificationManager(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an existing id is allowed, so repeating this on every post
            // does not fail.
            val channel = NotificationChannel("order", "订单消息", NotificationManager.IMPORTANCE_HIGH).apply {
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                enableLights(true)
                lightColor = Color.RED
                setShowBadge(true)
            }
            manager.createNotificationChannel(channel)

        }
        // Missing keys give empty title and message text instead of null.
        val title = bundle.getString(NotifyUtils.NOTIFY_TITLE_KEY) ?: ""
        val message = bundle.getString(NotifyUtils.NOTIFY_MESSAGE_KEY) ?: ""

        // Each post gets a different request code, so FLAG_UPDATE_CURRENT does not reuse the
        // PendingIntent of an earlier post with a different code.
        NotificationCompat.Builder(context, "order")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    notifyId,
                    Intent(context, MainActivity::class.java).apply {
                        putExtras(bundle)
                    },
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            .setContentText(message)
            .setWhen(System.currentTimeMillis())
            .setDefaults(NotificationCompat.DEFAULT_SOUND)
            .setAutoCancel(true)
            .build()
            .also {
                // The fixed id 1200 means a new post replaces the previous one instead of
                // stacking.
                manager.notify(1200, it)
            }
    }

    fun cancelNotification(context: Context) {
        // This removes every notification the app has posted, not only id 1200.
        getNotificationManager(context).cancelAll()
    }


}
