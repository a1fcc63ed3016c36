/*
 * Keeps a foreground service that shows a floating ball and window over one target game while that
 * game is in front. Each start command can carry the game's package, id, token and name.
 * handleIntent stores them when the package changes, then starts a 500 ms timer that asks the
 * system which app is in front. When that app matches the stored package, the timer records the
 * play in shared preferences and posts a show to the main thread; otherwise it hides the float
 * views. The ongoing notification keeps the service in the foreground, and onDestroy removes it
 * and stops the timer.
 */
package com.callator.youyizhuan.floatassistant;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import common.core.lib.log.LogUtil;
import common.core.lib.util.PrefsHelper;
import common.base.lib.util.TimeUtil;

import com.callator.youyizhuan.R;
import com.callator.youyizhuan.ui.MainActivity;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

/**
 * 悬浮窗服务
 */

public class FloatService extends Service {

	private ViewFloatBall floatBall;//圆形悬浮球按钮
	private ViewFloatWindow floatWindow;//窗口布局
	/**
	 * Built in initFloatViews; it receives the ball and wraps the window, so every show and hide
	 * goes through it.
	 */
	private FloatWindowManager floatManager;

	private Timer timer;
	/**
	 * Created in onCreate on the thread that runs the service callbacks; the timer thread posts
	 * the showing of the float views through it.
	 */
	private Handler handler;
	/**
	 * Package of the game being watched; it stays empty until a start command carries one, and it
	 * is compared with the foreground package ignoring case.
	 */
	private String packageName;
	private String appId;
	private String appName;
	private String token;
	private NotificationManager notificationManager;
	/**
	 * Read by the timer task on each tick and cleared in onDestroy, so a tick that still runs
	 * after that does nothing.
	 */
	private boolean monitoring;

	@Override
	public IBinder onBind(Intent intent) {
		// Started-only service: binding is not offered.
		return null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (floatWindow== null) {
			return;
		}
		// Side 1 is used for portrait and side 2 for landscape, the same mapping the timer uses
		// when it shows the views.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			floatManager.changeSide(1);
		} else {
			floatManager.changeSide(2);
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// startForeground is reached here, before the float views are built.
		showNotification();
		initFloatViews();
		handler = new Handler();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtil.debug("FloatService onDestroy()............");
		if (floatManager != null) {
			floatManager.hide();
		}
		if (notificationManager != null) {
			if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
				// Removes the channel created in showNotification. Before O there is no channel,
				// so the notification id given to startForeground is cancelled instead.
				notificationManager.deleteNotificationChannel("yyz110");
			}else{
				notificationManager.cancel(10110);
			}
		}
		// Makes any tick that still runs skip its work, in case one starts before the timer is
		// cancelled.
		monitoring = false;
		if (timer != null){
			timer.cancel();
			timer = null;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent!=null) {
			// The name is read before showNotification so that the notification text names the new
			// game.
			appName = intent.getStringExtra("appName");
		}
		showNotification();
		handleIntent(intent);
		// The superclass result is kept; a restart with a null intent keeps the stored package in
		// handleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		LogUtil.debug("FloatService onTrimMemory："+"level="+level);
	}

	private void handleIntent(Intent intent) {
		if (intent != null) {
			String pkg = intent.getStringExtra("pkg");
			// Task details change only when the package changes. If the same game is started again
			// with a new token, the stored token, id and name stay as they were.
			if (TextUtils.isEmpty(packageName) || !packageName.equals(pkg)) {
				token = intent.getStringExtra("token");
				appId = intent.getStringExtra("appId");
				appName = intent.getStringExtra("appName");
				packageName = pkg;
				floatWindow.setTaskParams(token,appId);
			}
		}
		// A null intent or the same package still reaches startMonitor if a package is stored;
		// startMonitor keeps the existing timer if there is one.
		if (!TextUtils.isEmpty(packageName)) {
			LogUtil.debug("开始监测游戏包名：" + packageName);
			startMonitor();
		}
	}

	private String getTopPackageLegacy() {
		//获取此设备上的目前正在运行的活动。
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Only the single most recent task is requested, and its top activity's package is taken
		// as the foreground app.
		List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
		ActivityManager.RunningTaskInfo runningTaskInfo = runningTasks.get(0);
		ComponentName topActivity = runningTaskInfo.topActivity;
		return topActivity.getPackageName();
	}

	@RequiresApi(21)
	public String getForegroundPackage() {
		String currentApp = null;
		UsageStatsManager usage = (UsageStatsManager)getSystemService(Context.USAGE_STATS_SERVICE);
		try {
			long time = System.currentTimeMillis();
			// Reads the daily usage buckets of the last hour and keys them by last-used time in a
			// TreeMap; when two entries share a time, only the one put later is kept.
			List<UsageStats> appList = usage.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000*3600, time);
			if (appList != null) {
				TreeMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
				for (UsageStats usageStats : appList) {
					mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
				}
				if (!mySortedMap.isEmpty()) {
					// Walks from the newest use to the oldest and reads each entry's last event by
					// reflection on the public field mLastEvent; if that field is missing or
					// unreadable, the loop stops.
					Iterator iterator = mySortedMap.navigableKeySet().descendingIterator();
					while (iterator.hasNext()) {
						UsageStats usageStats = mySortedMap.get(iterator.next());
						Field field;
						try {
							field = UsageStats.class.getField("mLastEvent");
							if (field == null) break;
						} catch (NoSuchFieldException e) {
							break;
						}
						int eventValue;
						try {
							eventValue = field.getInt(usageStats);
						} catch (IllegalAccessException e) {
							break;
						}
						// 最近事件为 1（移到前台）时即为前台应用
						if (eventValue == 1) {
							currentApp = usageStats.getPackageName();
							break;
						}
					}
					// Fallback to the most recently used package, even without a foreground event;
					// the method returns null when the query yields nothing or throws.
					if (currentApp == null) {
						currentApp = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentApp;
	}

	private void initFloatViews() {
		floatBall = new ViewFloatBall(this);
		floatWindow = new ViewFloatWindow(getApplicationContext());
		floatManager = new FloatWindowManager(this);
		floatWindow.setFloatManager(floatManager);
		floatManager.setFloatBall(floatBall);
		floatManager.wrapFloatWindow(floatWindow);
	}

	private void recordGameTime() {
		// Both times are in seconds, so the stored value and curTime share one unit for the date
		// comparison.
		long lastTime = PrefsHelper.getInstance().getLong("gameRecordTime", 0L);//上次记录的时间
		long curTime = System.currentTimeMillis()/1000;
		String curDate = TimeUtil.format(curTime,"yyyy-MM-dd");
		String lastDate = TimeUtil.format(lastTime,"yyyy-MM-dd");

		int times = 0;//游戏次数
		String gameIds = "";//游戏id
		if (lastTime>0 && curDate.equals(lastDate)) {//是同一天
			// On the same day, the first time recorded that day is kept rather than moved forward.
			curTime = lastTime;//对应之前的存储时间
			gameIds = PrefsHelper.getInstance().getString("gameIDS","");

			if (!TextUtils.isEmpty(gameIds)) {
				// Ids are joined with '&' and padded at both ends so that only whole ids match: in
				// '&12&34&' the id 3 finds no '&3&', so it is appended, giving '12&34&3'.
				if (!("&" + gameIds + "&").contains("&" + appId + "&")){
					// First play today: an older day's count of this id is not carried over.
					gameIds += "&" + appId;
				} else {
					String tagGameId = "gameId_" + appId;
					times = PrefsHelper.getInstance().getInt(tagGameId,0);
				}
			} else {
				gameIds = appId;//首次
			}
		} else {//否则记录当前的游戏id和时间
			// On a new day or on the first record ever, the list restarts with this id and times
			// stays 0, so the count becomes 1; counts for other ids stay under their keys but are
			// no longer listed.
			gameIds = appId;
		}
		PrefsHelper.getInstance().putLong("gameRecordTime",curTime);//记录游戏时间
		PrefsHelper.getInstance().putString("gameIDS",gameIds);//记录游戏
		// Every timer tick that finds the game in front reaches this line, so the count grows by
		// one for each 500 ms of play.
		times++;
		String tag = "gameId_" + appId;
		PrefsHelper.getInstance().putInt(tag,times);//记录游戏跟对应的游戏次数
	}

	/**
	 * 每隔 0.5s 检测一次当前活动的应用
	 */
	private void startMonitor() {
		monitoring = true;
		// monitoring is set before this check, so a repeated call keeps the one timer and only
		// turns its work back on.
		if (timer != null) return;
		timer = new Timer();

		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (!monitoring) return;
				String curPackage = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					curPackage = getForegroundPackage();
				}
				else {
					curPackage = getTopPackageLegacy();
				}
				// A null or empty answer from the system counts as the game not being in front.
				if (!TextUtils.isEmpty(curPackage) && curPackage.equalsIgnoreCase(packageName)) {

					recordGameTime();

					// Showing runs on the handler's thread, while recording stays on the timer
					// thread.
					handler.post(new Runnable() {
						@Override
						public void run() {

							if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
								floatManager.show(1);
							} else {
								floatManager.show(2);
							}
						}
					});
				} else {
					floatManager.hide();
				}
			}
		}, 0, 500);
	}

	public void showNotification() {
		Intent i = new Intent(this, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// A tap opens MainActivity in a new task; request code 100 with FLAG_UPDATE_CURRENT reuses
		// one PendingIntent and updates its extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 100, i, PendingIntent.FLAG_UPDATE_CURRENT);
		String text = "游戏体验中...";
		if (!TextUtils.isEmpty(appName)) {
			text = "【" + appName + "】体验中...";
		}
		Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.app_logo);
		// Channel id 'yyz110' must match the channel created below and deleted in onDestroy.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "yyz110");
		String title = "任务小助手已开启";
		mBuilder.setSmallIcon(R.drawable.notification_logo)
			.setLargeIcon(largeIcon)//设置大图标
			.setContentTitle(title)//设置大标题
			.setContentText(text)//设置小标题
			.setAutoCancel(false)/*点击后不自动取消*/
			.setContentIntent(pendingIntent)/*设置通知被点击一次是要跳转页面*/
			.setDefaults(Notification.DEFAULT_SOUND)//使用系统默认提示音
			.setVibrate(new long[]{0})/*关闭振动*/
			.setSound(null)//关闭声音效果
			.setOngoing(true);//不可清除
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("yyz110","游易赚通知",NotificationManager.IMPORTANCE_HIGH);
			notificationChannel.enableLights(false);//关闭指示灯
			notificationChannel.enableVibration(false);//关闭震动
			notificationChannel.setVibrationPattern(new long[]{0});
			notificationChannel.setSound(null,null);//关闭提示音
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// Id 10110 is the one onDestroy cancels, and each call replaces that same notification
		// with the current text.
		startForeground(10110, mBuilder.build());//Notification发送的唯一标示（不能相同否则之前的会被覆盖），Notification对象
	}


}
