/*
 * Streams an internet radio URL through a Vitamio MediaPlayer inside a foreground service, holding
 * Wi-Fi and partial wake locks while active. Start, pause, stop and sleep-timer requests arrive as
 * intents in onStartCommand; playback is prepared on a PrepareAndPlay thread and begins in
 * onPrepared. The static STATE, updated only through setState, drives the ongoing notification and
 * the optional stateChangeListener. ServiceReceiver autopauses on a phone call or network loss and
 * resumes by re-sending lastIntent. When an error occurs with bitrate "-1", a JParseHinetURL task
 * scrapes a new stream URL from the page at rawurl, and the service restarts in STATE_RECOVER.
 */
package com.talbevo.chilloutradio;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import io.vov.vitamio.MediaPlayer;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class VitamioRadioService extends Service implements MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener {

	public static final int SLEEP_TIMER_OFF = 0;
	public static final String ACTION_START = "StartService";
	public static final String ACTION_USERPAUSE = "PauseService";
	public static final String ACTION_STOP = "StopService";
	public static final String ACTION_TIMER = "SetTimer";
	public static final String EXTRA_STRING_URL = "ExtraURL";
	public static final String EXTRA_STRING_RAWURL = "StreamingURL";
	public static final String EXTRA_STRING_URLISFINAL = "ExtraURLisFinal";
	public static final String EXTRA_STRING_NOTIFICATION = "ExtraNotification";
	public static final String EXTRA_STRING_BITRATE = "Bitrate";
	public static final String EXTRA_INT_TIMER = "SleepTimer";
	/**
	 * Shared with other classes; it is written only in setState. It is read to decide whether to
	 * call stop(), whether to restart, and whether stopService sends anything.
	 */
	public static int STATE = VitamioRadioService.STATE_STOPPED;
	public static String STATION_NAME="";
	/**
	 * Also used, as a string, for the tag of both the Wi-Fi lock and the wake lock.
	 */
	private static final int NOTIFICATION_ID = 234231;
	public static final int STATE_STARTED = 1;
	public static final int STATE_STOPPED = 2;
	public static final int STATE_PREPARING = 3;
	public static final int STATE_TIMER = 4;
	public static final int STATE_PAUSE = 5;
	public static final int STATE_RECOVER = 6;
	public static final int STATE_AUTOPAUSED = 7;
	public static final int STATE_USERPAUSED = 8;

	// Sleep Timer Mode
	public static int mSleepTimerMode = SLEEP_TIMER_OFF;
	// Sleep Timer handler
	 Handler mHandler;
	private PendingIntent mainActivityPendingIntent;
	private PendingIntent startPendingIntent;
	private PendingIntent pausePendingIntent;
	private PendingIntent stopPendingIntent;
	/**
	 * Set only by onError; ACTION_STOP cancels it so a late scrape cannot restart playback.
	 */
	JParseHinetURL jparsehineturltask = null;
	private MediaPlayer mediaPlayer;
	private PowerManager.WakeLock wakeLock;
	private WifiManager.WifiLock wifiLock;
	private ServiceReceiver serviceReceiver;
	/**
	 * Cleared by ACTION_STOP and by onCancelled; onPostExecute and its delayed restart only act
	 * while it is true.
	 */
	private boolean running = true;

	private String notificationText;
	private String streamingurl;
	private String rawurl;
	private String bitrate;
	/**
	 * The last start request, re-sent through startService to restart after completion, an error,
	 * a reconnect or the end of a call; set to null when stopping so none of these paths restarts.
	 */
	private Intent lastIntent;
	/**
	 * Counts errors since the last successful onPrepared; onError compares it with the errorcnt
	 * resource, and PrepareAndPlay compares it with 5.
	 */
	private int retry;
	/**
	 * Generation marker refreshed by every start and stop; a PrepareAndPlay thread creates a
	 * player only if no newer start or stop has replaced the value it captured.
	 */
	private long timestamp;

	public static int STATION_HASHCODE = 0;
	public static int CHILD = 0;
	/**
	 * Read by setState to choose the autopause text: AP_REASON_INTERNET shows the connection
	 * message, and any other value, reconnect included, shows the call message.
	 */
	public static int APREASON = 0;
	public static final int AP_REASON_INTERNET = 1;
	public static final int AP_REASON_CALL = 2;
	public static final int AP_REASON_RECONNECT = 3;
	/**
	 * Run synchronously inside setState on the calling thread, which may be the PrepareAndPlay
	 * worker thread rather than the main thread.
	 */
	public static Runnable stateChangeListener;

	@Override
	public void onCreate() {
		super.onCreate();
		serviceReceiver = new ServiceReceiver();

		// UI main view pending intent
		Intent intent = new Intent(this, RadioActivity.class);
		//this flag will eliminate the other activity on the top of the target activity
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 

		mainActivityPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);

		// Stop pending intent
		intent = new Intent(this, VitamioRadioService.class);
		intent.setAction(ACTION_STOP);
		// Marks intents sent from the notification buttons; on ACTION_USERPAUSE only intents with
		// this extra actually stop the player.
		intent.putExtra("ga", true);
		// All service PendingIntents use request code 0 but different actions, so they stay
		// distinct; FLAG_CANCEL_CURRENT replaces any older one with the same action.
		stopPendingIntent = PendingIntent.getService(this, 0, intent,PendingIntent.FLAG_CANCEL_CURRENT);

		// Pause pending intent
		intent = new Intent(this, VitamioRadioService.class);
		intent.setAction(ACTION_USERPAUSE);
		intent.putExtra("ga", true);
		pausePendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * STOPPED, PAUSE and RECOVER leave the notification as it is because no builder is made for
	 * them; every other state rebuilds the notification under the same id.
	 */
	private void setState(int newstate) {
		STATE = newstate;

		if (stateChangeListener != null) {
			stateChangeListener.run();
		}

		// UPDATING BANNER

		NotificationCompat.Builder nb = null;

		if (newstate == STATE_PREPARING) {
			nb = getDefaultNotificationBuilder();
			nb.setContentText(getString(R.string.note_preparing));
			nb.setSmallIcon(R.drawable.ic_launcher);
			nb.setProgress(0, 0, true);
		}
		if (newstate == STATE_STARTED || newstate == STATE_TIMER) {
			nb = getDefaultNotificationBuilder();
			nb.setSmallIcon(R.drawable.ic_launcher);
			nb.setContentText(getString(R.string.note_playing));
			nb.addAction(R.drawable.ic_pause, getString(R.string.note_pause),pausePendingIntent);
		}

		if (newstate == STATE_AUTOPAUSED) {
			nb = getDefaultNotificationBuilder();
			nb.setSmallIcon(R.drawable.ic_pause);
			nb.setContentText(APREASON == AP_REASON_INTERNET ? getString(R.string.note_waitingforconnection): getString(R.string.note_waitingforcall));
		}

		if (newstate == STATE_USERPAUSED) {
			nb = getDefaultNotificationBuilder();
			nb.setSmallIcon(R.drawable.ic_pause);
			nb.setContentText(getString(R.string.note_paused));
			nb.addAction(R.drawable.ic_play, getString(R.string.note_play),startPendingIntent);
		}

		// Each rebuilt notification gets a Stop button; cancelling before notifying replaces the
		// old set of actions instead of merging with it.
		if (nb != null) {
			nb.addAction(R.drawable.ic_stop, getString(R.string.note_stop),stopPendingIntent);
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			nm.cancel(NOTIFICATION_ID);
			nm.notify(NOTIFICATION_ID, nb.build());
		}
	}

	/**
	 * Unregistering first means a repeated ACTION_START does not register the receiver twice; the
	 * unregister swallows the exception thrown when nothing is registered.
	 */
	public void registerServiceReceiver() {
		serviceReceiver.unregister();
		serviceReceiver.register();
	}

	public void unregisterServiceReceiver() {
		serviceReceiver.unregister();
	}

	/**
	 * Title and ticker come from notificationText, the station name from the last start intent.
	 * Ongoing plus onlyAlertOnce lets the frequent re-notify in setState update the banner
	 * silently.
	 */
	private NotificationCompat.Builder getDefaultNotificationBuilder() {
		NotificationCompat.Builder nb = new NotificationCompat.Builder(this);
		nb.setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher));
		nb.setTicker(notificationText);
		nb.setContentTitle(notificationText);
		nb.setContentText("");
		nb.setContentIntent(mainActivityPendingIntent);
		nb.setOnlyAlertOnce(true);
		nb.setOngoing(true);
		nb.setWhen(System.currentTimeMillis());

		return nb;
	}

	@SuppressLint("NewApi")
	private void startForeground() {
		startForeground(NOTIFICATION_ID, getDefaultNotificationBuilder().build());
	}

	/**
	 * Builds a legacy Notification with the app name as its title and the given text, opening
	 * RadioActivity when tapped.
	 */
	@SuppressWarnings("deprecation")
	private void startForeground(String text) {
		Intent notificationIntent = new Intent(getApplicationContext(),RadioActivity.class);
		//this flag will eliminate the other activity on the top of the target activity
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification(R.drawable.ic_launcher,text,0L);
		notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
		String title = getString(R.string.app_name);

		notification.setLatestEventInfo(getApplicationContext(), title, text, contentIntent);
		startForeground(NOTIFICATION_ID, notification);
	}

	@SuppressWarnings("deprecation")
	private void lock() {
		if (wifiLock == null) {
			WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			// High-performance Wi-Fi mode exists only from API 12 (HONEYCOMB_MR1); older devices
			// fall back to WIFI_MODE_FULL.
			wifiLock = wm.createWifiLock(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1 ? WifiManager.WIFI_MODE_FULL_HIGH_PERF
					: WifiManager.WIFI_MODE_FULL, String.valueOf(NOTIFICATION_ID));
		}
		// Both locks are reference-counted by default, so acquiring only when not held keeps a
		// single release in unlock sufficient after repeated starts.
		if (!wifiLock.isHeld()) {
			wifiLock.acquire();
		}

		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,String.valueOf(NOTIFICATION_ID));
		}
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
	}

	private void unlock() {
		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	/**
	 * Used for a full restart: stop() is called only while STARTED, the sleep timer is cancelled,
	 * and the state goes to PREPARING rather than STOPPED.
	 */
	private void stopPlayback() {
		timestamp = System.currentTimeMillis();
		if (mediaPlayer != null) {
			if (STATE == STATE_STARTED) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (mHandler != null) {
			mHandler.removeCallbacks(mRunnable);
		}
		mSleepTimerMode=SLEEP_TIMER_OFF;
		setState(STATE_PREPARING);
	}
	
	/**
	 * APREASON must be set before setState, because the notification text is chosen from it during
	 * that call.
	 */
	private void stopPlayback(int state, int apreason) {
		APREASON = apreason;
		stopPlayback(state);
	}
	
	/**
	 * Releases without calling stop() and keeps the sleep timer; the refreshed timestamp makes any
	 * pending PrepareAndPlay thread skip creating a player.
	 */
	private void stopPlayback(int state) {
		timestamp = System.currentTimeMillis();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		setState(state);
	}

	private void stopPlaybackforcall() {
		timestamp = System.currentTimeMillis();
		if (mediaPlayer != null) {
			if (STATE == STATE_STARTED) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
		setState(STATE_PREPARING);
	}

	/**
	 * A stream ending while STARTED is treated as a dropout and restarted from lastIntent;
	 * otherwise, or if startService throws, the service shuts down.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (lastIntent != null && STATE == STATE_STARTED) {
			try {
				startService(lastIntent);
				return;
			} catch (Exception e) {
				// NOTHING
			}
		}
		actionStop();
	}

	/**
	 * lastIntent is cleared first so no receiver or completion callback can restart playback while
	 * the service is winding down; stopForeground(true) also removes the notification.
	 */
	private void actionStop() {
		lastIntent = null;
		if (mHandler != null) {
			mHandler.removeCallbacks(mRunnable);
		}
		mSleepTimerMode=SLEEP_TIMER_OFF;
		stopPlayback(STATE_STOPPED);
		unregisterServiceReceiver();
		unlock();
		stopForeground(true); // clears icon
		stopSelf();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		retry++;
		// Bitrate "-1" marks a station whose stream URL must be scraped again from rawurl; the
		// restart then happens in JParseHinetURL.onPostExecute.
		if(bitrate.equalsIgnoreCase("-1")) {
			stopPlayback();
			jparsehineturltask = new JParseHinetURL();
			jparsehineturltask.execute(rawurl);	
			return true;
		} else if (retry > Integer.parseInt(getString(R.string.errorcnt))) {
			Toast.makeText(getApplicationContext(),getString(R.string.error_playradio), Toast.LENGTH_LONG).show();
			stopPlayback();
			unregisterServiceReceiver();
			unlock();
			stopForeground(true); // clears icon
			stopSelf();
			setState(STATE_STOPPED);
		} else {
			// Below the limit a restart is tried only if the stream was playing; errors during
			// preparation fall through to actionStop.
			if (lastIntent != null && STATE == STATE_STARTED) {
				try {
					startService(lastIntent);
					return true;
				} catch (Exception e) {
					// NOTHING
				}
			}
		}
		actionStop();
		return false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (intent.getAction().equals(ACTION_START)) {
				// The stored lastIntent never carries "ga", so automatic restarts are
				// distinguishable from notification presses.
				if (intent.getBooleanExtra("ga", false)) {
					intent.removeExtra("ga");
				}				
				lastIntent = intent;

				// A copy flagged with "ga" backs the Play button shown while user-paused.
				Intent start = new Intent(lastIntent);
				start.putExtra("ga", true);
				startPendingIntent = PendingIntent.getService(this, 0, start,PendingIntent.FLAG_CANCEL_CURRENT);

				timestamp = System.currentTimeMillis();
				
				notificationText = intent.getStringExtra(EXTRA_STRING_NOTIFICATION);
				rawurl = intent.getStringExtra(EXTRA_STRING_RAWURL);
				bitrate = intent.getStringExtra(EXTRA_STRING_BITRATE);
				STATION_NAME = intent.getStringExtra(EXTRA_STRING_NOTIFICATION);
				
				// for recovery.
				if (STATE != STATE_RECOVER) {
					// Skipped in STATE_RECOVER so the URL just scraped into streamingurl is not
					// overwritten by the intent's stale one.
					streamingurl = intent.getStringExtra(EXTRA_STRING_URL);
				}
				startForeground();
				lock();
				registerServiceReceiver();
				// With no connected network or during a call, the service stays in the foreground
				// in AUTOPAUSED with locks held, and ServiceReceiver resumes it later.
				if (serviceReceiver.isAllowPlay()) {
						PrepareAndPlay t = new PrepareAndPlay(intent);
						t.start();
				} else {
					stopPlayback(STATE_AUTOPAUSED, serviceReceiver.isActiveCall?AP_REASON_CALL: AP_REASON_INTERNET);
					if (mHandler != null) {
						mHandler.removeCallbacks(mRunnable);
					}
					mSleepTimerMode=SLEEP_TIMER_OFF;
				}
				// Only start requests ask to be recreated after the process is killed.
				return START_STICKY;
			}
			if (intent.getAction().equals(ACTION_USERPAUSE)) {
				if (intent.getBooleanExtra("ga", false)) {
					stopPlayback(STATE_USERPAUSED);
				}
				unregisterServiceReceiver();
				unlock();
			}
			// The task is cancelled after actionStop so running is false before any onPostExecute
			// could restart.
			if (intent.getAction().equals(ACTION_STOP)) {
				actionStop();
if (jparsehineturltask != null) {
	Log.d("Radio", "Cancel asynctask..........");
	running = false;
	jparsehineturltask.cancel(true);
}
			} else if (intent.getAction().equals(ACTION_TIMER)) {
				// Sleep mode intent
				int sleep_timer = intent.getIntExtra(EXTRA_INT_TIMER, SLEEP_TIMER_OFF);
				setSleepTimerMode(sleep_timer, STATION_NAME);
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Sends ACTION_STOP without "ga"; it does nothing when STATE is already STOPPED.
	 */
	public static void stopService(Context context) {
		if (STATE != STATE_STOPPED) {
			Intent intent = new Intent(context, VitamioRadioService.class);
			intent.setAction(VitamioRadioService.ACTION_STOP);
			context.startService(intent);

		}
	}

	/**
	 * Called by Vitamio once prepareAsync completes; only here does the error count reset.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.e("onPrepared", "OnPrepared...........");
		try {
			mp.start();
			setState(STATE_STARTED);
			// Errors are counted from the last start that played.
			retry = 0;
		} catch (Exception e) {
			Log.e("onPrepared", "Prepare error", e);
		}
	}

	//Sleep Timer Method
	public void setSleepTimerMode(int minutes, String stationname) {
        // Any running countdown is cancelled first, so a new value replaces the old one instead of
        // running alongside it.
        synchronized (this) {
            //This will disable sleep timer
            mSleepTimerHandler.removeCallbacksAndMessages(null);
            if (mHandler != null) {
                mHandler.removeCallbacks(mRunnable);
            }
            mSleepTimerMode = SLEEP_TIMER_OFF;
            // For minutes = 2, a broadcast of 2 goes out now, then 1 after 60 s, then 0 after 120
            // s, and the stop follows at that point.
            if (minutes != SLEEP_TIMER_OFF) {
                //Setting a timer ticker
                mSleepTimerMode = minutes;
                // Sending intent to observers that timer has started
                Intent intent = new Intent("com.talbevo.twradio.REQUEST_PROCESSED");
                intent.putExtra("TIMER", mSleepTimerMode);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                sleeptimeHandler();
            }
        }
    }

	/**
	 * Handler created with the constructing thread's looper; a message to it stops playback and
	 * the service.
	 */
	private Handler mSleepTimerHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Log.v("Radio", "mSleepTimerHandler called");
            // Removing runnable thread from handler for timer ...
            mHandler.removeCallbacks(mRunnable);

            // Stopping media player inside the player fragment
            stopPlayback();
            
            stopService(getApplicationContext());
        }
	};
	
	/**
	 * A fresh Handler is bound to the calling thread's looper; setSleepTimerMode has already
	 * removed mRunnable from the previous one.
	 */
	public void sleeptimeHandler() {
		mHandler = new Handler();
		mHandler.postDelayed(mRunnable, 60000);
	}
	
	/**
	 * Ticks once a minute and stops at zero or below, so a negative start such as -1 also stops
	 * after one tick, with -2 broadcast.
	 */
	private Runnable mRunnable = new Runnable() {
		public void run() {
			Log.e("Handlers", "Calls");
			// Decreasing sleep timer, and broadcasting it to observers
			mSleepTimerMode = mSleepTimerMode - 1;
			broadcastSleeptime(mSleepTimerMode);
			// Check again if time > 0
			if (mSleepTimerMode > 0) {
				// If true, executing this runnable again after some time
				mHandler.postDelayed(mRunnable, 60000);
			} else {// If false
					// Removing runnable thread from handler for timer ...
					mHandler.removeCallbacks(mRunnable);
					// Stopping media player inside the player fragment
					stopPlayback();
					// Stopping app
					stopService(getApplicationContext());
			}
		}
	};

	// Broadcasts value of sleep timer to other observers
	void broadcastSleeptime(int sleeptime) {
		// The extra carries the current mSleepTimerMode, which mRunnable decrements before
		// calling.
		Intent intent = new Intent("com.talbevo.twradio.REQUEST_PROCESSED");
		intent.putExtra("TIMER", mSleepTimerMode);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	// Getter for sleep timer mode
	public int getSleepTimerMode() {
		return mSleepTimerMode;
	}

	/**
	 * Runs off the main thread because creating the player and setting its data source can block;
	 * preparation itself continues asynchronously.
	 */
	private class PrepareAndPlay extends Thread {

		private Intent intent;

		public PrepareAndPlay(Intent intent) {
			this.intent = intent;
		}

		public void run() {

			// Captured before the loop; if a stop or a newer start changes timestamp meanwhile, no
			// player is created.
			long time = timestamp;// start time
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}

			// A caught failure stops the service and returns. The loop only falls through when retry
			// is already above 5 on entry.
			while (mediaPlayer == null && retry <= 5) {
				try {
					setState(STATE_PREPARING);

					if (time == timestamp && STATE == STATE_PREPARING) {
	
						mediaPlayer = new MediaPlayer(getApplicationContext());
						mediaPlayer.setDataSource(streamingurl);
						mediaPlayer.setOnErrorListener(VitamioRadioService.this);
						mediaPlayer.setOnCompletionListener(VitamioRadioService.this);
						mediaPlayer.setOnPreparedListener(VitamioRadioService.this);
						mediaPlayer.setOnBufferingUpdateListener(VitamioRadioService.this);

						mediaPlayer.prepareAsync();
					}

				} catch (Exception e) {
					Log.e("RadioService", "Prepare error", e);
					stopPlayback();
					unregisterServiceReceiver();
					unlock();
					stopForeground(true); // clears icon
					stopSelf();
					setState(STATE_STOPPED);
					return;
				}
				return;
			}

			stopService(getApplicationContext());
		}
	}

	/**
	 * Keeps snapshots of the connected network and the call state so each broadcast can be
	 * compared with the previous situation.
	 */
	private class ServiceReceiver extends BroadcastReceiver {

		private NetworkInfo activeNetwork;
		private boolean isActiveCall;

		public ServiceReceiver() {
			activeNetwork = getActiveNetwork();
			isActiveCall = isActiveCall();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// While the user has paused, neither network nor call changes restart playback.
			if (intent == null || intent.getAction() == null || STATE == STATE_USERPAUSED) {
				return;
			}
			// Three cases: no network before and now connected resumes; the same network type
			// reconnecting resumes; a switch to a different connected type restarts playback on
			// the new network at once.
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				NetworkInfo ni = getActiveNetwork();
				if (ni != null) {
					if (activeNetwork == null) {
						if (ni.isConnected() && !isActiveCall() && STATE == STATE_AUTOPAUSED && lastIntent != null) {
							startService(lastIntent);
							lastIntent = null;
						}
					} else if (activeNetwork.getType() == ni.getType()) {
						if (ni.isConnected() && !activeNetwork.isConnected() && !isActiveCall() && STATE == STATE_AUTOPAUSED && lastIntent != null) {
							startService(lastIntent);
							lastIntent = null;
						}
					} else {
						if (ni.isConnected()) {
							stopPlayback(STATE_AUTOPAUSED, AP_REASON_RECONNECT);
							if (!isActiveCall() && lastIntent != null) {
								startService(lastIntent);
								lastIntent = null;
							}
						}
					}
				} else {
					// Losing the last connected network autopauses with the internet reason, but
					// only if one was connected before.
					if (activeNetwork != null) {
						stopPlayback(STATE_AUTOPAUSED, AP_REASON_INTERNET);
					}
				}
				// The snapshot is updated after every connectivity broadcast, so the next one
				// compares against this network.
				activeNetwork = ni;
			}
			// Only a change in call state acts: an incoming or active call autopauses, and hanging
			// up resumes if a network is connected.
			if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
				boolean newIsActiveCall = isActiveCall();
				if (isActiveCall != newIsActiveCall) {
					isActiveCall = newIsActiveCall;
					if (isActiveCall) {
						stopPlayback(STATE_AUTOPAUSED, AP_REASON_CALL);

					} else {
						if (activeNetwork != null && activeNetwork.isConnected() && STATE == STATE_AUTOPAUSED && lastIntent != null) {
							startService(lastIntent);
							lastIntent = null;
						}
					}
				}
			}
		}

		/**
		 * Refreshes both snapshots; playback is allowed only with no call and a connected network.
		 */
		public boolean isAllowPlay() {
			activeNetwork = getActiveNetwork();
			isActiveCall = isActiveCall();
			return !isActiveCall && activeNetwork != null && activeNetwork.isConnected();
		}

		/**
		 * Ringing counts as well as an active call, since any state other than idle returns true.
		 */
		private boolean isActiveCall() {
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			return tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
		}

		/**
		 * Returns the first connected entry in the order getAllNetworkInfo gives, or null if none
		 * is connected.
		 */
		private NetworkInfo getActiveNetwork() {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo[] nis = cm.getAllNetworkInfo();
			for (NetworkInfo ni : nis) {
				if (ni.isConnected()) {
					return ni;
				}
			}
			return null;
		}

		public void register() {
			try {
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
				intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				registerReceiver(this, intentFilter);
			} catch (Exception e) {
				// NOTHING
			}
		}

		public void unregister() {
			try {
				unregisterReceiver(this);
			} catch (Exception e) {
				// NOTHING
			}
		}

	}

	/**
	 * Vitamio reports buffering levels here; level 0 pauses and 3 or more resumes, so values of 1
	 * and 2 leave the player as it is.
	 */
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Map out-of-range values into 0..100
		if (percent < 0 || percent > 100 ) {
			 // For example, -1 maps to 0 and Integer.MAX_VALUE maps to 100, but 150 maps to 0 and
			 // therefore pauses. Integer.MIN_VALUE wraps to MAX_VALUE after abs minus 1 and maps
			 // to 100.
			 percent=(int)Math.round((100D * (Math.abs(percent) -1) / Integer.MAX_VALUE));
		}
		
		System.out.println("Buffering: " + percent);
		if (percent == 0 && mp != null) {
			if (STATE != STATE_PAUSE) {
				mp.pause();
				setState(STATE_PAUSE);
				Log.d("Radio", "Pause...");
			}
		} else if(percent >= 3 && mp != null && STATE != STATE_STARTED) {
			mp.start();
			setState(STATE_STARTED);
			Log.d("Radio", "Start...");
		}
	}
	

	/**
	 * Fetches the page at rawurl on a background thread, extracts a stream URL from its scripts,
	 * then installs it and restarts the service.
	 */
	public class JParseHinetURL extends AsyncTask<String, Void, String> {
		private String suri;
		 
		public void JParseUrl( String uri ) {
			suri = uri;
		}

		/**
		 * When cancelled, onPostExecute is not called; this also blocks the delayed restart.
		 */
		protected void onCancelled() {				
			running = false;
		};
		
		// Extracts the m3u8 stream URL from the page's script attributes
		@Override
		protected String doInBackground(String... params) {
// Returned as-is when the fetch fails; the empty string is then installed as streamingurl.
String result = "";

try {
	
	Elements scripts = Jsoup.connect(params[0]).get().getElementsByTag("script");
	for (Element script : scripts) {
		// Each nesting level checks for cancellation, so a cancel exits all three loops within one
		// iteration each.
		if(isCancelled()) {
			break;
		}
		
		for (DataNode datanode : script.dataNodes()) {
			if(isCancelled()) {
				break;
			}			
			
			for (Attribute attribute : datanode.attributes()) {					
				if(isCancelled()) {
					break;
				}
				
				String evalstr = attribute.getValue();
				// Takes the text from the first "http:" up to "';" and turns escaped "\/" into
				// "/"; with several matches the last one wins.
				if(evalstr.contains("m3u8")) {
					int x = evalstr.indexOf("http:");
					if(x >= 0) {
						String urlx = evalstr.substring(x);
						int y = urlx.indexOf("';");
						// If "';" is missing, y is -1 and substring throws; the outer catch then
						// returns whatever result was found earlier.
						result = urlx.substring(0, y).replace("\\/", "/");
					}					
				}
				
			}			
		}			
	}
	
} catch (Throwable t) {
t.printStackTrace();
}

		return result;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		
		}
			
		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			
			if(running) {			
				streamingurl = s;
				// RECOVER makes the next ACTION_START keep this scraped URL instead of reading
				// EXTRA_STRING_URL.
				setState(VitamioRadioService.STATE_RECOVER);
				// Created in onPostExecute on the main thread; after one second the restart runs
				// only if the task was not stopped meanwhile and lastIntent is still set.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {				
				public void run() {
					if(lastIntent != null && running) {
						startService(lastIntent);
					}
				};
			}, 1000);
			} else {
				Log.d("Radio", "Do nothing");
			}

		}

	}
	

}
