/*
 * Keeps one WebSocket connection to the chat server alive inside an Android service and turns what
 * arrives on it into app events. onStartCommand builds the client, connects it on a worker thread,
 * queues a 60-second heartbeat on a Handler, moves to the foreground and takes a wake lock. Each
 * received text is broadcast raw, then parsed by type to refresh the home list, save a friend
 * request, force a logout, open a chat screen or post a notification. Bound callers share the
 * client field with the heartbeat, sendMsg and the reconnect thread.
 */
package com.velneren.chat.socket;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.RomUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.google.gson.JsonObject;
import com.mivivex.base.service.login.LoginServiceImplWrap;
import com.mivivex.login.UserManager;
import com.velneren.chat.R;
import com.velneren.chat.base.Constant;
import com.win.lib_net.net.RetrofitClient;
import com.velneren.chat.base.MyApplication;
import com.velneren.chat.entity.FriendListInfo;
import com.velneren.chat.http.ServerData;
import com.velneren.chat.socket.util.NotificationUtil;
import com.velneren.chat.ui.MainAppActivity;
import com.velneren.chat.ui.chat.ChatSingleActivity;
import com.velneren.chat.ui.home.HomeFragment;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.java_websocket.enums.ReadyState;
import org.java_websocket.handshake.ServerHandshake;

/**
 * @describe 执行websocket连接的服务类
 */
public class JWebSocketClientService extends Service {
    /**
     * Replaced by each initSocketClient call and set to null by closeConnect. The heartbeat treats
     * null as a signal to rebuild, and sendMsg skips sending when it is null.
     */
    public JavaWebSocketClient client;
    private JWebSocketClientBinder mBinder = new JWebSocketClientBinder();
    private final static int GRAY_SERVICE_ID = 1001;
    PowerManager.WakeLock wakeLock;

    //灰色保活
    public static class GrayInnerService extends Service {
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // Enters the foreground under the outer service's id with an empty notification, then
            // leaves it at once and stops itself, all within this one start request.
            startForeground(GRAY_SERVICE_ID, new Notification());
            stopForeground(true);
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

    }

    private void acquireWakeLock() {
        if (null == wakeLock) {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            // A partial lock keeps the CPU running while the screen is off. It is acquired with no
            // timeout and held until onDestroy; the null check makes later start requests reuse
            // it.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "PostLocationService");
            if (null != wakeLock) {
                wakeLock.acquire();
            }
        }//暗屏导致断网解决方案

    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class JWebSocketClientBinder extends Binder {
        public JWebSocketClientService getService() {
            return JWebSocketClientService.this;
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        NotificationUtil.getInstance().init(getApplicationContext());
        // msgList is a static list; these eleven adds run on every onCreate, so a recreated
        // service appends the same types again without changing the contains check.
        Constant.msgList.add(Constant.Friend_ADD);
        Constant.msgList.add(Constant.CHAT);
        Constant.msgList.add(Constant.GROUP_CHAT);
        Constant.msgList.add(Constant.MAIL);
        Constant.msgList.add(Constant.VIDEO_REFUSE);
        Constant.msgList.add(Constant.VIDEO_ACCEPT);
        Constant.msgList.add(Constant.GROUP_END);
        Constant.msgList.add(Constant.Friend_HANDLE);
        Constant.msgList.add(Constant.SS_REGISTER);
        Constant.msgList.add(Constant.CHAT_MESSAGES_READ);
        Constant.msgList.add(Constant.CHAT_MESSAGE_READ);
        LogUtils.eTag("JWebSocketClientService", "onCreate");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        //初始化websocket
        initSocketClient();
        // The first heartbeat runs 60 seconds from now. This runs on every start request, so each
        // request builds a new client and queues one more heartbeat chain.
        mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);//开启心跳检测
        LogUtils.eTag("JWebSocketClientService", "onStartCommand");
        //设置service为前台服务，提高优先级
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            //Android4.3以下 ，隐藏Notification上的图标
            startForeground(GRAY_SERVICE_ID, new Notification());
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            //Android4.3 - Android8.0，隐藏Notification上的图标
            Intent innerIntent = new Intent(this, GrayInnerService.class);
            // Covers API 19 to 25. API 18 itself matches none of the three branches, so on it the
            // service is not moved to the foreground.
            startService(innerIntent);
            startForeground(GRAY_SERVICE_ID, new Notification());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intents = new Intent();
            intents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            //前台服务通知
            intents.setClass(this, MainAppActivity.class);
            PendingIntent pi = PendingIntent.getActivity(this, 0, intents, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationChannel notificationChannel = new NotificationChannel(Constant.CHANNEL_APP_ID, Constant.CHANNEL_APP_NAME, NotificationManager.IMPORTANCE_LOW);
            //8.0以上的前台服务通知
            Notification notification = new Notification.Builder(this, Constant.CHANNEL_APP_ID).setSmallIcon(R.mipmap.ic_launcher).setContentIntent(pi).build();
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            startForeground(GRAY_SERVICE_ID, notification);
        }
        acquireWakeLock();//预防暗屏断网，增加对期唤醒锁

        return START_STICKY;
    }

    /**
     * 初始化websocket连接
     */
    public void initSocketClient() {
        // The token is read each time this runs, so a rebuilt client carries the current token,
        // while reconnectWs reuses the URI of the existing client.
        String finalUrl = RetrofitClient.serverUrl("wss://203.0.113.11:9511?token=" + UserManager.getToken() + "&platform=android&rom="+ RomUtils.getRomInfo().getName());
        URI uri = URI.create(finalUrl);
        LogUtils.eTag("JWebSocketClientService", "init: " + uri.getHost() + ":" + uri.getPort());
        client = new JavaWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {

                LogUtils.eTag("JWebSocketClientService", "收到的消息：" + message);
                // Every frame is broadcast raw before any parsing, so receivers get it even if
                // sendNotification fails on text that does not parse as ServerData.
                Intent intent = new Intent();
                intent.setAction(Constant.RECEIVER_FLITER);
                intent.putExtra("message", message);
                sendBroadcast(intent);
                checkLockAndShowNotification(message);

            }

            @Override
            public void onOpen(ServerHandshake handshakedata) {
                super.onOpen(handshakedata);
                LogUtils.eTag("JWebSocketClientService", "websocket连接成功");
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                super.onClose(code, reason, remote);
                // Close and error both send SOCKET_ERRCOR under the same message extra, so
                // receivers can tell it apart from server JSON only by its value.
                Intent intent = new Intent();
                intent.setAction(Constant.RECEIVER_FLITER);
                intent.putExtra("message", Constant.SOCKET_ERRCOR);
                sendBroadcast(intent);
            }

            @Override
            public void onError(Exception ex) {
                super.onError(ex);
                Intent intent = new Intent();
                intent.setAction(Constant.RECEIVER_FLITER);
                intent.putExtra("message", Constant.SOCKET_ERRCOR);
                sendBroadcast(intent);
            }
        };
        connect();
    }

    /**
     * 连接websocket
     */
    public void connect() {
        // Copied to a local so the thread connects the client built by this call, even if the
        // field is replaced or nulled before the thread runs.
        final JavaWebSocketClient client = this.client;
        new Thread() {
            @Override
            public void run() {
                try {
                    //connectBlocking多出一个等待操作，会先连接再发送，否则未连接发送会报错
                    client.connectBlocking();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * 发送消息
     */
    public void sendMsg(String msg) {
        // Polls the ready state up to six times with 100 ms sleeps, about 600 ms, on the calling
        // thread; from the heartbeat, that is the Handler's thread.
        if (null != client) {
            int count = 0;
            while (!client.getReadyState().equals(ReadyState.OPEN)) {
                if (count > 5) {
                    break;
                }
                count++;
                LogUtils.eTag("JWebSocketClientService", "连接中···请稍后");
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Checked again because the loop can end by giving up. A message that still finds the
            // socket not open is dropped, and the log line below is written either way.
            if (client.getReadyState().equals(ReadyState.OPEN)) {
                client.send(msg);
            }
            LogUtils.eTag("JWebSocketClientService", "发送的消息");
        }
    }

    /**
     * 断开连接
     */
    public void closeConnect() {
        try {
            if (null != client) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cleared in finally so the field is null even when close throws. A still-scheduled
            // heartbeat then rebuilds the connection on its next tick.
            client = null;
        }
    }

    //        -------------------------------------消息通知--------------------------------------------------------
    //通知栏消息
    private void checkLockAndShowNotification(String content) {
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (km.inKeyguardRestrictedInputMode()) {//处于锁屏状态
            //获取电源管理器对象
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (!pm.isScreenOn()) {
                @SuppressLint("InvalidWakeLockTag") PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "bright");
                wl.acquire();
                wl.release();
            }
            sendNotification(content);
        } else {
            sendNotification(content);
        }
    }

    //显示通知栏
    private void sendNotification(String message) {
        // Every message is parsed as ServerData first. Types in msgList are handled and return,
        // then the heartbeat reply, then type 0; everything else goes on to the intent and
        // notification steps.
        ServerData serverData = GsonUtils.fromJson(message, ServerData.class);
        String json = GsonUtils.toJson(serverData.getData());
        String type = serverData.getType();
        if (Constant.msgList.contains(type)) {
            if (UserManager.getLoginInfo() == null) {
                return;
            }
            if (type.equals(Constant.Friend_ADD)) {
                FriendListInfo info = GsonUtils.fromJson(json, FriendListInfo.class);
                // A friend request is stored with type 4 and its name taken from username. It
                // updates the saved row whose idx matches instead of adding a second one.
                info.setType(4);
                info.setName(info.getUsername());
                info.saveOrUpdate("idx = ?", String.valueOf(info.getIdX()));
                HomeFragment.getInstance().getRefreshData().postValue(true);
            } else {
                // These three types, like SS_REGISTER, CHAT and GROUP_CHAT below, only make the
                // home list refresh. Listed types matching no check here fall through with no
                // effect.
                if (type.equals(Constant.Friend_HANDLE) || type.equals(Constant.CHAT_MESSAGES_READ) || type.equals(Constant.CHAT_MESSAGE_READ)) {
                    HomeFragment.getInstance().getRefreshData().postValue(true);
                    return;
                }
                if (type.equals(Constant.SS_REGISTER)) {
                    HomeFragment.getInstance().getRefreshData().postValue(true);
                } else if (type.equals(Constant.CHAT) || type.equals(Constant.GROUP_CHAT)) {
                    HomeFragment.getInstance().getRefreshData().postValue(true);
                }
            }
            return;
        }
        if (type.equals(Constant.HEART_CHECK)) {
            // Code 500 ends the session: the heartbeat stops, the app-wide service and client are
            // torn down, stored login is removed and the login screen opens. Other heartbeat
            // replies just return.
            if (serverData.getCode() == 500) {
                mHandler.removeCallbacks(heartBeatRunnable);
                //退出登陆
                if (MyApplication.getInstance().jWebSClientService != null) {
                    stopService(new Intent(this, JWebSocketClientService.class));
                    MyApplication.getInstance().jWebSClientService.onDestroy();
                    MyApplication.getInstance().jWebSClientService = null;
                    MyApplication.getInstance().client.close();
                    MyApplication.getInstance().client = null;
                }
                UserManager.removeLoginInfo();
                LoginServiceImplWrap.INSTANCE.start(this);
                ToastUtils.showShort("该账号已在其他设备登录");
            }
            return;
        }
        // Type 0 opens the login screen and shows the message, but leaves the stored login, the
        // heartbeat and the connection as they are.
        if (type.equals("0")) {
            //退出登陆
            LoginServiceImplWrap.INSTANCE.start(this);
            ToastUtils.showShort("该账号已在其他设备登录");
            return;
        }
        String title = "";
        String body = "";
        Intent intent = new Intent(this, ChatSingleActivity.class);

        // Call types open the chat screen with a fixed bundle (id 0, type 2) and do not return.
        // They continue through the checks below and normally end by posting a notification.
        if (type.equals(Constant.VIDEO_SEND) || type.equals(Constant.SEND_ROOM)) {
            Bundle bundle = new Bundle();
            bundle.putInt("id", 0);
            bundle.putString("pushUrl", "pushUrl");
            bundle.putString("popUrl", "popUrl");
            bundle.putString("platform", "android");
            bundle.putString("type", "2");
            bundle.putString("username", "username");
            bundle.putString("head", "head");
            intent.putExtras(bundle);
            startActivity(intent);
        }

        if (type.equals(Constant.VIDEO_END)) {
            NotificationUtil.getInstance().cancelNotificationById();
            return;
        }

        if (type.equals(Constant.GROUP_SEND)) {
            // A group call opens the chat screen at once in a fresh task, passing the payload JSON
            // and type 2; no notification is posted.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("json", json);
            intent.putExtra("type", 2);
            startActivity(intent);
            return;
        }

        if (type.equals(Constant.SS_NOTICE)) {
            title = serverData.getMsg();
            JsonObject jsonObject = GsonUtils.fromJson(json, JsonObject.class);
            body = jsonObject.get("content").toString();
            return;
        }
        if (type.equals(Constant.COMPLAINT_REPLY)) {
            title = serverData.getMsg();
            JsonObject jsonObject = GsonUtils.fromJson(json, JsonObject.class);
            // JsonElement.toString returns JSON text, so a string reply ok is kept as "ok" with
            // its quote marks.
            body = jsonObject.get("reply").toString();

        }


        NotificationUtil notificationUtil = NotificationUtil.getInstance();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationUtil.getInstance().createNotificationChannel(Constant.CHANNEL_ID, Constant.CHANEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        }
        // Reached by every type not handled above, including unknown ones, which post with an
        // empty title.
        notificationUtil.sendNotificationChat(Constant.CHANNEL_ID, title, intent);

    }

    //      -----------------------------------------webSocket心跳检测------------------------------------------------
    private static final long HEART_BEAT_RATE = 60 * 1000;//每隔60秒进行一次对长连接的心跳检测
    /**
     * Created on the thread that constructs the service, which is the main thread, so every
     * heartbeat tick runs there.
     */
    private Handler mHandler = new Handler();
    /**
     * Each tick reconnects a closed client, rebuilds a null one, or otherwise sends a heartbeat
     * JSON with action HEART_CHECK and the current token. The reply is handled in
     * sendNotification.
     */
    private Runnable heartBeatRunnable = new Runnable() {
        @Override
        public void run() {
            if (client != null) {
                if (client.isClosed()) {
                    LogUtils.eTag("JWebSocketClientService", "client isClosed");
                    reconnectWs();
                } else {
                    Map<String, Object> map = new HashMap<>();
                    map.put("action", Constant.HEART_CHECK);
                    map.put("token", UserManager.getToken());
                    sendMsg(GsonUtils.toJson(map));
                }
            } else {
                //如果client已为空，重新初始化连接
                initSocketClient();
                LogUtils.eTag("JWebSocketClientService", "client已为空，重新初始化连接");
            }
            //每隔一定的时间，对长连接进行一次心跳检测
            mHandler.postDelayed(this, HEART_BEAT_RATE);
        }
    };

    /**
     * 开启重连
     */
    private void reconnectWs() {
        // When reached from the heartbeat, the running tick is already off the queue and reposts
        // itself after this returns, so the 60 s cycle keeps going.
        mHandler.removeCallbacks(heartBeatRunnable);
        new Thread() {
            @Override
            public void run() {
                try {
                    LogUtils.eTag("JWebSocketClientService", "开启重连");
                    // Reads the field when the thread runs and reopens that same client object
                    // with its original URI and token.
                    client.reconnectBlocking();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        // Order: close the socket, stop the heartbeat so it cannot rebuild the client, release the
        // wake lock, then leave the foreground.
        closeConnect();
        mHandler.removeCallbacks(heartBeatRunnable);
        if (null != wakeLock) {
            wakeLock.release();
            wakeLock = null;
        }
        stopForeground(true);
        super.onDestroy();
    }


}
