/*
 * Runs a foreground service that keeps a single ongoing notification, always posted under
 * NOTIFICATION_ID on CHANNEL_ID. Its title and text live in public static fields that QqkPlugin
 * also writes. onCreate creates the channel and goes foreground with the current static values.
 * Each onStartCommand that carries both extras stores them and reposts the notification under the
 * same ID.
 */
package com.example.qqk_plugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class RideForegroundService extends Service {
    /**
     * The same ID is used to create the channel and to build every notification, so the two always
     * refer to the same channel.
     */
    public static final String CHANNEL_ID = "qqk_ride_channel_id";
    public static final int NOTIFICATION_ID = 1001;

    /**
     * Static, so these values outlive a service instance and are shown by onCreate whenever the
     * service is created or recreated.
     */
    public static String currentTitle = "骑骑看";
    public static String currentText = "正在记录你的骑行";

    @Override
    public void onCreate() {
        super.onCreate();
        // 服务一被创建，就默默地建立好频道，并亮出（初始的）通知
        createNotificationChannel();
        // The channel is created first because, on API 26 and above, the foreground notification
        // must point to an existing channel.
        startForeground(NOTIFICATION_ID, getNotification(currentTitle, currentText));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 

    {
        // 每当有人给这个服务发 Intent，这里就会执行
        // 系统重启服务（START_STICKY）时 intent 可能为 null
        String title = intent != null ? intent.getStringExtra("title") : null;
        String text = intent != null ? intent.getStringExtra("text") : null;

        // Both extras must be present; with a null intent, for example after a sticky restart, the
        // notification from onCreate stays unchanged.
        if (title != null && text != null) {
            // 同时更新静态变量（持久化记忆）和当前显示的横幅
            RideForegroundService.currentTitle = title;
            RideForegroundService.currentText = text;

            updateNotification(title, text);
        }

        // The system may recreate the service after killing it and then deliver a null intent,
        // which the checks above handle.
        return START_STICKY;
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26; below that, the channel ID is ignored.
        // IMPORTANCE_LOW posts without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "骑行后台服务",
                    NotificationManager.IMPORTANCE_LOW
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    // 提取成通用的构造方法
    private Notification getNotification(String title, String text) {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .build();
    }

    // 更新当前显示的通知
    public void updateNotification(String title, String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Reusing NOTIFICATION_ID replaces the foreground notification instead of adding a second
        // one.
        manager.notify(NOTIFICATION_ID, getNotification(title, text));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, never bind to it.
        return null;
    }
}
