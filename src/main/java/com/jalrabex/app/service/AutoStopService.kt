/*
 * Keeps the controller from the application container running inside a location-typed foreground
 * service and mirrors its active count into an ongoing notification. Callers go through the
 * companion start, which uses startForegroundService on Android O and later. onCreate creates the
 * channel and promotes the service with a zero-count notification before any start command is
 * handled. Each onStartCommand starts the controller, posts the current count and makes sure one
 * coroutine collects controller.state to repost the notification on each change. onDestroy cancels
 * that collector before stopping the controller.
 */
package com.jalrabex.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.jalrabex.app.App
import com.jalrabex.app.AutoStopController
import com.jalrabex.app.MainActivity
import com.jalrabex.app.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Foreground-сервис с типом `location` и постоянным уведомлением
 * о числе активных постов.
 */
class AutoStopService : Service() {

    private lateinit var controller: AutoStopController
    private var observerJob: Job? = null
    /**
     * Main.immediate runs the collector on the main thread, and SupervisorJob keeps a failing
     * child from cancelling the scope.
     */
    private val observerScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onCreate() {
        super.onCreate()
        // The cast throws ClassCastException if the application class is not App.
        controller = (application as App).container.controller
        createChannel()
        // Promoting here, in onCreate, meets the requirement that a service started with
        // startForegroundService calls startForeground promptly.
        startInForeground()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This runs on every start command, including the one the system sends with a null intent
        // after a sticky restart.
        controller.start()
        // Posting the current value right away shows the real count before the collector emits
        // anything.
        updateNotification(controller.state.value.activeCount)
        observeState()
        return START_STICKY
    }

    override fun onDestroy() {
        // The collector is cancelled first, so no notification update can follow the controller
        // stop.
        observerJob?.cancel()
        controller.stop()
        super.onDestroy()
    }

    private fun observeState() {
        // The guard stops repeated start commands from launching a second collector on the same
        // state.
        if (observerJob?.isActive == true) return
        observerJob = observerScope.launch {
            controller.state.collect { state ->
                updateNotification(state.activeCount)
            }
        }
    }

    private fun createChannel() {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26, so older versions skip channel creation
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Предупреждения о ДПС",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Сервис следит за постами ДПС и предупреждает голосом"
                setShowBadge(false)
            }
            manager.createNotificationChannel(channel)
        }
    }

    private fun startInForeground() {
        val notification = buildNotification(activeCount = 0)
        // The overload that takes a foreground service type exists only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIF_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            )
        } else {
            startForeground(NOTIF_ID, notification)
        }
    }

    private fun updateNotification(activeCount: Int) {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Reusing NOTIF_ID replaces the foreground notification in place instead of adding a new
        // one.
        manager.notify(NOTIF_ID, buildNotification(activeCount))
    }

    private fun buildNotification(activeCount: Int): Notification {
        // The same request code and target give the same PendingIntent on every rebuild, and
        // FLAG_IMMUTABLE covers the mutability flag that newer Android versions require.
        val openIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Any count above zero shows the number, for example 3 gives the active-posts text with 3,
        // while zero gives the no-posts text.
        val text = if (activeCount > 0) {
            "Активных постов: $activeCount. Слежу за приближением."
        } else {
            "Постов ДПС сейчас нет. Слежу за обновлениями."
        }
        // The one-argument Builder constructor is deprecated from API 26 and is used only below
        // it.
        @Suppress("DEPRECATION")
        return (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, CHANNEL_ID)
        } else {
            Notification.Builder(this)
        })
            .setContentTitle("ДПС-Радар")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_stat_baton)
            .setColor(0xFFE23C3C.toInt())
            .setOngoing(true)
            .setContentIntent(openIntent)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()
    }

    /**
     * The service is only started, never bound, so binding yields no interface.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "autostop_warning"
        private const val NOTIF_ID = 1001

        fun start(context: Context) {
            val intent = Intent(context, AutoStopService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }
    }
}
