/*
 * Wraps the system NotificationManager in one shared instance that getInstance hands out; init
 * must run first, because both send methods use the stored context and manager and would throw
 * NullPointerException without them. createNotificationChannel registers a channel with an alarm
 * sound, vibration and lock-screen visibility, and callers pass that channel id to
 * sendNotification for a plain title-and-text notice or to sendNotificationChat for a custom
 * call-style layout. Both send methods share the static counter id, using it as the PendingIntent
 * request code and the notification id before advancing it. cancelNotificationById clears
 * everything the app has posted.
 */
package com.velneren.chat.socket.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.velneren.chat.R;

//通知栏处理工具类
public class NotificationUtil {

    private NotificationManager notificationManager;
    private Context context;
    /**
     * Seeded from the clock, cast to int, so the start value is truncated and may be negative.
     * Each send reads it twice, once for the PendingIntent and once in notify, and only then
     * increments it, so a notification and its tap intent share one number that no earlier send
     * has used.
     */
    private static int id = (int) System.currentTimeMillis(); //每条通知携带pendingIntent，所以ID要不一样，否则pendingIntent会覆盖

    //通知铃声uri
    public static final String SOUND_PATH = "android.resource://com.velneren.chat/raw/call_into";


    //单例模式，静态内部类持有实例，依靠类加载机制
    private static class NotificationUtilsHolder {
        /**
         * The holder class is loaded only on the first getInstance call, so the instance is
         * created lazily, and JVM class initialization guarantees it is built once even across
         * threads.
         */
        public static final NotificationUtil notificationUtils = new NotificationUtil();
    }

    private NotificationUtil() {

    }

    public static NotificationUtil getInstance() {
        return NotificationUtilsHolder.notificationUtils;
    }

    //初始化通知管理器
    public void init(Context context) {
        // Kept for the send methods, which need it for PendingIntent.getActivity, the builder and
        // the package name of the custom view.
        this.context = context;

        // From API 26 the typed getSystemService overload is available; older versions use the
        // string key and a cast, and both paths yield the same manager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager = context.getSystemService(NotificationManager.class);
        } else {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

    }

    /**
     * 创建通知渠道
     * @param id 通知渠道id
     * @param name  通知渠道可见名称
     * @param importance 通知渠道重要程度
     */
    public void createNotificationChannel(String id, String name, int importance) {

        // NotificationChannel exists only from API 26 (Android 8.0), so callers need an SDK check
        // before calling this. Once a channel id is registered, Android keeps its sound and
        // vibration settings, so calling again with the same id does not change them.
        NotificationChannel channel = new NotificationChannel(id, name, importance);  //适用于 android 8.0 以上的渠道创建
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM); //系统默认闹钟铃声
        channel.setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
        channel.enableVibration(true); //开启震动
        channel.setVibrationPattern(new long[]{1000, 500, 2000}); //震动规则：静止1秒，震动0.5秒，再静止2秒
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(channel);

    }


    //发送通知栏简单消息通知
    public void sendNotification(String channelId,String title,String content,Intent resultIntent) {


        PendingIntent resultPendingIntent = null ;
        //创建点击通知后的跳转意图
        if (resultIntent != null) {
            // FLAG_CANCEL_CURRENT discards any existing PendingIntent with the same request code
            // before making a new one, and FLAG_IMMUTABLE is required when targeting API 31 and
            // above. With a null intent the notification has no tap action.
            resultPendingIntent = PendingIntent.getActivity(context,id,resultIntent,PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        //创建通知消息
        Notification notification = new NotificationCompat.Builder(context,channelId)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)//点击后通知消失
                .setContentIntent(resultPendingIntent)
                .build();

        // The post-increment posts under the current id and then advances it, so the next send
        // adds a new notification instead of replacing this one.
        notificationManager.notify(id++,notification);

    }

    //发送通知栏自定义视图
    public void sendNotificationChat(String channelId, String name, Intent resultIntent) {
        //自定义通知视图
        RemoteViews mRemoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_notification_video);
        mRemoteViews.setTextViewText(R.id.tv_notification_name, name);
        PendingIntent resultPendingIntent = null;
        //创建点击通知后的跳转意图
        if (resultIntent != null) {
            // The same PendingIntent serves as both the tap action and the full-screen intent
            // below. For a high-priority call-category notification, a full-screen intent can open
            // the activity directly, for example while the screen is locked.
            resultPendingIntent = PendingIntent.getActivity(context, id, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        //创建通知消息
        Notification notification = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContent(mRemoteViews)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)//点击后通知消失
                .setOngoing(true)
                .setContentIntent(resultPendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setFullScreenIntent(resultPendingIntent,true)
                .build();

        notificationManager.notify(id++, notification);
        // Runs after the increment, so the logged value is one more than the id just posted.
        Log.e("NotificationUtil", "id:" + id);
    }

    //取消所有通知
    public void cancelNotificationById() {
        // Before init the manager is null and this does nothing. cancelAll removes every
        // notification this app posted, not one id, and the logged id is the next one to be used.
        if (null != notificationManager) {
            Log.e("NotificationUtil", "ById:" + id);
            notificationManager.cancelAll();
        }

    }


}
