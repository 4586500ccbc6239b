/*
 * Receives push messages, counts each one as unread in shared preferences and turns it into a
 * heads-up notification. onMessageReceived drives the flow. It bumps the counter and takes title,
 * body and image URL from the notification payload, falling back to the data map. It may download
 * the image through getBitmapFromUrl, then hands everything to showHeadsUpNotification, which
 * makes sure the channel exists and posts the notification. Tapping the notification opens
 * MainActivity with an OPEN_NOTIFICATIONS extra, and onNewToken subscribes the device to the
 * all_students topic each time a new token is issued.
 */
package `in`.co.selvonex.app.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import `in`.co.selvonex.app.ui.MainActivity
import java.net.HttpURLConnection
import java.net.URL

class AppFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Subscribe this device to the all_students topic.
        FirebaseMessaging.getInstance().subscribeToTopic("all_students")
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // 1. Increment the locally stored unread counter
        val prefs = getSharedPreferences("EasyElectronicsNativeV3", MODE_PRIVATE)
        // A missing key reads as 0, so the first message stores 1; apply() updates memory at once
        // and writes to disk in the background.
        val currentUnread = prefs.getInt("unread_counter", 0)
        val newUnread = currentUnread + 1
        prefs.edit().putInt("unread_counter", newUnread).apply()

        // 2. Read title, message and image URL from the notification or data payload
        val title = remoteMessage.notification?.title ?: remoteMessage.data["title"] ?: "New Announcement 📢"
        // Each field falls back from the notification payload to the data map and then to fixed
        // text, so title and message are never null; the image URL has no default and may stay
        // null.
        val message = remoteMessage.notification?.body ?: remoteMessage.data["message"] ?: "Tap to view the latest update in your classroom."
        val rawImageUrl = remoteMessage.notification?.imageUrl?.toString() ?: remoteMessage.data["image_url"]

        // 3. Download the image if one is given, then show the heads-up notification
        if (!rawImageUrl.isNullOrBlank()) {
            // This blocks until the download finishes or times out; a null bitmap still yields a
            // notification, only in text style.
            val bitmap = getBitmapFromUrl(rawImageUrl)
            showHeadsUpNotification(title, message, bitmap)
        } else {
            showHeadsUpNotification(title, message, null)
        }
    }

    /**
     * Returns null on any failure: a malformed URL, a connect or read timeout of 8 seconds each,
     * or an IO error; decodeStream itself returns null when the bytes are not an image.
     */
    private fun getBitmapFromUrl(imageUrl: String): android.graphics.Bitmap? {
        return try {
            val url = URL(imageUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            connection.connect()
            // use closes the stream before disconnect runs, and also keeps the decoded bitmap as
            // the result.
            connection.inputStream.use { android.graphics.BitmapFactory.decodeStream(it) }.also { connection.disconnect() }
        } catch (e: Exception) {
            null
        }
    }

    private fun showHeadsUpNotification(title: String, message: String, imageBitmap: android.graphics.Bitmap?) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val channelId = "easy_electronics_alerts"

        // Configuring Heads-Up notification channels for Android API 26 (Oreo) and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val audioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()

            // Creating a channel whose id already exists keeps the sound, vibration and importance
            // it was first created with, so edits here reach only newly created channels.
            val channel = NotificationChannel(
                channelId,
                "Announcements & Exam Updates",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Real-time alerts for mock tests, lectures, and exams"
                enableLights(true)
                lightColor = android.graphics.Color.parseColor("#38BDF8")
                enableVibration(true)
                vibrationPattern = longArrayOf(0, 350, 200, 350)
                setSound(sound, audioAttributes)
                setShowBadge(true)
                lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            }
            notificationManager.createNotificationChannel(channel)
        }

        // Click intent: opens MainActivity with the OPEN_NOTIFICATIONS extra
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra("OPEN_NOTIFICATIONS", "true")
        }
        // The request code comes from the clock truncated to Int, so successive notifications get
        // distinct PendingIntents instead of sharing one whose extras FLAG_UPDATE_CURRENT would
        // overwrite; FLAG_IMMUTABLE is required when targeting API 31 and above.
        val pendingIntent = PendingIntent.getActivity(
            this,
            System.currentTimeMillis().toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Priority, sound and vibration set on the builder apply below API 26; from 26 on, the
        // channel settings govern.
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(applicationInfo.icon)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setSound(sound)
            .setVibrate(longArrayOf(0, 350, 200, 350))
            .setPriority(NotificationCompat.PRIORITY_MAX) // Heads-up popup priority
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentIntent(pendingIntent)

        // Configure visual style based on attached image
        if (imageBitmap != null) {
            // With an image, it serves as large icon and expanded picture, with the message as
            // summary; otherwise BigTextStyle lets a long message expand.
            notificationBuilder.setLargeIcon(imageBitmap)
            notificationBuilder.setStyle(
                NotificationCompat.BigPictureStyle()
                    .bigPicture(imageBitmap)
                    .setSummaryText(message)
            )
        } else {
            notificationBuilder.setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(message)
            )
        }

        // Keeps the last five digits of the clock, so 9876543210 ms gives id 43210; ids repeat
        // every 100 seconds, and a repeated id replaces the earlier notification.
        val notificationId = (System.currentTimeMillis() % 100000).toInt()
        notificationManager.notify(notificationId, notificationBuilder.build())
    }
}
