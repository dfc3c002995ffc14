/*
 * Keeps subscription-renewal notifications in step with a server feed. schedule registers a
 * persisted periodic job for ReminderJob while a session exists. clear cancels that job and every
 * notification this object posted. refresh validates a feed, withdraws notifications whose ids
 * left it, and posts items not yet sent. It stores the scope and the "visible" and "sent" id sets
 * in the "renewal_reminders" preferences, so an id already in sent is not posted again. clear and
 * refresh are synchronized on this object, so they never interleave.
 */
package ru.ixnorio.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import org.json.JSONObject

object ReminderNotifications {
    private const val JOB = 721904
    private const val CHANNEL = "subscription_reminders"
    private const val TAG = "ixnorio_renewal"

    fun schedule(context: Context) {
        // Without a session there is nothing to remind about, so any leftover job and
        // notifications are removed instead.
        if (!IxnoRioApi(context).hasSession()) { clear(context); return }
        val scheduler = context.getSystemService(JobScheduler::class.java)
        // A job that is already pending keeps its schedule, because scheduling again under the
        // same id would replace it.
        if (scheduler.getPendingJob(JOB) != null) return
        // The period is 15 * 60 * 1000 = 900000 ms, one run every 15 minutes, kept across reboots
        // by setPersisted.
        scheduler.schedule(JobInfo.Builder(JOB, ComponentName(context, ReminderJob::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(15L * 60L * 1000L)
            .setPersisted(true).build())
    }

    @Synchronized
    fun clear(context: Context) { clearNotifications(context); context.getSystemService(JobScheduler::class.java).cancel(JOB) }
    private fun clearNotifications(context: Context) {
        val preferences = context.getSharedPreferences("renewal_reminders", Context.MODE_PRIVATE)
        val manager = context.getSystemService(NotificationManager::class.java)
        // Notifications are posted under TAG with the id's hashCode, so cancelling recomputes that
        // hash from each stored id.
        preferences.getStringSet("visible", emptySet()).orEmpty().forEach { manager.cancel(TAG, it.hashCode()) }
        // Removes scope, visible and sent together, so a later refresh treats every item as new.
        preferences.edit().clear().commit()
    }

    @Synchronized
    fun refresh(context: Context, feed: JSONObject?, expectedSessionMarker: String? = null) {
        if (feed == null) return
        val session = SessionVault(context).load() ?: return
        // A caller that passes the marker of the session it started with gets its feed ignored if
        // the session has changed since.
        if (expectedSessionMarker != null && ReminderRules.sessionMarker(session) != expectedSessionMarker) return
        val now = System.currentTimeMillis() / 1000
        val checkedAt = feed.optLong("checked_at")
        val scope = feed.optString("scope")
        // The feed needs a 64-char lowercase hex scope and a checked_at from 300 s behind to 120 s
        // ahead of the device clock; with now=1000, checked_at must be 700..1120.
        if (!Regex("[a-f0-9]{64}").matches(scope) || checkedAt > now + 120 || now - checkedAt > 300) return
        val preferences = context.getSharedPreferences("renewal_reminders", Context.MODE_PRIVATE)
        // A different or missing stored scope wipes the old state first, so ids from another scope
        // are neither shown nor counted as sent.
        if (preferences.getString("scope", null) != scope) clearNotifications(context)
        val manager = context.getSystemService(NotificationManager::class.java)
        val items = ReminderRules.items(feed, now)
        val visible = preferences.getStringSet("visible", emptySet()).orEmpty().toMutableSet()
        val currentIds = items.map { it.id }.toSet()
        // Ids no longer in the feed lose their notification and leave the visible set.
        visible.minus(currentIds).forEach { manager.cancel(TAG, it.hashCode()) }
        visible.retainAll(currentIds)
        val sentIds = preferences.getStringSet("sent", emptySet()).orEmpty().toMutableSet()
        // Below API 33 posting needs no runtime permission.
        val permitted = Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        if (Build.VERSION.SDK_INT >= 26) manager.createNotificationChannel(NotificationChannel(CHANNEL, "Продление подписки", NotificationManager.IMPORTANCE_DEFAULT)
            .apply { description = "За 3 дня, 1 день и 5 часов; только без активного автопродления" })
        if (!permitted || !manager.areNotificationsEnabled()) {
            // Even when nothing can be posted, the pruned visible set and the scope are saved so
            // stored state matches what was cancelled above; sent is capped at 256 ids.
            preferences.edit().putString("scope", scope)
                .putStringSet("visible", visible)
                .putStringSet("sent", sentIds.sortedBy { it in currentIds }.takeLast(256).toSet())
                .commit(); return
        }
        // Ids already in sent are skipped, even if the user dismissed their notification.
        items.forEach { item ->
            if (sentIds.contains(item.id)) return@forEach
            val launch = Intent(context, MainActivity::class.java).putExtra("open_cabinet", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // Every item uses the same request code and FLAG_UPDATE_CURRENT, so all share one
            // PendingIntent that opens MainActivity with open_cabinet.
            val pending = PendingIntent.getActivity(context, JOB, launch, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val notification = (if (Build.VERSION.SDK_INT >= 26) Notification.Builder(context, CHANNEL) else Notification.Builder(context))
                .setSmallIcon(R.drawable.ic_notification).setContentTitle(item.title).setContentText(item.body)
                .setStyle(Notification.BigTextStyle().bigText(item.body))
                .setContentIntent(pending).setAutoCancel(true).setOnlyAlertOnce(true).build()
            // Reusing the same tag and hash replaces an existing notification instead of adding a
            // second one.
            manager.notify(TAG, item.id.hashCode(), notification)
            sentIds.add(item.id)
            visible.add(item.id)
        }
        // commit writes synchronously, so the state is stored before the lock is released.
        preferences.edit().putString("scope", scope).putStringSet("visible", visible)
            .putStringSet("sent", sentIds.sortedBy { it in currentIds }.takeLast(256).toSet())
            .commit()
    }
}
