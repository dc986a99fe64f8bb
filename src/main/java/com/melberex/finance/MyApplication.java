/*
 * Application subclass that stores itself and its application context in statics, sets up Umeng
 * push, and keeps one reusable Toast for the whole process. attachBaseContext installs MultiDex
 * before onCreate runs. onCreate then sets appContext before initPush, the toast and the static
 * helpers that read it. initPush registers the device, stores the token on success, and installs a
 * message handler. That handler shows custom messages as toasts and builds notifications for
 * builder_id 1, creating a notification channel on Android O and later.
 */
package com.melberex.finance;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.multidex.MultiDex;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.melberex.finance.core.push.NotificationClickHandler;
import com.melberex.finance.a0000.util.StatsTracker;
import com.melberex.finance.module.prefs.PrefsHelper;
import com.melberex.finance.mxxxx.util.ThemeUtil;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;

public class MyApplication extends Application {

    public static MyApplication instance = null;
    public static Context appContext;
    public static final StatsTracker tracker = StatsTracker.getInstance();
    public static boolean initialized = false;
    public static boolean handlerFlag = false;
    public static Toast toast;

    /**
     * Created while the Application is constructed, so this Handler is bound to the main thread's
     * Looper. A message with what 0x111 sets handlerFlag to true, and any other code is ignored.
     */
    private Handler flagHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0x111:
                    handlerFlag = true;
                    break;
                default:
                    break;
            }
        }
    };

    private final int messageWhat = 0x111;
    /**
     * The cast truncates 2000 * 0.6 to 1200 milliseconds.
     */
    private final int delayMillis = (int) (2000 * 0.6);


    @Override
    public void onCreate() {

        super.onCreate();
        MyApplication.instance = this;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            // A builder with no detect calls yields a VM policy with every check off, replacing
            // whatever VM policy was in force before.
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }

        initialized = false;
        // Must run before initPush and the toast below, since both, and the static helpers, read
        // appContext.
        appContext = this.getApplicationContext();
        initPush();
        // Created once with empty text so showToast can reuse it with setText rather than building
        // a new Toast for each message.
        MyApplication.toast = Toast.makeText(appContext, "", Toast.LENGTH_SHORT);
        PushAgent mPushAgent = PushAgent.getInstance(appContext);
        mPushAgent.onAppStart();

    }

    /**
     * Reads appContext, so it is only usable after onCreate has run.
     */
    public static float getScreenScale() {
        return PrefsHelper.getScale(appContext);
    }

    public static void showToast(String msg) {
        // If no toast exists yet and appContext is still null, the message is dropped silently
        // instead of failing.
        if (MyApplication.toast == null) {
            if (appContext == null) {
                return;
            }
            toast = Toast.makeText(appContext, msg, Toast.LENGTH_SHORT);
        } else {
            toast.setText(msg);
        }
        toast.show();
    }

    @Override
    public void onTerminate() {
        // 程序终止的时候执行
        super.onTerminate();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Called here rather than in onCreate so the extra dex files are loaded before any
        // onCreate code touches classes stored in them.
        MultiDex.install(this);
    }

    public void initPush() {
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.setDebugMode(false);
        //设置免打扰时段
        mPushAgent.setNoDisturbMode(0, 0, 0, 0);

        mPushAgent.setDisplayNotificationNumber(0);
        mPushAgent.setNotificationPlaySound(0);
        // Only a successful registration stores the device token via ThemeUtil; onFailure ignores
        // both arguments, so on failure no token is saved.
        mPushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                ThemeUtil.setDeviceToken(MyApplication.this, deviceToken);
            }

            @Override
            public void onFailure(String s, String s1) {

            }
        });

        UmengMessageHandler messageHandler = new UmengMessageHandler() {
            @Override
            public void dealWithCustomMessage(final Context context, final UMessage msg) {
                // The Handler binds to the calling thread's Looper, so the tracking and the toast
                // run after this callback has returned.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // 对自定义消息的处理方式,此处自定义消息处理为Toast提示
                        UTrack.getInstance(getApplicationContext()).trackMsgClick(msg);
                        // The custom payload string of the message is the toast text.
                        showToast(msg.custom);
                    }
                });
            }

            //新建通知
            @Override
            public Notification getNotification(Context context, UMessage msg) {
                Notification notification;
                // Only builder_id 1 gets the hand-built notification; every other value falls
                // through to the library's default builder.
                switch (msg.builder_id) {
                    case 1:
                        int icon = getSmallIconId(context, msg);
                        String title = msg.title;
                        String content = msg.text;

                        // A non-positive id means no usable small icon came from the message, so
                        // the launcher icon is used.
                        if (icon <= 0) {
                            icon = R.drawable.ic_launcher;
                        }

                        if (TextUtils.isEmpty(title)) {
                            title = "资讯";
                        }

                        if (TextUtils.isEmpty(content)) {
                            content = "资讯";
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                            // The builder names channel "678", which is the same id given to the
                            // channel created below, so the notification lands in that channel.
                            Notification.Builder builder = (new Notification.Builder(context.getApplicationContext(), "" + 678))
                                    .setSmallIcon(icon)
                                    .setContentTitle(title)
                                    .setContentText(content)
                                    .setAutoCancel(true)
                                    .setTicker(msg.ticker)
                                    .setSubText(content)
                                    .setNumber(1)
                                    .setStyle(new Notification.BigTextStyle().bigText(msg.text))
                                    .setOngoing(false)
                                    .setLargeIcon(getLargeIcon(context, msg));
                            // 仅适用于 8.0及以上的机器
                            String id = "" + 678;
                            // Concatenating the int 678 onto the literal gives the channel name
                            // shown to the user in system settings.
                            String name = "fx678" + 678;
                            int importance = NotificationManager.IMPORTANCE_DEFAULT;
                            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
                            mChannel.enableLights(true);
                            mChannel.setLightColor(context.getColor(R.color.primary2));
                            // Android fixes a channel's sound and vibration the first time an id
                            // is created, so these preference checks only shape channel 678 on its
                            // first creation; later calls with the same id keep the original
                            // settings.
                            mChannel.setShowBadge(true);

                            //设置通知声音
                            if (PrefsHelper.isSoundEnabled(context)) {
                                // When the message has no sound of its own, the "sound" entry from
                                // its extra map is copied into msg.sound before getSound reads it.
                                if (TextUtils.isEmpty(msg.sound) && msg.extra != null)
                                    msg.sound = msg.extra.get("sound");

                                Uri soundUri = getSound(context, msg);
                                if (soundUri == null) {
                                    // Falls back to the system's default notification sound when
                                    // getSound finds nothing.
                                    soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                }
                                // 适用于 api 21及以上设备
                                AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                        .build();
                                mChannel.setSound(soundUri, audioAttributes);
                            }
                            //设置通知震动
                            if (PrefsHelper.isVibrateEnabled(context)) {
                                // Vibration patterns alternate off and on starting with off, so
                                // this waits 100 ms and then vibrates for 1000 ms.
                                long[] vibrate = new long[]{100L, 1000L};
                                mChannel.setVibrationPattern(vibrate);
                            }
                            NotificationManager notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                            // The channel must exist before a notification posted to it can be
                            // shown, so it is created on every build, before the notification is
                            // returned.
                            notificationManager.createNotificationChannel(mChannel);
                            notification = builder.build();
                            break;

                        } else {

                            // Before O there are no channels, so sound is set on each notification
                            // and a change to the sound preference applies from the next message.
                            NotificationCompat.Builder builder = (new NotificationCompat.Builder(context.getApplicationContext()))
                                    .setSmallIcon(icon)
                                    .setContentTitle(title)
                                    .setContentText(content)
                                    .setAutoCancel(true)
                                    .setTicker(msg.ticker)
                                    .setContentInfo(msg.text)
                                    .setPriority(Notification.PRIORITY_MAX)
                                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg.text))
                                    .setLargeIcon(getLargeIcon(context, msg));

                            //设置通知声音
                            if (PrefsHelper.isSoundEnabled(context)) {
                                if (TextUtils.isEmpty(msg.sound) && msg.extra != null)
                                    msg.sound = msg.extra.get("sound");

                                Uri soundUri = getSound(context, msg);
                                if (soundUri == null) {
                                    soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                }
                                builder.setSound(soundUri);
                            }

                            notification = builder.build();

                        }


                        break;
                    default:    //默认为0，若填写的builder_id并不存在，也使用默认。
                        notification = super.getNotification(context, msg);

                        break;
                }
                return notification;
            }

        };

        // Both the custom-message handling and the notification building above only take effect
        // once this handler is set on the agent.
        mPushAgent.setMessageHandler(messageHandler);
        // 消息被点击之后的动作，比如打开某个界面，需要在这里声明。
        mPushAgent.setNotificationClickHandler(new NotificationClickHandler());


    }

}
