/*
 * Shows a list of radio stations, keeps it in serialized files under getFilesDir(), and starts
 * playback by sending intents to VitamioRadioService. onCreate starts JsonCheckLoader, which
 * compares a freshly downloaded status record with the previous one and sets the updateradio and
 * newappversion preferences. onStart uses updateradio to decide whether StationLoader re-downloads
 * the list or reads the cached file. A tap on a station picks JParseUrl, JParseASX or
 * DetermineActionTask from its bitrate and URL extension; each resolves a stream URL and sends a
 * StartService intent. User-added stations are tagged through OwnList, held in adapter.stations
 * and saved to their own file, so the adapter, hitcount and mAction fields are shared by the
 * activity and its inner tasks.
 */
package com.talbevo.chilloutradio;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.talbevo.chilloutradio.bean.UriBean;
import com.talbevo.chilloutradio.classes.StationModel;
import com.talbevo.chilloutradio.exceptions.BadGatewayException;
import com.talbevo.chilloutradio.exceptions.GatewayTimeoutException;
import com.talbevo.chilloutradio.exceptions.ServerErrorException;
import com.talbevo.chilloutradio.transport.AbsTransport;
import com.talbevo.chilloutradio.transport.TransportFactory;
import com.talbevo.chilloutradio.utils.Utils;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.multiwindow.SMultiWindow;

import io.vov.vitamio.LibsChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.PatternSyntaxException;

import net.sourceforge.jplaylistparser.parser.AutoDetectParser;
import net.sourceforge.jplaylistparser.playlist.Playlist;

import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.xmlpull.v1.XmlPullParser;

public class RadioActivity extends Activity implements OnItemClickListener,
		OnItemLongClickListener, OnQueryTextListener {

	/**
	 * Cache of the downloaded station list, written as a serialized List<StationModel>; it never
	 * holds user-added stations, because those are appended only after each write.
	 */
	private static final String SERIALIZE_TO_FILE = "radiostations.object";
	/**
	 * Holds the last list returned by API2.getJsonStatus, whose first entry JsonCheckLoader
	 * compares with a new download.
	 */
	private static final String SERIALIZE_TO_JSON = "json.object";
	/**
	 * Holds only the user-added stations; every load appends its contents to the main list, and
	 * saveOwnStations rewrites it whole.
	 */
	static final String SERIALIZE_TO_OWNFILE = "radioown.object";
	/**
	 * Result codes that StationLoader stores in its what field and also hands to RadioAdapter.
	 */
	private static final int RESULT_OK_READED = 1;
	private static final int RESULT_OK_DOWNLOADED = 2;
	private static final int RESULT_FAILED = 3;
	/**
	 * Adapter position of the last tapped row, which handleMessage redraws when a broadcast
	 * arrives.
	 */
	public int currentlistposition = 0;
	/**
	 * Set from the TIMER extra of each broadcast; it stays -1 until the first one arrives.
	 */
	public int remaining_sleeptime = -1;
	private ListView list;
	private ListView listx;
	private TextView message;
	/**
	 * Copy of the updateradio preference, read once in onCreate and used by the first onStart.
	 */
	boolean updatejson;
	boolean updateapp;
	int local_stations_count;
	int network_stations_count;
	SharedPreferences mPrefs;
	final String jasonFormatUpdatedPref = "jasonFormatUpdated";
	private ProgressBar progress;
	private StationLoader stationLoader;
	private InterstitialAd interstitialAd;
	ActionBar actionBar;
	private RadioAdapter adapter;
	private Tracker mTracker;
	/**
	 * Number of plays started by this instance; it gates interstitial ads through the modx
	 * resource and is reported in onDestroy.
	 */
	private int hitcount = 0;
	/**
	 * Values that DetermineActionTask writes into mAction; onPostExecute compares them by
	 * reference, which works because mAction is only ever assigned these constants or null.
	 */
	public static final String URL_ACTION_PLAY = "play";
	public static final String URL_ACTION_BROWSE = "browse";
	public static final String URL_ACTION_UNDETERMINED = "undetermined";

	/**
	 * Written on the background thread in processUri and read afterwards in onPostExecute of the
	 * same task.
	 */
	private String mAction;
	/**
	 * Task arguments: ACTION_UPDATE_LIST forces a fresh download, while ACTION_ACTIVITY_START uses
	 * the cached file when it exists.
	 */
	private static final int ACTION_UPDATE_LIST = 1;
	private static final int ACTION_ACTIVITY_START = 0;

	/**
	 * Installed as the service's state listener while the activity is resumed; runOnUiThread moves
	 * the refresh to the UI thread, where adapter changes must happen.
	 */
	private Runnable onStateChangeListener = new Runnable() {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final RadioAdapter adapter = (RadioAdapter) list
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			});
		}
	};

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// When the Vitamio check fails, onCreate returns right after super.onCreate, before any
		// view, ad or receiver is set up.
		if (!LibsChecker.checkVitamioLibs(this)) {
			return;
		} else {
			setContentView(R.layout.activity_radio);
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mAction = null;
			actionBar = getActionBar();
			actionBar.setDisplayOptions((ActionBar.DISPLAY_SHOW_CUSTOM
					| ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE));
			// The check task finishes on the UI thread only after onCreate returns, so the
			// updateradio value read below is the one from an earlier run.
			JsonCheckLoader jcheckloader = new JsonCheckLoader();
			jcheckloader.execute(ACTION_ACTIVITY_START);
			mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			// With no stored value updatejson is true, so the first start always downloads the
			// list.
			if (mPrefs != null) {
				updatejson = mPrefs.getBoolean(
						getString(R.string.updateradio), true);
			}
			// JsonCheckLoader sets this flag when the status record carries a higher app version
			// code than the installed one.
			updateapp = mPrefs.getBoolean(getString(R.string.newappversion),
					false);
			if (updateapp) {
				setTitle(R.string.newversionavailable);
				getActionBar().setSubtitle(
						Html.fromHtml("<font color=\"red\">"
								+ getString(R.string.newversionupdate)
								+ "</font>"));
				getActionBar().setDisplayShowHomeEnabled(false);
			}

			message = (TextView) findViewById(R.id.activity_radio_message);
			progress = (ProgressBar) findViewById(R.id.activity_radio_progress);
			list = (ListView) findViewById(R.id.activity_radiolist);
			list.setOnItemClickListener(this);
			list.setOnItemLongClickListener(this);
			list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
			AdView adView = (AdView) this.findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			
			// Multi-window setup is optional: on devices without support the exception is printed
			// and startup continues.
			SMultiWindow mMultiWindow = new SMultiWindow();
			try {
				mMultiWindow.initialize(this);
			} catch (SsdkUnsupportedException e) {
				e.printStackTrace();
			}

			// onStart registers the same receiver again and onStop unregisters it, so broadcasts
			// arrive only while the activity is started.
			LocalBroadcastManager.getInstance(this).registerReceiver(
					mMessageReceiver,
					new IntentFilter(
							"com.talbevo.twradio.REQUEST_PROCESSED"));

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			mTracker = analytics.newTracker(getString(R.string.ga_trackingId));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AdRequest adiRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adiRequest);
		// The service notifies this activity only while it is in the foreground; onPause clears
		// the listener.
		VitamioRadioService.stateChangeListener = onStateChangeListener;
		if (this.adapter != null) {
			this.adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onPause() {
		VitamioRadioService.stateChangeListener = null;
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The list is built once per instance. A load that onStop cancels leaves adapter null, so
		// the next onStart starts the load again.
		if (adapter == null) {
			if (updatejson) {
				// While the service is playing, the refresh is postponed and updateradio stays
				// true, so it is retried on a later start.
				if (VitamioRadioService.STATE != VitamioRadioService.STATE_STARTED) {
					// The flag is cleared as soon as the load starts. A failed download therefore
					// is not retried on the next start, and StationLoader restores the old list
					// instead.
					loadStations(ACTION_UPDATE_LIST);
					Editor editor = mPrefs.edit();
					editor.putBoolean(getString(R.string.updateradio), false);
					editor.commit();
					Log.d("Radio", "update radio list ...");
				} else {
					Log.d("Radio", "Listening radio... station list not update ...");
				}

			} else {
				loadStations(ACTION_ACTIVITY_START);
			}
		}
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mMessageReceiver,
				new IntentFilter(
						"com.talbevo.twradio.REQUEST_PROCESSED"));
	}

	@Override
	protected void onStop() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mMessageReceiver);
		cancelLoadStations();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Reports how many plays were started during this activity's lifetime.
		if (mTracker != null) {
			mTracker.send(new HitBuilders.EventBuilder().setCategory("Click")
					.setAction("Hitcount")
					.setLabel(Integer.toString(hitcount)).setValue(0).build());		
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);

		SearchView searchView = (SearchView) menu.findItem(R.id.action_search)
				.getActionView();
		searchView.setOnQueryTextListener(this);
		return super.onCreateOptionsMenu(menu);
	}

	protected boolean isAlwaysExpanded() {
		return false;
	}

	public boolean onQueryTextSubmit(String query) {
		InputMethodManager inputManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		View v = this.getCurrentFocus();
		// Nothing is filtered when no view has focus.
		if (v == null)
			return false;

		inputManager.hideSoftInputFromWindow(v.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		v.clearFocus();

		// Empty submissions, and those before the list has loaded, leave the list as it is.
		if (adapter != null && query.length() > 0) {
			adapter.getFilter().filter(query);
		}

		return false;
	}

	public boolean onQueryTextChange(String newText) {
		// Clearing the search text reloads the list from the cache file (0 is
		// ACTION_ACTIVITY_START), which builds a new, unfiltered adapter in place of the filtered
		// one.
		if (adapter != null && TextUtils.isEmpty(newText)) {
			loadStations(0);
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_update: {
			// Forces a fresh download, whatever the updateradio flag says.
			loadStations(ACTION_UPDATE_LIST);
			break;
		}
		case R.id.action_stop: {
			if (VitamioRadioService.STATE != VitamioRadioService.STATE_STOPPED) {
				VitamioRadioService.stopService(getApplicationContext());
			}

			break;
		}

		case R.id.action_add: {
			// addOwnStation writes into adapter.stations, so the dialog is offered only after the
			// list has loaded.
			if (adapter != null && adapter.stations != null) {

				AddStationDialog dialog = new AddStationDialog(this);
				dialog.show();
			} else {
				Toast.makeText(this, R.string.addstation_wait,
						Toast.LENGTH_LONG).show();
			}
			break;
		}
		case R.id.action_share: {
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT,
					getString(R.string.app_name));
			shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share));
		
			
			
			// Exceptions, for example when no app can handle the intent, are ignored.
			try {
				startActivity(Intent.createChooser(shareIntent,
						getString(R.string.menu_share)));
			} catch (Exception e) {

			}

			break;
		}
		case R.id.action_rate: {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=" + getPackageName())));
			} catch (Exception e) {

			}
			break;
		}
		case R.id.action_sleep: {
			// A sleep timer needs a playing stream, so the dialog opens only while the service is
			// started.
			if (VitamioRadioService.STATE != VitamioRadioService.STATE_STARTED) {
				Toast.makeText(this, R.string.sleeptimer_notstart,
						Toast.LENGTH_LONG).show();
				break;
			}

			SleepTimerDialog dialog = new SleepTimerDialog(this);
			dialog.show();
			break;
		}

		}
		return true;
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Positions index filteredstationsArray, which holds the rows currently shown, including
		// after a search.
		if (position > -1) {

			final StationModel station = adapter.filteredstationsArray
					.get(position);
			// User-added stations get an edit/remove menu, other stations get a report dialog, and
			// divider rows return false so the long press is not consumed.
			if (OwnList.isOwn(station.getID())) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.remstation_title);
				// Item indexes match the switch: 0 edits, 1 removes, and 2 (Cancel) falls outside
				// the switch and only closes the menu.
				builder.setItems(new CharSequence[] { "Edit link",
						"Remove link", "Cancel" },
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									if (adapter != null
											&& adapter.stations != null) {
										EditStationDialog dialog_edit = new EditStationDialog(
												RadioActivity.this, station);
										dialog_edit.show();
									} else {
										Toast.makeText(RadioActivity.this,
												R.string.addstation_wait,
												Toast.LENGTH_LONG).show();
									}
									break;

								case 1:
									// The station is removed from every list before saving,
									// because getOwnStations rebuilds the saved list from
									// adapter.stations.
									FavoriteList.remove(station.getID());
									OwnList.remove(station.getID());
									adapter.stations.remove(station);
									adapter.filteredstationsArray
											.remove(station);
									adapter.notifyDataSetChanged();
									saveOwnStations(getOwnStations());
									break;
								}
							}
						});
				AlertDialog dialog = builder.create();
				dialog.show();
				return true;
			} else {
				if (!station.getID().equals(RadioAdapter.ID_DIVIDER)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.rptinvalid_title);
					builder.setMessage(getString(
							R.string.rptinvalid_message_station,
							station.getStationName()));
					builder.setPositiveButton(R.string.rptinvalid_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Builds a report that contains the station name, the phone
									// network type, the mobile and Wi-Fi connection states and the
									// app version name.
									String msg = getString(
											R.string.rptinvalid_message_email2,
											station.getStationName());
									
									TelephonyManager tm = (TelephonyManager) RadioActivity.this.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);		
									msg += "\n" + "Network: " + Utils.mapNetworkTypeToName(tm.getNetworkType());
									String subj = getString(R.string.app_name) + " " + getString(R.string.rptinvalid_channel) + " " + station.getStationName();
									ConnectivityManager conMan = (ConnectivityManager) RadioActivity.this.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
									NetworkInfo mobileinfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
									// A device without a mobile network reports no mobile
									// NetworkInfo; it is then shown as UNKNOWN.
									NetworkInfo.State mobile = mobileinfo == null ? NetworkInfo.State.UNKNOWN : mobileinfo.getState();
									NetworkInfo wifiinfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
									NetworkInfo.State wifi = wifiinfo.getState();
									
									msg += "\n" +"Mobile: " + mobile.toString();
									msg += "\n" +"WiFi: " + wifi.toString();
									msg += "\n" +"AppVersion: " + Utils.getAppVersionName(RadioActivity.this.getApplicationContext());
									// A mailto URI with ACTION_SENDTO limits the chooser to email
									// apps.
									Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
											"mailto", "support@radio.example", null));
									emailIntent.putExtra(Intent.EXTRA_SUBJECT,subj);
									emailIntent.putExtra(Intent.EXTRA_TEXT, msg);
									startActivity(Intent.createChooser(emailIntent,
											"Send email..."));
								}
							});
					builder.setNegativeButton(R.string.remstation_cancel, null);
					AlertDialog diag = builder.show();
					diag.setVolumeControlStream(AudioManager.STREAM_MUSIC);
					return true;
				} else {
					return false;
				}
			}
		} else {
			return false;
		}
	}

	/**
	 * Each call starts a new task; the field keeps only the latest one, which is the only task
	 * cancelLoadStations can cancel.
	 */
	private void loadStations(int action) {
		stationLoader = new StationLoader();
		stationLoader.execute(action);
	}

	public void addOwnStation(String name, String url, String bitrate,
			String player) {
		List<StationModel> stations = getOwnStations();
		// The ID is the negated sum of a random int and the last three digits of the clock; for
		// example nextInt 12345 with a time ending in 678 gives (12345 + 678) * -1 = -13023,
		// stored as "-13023".
		String id = String.valueOf((new Random().nextInt() + System
				.currentTimeMillis() % 1000) * -1);
		StationModel station = new StationModel(id, name, url, bitrate,
				"Country", "Type");
		// The new ID goes into OwnList so that later getOwnStations calls and long presses treat
		// the station as user-added.
		OwnList.add(id);
		// stations is a fresh list from getOwnStations, separate from the adapter's lists, so the
		// station is added to all three.
		stations.add(station);
		adapter.stations.add(station);
		adapter.filteredstationsArray.add(station);
		adapter.notifyDataSetChanged();
		saveOwnStations(stations);
	}

	public void editOwnStation(StationModel ostation, String name, String url,
			String bitrate, String player) {
		List<StationModel> stations = getOwnStations();
		// The old ID is kept, so OwnList and FavoriteList entries still match the edited station.
		StationModel station = new StationModel(ostation.getID(), name, url,
				bitrate, "Country", "Type");
		// ostation must be in adapter.stations. Otherwise indexOf returns -1 and set throws
		// IndexOutOfBoundsException.
		int loc = stations.indexOf(ostation);
		stations.set(loc, station);
		// The edited station is removed and appended at the end of both adapter lists, so it moves
		// to the bottom rather than staying at its old row.
		adapter.stations.remove(ostation);
		adapter.filteredstationsArray.remove(ostation);
		adapter.stations.add(station);
		adapter.filteredstationsArray.add(station);
		adapter.notifyDataSetChanged();
		saveOwnStations(stations);
	}

	/**
	 * The unfiltered adapter.stations is scanned, so own stations hidden by a search filter are
	 * kept when this list is saved.
	 */
	public List<StationModel> getOwnStations() {
		List<StationModel> stations = new ArrayList<StationModel>();
		for (StationModel station : adapter.stations) {
			if (OwnList.isOwn(station.getID())) {
				stations.add(station);
			}
		}
		return stations;
	}

	/**
	 * Receives the local "REQUEST_PROCESSED" broadcasts and passes them to handleMessage on the UI
	 * thread.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("Radio", "Got message");
			handleMessage(intent);
		}
	};

	public void saveOwnStations(final List<StationModel> stations) {
		// Writes on a new thread to keep file I/O off the UI thread; the whole list replaces the
		// file, and any failure is ignored, leaving the previous save or a partial file behind.
		new Thread() {
			public void run() {
				try {
					File ownFile = new File(getFilesDir(), SERIALIZE_TO_OWNFILE);
					ObjectOutputStream os = new ObjectOutputStream(
							new FileOutputStream(ownFile));
					os.writeObject(stations);
					os.flush();
					os.close();
				} catch (Exception e) {

				}
			}
		}.start();
	}

	private void cancelLoadStations() {
		// A task that is cancelled while running delivers no list, so adapter stays null until the
		// next load.
		if (stationLoader != null
				&& stationLoader.getStatus() == AsyncTask.Status.RUNNING) {
			stationLoader.cancel(true);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// getItemAtPosition goes through the current adapter, so the station matches the row as it
		// is displayed, filtered or not.
		final StationModel child = (StationModel) list
				.getItemAtPosition(position);
		currentlistposition = position;
		if (!child.getID().equals(RadioAdapter.ID_DIVIDER)) {
				// The service receives the tapped station's hash code before the stream is
				// resolved.
				VitamioRadioService.STATION_HASHCODE = child.hashCode();
				Uri uri = TransportFactory.getUri(child.getStreamingUrl());

				// When no transport recognises the URL, stations with bitrate "0" show their
				// streaming URL text as a toast, and all other stations show a generic error.
				if (uri == null) {
					if (child.getBitrate().equals("0")) {		
						Toast.makeText(getApplicationContext(), child.getStreamingUrl(), Toast.LENGTH_SHORT).show();					
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.error_playradio), Toast.LENGTH_SHORT).show();
					}
				}
				else if (child.getBitrate().equals("-1")) {
					JParseUrl jparseurltask = new JParseUrl(
							getApplicationContext(), child);
					jparseurltask.execute(child.getStreamingUrl());
				}
				else
				{
					if (child.getStreamingUrl().substring(child.getStreamingUrl().lastIndexOf(".") + 1).equalsIgnoreCase("asx")) {
						JParseASX jparseasxtask = new JParseASX(
								getApplicationContext(), child);
						jparseasxtask.execute(child.getStreamingUrl());
					}else {
						try {
							// The scheme picks a transport to build a UriBean, and that bean's
							// protocol picks the transport it is set on. DetermineActionTask later
							// builds its own transport from the same bean.
							UriBean uriBean = TransportFactory
									.getTransport(uri.getScheme()).createUri(uri);
							AbsTransport transport = TransportFactory
									.getTransport(uriBean.getProtocol());
							transport.setUri(uriBean);
							DetermineActionTask determinactiontask = new DetermineActionTask(
									getApplicationContext(), uriBean, child);
							determinactiontask.execute();
							Log.d("Radio", "determinactiontask.execute()....");
						} catch (IllegalArgumentException ex) {
							Log.d("Radio", "IllegalArgumentException");
							Toast.makeText(getApplicationContext(), getString(R.string.error_playradio), Toast.LENGTH_SHORT).show();
						}
					}
				}
			
		} 

	}

	private class StationLoader extends AsyncTask<Integer, Void, Void> {

		/**
		 * stations is the list shown on success. stations_org holds the previous list during a
		 * forced refresh and serves as the fallback when the download fails.
		 */
		private List<StationModel> stations;
		private List<StationModel> stations_org;
		private int what = 0;
		private String mes = "";

		@Override
		protected void onPreExecute() {
			message.setVisibility(View.GONE);
			progress.setVisibility(View.GONE);
			list.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
			// Starts as an empty fixed-size list and is replaced only when a forced refresh finds
			// an existing cache file.
			stations_org = Arrays.asList(new StationModel[] {});
		}

		@Override
		protected Void doInBackground(Integer... params) {
			// The favourite and own-ID lists are initialised on this background thread before any
			// station is read or tagged.
			FavoriteList.init(RadioActivity.this);
			OwnList.init(RadioActivity.this);

			try {
				File stationsFile = new File(getFilesDir(), SERIALIZE_TO_FILE);
				File ownFile = new File(getFilesDir(), SERIALIZE_TO_OWNFILE);

				// ACTION_UPDATE_LIST forces a refresh. The old list is kept in memory and its file deleted,
				// so the code below downloads a new one. onPostExecute writes the old list back if
				// the download fails.
				if (params[0] == ACTION_UPDATE_LIST) {

					if (stationsFile.exists()) {
						ObjectInputStream is = new ObjectInputStream(
								new FileInputStream(stationsFile));
						stations_org = (List<StationModel>) is.readObject();
						is.close();
					}
					// delete file
					stationsFile.delete();

				}
				// Cache path: the main file is read, then the own stations are appended. An
				// unreadable own file is deleted, so the list continues without own stations.
				if (stationsFile.exists()) {
					ObjectInputStream is = new ObjectInputStream(
							new FileInputStream(stationsFile));
					stations = (List<StationModel>) is.readObject();
					is.close();
					if (ownFile.exists()) {
						try {
							ObjectInputStream own_is = new ObjectInputStream(
									new FileInputStream(ownFile));
							stations.addAll((List<StationModel>) own_is
									.readObject());
							own_is.close();
						} catch (Exception e) {
							ownFile.delete();
						}
					}
					what = RESULT_OK_READED;
				} else {
					// get from network
					stations = API2.getStations();
					ObjectOutputStream os = new ObjectOutputStream(
							new FileOutputStream(stationsFile));
					os.writeObject(stations);
					os.flush();
					os.close();
					if (ownFile.exists()) {
						try {
							ObjectInputStream is = new ObjectInputStream(
									new FileInputStream(ownFile));
							stations.addAll((List<StationModel>) is
									.readObject());
							is.close();

						} catch (Exception e) {
							ownFile.delete();
						}
					}
					what = RESULT_OK_DOWNLOADED;
				}

			} catch (PatternSyntaxException e) {

			} catch (BadGatewayException | GatewayTimeoutException
					| ServerErrorException e) {
				what = RESULT_FAILED;
				mes = getString(R.string.error_server);
			} catch (IOException e) {
				what = RESULT_FAILED;
				mes = getString(R.string.error_io);
			} catch (JSONException e) {
				what = RESULT_FAILED;
				mes = getString(R.string.error_json);
			} catch (ClassNotFoundException e) {
				what = RESULT_FAILED;
				mes = getString(R.string.error_json);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (!isCancelled()) {
				if (what == RESULT_OK_READED || what == RESULT_OK_DOWNLOADED) {

					progress.setVisibility(View.GONE);
					message.setVisibility(View.GONE);
					list.setVisibility(View.VISIBLE);

					// The adapter receives the result code, so it can tell a cached list from a
					// downloaded one.
					adapter = new RadioAdapter(getApplicationContext(), what,
							stations);
					list.setAdapter(adapter);

				}

				if (what == RESULT_FAILED) {

					progress.setVisibility(View.GONE);
					message.setVisibility(View.GONE);

					// we need to create the adapter
					if (!stations_org.isEmpty()) {
						try {
							File stationsFile = new File(getFilesDir(),
									SERIALIZE_TO_FILE);
							File ownFile = new File(getFilesDir(),
									SERIALIZE_TO_OWNFILE);
							ObjectOutputStream os = new ObjectOutputStream(
									new FileOutputStream(stationsFile));
							os.writeObject(stations_org);
							os.flush();
							os.close();
							if (ownFile.exists()) {
								try {
									ObjectInputStream is = new ObjectInputStream(
											new FileInputStream(ownFile));
									stations_org
											.addAll((List<StationModel>) is
													.readObject());
									is.close();

								} catch (Exception e) {
									ownFile.delete();
								}
							}

						} catch (Exception e) {
							// If restoring fails, the error message is shown, but the list is made
							// visible again below and gets an adapter anyway.
							progress.setVisibility(View.GONE);
							list.setVisibility(View.GONE);
							message.setVisibility(View.VISIBLE);
							message.setText(mes);
						}

					} else {
						progress.setVisibility(View.GONE);
						list.setVisibility(View.GONE);
						message.setVisibility(View.VISIBLE);
						message.setText(mes);
					}

					// Every failure ends with an adapter over stations_org, which is empty when
					// there was nothing to restore, and the toast says "server error" whatever the
					// cause was.
					list.setVisibility(View.VISIBLE);

					adapter = new RadioAdapter(getApplicationContext(), what,
							stations_org);
					list.setAdapter(adapter);
					Toast.makeText(RadioActivity.this,
							R.string.error_server,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	private void handleMessage(Intent msg) {
		Bundle data = msg.getExtras();
		// The row's child index is its adapter position minus the first visible position; for
		// example, tapped position 12 with row 10 at the top gives child 2. If the row has
		// scrolled away, getChildAt returns null and getView builds a detached view.
		int visiblePosition = list.getFirstVisiblePosition();
		View view = list.getChildAt(currentlistposition - visiblePosition);
		list.getAdapter().getView(currentlistposition, view, list);
		// A missing TIMER extra reads as 0.
		remaining_sleeptime = data.getInt("TIMER", 0);
	}

	private class SleepTimerDialog implements OnClickListener,
			DialogInterface.OnShowListener, DialogInterface.OnCancelListener {
		/**
		 * The seek bar runs from 0 to 180 minutes, and each step is one minute.
		 */
		int MAX_SLEEP_TIMER_MINUTES = 3 * 60;
		private SeekBar seekbar;
		private TextView sleepTimerText;

		AlertDialog dialog;

		public SleepTimerDialog(Context context) {

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.menu_sleep);
			View view = LayoutInflater.from(context).inflate(
					R.layout.alert_dialog_sleep_timer, null);
			// set hours & mins text views
			builder.setCancelable(true);

			// This local seekbar, not the field of the same name, is the one the positive button
			// reads its value from.
			SeekBar seekbar = (SeekBar) view.findViewById(R.id.seekbar);
			sleepTimerText = (TextView) view.findViewById(R.id.sleep_timer_text);

			seekbar.setMax(MAX_SLEEP_TIMER_MINUTES);
			// A running timer's current value is preselected; otherwise the bar starts at 30
			// minutes.
			if (VitamioRadioService.mSleepTimerMode != VitamioRadioService.SLEEP_TIMER_OFF) {
				sleepTimerText.setText(makeTimeString(VitamioRadioService.mSleepTimerMode));
				seekbar.setProgress(VitamioRadioService.mSleepTimerMode);
			} else {
				sleepTimerText.setText(makeTimeString(30));
				seekbar.setProgress(30);
			}
			
			seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					sleepTimerText.setText(makeTimeString(progress));					
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}

			});

			builder.setView(view);
			builder.setOnCancelListener(this);
			builder.setPositiveButton(R.string.sleeptimer_enable,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Sends the selected minutes to the service as the SleepTimer extra of
							// a SetTimer intent; 0 is labelled as the disable option.
							Intent in = new Intent();
							in.setClass(getApplicationContext(),
									VitamioRadioService.class);
							in.setAction("SetTimer");
							in.putExtra("SleepTimer", seekbar.getProgress());
							startService(in);
						}
					});
			dialog = builder.create();
			dialog.setOnShowListener(this);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}

		public void show() {
			dialog.show();
		}

		/**
		 * Examples: 0 gives the disable label, 1 gives "minute", 60 gives "hour", 120 gives the
		 * hours string with "2", and 90 gives the minutes string with "90".
		 */
		private String makeTimeString(int pos) {
			String minuteText;		
			if (pos == 0) {
				minuteText = getResources().getString(
						R.string.disable_sleeptimer_label);
			} else if (pos == 1) {
				minuteText = getResources().getString(R.string.minute);
			} else if ((pos % 60) == 0 && pos > 60) {
				minuteText = getResources().getString(R.string.hours,
						String.valueOf(pos / 60));
			} else if ((pos % 60) == 0) {
				minuteText = getResources().getString(R.string.hour);
			} else {
				minuteText = getResources().getString(R.string.minutes,
						String.valueOf(pos));
			}
			return minuteText;
		}

		public void onShow(DialogInterface dialogInterface) {

		}

		public void onCancel(DialogInterface dialog) {
		}

		public void onClick(View v) {
		}

	}
	

	private class AddStationDialog implements OnClickListener,
			DialogInterface.OnShowListener {

		AutoCompleteTextView name;
		EditText bitrate;
		EditText url;
		AlertDialog dialog;

		public AddStationDialog(Context context) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.menu_add);
			View view = LayoutInflater.from(context).inflate(
					R.layout.dialog_add, null);
			
			name = (AutoCompleteTextView) view.findViewById(R.id.input_name);
			List<String> names = new ArrayList<String>();
			for (StationModel station : getOwnStations()) {
				names.add(station.getStationName());
			}			
			name.setAdapter(new ArrayAdapter<String>(context,
					R.layout.item_dropdown,names));			
			
			bitrate = (EditText) view.findViewById(R.id.input_bitrate);
			url = (EditText) view.findViewById(R.id.input_url);
			builder.setView(view);
			// The positive button gets no listener here; onShow attaches one instead, so invalid
			// input leaves the dialog open rather than letting AlertDialog dismiss it.
			builder.setPositiveButton(R.string.addstation_add, null);
			builder.setNegativeButton(R.string.addstation_cancel, null);

			dialog = builder.create();
			dialog.setOnShowListener(this);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}

		public void show() {
			dialog.show();
		}

		@Override
		public void onShow(DialogInterface d) {

			// If getButton returns nothing, the button is read through reflection on AlertDialog's
			// private fields, and as a last step it is looked up by android.R.id.button1.
			Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			if (positive == null) {
				try {
					Field f = AlertDialog.class
							.getDeclaredField("mAlert");
					f.setAccessible(true);
					Object mAlert = f.get(dialog);

					f = mAlert.getClass().getDeclaredField(
							"mButtonPositive");
					f.setAccessible(true);
					positive = (Button) f.get(mAlert);
				} catch (Exception e) {
				}
			}

			if (positive == null) {
				positive = (Button) dialog.findViewById(android.R.id.button1);
			}
			positive.setOnClickListener(this);
		}

		@Override
		public void onClick(View arg0) {

			// Fields are checked in order (name, bitrate, URL), and only the first problem is
			// reported.
			if (name.length() == 0) {
				Toast.makeText(RadioActivity.this,
						R.string.addstation_wrongname, Toast.LENGTH_SHORT)
						.show();
			} else if (bitrate.length() == 0) {
				Toast.makeText(RadioActivity.this,
						R.string.addstation_wrongbitrate, Toast.LENGTH_SHORT)
						.show();
			} else if (!Utils.isCorrectUrl(url.getText().toString())) {
				Toast.makeText(RadioActivity.this,
						R.string.addstation_wrongurl, Toast.LENGTH_SHORT)
						.show();
			}

			else {
				// The dialog is dismissed only after addOwnStation has updated the lists and
				// started the save.
				addOwnStation(name.getText().toString(), url.getText()
						.toString(), bitrate.getText().toString(), "Vitamio");
				dialog.dismiss();
			}
		}

	}

	public class DetermineActionTask extends AsyncTask<Void, Void, Void> {
		private Context mContext;
		private UriBean mUri;
		/**
		 * Filled by the playlist parser; suri starts as the station URL and becomes the first
		 * playlist entry when one is found.
		 */
		private Playlist playlist=new Playlist();
		private StationModel mChild;
		private long[] mList;
		private String suri;

		public DetermineActionTask(Context context, UriBean uri, StationModel child) {
			this.mContext = context;
			mUri = uri;
			mChild = child;
			suri = child.getStreamingUrl();
		}

		protected Void doInBackground(Void... arg0) {

			processUri();
			return null;
		}

		private void processUri() {

			// Connects with a new transport and classifies the response: no content type is
			// undetermined, HTML is browse, anything else is play.
			AbsTransport transport = TransportFactory.getTransport(getUri()
					.getProtocol());
			transport.setUri(getUri());
			AutoDetectParser parser = new AutoDetectParser();

			try {
				transport.connect();
				if (transport.getContentType() == null) {
					mAction = URL_ACTION_UNDETERMINED;
				} else {
					if (transport.getContentType().contains("text/html")) {
						mAction = URL_ACTION_BROWSE;
					} else {						
							mAction = URL_ACTION_PLAY;
							// The body is parsed as a playlist only when isPlaylist accepts the
							// URL, so plain streams are not read.
							if (isPlaylist(suri)){
								//only check if it is really a playlist if we have to
								parser.parse(
										mChild.getStreamingUrl(),
										transport.getContentType(),
										transport.getConnection(), playlist);

								if (playlist.getPlaylistEntries().size() > 0) {
									// Only the first playlist entry is used, through its "uri"
									// key.
									suri = playlist.getPlaylistEntries().get(0).get("uri");

								}
							
						}
					}
				}
				} catch (ProtocolException ex) {
					// Shoutcast servers answer with an "ICY 200 OK" status line, which HTTP
					// clients reject with a ProtocolException; that exact message is taken to mean
					// a playable stream.
					if (ex.getMessage().equals(
							"Unexpected status line: ICY 200 OK"))
					
						mAction = URL_ACTION_PLAY;
					else
						mAction = URL_ACTION_UNDETERMINED;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					mAction = URL_ACTION_UNDETERMINED;
				} catch (Exception e) {
					e.printStackTrace();
					mAction = URL_ACTION_UNDETERMINED;
				} finally {
					// The transport is closed on every path, including after the exceptions above.
					transport.close();
				}

			Log.d("Radio", mAction);
		}

		protected void onPostExecute(Void result) {
			// The extension is whatever follows the last dot, so a URL without a dot yields the
			// whole string; only ASX URLs are refused here, and any action other than play ends
			// with the error toast.
			String extension = suri.substring(suri.lastIndexOf(".") + 1);
			if (mAction == URL_ACTION_PLAY && !extension.equalsIgnoreCase("asx")) {			
					Intent in = new Intent();
					in.setClass(getApplicationContext(),
							VitamioRadioService.class);
					in.setAction("StartService");
					in.putExtra("ExtraURL", suri);
					// ExtraURLisFinal is false, as in the other play tasks.
					in.putExtra("ExtraURLisFinal", false);
					in.putExtra("StreamingURL", mChild.getStreamingUrl());
					in.putExtra("Bitrate", mChild.getBitrate());
					in.putExtra("ExtraNotification", mChild.getStationName());
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					mTracker.send(new HitBuilders.EventBuilder()
					.setCategory("Click")
					.setAction("Play")
					.setLabel(mChild.getStationName())
					.setValue(0)
					.build());

					// nextInt(101) gives 0 to 100. An ad is considered only when that number is at
					// most randomplay and hitcount is a multiple of modx; for example, with modx 3
					// only plays 0, 3 and 6 qualify.
					Random randomGenerator = new Random();
					int randomNumber = randomGenerator.nextInt(100 + 1);
					Log.d("Radio", "Random: "
							+ Integer.toString(randomNumber));
					if (randomNumber <= Integer.parseInt(getString(R.string.randomplay))
							&& hitcount
									% Integer
											.parseInt(getString(R.string.modx)) == 0) {
						if (interstitialAd != null && interstitialAd.isLoaded()) {
							interstitialAd.show();
						}
						// A new ad is requested after each qualifying play, shown or not, so one
						// can be ready for the next.
						AdRequest adiRequest = new AdRequest.Builder().build();
						interstitialAd.loadAd(adiRequest);							
					}
					RadioActivity.this.startService(in);
					// hitcount grows after the check, so the first play (count 0) always passes
					// the modulus test.
					hitcount++;
				}
			else {
				Toast.makeText(getApplicationContext(),getString(R.string.error_playradio),Toast.LENGTH_LONG).show();
			}

		}

		public UriBean getUri() {
			return mUri;
		}
		private boolean isPlaylist(String urls) {
			boolean checkPlaylist = false;
			URI uriB=null;
			try {
				uriB = new URI(urls);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			if (uriB.getScheme().equalsIgnoreCase("http")||uriB.getScheme().equalsIgnoreCase("https")) {
				checkPlaylist = true;
				if (urls.contains(".")) {
					String extension = urls.substring(urls.lastIndexOf(".") + 1);
					if (extension.equalsIgnoreCase("asx")||extension.equalsIgnoreCase("pls")||extension.equalsIgnoreCase("m3u")||extension.equalsIgnoreCase("xspf")) {
						checkPlaylist = true;
					}else checkPlaylist = false;
				}
			}

			return checkPlaylist;

		}
	}

	public class JParseUrl extends AsyncTask<String, Void, String> {
		private Context mContext;
		private StationModel jChild;

		public JParseUrl(Context context, StationModel child) {
			this.mContext = context;
			jChild = child;
		}

		@Override
		protected String doInBackground(String... strings) {
			String streaming = "";
			try {
				// Scans the attribute values of every script data node for text containing
				// "index.m3u8"; a later match overwrites an earlier one.
				Document doc = Jsoup.connect(strings[0]).get();
				Elements scriptElements = doc.getElementsByTag("script");
				for (Element element : scriptElements) {
					for (DataNode node : element.dataNodes()) {
						for (Attribute attr : node.attributes()) {
							String evalstr = attr.getValue();
							if (evalstr.contains("index.m3u8")) {
								int x = evalstr.indexOf("http:");
								if (x >= 0) {
									String urlx = evalstr.substring(x);
									streaming = urlx.substring(0,
											urlx.indexOf("';"));
									streaming = streaming.replace("\\/", "/");
								}
							}
						}
					}
				}
				return streaming;
			} catch (Throwable t) {
				t.printStackTrace();
			}

			return streaming;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String streaming) {
			super.onPostExecute(streaming);
			// The service is started with whatever string was found, which is empty when nothing
			// matched.
			Intent in = new Intent();
			in.setClass(getApplicationContext(), VitamioRadioService.class);
			in.setAction("StartService");
			in.putExtra("ExtraURL", streaming);
			in.putExtra("ExtraURLisFinal", false);
			in.putExtra("ExtraNotification", jChild.getStationName());
			in.putExtra("StreamingURL", jChild.getStreamingUrl());
			in.putExtra("Bitrate", jChild.getBitrate());
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			mTracker.send(new HitBuilders.EventBuilder()
			.setCategory("Click")
			.setAction("Play")
			.setLabel(jChild.getStationName())
			.setValue(0)
			.build());

			Random randomGenerator = new Random();
			int randomNumber = randomGenerator.nextInt(100 + 1);
			Log.d("Radio", "Random: " + Integer.toString(randomNumber));
			if (randomNumber <= Integer.parseInt(getString(R.string.randomplay))
					&& hitcount
							% Integer.parseInt(getString(R.string.modx)) == 0) {
				if (interstitialAd != null && interstitialAd.isLoaded()) {
					interstitialAd.show();
				}
				AdRequest adiRequest = new AdRequest.Builder().build();
				interstitialAd.loadAd(adiRequest);
			}
			startService(in);
			hitcount++;
		}

	}

	public class JParseASX extends AsyncTask<String, Void, String> {
		private Context mContext;
		private StationModel jChild;
		XmlPullParser xmlpullparser;

		public JParseASX(Context context, StationModel child) {
			this.mContext = context;
			jChild = child;
		}

		@Override
		protected String doInBackground(String... strings) {
			String streaming = "";
			String linkHref="";
			String linkEntryHref="";
			try {
	            // The ASX file is fetched while ignoring its content type and parsed as HTML; the
	            // upper-case lookups run second, so their HREF values replace the lower-case
	            // results when present.
	            Document doc = Jsoup.connect(strings[0]).ignoreContentType(true).get();       
	            Element link = doc.select("ref").first(); 
	            if (link!=null)linkHref = link.attr("href");
	            link = doc.select("REF").first(); 
	            if (link!=null)linkHref = link.attr("HREF");
	            link = doc.select("entryref").first(); 
	            if (link!=null)linkEntryHref = link.attr("href");
	            link = doc.select("ENTRYREF").first(); 
	            if (link!=null)linkEntryHref = link.attr("HREF");
	            
	            // A REF link wins. Otherwise an ENTRYREF pointing to another .asx file is fetched
	            // and its REF is used, which follows only one level of nesting.
	            if (linkHref!=""){
	            	streaming = linkHref;
	            }else if (linkEntryHref!=""&&(linkEntryHref.contains(".ASX")||linkEntryHref.contains(".asx"))) {
				doc = Jsoup.connect(linkEntryHref).ignoreContentType(true).get();
				link = doc.select("ref").first();
				if (link!=null)linkHref = link.attr("href");
	            link = doc.select("REF").first(); 
	            if (link!=null)linkHref = link.attr("HREF");
				if (linkHref!=""){
					streaming = linkHref;
				}
				}
	                        
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
			return streaming;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String streaming) {
			super.onPostExecute(streaming);
			// Starts playback just like JParseUrl, including the ad gate and the hitcount
			// increment.
			Intent in = new Intent();
			in.setClass(getApplicationContext(), VitamioRadioService.class);
			in.setAction("StartService");
			in.putExtra("ExtraURL", streaming);
			in.putExtra("ExtraURLisFinal", false);
			in.putExtra("ExtraNotification", jChild.getStationName());
			in.putExtra("StreamingURL", jChild.getStreamingUrl());
			in.putExtra("Bitrate", jChild.getBitrate());
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			mTracker.send(new HitBuilders.EventBuilder()
			.setCategory("Click")
			.setAction("Play")
			.setLabel(jChild.getStationName())
			.setValue(0)
			.build());

			Random randomGenerator = new Random();
			int randomNumber = randomGenerator.nextInt(100 + 1);
			Log.d("Radio", "Random: " + Integer.toString(randomNumber));
			if (randomNumber <= Integer.parseInt(getString(R.string.randomplay))
					&& hitcount
							% Integer.parseInt(getString(R.string.modx)) == 0) {
				if (interstitialAd != null && interstitialAd.isLoaded()) {
					interstitialAd.show();
				}
				AdRequest adiRequest = new AdRequest.Builder().build();
				interstitialAd.loadAd(adiRequest);
			}
			startService(in);
			hitcount++;
		}

	
}

	private class EditStationDialog implements OnClickListener,
			DialogInterface.OnShowListener {

		AutoCompleteTextView name;
		EditText bitrate;
		EditText url;
		/**
		 * The original station object is kept so editOwnStation can find it and replace it in both
		 * adapter lists.
		 */
		StationModel oldStation;
		String editStationID;
		AlertDialog dialog;

		public EditStationDialog(Context context, StationModel estation) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.menu_add);
			View view = LayoutInflater.from(context).inflate(
					R.layout.dialog_add, null);

			name = (AutoCompleteTextView) view.findViewById(R.id.input_name);
			bitrate = (EditText) view.findViewById(R.id.input_bitrate);
			url = (EditText) view.findViewById(R.id.input_url);
			oldStation = estation;
			editStationID = estation.getID();
			// The dialog is pre-filled with the station's current bitrate, URL and name.
			bitrate.setText(estation.getBitrate());
			url.setText(estation.getStreamingUrl());
			name.setText(estation.getStationName());
			
			List<String> names = new ArrayList<String>();
			for (StationModel station : getOwnStations()) {
				names.add(station.getStationName());
			}			
			name.setAdapter(new ArrayAdapter<String>(context,
					R.layout.item_dropdown,names));				
			
			builder.setView(view);
			builder.setPositiveButton(R.string.editstation_save, null);
			builder.setNegativeButton(R.string.addstation_cancel, null);

			dialog = builder.create();
			dialog.setOnShowListener(this);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}

		public void show() {
			dialog.show();
		}

		@Override
		public void onShow(DialogInterface d) {

			// Uses the same fallback chain as AddStationDialog to find the positive button and
			// keep the dialog open when input is invalid.
			Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			if (positive == null) {
				try {
					Field f = AlertDialog.class
							.getDeclaredField("mAlert");
					f.setAccessible(true);
					Object mAlert = f.get(dialog);

					f = mAlert.getClass().getDeclaredField(
							"mButtonPositive");
					f.setAccessible(true);
					positive = (Button) f.get(mAlert);
				} catch (Exception e) {
				}
			}

			if (positive == null) {
				positive = (Button) dialog.findViewById(android.R.id.button1);
			}
			positive.setOnClickListener(this);
		}

		@Override
		public void onClick(View arg0) {

			if (name.length() == 0) {
				Toast.makeText(RadioActivity.this,
						R.string.addstation_wrongname, Toast.LENGTH_SHORT)
						.show();
			} else if (bitrate.length() == 0) {
				Toast.makeText(RadioActivity.this,
						R.string.addstation_wrongbitrate, Toast.LENGTH_SHORT)
						.show();
			} else if (!Utils.isCorrectUrl(url.getText().toString())) {
				Toast.makeText(RadioActivity.this,
						R.string.addstation_wrongurl, Toast.LENGTH_SHORT)
						.show();
			}

			else {
				// The edit keeps the old station's ID and replaces it in memory and in the
				// own-stations file.
				editOwnStation(oldStation, name.getText().toString(), url
						.getText().toString(), bitrate.getText().toString(),
						"Vitamio");
				dialog.dismiss();
			}

		}

	}

	private class JsonCheckLoader extends AsyncTask<Integer, Void, Void> {

		/**
		 * stations is the newly downloaded status list (null if the download failed); stations_org
		 * is the previous one, read from json.object.
		 */
		private List<StationModel> stations;
		private List<StationModel> stations_org;

		@Override
		protected void onPreExecute() {
			stations_org = Arrays.asList(new StationModel[] {});

		}

		@Override
		protected Void doInBackground(Integer... params) {

			try {

				File stationsFile = new File(getFilesDir(), SERIALIZE_TO_JSON);
				// The previous record is read and its file deleted before downloading, and the new
				// record is then written in its place.
				if (stationsFile.exists()) {
					// get existing file

					ObjectInputStream is = new ObjectInputStream(
							new FileInputStream(stationsFile));
					stations_org = (List<StationModel>) is.readObject();
					is.close();
					// delete file
					stationsFile.delete();
				}
				stations = API2.getJsonStatus();

				ObjectOutputStream os = new ObjectOutputStream(
						new FileOutputStream(stationsFile));
				os.writeObject(stations);
				os.flush();
				os.close();

			} catch (PatternSyntaxException | BadGatewayException
					| GatewayTimeoutException | ServerErrorException
					| IOException e) {

			} catch (JSONException e) {

			} catch (ClassNotFoundException e) {

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// Flags change only when both a previous and a new record exist, so the very first run
			// sets neither flag.
			if (!stations_org.isEmpty() && stations != null && !stations.isEmpty()) {
				// In the first entry, the bitrate field holds the station-list version and the
				// type field holds the latest app version code.
				int previous_jsonversion = Integer.parseInt(stations_org
						.get(0).getBitrate());
				int current_jsonversion = Integer.parseInt(stations.get(0)
						.getBitrate());

				int previous_appversion = Utils.getAppVersion(getApplicationContext());
				int current_appversion = Integer
						.parseInt(stations.get(0).getType());
				// A newer list takes precedence: for example, previous "5" and new "6" set
				// updateradio and leave newappversion untouched. With equal list versions, a type
				// of "42" against installed version 41 sets newappversion. Otherwise both flags
				// are cleared.
				if (current_jsonversion > previous_jsonversion) {
					Log.d("Radio", "New station list found!");
					Editor editor = mPrefs.edit();
					editor.putBoolean(getString(R.string.updateradio), true);
					editor.commit();
				}
				else if (current_appversion > previous_appversion) {
					Editor editor = mPrefs.edit();
					editor.putBoolean(getString(R.string.newappversion), true);
					editor.commit();
				}
				else {
					Editor editor = mPrefs.edit();
					editor.putBoolean(getString(R.string.newappversion), false);
					editor.putBoolean(getString(R.string.updateradio), false);
					editor.commit();
					Log.d("Radio", "Station list is up-to-date!");
				}
			}

		}
	}

}
