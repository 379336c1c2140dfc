/*
 * Shows a radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks which tracks are cached, downloading or
 * playing. The playlist comes from one of two places: Radio193846_PlaylistManager loads a saved
 * JSON file or expands one from string-array resources, or onCreate builds it directly from those
 * arrays. onStart binds both services and registers broadcast receivers, and onStop saves the
 * playlist, cancels the cache sync, unbinds and unregisters. Service broadcasts and
 * playlist-manager broadcasts update the title, time, seek bar, buttons and list rows. The
 * activity also offers per-track context actions: track info dialogs, sharing, cache downloads,
 * and setting a track as a ringtone through a two-step permission flow.
 */
package pedicure.galeria;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity passes itself as the click, selection and context-menu listener for
 * PlaylistAdapter, so row taps arrive in onTrackSelected and row menus in onCreateTrackContextMenu
 * and onContextItemSelected.
 */
public class Radio193846 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.PlaylistAdapterListener, PlaylistAdapter.PlaylistContextMenuListener {

	private static boolean sFirstRun = true;

	/**
	 * Lowercases "Radio" and appends a suffix, so the result is always "radio_event".
	 */
	private static String buildEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Stays -1 until onCreate reads the display's rotation.
	 */
	private int lastRotationIndex = -1;

	/**
	 * Each run flips currentTimeView between visible and invisible. startBlinking schedules it on
	 * the Blinker's handler when playback is paused, and stopBlinking removes it and forces the
	 * view visible again.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// The view can still be null if no time text has been set yet, and then the run does
			// nothing and blinkOn is not flipped.
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Polls the service once per second while it plays, pushing the position into the seek bar and
	 * the time label. It reposts itself only while isPlaying() is true, so the loop ends on its
	 * own after a pause or stop and is restarted by updatePlayerUi.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none, and the label then shows "0:00"
					// instead of a formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					// The repost goes through the seek bar when it exists, and otherwise through
					// currentTimeView below.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Looks the view up lazily, so this can be called before or after the layout is ready. When
	 * the layout has no time_current view the text is simply dropped.
	 */
	private void setTimeText(String text) {
		if (null == currentTimeView) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private SeekBar seekBar;

	private TextView currentTimeView;

	/**
	 * statusText is stored even when the layout has no title view. onSaveInstanceState persists
	 * it, and the Stopped and now-playing handlers compare it against the no_track placeholder.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (null == titleView) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private TextView titleView;

	/**
	 * The last text passed to setTrackTitle. It is restored in onCreate and redisplayed from
	 * there.
	 */
	private String statusText;

	/**
	 * -1 until onCreate resolves it through ActivityLayoutHelper. The share actions use it to get
	 * the station name.
	 */
	int appIconRes = -1;

	protected LinearLayoutManager layoutManager;

	private Playlist playlist;

	/**
	 * Replaced by applyThemeColors, which runs at the end of onCreate and again whenever the
	 * toolbar swatch is ready.
	 */
	private int themeColor = -536870913;

	private int toolbarAccentColor = -536870913;

	private int toolbarColor;

	protected RecyclerView recyclerView;

	private MenuItem refreshMenuItem;

	/**
	 * Records that refresh progress was requested before the options menu existed.
	 * onCreateOptionsMenu then calls showRefreshAction once refreshMenuItem is known. It is also
	 * kept across recreation.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true whenever a saved
	 * playlist exists.
	 */
	private boolean needRefreshAction;

	/**
	 * Result of Playlist.isSaved. It controls whether onStop saves the playlist and whether
	 * onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;

	/**
	 * True only when the activity was created without saved state. It is cleared once the initial
	 * auto-play check has run; see the comment in audioConnection.
	 */
	private boolean needsInitialRefresh;

	/**
	 * Set by onServiceConnected, and cleared by onServiceDisconnected and onStop.
	 */
	private boolean serviceBound = false;

	/**
	 * Blocks a second bindService in onStart while a bind is still pending. Only onStop clears it,
	 * and only when the service was bound.
	 */
	private boolean serviceStarting = false;

	/**
	 * Takes the boolean returned by bindService in onStart, so a failed bind leaves it false and
	 * the next onStart tries again.
	 */
	private boolean cacheBound;

	/**
	 * As initialised, the ringtone, notification and alarm flags are false and never reassigned,
	 * so of these four only the share entry is added to the track context menu.
	 */
	private boolean ringtoneAllowed = false;

	private boolean notificationSoundAllowed = false;

	private boolean alarmSoundAllowed = false;

	private boolean shareAllowed = true;

	private boolean shareMenuVisible = true;

	/**
	 * A single Toast is reused, so a new message replaces the visible one instead of queueing
	 * behind it.
	 */
	private Toast toast = null;

	private boolean blinkOn = false;

	/**
	 * These request codes serve as the permission request codes, as the values of
	 * pendingPermissionRequest, and as the switch cases that pick the RingtoneManager type.
	 */
	private static final int REQUEST_STORAGE_FOR_RINGTONE = 1;

	private static final int REQUEST_STORAGE_FOR_NOTIFICATION_SOUND = 2;

	private static final int REQUEST_STORAGE_FOR_ALARM_SOUND = 3;

	/**
	 * -1 means no permission flow is in progress. Together with pendingPermissionTrack it carries
	 * the request across the settings screen and the permission dialog.
	 */
	private int pendingPermissionRequest = -1;

	private int pendingPermissionTrack = -1;

	/**
	 * Request code for the system write-settings screen. onActivityResult checks for it.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private AudioService audioService;

	private AudioCacheService audioCacheService;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private StreamType streamType = StreamType.STREAM;

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCache pendingTask;

	/**
	 * Created while the activity is constructed, so it posts to the main thread. Task callbacks
	 * use it to show and remove dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * The track whose info is being fetched. It is saved as a parcelable, so a recreated activity
	 * still knows it was fetching info.
	 */
	AudioItem pendingTrackItem;

	/**
	 * Compared by isNewBadHtml, and saved and restored under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Static, so every instance of this activity shares one helper.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	private static final int DIALOG_TRACK_INFO = 2;

	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * True while the track info dialog is meant to be visible. The dialog's OK button and cancel
	 * both clear it, and onCreate uses it to pick the playlist reload age.
	 */
	boolean showingTrackInfo;

	private View trackInfoView;

	/**
	 * Holds at most one sync task. startCacheSync only starts a new one while this is null.
	 */
	private CacheSyncTask cacheSyncTask;

	TrackInfoTask trackInfoTask;

	/**
	 * Scroll offset of the track info text. It is captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;

	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Drops every broadcast unless isPlaylistPlaying() holds, that is, unless the service's
	 * playlist matches this activity's. Playback started from another playlist therefore never
	 * changes this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlaylistPlaying()) {
				if ("pedicure.galeria.broadcast.STATE_CHANGED".equals(action)) {
					String extra = intent.getStringExtra("pedicure.galeria.extra.STATE");
					int playerType = intent.getIntExtra("pedicure.galeria.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlayerState constant, because Enum.valueOf
					// throws on an unknown or null name.
					AudioService.PlayerState state = AudioService.PlayerState.valueOf(extra);

					switch (state) {

						// When a track starts preparing, the pause button shows, blinking stops,
						// and the progress display resets to zero until position updates arrive.
						case Preparing:
							if (null != audioService) {
								setTrackTitle(audioService.getNowPlayingTitle());
							}
							setPlaybackControls(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;

						case Stopped:
							resetProgress();
							setPlaybackControls(false);
							stopBlinking();
							// Only a real title is cleared. If the label already shows the
							// no_track placeholder it keeps it.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;

						case Playing:
							updatePlayerUi();
							setPlaybackControls(true);
							stopBlinking();
							break;

						// While paused, the time label blinks instead of advancing.
						case Paused:
							setPlaybackControls(false);
							startBlinking();
							break;

						default:
							break;
					}
					// Every state change redraws the list so the row indicators follow the player.
					// recyclerView must already be set, which onCreate guarantees.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("pedicure.galeria.broadcast.POSITION_CHANGED".equals(action)) {
					// The position defaults to 0 when the extra is absent.
					if (seekBar != null) {
						int position = intent.getIntExtra("pedicure.galeria.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						int position = intent.getIntExtra("pedicure.galeria.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
				} else if ("pedicure.galeria.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String trackTitle = intent.getStringExtra("pedicure.galeria.extra.NOW_PLAYING_TEXT");
					// A null or empty title shows the no_track placeholder. When the service has
					// stopped, any other title becomes an empty label, unless the placeholder is
					// already showing.
					if (null == trackTitle || trackTitle.length() == 0) {
						trackTitle = getString(R.string.no_track);
					} else if (audioService != null
							&& audioService.getState() == AudioService.PlayerState.Stopped) {
						String noTrack = getString(R.string.no_track);
						if (statusText != null && !statusText.equals(noTrack)) {
							trackTitle = "";
						}
					}
					setTrackTitle(trackTitle);
				} else if ("pedicure.galeria.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("pedicure.galeria.broadcast.ERROR".equals(action)) {
					// A null error message leaves the current title unchanged.
					String errorMessage = intent.getStringExtra("pedicure.galeria.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A loaded cache replaces the service's map, so its entries are brought in line again.
			if (cacheSyncTask != null) {
				// The running task is cancelled and forgotten, so that startCacheSync, which only
				// starts a task while the field is null, can run a new pass against the freshly
				// loaded cache map.
				cacheSyncTask.cancel(true);
				cacheSyncTask = null;
			}
			startCacheSync();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("pedicure.galeria.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("pedicure.galeria.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Connects playback to this screen. If the service already holds a non-empty playlist that
	 * matches ours, the activity adopts the service's object so both share index and state. If the
	 * service's playlist is empty, ours is handed over. A non-matching playlist is left alone.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder must be an AudioServiceBinder. Its serviceReference supplies the service
			// instance.
			audioService = (AudioService) ((AudioServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updatePlayerUi();
			// Restores the blinking time label when the activity reconnects to a service that is
			// paused on this playlist.
			if (audioService != null && isPlaylistPlaying()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() != 0) {
					// The adapter is pointed at the adopted object too, so rows show the service's
					// current track and state.
					if (playlist.matches(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				} else {
					// With autostart off, handing over the playlist does not begin playback by
					// itself.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				// needsInitialRefresh is consumed either here or in refreshPlaylistView, whichever
				// first sees both a playlist and a connected service. Either way it is cleared, so
				// track 0 is auto-started at most once per fresh creation, and only as
				// refreshPlaylistView allows: the service is idle, or paused on another playlist.
				if (needsInitialRefresh) {
					if (audioService.isIdle()
							|| (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
						playTrack(0);
					}
					needsInitialRefresh = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared here. The audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connection this picks the cache file for this screen, "Radio193846_cache.dat", and then
	 * starts a cache sync against the service's current entries.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((AudioServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			AudioCacheService service = audioCacheService;
			String filename = "Radio193846_cache.dat";
			if (filename.length() > 0) {
				// When nothing is loaded yet, the file is loaded straight away. The service's
				// LOADED broadcast later triggers a second sync through AudioCacheServiceReceiver.
				if (service.loadedFileName == null || service.loadedFileName.length() == 0) {
					service.startLoading(filename);
				} else if (!filename.equals(service.loadedFileName)) {
					// another cache file is loaded: save it first, then load this one
					service.pendingLoadName = filename;
					service.startSaving(service.loadedFileName);
				} else {
					// The right file is already loaded, so any queued load is cleared.
					service.pendingLoadName = "";
				}
			}
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// Dropping the task ties its lifetime to this binding.
			pendingTask = null;
		}
	};

	/**
	 * Needs both a playlist and a connected cache service, and is a no-op while a previous sync is
	 * running. refreshPlaylistView and both cache callbacks call it, so whichever comes last
	 * starts the sync.
	 */
	private void startCacheSync() {
		if (cacheSyncTask == null && playlist != null && audioCacheService != null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	// Brings the cache entries of the playlist in line with the files on storage and the player state.
	final class CacheSyncTask extends AsyncTask {

		/**
		 * A strong reference to the activity, set before execute. The background pass reads its
		 * playlist and services through it.
		 */
		Radio193846 activity;

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Returns Boolean.TRUE when any cache entry changed, so onPostExecute knows whether to
		 * redraw. Storage counts as available when mounted or mounted read-only. Each playlist
		 * entry is keyed by its uri and checked against the file on disk and against the player.
		 * The loop stops early when the task is cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean result = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				String state = Environment.getExternalStorageState();
				boolean externalStorageAvailable = false;
				if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
					externalStorageAvailable = true;
				}
				boolean downloadsAllowed = NetworkState.canDownload();

				// With the audio service bound, the pass also fixes play status and starts queued
				// downloads. Without it, only the availability flags are checked.
				if (activity.audioService != null) {
					// Play status is only credited to this playlist's tracks when the service is
					// playing this same playlist.
					boolean activityPlaylistPlaying
							= activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentTrack;
					if (activityPlaylistPlaying) {
						currentTrack = activity.audioService.getCurrentTrack();
					} else {
						currentTrack = AudioItem.empty();
					}
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String cacheFileName = track.uri;
							boolean sameTrack;
							if (currentTrack != null
									&& track.uri != null
									&& currentTrack.uri != null) {
								// Uris are compared after AudioItem.normalize and ignoring case,
								// so two spellings that normalize to equal text count as the same
								// track.
								String s1 = AudioItem.normalize(track.uri);
								String s2 = AudioItem.normalize(currentTrack.uri);
								sameTrack = s1.equalsIgnoreCase(s2);
							} else {
								sameTrack = false;
							}
							if (activity.audioCacheService.hasItem(cacheFileName)) {
								CacheItem item = activity.audioCacheService.getItem(cacheFileName);
								// A cache entry keeps available=true only when storage is readable
								// and a file exists at the service's target path for that uri.
								// Otherwise the entry is marked unavailable.
								if (item.available
										&& !(externalStorageAvailable && activity.isCachedFileAvailable(cacheFileName))) {
									activity.audioCacheService.setAvailable(cacheFileName, false);
									result = true;
								}

								CacheItem.Status status = item.status;
								// Queued entries start downloading once NetworkState allows it,
								// but only for downloadable tracks that are not live streams. The
								// two false flags are the same ones menu group 12 passes.
								if (downloadsAllowed && status == CacheItem.Status.QUEUED) {
									if (track.isDownloadable() && !track.source.isLive()) {
										activity.audioCacheService.download(track.uri, false, false);
									}
								} else if (status == CacheItem.Status.PLAYING
										|| status == CacheItem.Status.STREAMING) {
									// An entry still marked PLAYING or STREAMING is reset to
									// STOPPED when its track is not the one the service is playing
									// from this playlist.
									if (!activityPlaylistPlaying || !sameTrack) {
										activity.audioCacheService.setStatus(cacheFileName, CacheItem.Status.STOPPED);
										result = true;
									}
								}
							}
							// This runs even for tracks with no cache entry yet. Example: the
							// service streams the current track, so its uri is set to STREAMING;
							// the same track played from a local file gets PLAYING, and when
							// paused it gets PAUSED.
							if (activityPlaylistPlaying && sameTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(cacheFileName, CacheItem.Status.STREAMING);
										result = true;
									} else {
										activity.audioCacheService.setStatus(cacheFileName, CacheItem.Status.PLAYING);
										result = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(cacheFileName, CacheItem.Status.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// The service-free branch only clears availability for entries whose file has
					// vanished or whose storage is unreadable.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String cacheFileName = track.uri;
							if (activity.audioCacheService.hasItem(cacheFileName)
									&& activity.audioCacheService.getItem(cacheFileName).available
									&& !(externalStorageAvailable && activity.isCachedFileAvailable(cacheFileName))) {
								activity.audioCacheService.setAvailable(cacheFileName, false);
								result = true;
							}
						}
					}
				}
			}
			return result;
		}

		@Override
		protected final void onPostExecute(Object o) {
			// The result is always the Boolean that doInBackground returned.
			Boolean result = (Boolean) o;
			// A cancelled task leaves the list alone. The list is redrawn only when an entry
			// changed and the view still exists.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the string-array resources. The
	 * template (asset path, source, modes, owner class) goes to the manager through a static
	 * setter before the intent is sent. The result comes back as a PLAYLIST_EXPANDED broadcast,
	 * and the refresh progress is shown until then.
	 */
	private void loadExpandedPlaylist() {
		Intent msgIntent = new Intent("pedicure.galeria.Radio193846.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio193846_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.fileName = "Radio193846/radio_playlist_683101_526938_193846";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.defaultMode = defaultPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClass = getClass().getName();
		// The template has to be set before startService, because the manager reads it from the
		// static field when it handles EXPAND.
		Radio193846_PlaylistManager.setPlaylist(builder.build());
		msgIntent.putExtra("pedicure.galeria.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio193846_track_files);
		msgIntent.putExtra("pedicure.galeria.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio193846_track_titles);
		msgIntent.putExtra("pedicure.galeria.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio193846_track_descriptions);
		msgIntent.putExtra("pedicure.galeria.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio193846_track_types);
		msgIntent.putExtra("pedicure.galeria.PlaylistManager.extra.FILENAME", "Radio193846_playlist.json");
		// The expanded playlist is written to the same JSON file that loadPlaylist reads, so later
		// launches take the load path.
		msgIntent.putExtra("pedicure.galeria.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(msgIntent);
		showRefreshAction();
	}

	/**
	 * Asks the manager to read the saved JSON, passing maxAgeMillisecs as the age limit. The
	 * manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
	 * PlaylistManagerReceiver fall back to loadExpandedPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent msgIntent = new Intent("pedicure.galeria.Radio193846.PlaylistManager.action.LOAD", null, this,
				Radio193846_PlaylistManager.class);
		msgIntent.putExtra("pedicure.galeria.PlaylistManager.extra.FILENAME", "Radio193846_playlist.json");
		msgIntent.putExtra("pedicure.galeria.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(msgIntent);
	}

	/**
	 * Builds the controls and list, restores saved UI state, and then picks one of three playlist
	 * paths. If the manager is already loading, no new request is made. If a saved playlist
	 * exists, it is loaded from file. Otherwise a playlist is built synchronously from the
	 * resource arrays and shown at once. Theme colors are applied last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Resources resources;
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio193846_activity_title);
		// The playback controls come from a ViewStub, so the same screen layout can host a
		// different control bar.
		ViewStub controlsStub = findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// With the inflated id set to View.NO_ID, the inflated layout keeps the id from its own
			// root.
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		// The button fields are declared further down. A null button is only looked up again,
		// never created.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (null != playButton) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = findViewById(R.id.stop);
		}
		if (null != stopButton) {
			stopButton.setOnClickListener(this);
		}
		// Previous, next, shuffle and repeat are optional in the control layout, and only those
		// present get listeners.
		for (int controlId : new int[]{R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
			View control = findViewById(controlId);
			if (control != null) {
				control.setOnClickListener(this);
			}
		}
		// The layout must contain R.id.recycler. Later code such as playTrack and the receivers
		// use recyclerView without a null check.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appIconRes == -1) {
			appIconRes = ActivityLayoutHelper.getIconRes(this);
		}
		boolean gettingTrackInfo;
		// These keys must match the ones written in onSaveInstanceState, including the literal
		// "LastBad7Html".
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			// Info counts as in progress when a pending track was saved or the info dialog was
			// showing. Either case forces a zero-age reload below.
			gettingTrackInfo = pendingTrackItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (null != statusText) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}
		// Only a fresh creation may auto-start track 0. A recreated activity keeps whatever the
		// service is doing.
		needsInitialRefresh = savedInstanceState == null;
		// While the manager is busy, starting another load would race with it, so the code only
		// updates the menu flags and waits for the broadcast.
		boolean expanding = Radio193846_PlaylistManager.isLoading(this);
		if (!expanding) {
			playlistExpandable = Playlist.isSaved(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				// One day. When the recreated screen was showing or fetching track info, 0 is
				// passed as the maximum age instead.
				long maxAgeMillisecs = !showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylist(maxAgeMillisecs);
			} else {
				// No saved playlist exists, so the playlist is built here from four parallel
				// resource arrays: uris, titles, descriptions and track types.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.fileName = "Radio193846/radio_playlist_683101_526938_193846";
				builder.state = Playlist.PlaylistExpander.ExpanderState.INITIAL;
				resources = getResources();
				String[] files
						= resources.getStringArray(R.array.Radio193846_track_files);
				String[] titles
						= resources.getStringArray(R.array.Radio193846_track_titles);
				String[] descriptions
						= resources.getStringArray(R.array.Radio193846_track_descriptions);

				String[] trackTypes
						= resources.getStringArray(R.array.Radio193846_track_types);

				builder.items = null;
				builder.state = Playlist.PlaylistExpander.ExpanderState.INITIAL;
				expand: {
					// All four arrays must have the same length. Example: 3 files and 2 titles
					// leave items null, yet the block still stamps the timestamp and the DONE
					// state.
					if (files != null
							&& titles != null
							&& descriptions != null
							&& trackTypes != null
							&& files.length == titles.length
							&& files.length == descriptions.length
							&& files.length == trackTypes.length) {
						builder.items = new ArrayList<AudioItem>(files.length);
						int mediaCount = files.length;
						for (int i = 0; i < mediaCount; i++) {
							// a cancelled expansion leaves the playlist without timestamp and DONE state
							if (builder.state == Playlist.PlaylistExpander.ExpanderState.CANCELLED) {
								break expand;
							}

							String uri = files[i];
							// Every entry of the track-types array must be a TrackType constant
							// name, or valueOf throws and onCreate fails.
							AudioItem.TrackType type
									= AudioItem.TrackType.valueOf(trackTypes[i]);
							AudioItem.Builder itemBuilder = new AudioItem.Builder();
							itemBuilder.uri = uri;
							itemBuilder.title = titles[i];
							itemBuilder.description = descriptions[i];
							itemBuilder.type = type;
							AudioItem item = itemBuilder.build();
							builder.items.add(item);
						}
					}

					builder.timestamp = System.currentTimeMillis();
					builder.state = Playlist.PlaylistExpander.ExpanderState.DONE;
				}
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.defaultMode = defaultPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClass = getClass().getName();
				// refreshPlaylistView installs the adapter, may auto-start track 0 if the service
				// is already bound, and starts the cache sync.
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// On a fresh start the refresh flags are computed here. A recreated activity keeps the
			// restored values.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isSaved(this);
				needRefreshAction = playlistExpandable;
			}
			// If the running job is an expansion, the refresh progress is shown so the user sees
			// it is still working.
			if (Radio193846_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Makes the hardware volume keys control music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
		// Records the rotation at creation in lastRotationIndex.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (null != display) {
			lastRotationIndex = display.getRotation();
		}
		// -1 tells applyThemeColors to resolve the color from the toolbar theme instead of using a
		// given value.
		applyThemeColors(-1);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Saves the first fully visible row (0 when no row is fully visible), the playlist's state
	 * name and its current index to this activity's preferences. refreshPlaylistView restores the
	 * scroll from "listIndex".
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause or a
					// refresh continues.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Yields SEQUENTIAL. This is the mode every built, loaded or expanded playlist starts in, and
	 * the one the shuffle toggle reads when there is no playlist.
	 */
	private Playlist.PlaylistMode defaultPlaylistMode() {
		Playlist.PlaylistMode mode = Playlist.PlaylistMode.SEQUENTIAL;
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.mode;
			} else if (audioService != null) {
				mode = audioService.getDefaultMode();
			} else {
				mode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Binds the current playlist to the list. The first call creates the adapter with the activity
	 * as all three listeners; later calls swap the playlist into the existing adapter. It then
	 * scrolls back to the row saved by savePosition and may auto-start playback.
	 */
	private void refreshPlaylistView() {
		if (null != recyclerView) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				int index = settings.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			// Auto-starts only on a fresh creation, and only when the service is idle, or paused
			// on a different playlist. A service playing something else is never interrupted.
			if (needsInitialRefresh && playlist != null && audioService != null) {
				boolean differentPlaylist = !playlist.matches(audioService.getPlaylist());
				if (audioService.isIdle()
						|| (audioService.isPaused() && differentPlaylist)) {
					playTrack(0);
				}
				needsInitialRefresh = false;
			}
			// A new or changed playlist needs its cache entries reconciled.
			startCacheSync();
		}
	}

	/**
	 * Moves the playlist's current index to index and, when the service is bound and the adapter
	 * has that track, asks the service to play it through a start intent carrying TRACK_INDEX. If
	 * the service is not bound yet, it also binds, and onServiceConnected refreshes the UI.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			// The index is set even when playback cannot start, so the list still highlights the
			// chosen row.
			playlist.setCurrentIndex(index);
		}
		// The track is looked up through the adapter's playlist, which refreshPlaylistView keeps
		// set to this.playlist. A null adapter or an index with no item means nothing is sent.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("pedicure.galeria.extra.TRACK_INDEX", index);
			startService(intent);
			// updatePlayerUi only writes the title while titleView is null, so clearing it here
			// makes the next update show the new track's title.
			titleView = null;
			// The same play intent is used for the bind, so a service that is not running yet is
			// created with this request.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.canReachParent(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Null or empty text is ignored. Otherwise the shared Toast shows the new text at once.
	 */
	private void showToast(String text) {
		if (text != null) {
			if (text.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(text);
					toast.show();
				}
			}
		}
	}

	/**
	 * Applies the mode to both the activity's and the service's playlist objects, which may be the
	 * same object after adoption. It is then persisted under PLAYLIST_MODE in the shared
	 * "pedicure.galeria.AudioActivity" preferences. The menu paths pass a null message and so show
	 * no toast.
	 */
	private void setPlaylistMode(Playlist.PlaylistMode mode, String message) {
		if (playlist != null) {
			playlist.mode = mode;
		}
		if (audioService != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				audioPlaylist.mode = mode;
			}
		}
		SharedPreferences settings = getSharedPreferences("pedicure.galeria.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null) {
			if (message.length() > 0) {
				showToast(message);
			}
		}
	}

	/**
	 * Same pattern as setPlaylistMode, except that the service gets the repeat mode through its
	 * own setter rather than through its playlist object.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences settings = getSharedPreferences("pedicure.galeria.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null) {
			if (message.length() > 0) {
				showToast(message);
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio193846_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A wrapperColor of -1 leaves the control bar's background unchanged. The accent is then
	 * passed on, and applyThemeColors treats -1 as a request to resolve the color from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int wrapperColor, int toolbarAccentColor) {
		if (wrapperColor != -1) {
			toolbarColor = wrapperColor;
			LinearLayout controlsLayout = this.findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		this.applyThemeColors(toolbarAccentColor);
	}

	private void applyThemeColors(int toolbarBackgroundColor) {
		// Example: -1 takes the accent color of the toolbar_theme style, while any other value is
		// used directly as themeColor.
		if (toolbarBackgroundColor == -1) {
			int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				this.themeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarThemeResId));
			}
		} else {
			this.themeColor = toolbarBackgroundColor;
		}
		this.toolbarAccentColor = this.themeColor;
		// The toolbar accent is the theme's accent, with themeColor passed as the fallback.
		int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			this.toolbarAccentColor
					= ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarThemeResId), this.themeColor);
		}

		// The play, pause and stop icons are tinted, and the title and time text colored, with the
		// same themeColor.
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}
		imageView = findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public final void onTrackSelected(int track) {
		// Negative positions from the adapter are ignored.
		if (track >= 0) {
			playTrack(track);
			buildEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The share item is pinned to the action bar with its icon, or removed. The refresh item is
	 * kept only when needRefreshAction is set, and a progress request made before the menu existed
	 * is carried out now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The three-argument super call gets the inflater and the already filled menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			// The scroll position is saved before re-expanding, so refreshPlaylistView can scroll
			// back to it when the new playlist arrives.
			case R.id.refresh:
				savePosition();
				loadExpandedPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;

			case R.id.share:
				String description = "";
				// Share text is built from three sources in order. First comes the service's
				// current title wrapped in listening_to, followed by the track uri when the track
				// is displayable. Next comes the playlist's current item through describeTrack.
				// Last, the text falls back to the station name.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingTitle();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, trackTitle);
					}
					AudioItem track = audioService.getCurrentTrack();
					if (track != null && track.isDisplayable()) {
						if (description.length() > 0) {
							description = description + " ";
						}
						description = description + track.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					description = describeTrack(playlist.getCurrentItem());
				}
				if (description.length() == 0) {
					description
							= getString(R.string.listening_to, ActivityLayoutHelper
							.getStationName(this, appIconRes));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(shareIntent);
				result = true;
				break;

			// The repeat entries need a playlist to report success. Without one, the item falls
			// through to super.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;

			// The shuffle entries leave result false, so the item is passed on to super after the
			// mode has changed.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;

			// This entry always reports that there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
				result = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				result = true;
				break;

			default:
				break;
		}
		// Anything not fully handled here goes to the base activity's menu handling.
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Each entry encodes the track position as its item id and the action as its group id.
	 * onContextItemSelected decodes both. Group 6 (track info) is added only when the position has
	 * an item.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int selectedTrack) {
		if (playlist != null && playlist.isValidIndex(selectedTrack)) {
			AudioItem item = playlist.getItem(selectedTrack);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, selectedTrack, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires telephony, as reported by isPhone.
			if (ringtoneAllowed && isPhone()) {
				menu.add(1, selectedTrack, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed) {
				menu.add(2, selectedTrack, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed) {
				menu.add(3, selectedTrack, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, selectedTrack, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id is the track position and the group id picks the action. Ids of -1 and unknown
	 * groups go to super. Every handled group returns true even when its guards let it do nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		int selectedTrack = item.getItemId();
		if (selectedTrack != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneAllowed) {
						// Groups 1 to 3 need two grants. First comes the system write-settings
						// permission, through requestWriteSettings and onActivityResult. Then
						// comes storage permission, through requestStoragePermission and
						// onRequestPermissionsResult, which finally calls setAsRingtoneOrSound.
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_STORAGE_FOR_RINGTONE, selectedTrack);
						} else {
							requestWriteSettings(REQUEST_STORAGE_FOR_RINGTONE, selectedTrack);
						}
					}
					break;

				case 2:
					if (notificationSoundAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_STORAGE_FOR_NOTIFICATION_SOUND, selectedTrack);
						} else {
							requestWriteSettings(REQUEST_STORAGE_FOR_NOTIFICATION_SOUND, selectedTrack);
						}
					}
					break;

				case 3:
					if (alarmSoundAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_STORAGE_FOR_ALARM_SOUND, selectedTrack);
						} else {
							requestWriteSettings(REQUEST_STORAGE_FOR_ALARM_SOUND, selectedTrack);
						}
					}
					break;

				case 4:
					if (shareAllowed) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(selectedTrack);
							if (selectedItem != null) {
								String description = describeTrack(selectedItem);
								// An empty description falls back to the station name, as the
								// toolbar share does.
								if (description.length() == 0) {
									description = getString(R.string.listening_to,
											ActivityLayoutHelper.getStationName(this, appIconRes));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, description);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;

				// Stores the track and opens the progress dialog. onPrepareDialog then starts the
				// matching info loader.
				case 6:
					if (playlist != null) {
						AudioItem track = playlist.getItem(selectedTrack);
						if (track != null) {
							pendingTrackItem = track;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				// Starts a download that plays when done. Without a bound cache service, the
				// request goes to AudioCacheService as a DOWNLOAD intent with AUTOPLAY true.
				case 11:
					if (playlist != null) {
						AudioItem track = playlist.getItem(selectedTrack);
						if (track != null && track.isDownloadable() && !track.source.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(track.uri, false, true);
							} else {
								Intent startIntent
										= new Intent("pedicure.galeria.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("pedicure.galeria.extra.FROM_URI", track.uri);
								startIntent.putExtra("pedicure.galeria.extra.AUTOPLAY", true);
								startService(startIntent);
							}
							buildEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				// Same as group 11 but with autoplay off: true is passed neither to download nor
				// as the AUTOPLAY extra.
				case 12:
					if (playlist != null) {
						AudioItem track = playlist.getItem(selectedTrack);
						if (track != null && track.isDownloadable() && !track.source.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(track.uri, false, false);
							} else {
								Intent startIntent
										= new Intent("pedicure.galeria.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("pedicure.galeria.extra.FROM_URI", track.uri);
								startIntent.putExtra("pedicure.galeria.extra.AUTOPLAY", false);
								startService(startIntent);
							}
						}
					}
					break;

				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem track = playlist.getItem(selectedTrack);
						if (track != null) {
							AudioCacheService service = audioCacheService;
							String uri = track.uri;
							if (service.cache != null && uri != null && uri.length() > 0) {
								CacheItem.Status status = service.cache.getStatus(uri);
								// Cancellation is sent to FileDownloader only while the cache
								// reports the uri as DOWNLOADING. Other states are left untouched.
								if (status == CacheItem.Status.DOWNLOADING) {
									Intent intent
											= new Intent("pedicure.galeria.FileDownloader.action.CANCEL", null,
											service.getApplicationContext(), FileDownloader.class);
									intent.putExtra("pedicure.galeria.extra.FROM_URI", uri);
									service.startService(intent);
								}
							}
						}
					}
					break;

				// Groups 14 and 15 both play the selected track.
				case 14:
					playTrack(selectedTrack);
					buildEventName();
					getActivityTitleForAnalytics();
					break;

				case 15:
					playTrack(selectedTrack);
					buildEventName();
					getActivityTitleForAnalytics();
					break;

				// Pause and stop only act when the service plays this playlist and the position
				// lies inside it.
				case 16:
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist())
							&& playlist.isIndexInPlaylist(selectedTrack)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
					break;

				case 17:
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist())
							&& playlist.isIndexInPlaylist(selectedTrack)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
					break;

				// Resets the stored playback progress of the track to 0. When the service is on
				// this playlist and the position is valid, the service's current track is cleared
				// as well. The list is redrawn whenever something changed.
				case 18:
					if (audioService != null && playlist != null) {
						boolean playlistRefreshNeeded;
						if (playlist.matches(audioService.getPlaylist())
								&& playlist.isIndexInPlaylist(selectedTrack)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.clearCurrent();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(selectedTrack), 0);
							}
							playlistRefreshNeeded = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(selectedTrack), 0);
							playlistRefreshNeeded = true;
						} else {
							playlistRefreshNeeded = false;
						}
						if (playlistRefreshNeeded) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Deletes the cached copy, directly when the cache service is bound, otherwise
				// through a DELETE intent.
				case 19:
					if (playlist != null) {
						AudioItem track = playlist.getItem(selectedTrack);
						if (track != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(track.uri);
							} else {
								Intent deleteIntent = new Intent("pedicure.galeria.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("pedicure.galeria.extra.FROM_URI", track.uri);
								startService(deleteIntent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			result = true;
		} else {
			// A position of -1 means the item did not come from the track menu.
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Creates the two managed dialogs. Their content is filled each time in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		switch (dialogId) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its fields and scroll view.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						Radio193846.this.showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Radio193846.this.showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog gettingDialog = new ProgressDialog(this);
				gettingDialog.setMessage(getString(R.string.getting_track_info));
				gettingDialog.setIndeterminate(true);
				// Cancelling the progress dialog aborts the running info task. When no task
				// exists, the dialog just closes, without removeDialog.
				gettingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = gettingDialog;
				break;

			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}

	/**
	 * For the info dialog, each section (artist, album, year, station data, description) is shown
	 * only when its text is non-empty, and hidden with its heading and divider otherwise. For the
	 * progress dialog, this is where the info fetch actually starts, with the loader chosen by the
	 * kind of track.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		String line;
		if (dialogId == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleTextView = trackInfoView
							.findViewById(R.id.title_text);
					if (titleTextView != null) {
						line = trackInfoTitle;
						// A null or empty title shows the track_has_no_title string instead.
						if (line == null || line.length() <= 0) {
							line = getString(R.string.track_has_no_title);
						}
						titleTextView.setText(line);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);

					line = trackInfoArtist;
					if (line != null && line.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(line);
							artistTextView
									.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
					line = trackInfoAlbum;
					if (line != null && line.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(line);
							albumTextView
									.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
					line = trackInfoYear;
					if (line != null && line.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(line);
							yearTextView
									.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
					line = trackInfoShoutcast;
					if (line != null && line.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(line);
							shoutcastTextView
									.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
					line = trackInfoDescription;
					if (line != null && line.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(line);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the newly set text has
								// been laid out. Scrolling earlier would clamp to the old content
								// height.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (dialogId == DIALOG_GETTING_TRACK_INFO) {

			// A null pending item (for example, cancelled before prepare) just removes the
			// progress dialog. The removal is posted because a dialog cannot be removed while it
			// is being prepared.
			final AudioItem item = this.pendingTrackItem;
			if (item != null) {
				// Live streams fetch station metadata with MetadataTask. Assets are read through
				// an asset file descriptor, and anything else is loaded from its uri.
				if (item.source.isLive()) {
					// A stream whose uri equals lastBadHtml skips the fetch and shows the info
					// without station data straight away.
					if (isNewBadHtml(item.uri)) {
						this.pendingTrackItem = item;
						TrackInfoListener onTrackInfoLoaded = new TrackInfoListener() {
							@Override
							public final void onLoaded(StationInfo info) {
								showTrackInfo(item, info);
							}

							@Override
							public final void onCancel() {
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
										}
									});
								}
							}

							@Override
							public final void onError(String url, Exception e) {
								// A failed live fetch passes StationInfo.empty(), while the
								// non-live path below passes null. showTrackInfo handles both the
								// same way, showing title and description only.
								showTrackInfo(item, StationInfo.empty());
							}
						};
						MetadataTask metadataTask = new MetadataTask(onTrackInfoLoaded);
						trackInfoTask = metadataTask;
						metadataTask.execute(item.uri);
					} else {
						showTrackInfo(item, StationInfo.empty());
					}
				} else {
					this.pendingTrackItem = item;
					TrackInfoListener onTrackInfoLoaded = new TrackInfoListener() {
						@Override
						public final void onLoaded(StationInfo info) {
							showTrackInfo(item, info);
						}

						@Override
						public final void onCancel() {
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						}

						@Override
						public final void onError(String uri, Exception e) {
							showTrackInfo(item, null);
						}
					};
					if (item.isAsset()) {
						TrackInfoLoaderTask loaderTask = new TrackInfoLoaderTask(onTrackInfoLoaded);
						trackInfoTask = loaderTask;
						try {
							String fileName = item.uri;
							String folder = this.playlist.folder;
							String assetFileName;
							// Asset paths are relative to the playlist folder. Example: folder
							// "music" and uri "a.mp3" open "music/a.mp3", and a null or empty
							// folder opens "a.mp3".
							if (folder == null || "".equals(folder)) {
								assetFileName = fileName;
							} else {
								assetFileName = folder + "/" + fileName;
							}
							loaderTask.execute(getAssets().openFd(assetFileName));
						} catch (IOException e2) {
							e2.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);

										trackInfoTitle = item.title;
										trackInfoAlbum = "";
										trackInfoArtist = "";
										trackInfoYear = "";
										trackInfoDescription
												= getString(R.string.could_not_get_track_info);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						// The loader becomes trackInfoTask so the progress dialog's cancel and
						// onDestroy can stop it.
						TrackInfoLoader trackInfoLoader = new TrackInfoLoader(onTrackInfoLoaded);
						trackInfoTask = trackInfoLoader;
						trackInfoLoader.execute(item.uri);
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	/**
	 * Only the first grant result is checked. The action uses pendingPermissionTrack, which was
	 * saved when the request began, and the pending fields are reset afterwards for every request
	 * code, including codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_STORAGE_FOR_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_STORAGE_FOR_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_STORAGE_FOR_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Before Android M, apps cannot be denied write-settings access, so the check is skipped and
	 * true is returned.
	 */
	private boolean canWriteSettings() {
		boolean result = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Binds the audio service, unless it is already bound or a bind is pending, and the cache
	 * service. It then registers the four receivers through AudioCacheService.registerAppReceiver.
	 * Each receiver field is null only after onStop, so nothing is registered twice.
	 */
	@Override
	protected void onStart() {
		IntentFilter filter;
		super.onStart();
		this.streamType = PodcastPreferences.getStreamType(this);
		// The START intent carries the same PLAYER_TYPE value that the other service calls assign.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("pedicure.galeria.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("pedicure.galeria.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound takes the return value of bindService, so a failed bind is retried on the
			// next onStart.
			cacheBound = bindService(new Intent("pedicure.galeria.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (null == audioServiceReceiver) {
			filter = new IntentFilter("pedicure.galeria.broadcast.STATE_CHANGED");
			filter.addAction("pedicure.galeria.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("pedicure.galeria.broadcast.POSITION_CHANGED");
			filter.addAction("pedicure.galeria.broadcast.TRACK_CHANGED");
			filter.addAction("pedicure.galeria.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				AudioCacheService.registerAppReceiver(this, audioServiceReceiver, filter);
			}
		}
		if (null == setRingtoneReceiver) {
			filter = new IntentFilter("pedicure.galeria.SetRingtoneService.RINGTONE_SET");
			filter.addAction("pedicure.galeria.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				AudioCacheService.registerAppReceiver(this, setRingtoneReceiver, filter);
			}
		}
		if (null == playlistManagerReceiver) {
			filter = new IntentFilter("pedicure.galeria.Radio193846.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("pedicure.galeria.Radio193846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("pedicure.galeria.Radio193846.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("pedicure.galeria.Radio193846.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("pedicure.galeria.Radio193846.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				AudioCacheService.registerAppReceiver(this, playlistManagerReceiver, filter);
			}
		}
		if (null == audioCacheServiceReceiver) {
			filter = new IntentFilter("pedicure.galeria.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			AudioCacheService.registerAppReceiver(this, audioCacheServiceReceiver, filter);
		}
		// Shows the current state immediately if the service was still bound. Otherwise
		// onServiceConnected calls this again.
		updatePlayerUi();
	}

	/**
	 * Brings title, time, progress loop and buttons in line with the service. This only happens
	 * while the service plays this playlist. Otherwise the screen keeps its own state.
	 */
	private void updatePlayerUi() {
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				// The title is rewritten only when the view reference was dropped, which onStop
				// and playTrack both do.
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingTitle());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				// Restarts the once-per-second progress loop after a reconnect or a new track.
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			setPlaybackControls(audioService.isPlaying());
		}
	}

	/**
	 * Continues the ringtone flow after the write-settings screen. If the permission is now
	 * granted, the saved request moves on to the storage step; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
					requestStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Only the three RingtoneManager types used here are accepted. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		String result;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	private boolean isPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as a phone, and only an explicit PHONE_TYPE_NONE
		// means no telephony.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Called from the loader callbacks, so the dialog work is posted to the main-thread handler.
	 * The progress dialog is closed, the info fields are filled, and DIALOG_TRACK_INFO is shown.
	 * onPrepareDialog then copies the fields into the view.
	 */
	private void showTrackInfo(final AudioItem item, final StationInfo info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String lineSeparator = System.getProperty("line.separator");
					// With real station data, the title gets two line separators and the station
					// description appended, when there is one. A five-line station block is also
					// built.
					if (info != null && info != StationInfo.empty()) {
						if (info.getDescription().length() > 0) {
							trackInfoTitle = item.title + lineSeparator
									+ lineSeparator + info.getDescription();
						} else {
							trackInfoTitle = item.title;
						}
						// Any nonzero online value counts as online.
						String statusText = info.online != 0
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline);
						// Example: the block reads the online or offline status, then current and
						// total listeners, peak listeners, max listeners and bitrate, one per
						// line, each through its string resource.
						StringBuilder s = new StringBuilder();
						s.append(statusText)
								.append(lineSeparator)
								.append(getString(R.string.metadata_current_listeners,
										info.currentListeners, info.totalListeners))
								.append(lineSeparator)
								.append(getString(R.string.metadata_peak_listeners,
										info.peakListeners))
								.append(lineSeparator)
								.append(getString(R.string.metadata_max_listeners,
										info.maxListeners))
								.append(lineSeparator)
								.append(getString(R.string.metadata_bitrate, info.bitrate));
						trackInfoShoutcast = s.toString();
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always cleared here, so those sections stay
					// hidden for these tracks. The description comes from the playlist item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Returns false for a null id, and otherwise true unless the id equals lastBadHtml. Example:
	 * with lastBadHtml "s1", id "s2" gives true and "s1" gives false.
	 */
	private boolean isNewBadHtml(String trackId) {
		boolean result = false;

		if (trackId != null) {
			result = !trackId.equals(lastBadHtml);
		}

		return result;
	}

	/**
	 * True only when the cache service is bound, the uri is non-empty, and a file exists at the
	 * service's target path for it.
	 */
	private boolean isCachedFileAvailable(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getTargetPath(uri)).exists();
	}

	private void startBlinking() {
		if (blinker != null) {
			// The running flag keeps repeated Paused broadcasts from stacking extra posts of the
			// blink runnable.
			if (!blinker.running) {
				blinker.handler.postDelayed(blinker.blinkRunnable, blinker.intervalMillis);
				blinker.running = true;
			}
		}
	}

	/**
	 * When currentTimeView has not been looked up yet, nothing is reset, including the running
	 * flag.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.handler.removeCallbacks(blinker.blinkRunnable);
			blinker.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks up the seek bar lazily, because onStop drops the reference.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Play and pause replace each other. Pause shows only when playing is true and the service's
	 * playlist is this one, so playback of another playlist leaves play visible here.
	 */
	private void setPlaybackControls(boolean playing) {
		boolean playingAlbum = playing && isPlaylistPlaying();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingAlbum) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingAlbum) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Despite its name, this only tests that the service's playlist matches this one. It is also
	 * true while that playlist is paused or stopped.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	// Hands the given playlist to the audio service, keeping the service's current track selected.
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Nothing happens until both the service and the new playlist exist. When the service has
		// no playlist yet, the new one is handed over directly.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.normalize();
				Playlist current = playlist;
				boolean samePlaylist;
				// The activity's current playlist counts as the service's when it is the same
				// object or when all ten fields are equal.
				if (current == audioPlaylist) {
					samePlaylist = true;
				} else if (current != null) {
					samePlaylist = EqualityUtils.areEqual(audioPlaylist.defaultMode, current.defaultMode)
							&& EqualityUtils.areEqual(audioPlaylist.ownerClass, current.ownerClass)
							&& EqualityUtils.areEqual(audioPlaylist.source, current.source)
							&& EqualityUtils.areEqual(audioPlaylist.folder, current.folder)
							&& EqualityUtils.areEqual(audioPlaylist.mode, current.mode)
							&& EqualityUtils.areEqual(audioPlaylist.shuffleOrder, current.shuffleOrder)
							&& EqualityUtils.areEqual(audioPlaylist.repeatMode, current.repeatMode)
							&& EqualityUtils.areEqual(audioPlaylist.timestamp, current.timestamp)
							&& EqualityUtils.areEqual(audioPlaylist.items, current.items)
							&& EqualityUtils.areEqual(audioPlaylist.fileName, current.fileName);
				} else {
					samePlaylist = false;
				}
				if (!samePlaylist) {
					// A different playlist that does not match the new one is left alone, and the
					// method returns without handing anything to the service.
					if (!audioPlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's own index is kept when it still points at the track the
					// service is playing. Otherwise the track is searched for in the new playlist.
					int playlistIndex = audioPlaylist.getCurrentIndex();
					if (playlistIndex == -1 || !AudioItem.isSameTrack(audioPlaylist.getItem(playlistIndex),
							audioService.getCurrentTrack())) {
						AudioItem playlistTrack = audioService.getCurrentTrack();
						playlistIndex = -1;
						// Two passes: first an item equal to the service's track, then the first
						// item whose uri matches ignoring case. Example: the service plays "A.mp3"
						// and item 2 has uri "a.mp3", so index 2 becomes current.
						if (playlistTrack != null && newPlaylist.items != null) {
							int trackCount = newPlaylist.items.size();
							for (int i = 0; i < trackCount; i++) {
								if (playlistTrack.equals(newPlaylist.items.get(i))) {
									playlistIndex = i;
									break;
								}
							}
							String uri = playlistTrack.uri;
							if (playlistIndex == -1 && uri != null) {
								for (int i = 0; i < trackCount; i++) {
									if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
										playlistIndex = i;
										break;
									}
								}
							}
						}
					}
					// An index of -1, or one out of range, leaves the new playlist's current index
					// as it was.
					if (newPlaylist.isValidIndex(playlistIndex)) {
						newPlaylist.setCurrentIndex(playlistIndex);
					}
				}
				// The new playlist takes the service's player state, so rows show playing or
				// paused correctly.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	/**
	 * Saves the playlist unless the manager is already saving, stops the cache sync, unbinds both
	 * services, unregisters all receivers and drops cached view references. onStart redoes each
	 * step.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Radio193846_PlaylistManager.isSaving(this)) {
				savePlaylistToFile();
			}
		}
		// The sync task reads the services through the activity, so it is cancelled before they
		// are unbound.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// Dropping titleView makes the next updatePlayerUi write the title again. seekBar is
		// looked up again by resetProgress.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Hands the playlist to the manager through its static setter, then sends SAVE with the same
	 * JSON file name that loadPlaylist reads.
	 */
	private void savePlaylistToFile() {
		Intent msgIntent = new Intent("pedicure.galeria.Radio193846.PlaylistManager.action.SAVE", null, this,
				Radio193846_PlaylistManager.class);
		msgIntent.putExtra("pedicure.galeria.PlaylistManager.extra.FILENAME", "Radio193846_playlist.json");
		Radio193846_PlaylistManager.setPlaylist(playlist);
		startService(msgIntent);
	}

	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	@Override
	public void onClick(View v) {
		if (null != v) {
			int viewId = v.getId();
			// Play hands this playlist to the service and plays its current index, or index 0 when
			// there is no playlist. This works whether or not the service was on this playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("pedicure.galeria.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("pedicure.galeria.extra.PLAYER_TYPE", 3);
					startService(intent);
					buildEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// When the service plays this playlist, previous and next go to the service.
				// Otherwise only the local selection moves, and the list is redrawn.
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceType.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL
				// switches to SEQUENTIAL.
				Playlist.PlaylistMode mode = playlist != null ? playlist.mode : defaultPlaylistMode();
				if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
					String message = getString(R.string.audio_shuffle_is_on);
					setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, message);
				} else {
					String message = getString(R.string.audio_shuffle_is_off);
					setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, message);
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step.
				// Without a playlist it starts from OFF.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						String message = getString(R.string.repeating_current_song);
						setRepeatMode(repeatMode, message);
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						message = getString(R.string.repeating_all_songs);
						setRepeatMode(repeatMode, message);
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						message = getString(R.string.repeat_is_off);
						setRepeatMode(repeatMode, message);
						break;
					default:
						break;
				}
			}
		}
	}

	private void requestStoragePermission(int requestCode, int trackIndex) {
		// onRequestPermissionsResult passes pendingPermissionTrack back as the position. Every path
		// ends by resetting both fields to -1.
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = trackIndex;
		// With storage permission already granted, the ringtone service is started at once.
		// Otherwise the request goes through the system dialog, preceded by a confirmation when a
		// rationale should be shown.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
								// The confirm dialog's OK button uses the saved request code, so
								// the answer lands in the matching onRequestPermissionsResult
								// case.
								ActivityCompat.requestPermissions(Radio193846.this, new String[]{permission},
										pendingPermissionRequest);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Both buttons share this listener, so Cancel and any other button
								// abandon the request.
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, okListener, cancelListener);
			} else {
				String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
				ActivityCompat.requestPermissions(this, new String[]{permission},
						requestCode);
			}
		} else {
			// Only the three storage request codes map to a sound type. Other codes just reset the
			// pending fields.
			switch (requestCode) {
				case REQUEST_STORAGE_FOR_RINGTONE:
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_STORAGE_FOR_NOTIFICATION_SOUND:
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_STORAGE_FOR_ALARM_SOUND:
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Saves the request, then asks for confirmation before opening the system write-settings
	 * screen for this package. onActivityResult picks the request up under REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = trackIndex;
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package name must match the application id, or the settings screen
						// opens for a different app.
						intent.setData(Uri.parse("package:pedicure.galeria"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, okListener, cancelListener);
	}

	/**
	 * The same OnClickListener serves OK and Cancel. Each caller tells them apart by the button
	 * constant passed as which.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Expanding the refresh item's action view is the progress display. Without a menu yet, the
	 * request is remembered for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Receives the manager's results. A loaded playlist replaces the current one and is re-saved.
	 * A failed load triggers a re-expansion. An expanded playlist replaces the current one and
	 * ends the refresh progress. An ERROR_EXPANDING status also ends the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("pedicure.galeria.Radio193846.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before this.playlist is replaced, so it asks whether the
				// service had no playlist or was playing the old version of this screen's
				// playlist.
				boolean isPlayingFromService
						= audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode defaultRepeatMode
						= Playlist.RepeatMode.OFF;
				Playlist.PlaylistMode defaultPlaylistMode
						= defaultPlaylistMode();
				// The manager's static playlist is read. A null value leaves the screen unchanged.
				Playlist p = Radio193846_PlaylistManager.getPlaylist();
				if (p != null) {
					playlist = p;
					// Loaded playlists always start with repeat off and the default mode, whatever
					// the file held.
					playlist.repeatMode = defaultRepeatMode;
					playlist.mode = defaultPlaylistMode;
					// Syncing first keeps the service's current track selected in the new copy,
					// before the list is redrawn from it.
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					// Saving right after loading writes the playlist back with the reset modes.
					savePlaylistToFile();
					if (isPlayingFromService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlayerUi();
					if (audioService != null && isPlaylistPlaying()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}

			} else if ("pedicure.galeria.Radio193846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved file, the playlist is rebuilt from resources, which also
				// saves it.
				loadExpandedPlaylist();

			} else if ("pedicure.galeria.Radio193846.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlayingFromService
						= audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode defaultRepeatMode
						= Playlist.RepeatMode.OFF;
				Playlist.PlaylistMode defaultPlaylistMode
						= defaultPlaylistMode();
				Playlist p = Radio193846_PlaylistManager.getPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = defaultRepeatMode;
					playlist.mode = defaultPlaylistMode;
					syncWithServicePlaylist(playlist);
					// Unlike a load, an expansion is not saved here, because the EXPAND request
					// already asked the manager to save.
					refreshPlaylistView();
					if (isPlayingFromService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();

			} else if ("pedicure.galeria.Radio193846.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("pedicure.galeria.Radio193846.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("pedicure.galeria.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// The status extra must name a PlaylistManagerStatus constant, or valueOf
					// throws.
					PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving the scroll position on every pause lets the next refreshPlaylistView restore it.
		savePosition();
		// Cleared here and set in onRetainCustomNonConfigurationInstance.
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloading only applies to playlists backed by a saved file.
		if (playlistExpandable) {
			AdLoader.reload();
			// Any status other than EXPANDED and SAVED leaves the playlist as it is.
			PlaylistManagerStatus status = Radio193846_PlaylistManager.readStatus(this);
			// On return, an EXPANDED status triggers a fresh expansion, while SAVED reloads the
			// file with a one-day age limit.
			if (status == PlaylistManagerStatus.EXPANDED) {
				loadExpandedPlaylist();
			} else if (status == PlaylistManagerStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * The info task is cancelled so its callbacks cannot post dialogs to a destroyed activity. The
	 * service reference is dropped last.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending track is saved only while a fetch is in progress, so onCreate can tell a
		// fetch from an idle screen.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		View scrollView;
		// The scroll offset is read only while the info dialog shows. Otherwise the key is
		// omitted, and onCreate reads 0.
		if (showingTrackInfo && null != trackInfoView) {
			scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Storage must be mounted writable here (read-only is not enough, unlike in the cache sync).
	 * Live streams cannot become sounds, and ringtones need telephony. A valid request goes to
	 * SetRingtoneService with the item, the playlist folder and the type, and its answer is
	 * broadcast to SetRingtoneReceiver.
	 */
	private void setAsRingtoneOrSound(int position, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem selectedItem = null;
				// Out-of-range positions, including -1, end in the could-not-get-selected-item
				// toast.
				if (playlist.isValidIndex(position)) {
					selectedItem = playlist.getItem(position);
				}
				if (selectedItem != null) {
					if (selectedItem.source.isLive()) {
						String message = getString(R.string.unable_to_set_live_stream,
								getTypeLabel(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG)
								.show();
					} else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
					} else {
						Intent msgIntent = new Intent(this, SetRingtoneService.class);
						msgIntent.putExtra("pedicure.galeria.SetRingtoneService.AUDIO_ITEM", selectedItem);
						msgIntent.putExtra("pedicure.galeria.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						msgIntent.putExtra("pedicure.galeria.SetRingtoneService.RINGTONE_TYPE", type);
						startService(msgIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage,
					getTypeLabel(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", which is
	 * then wrapped in the listening_to string. An empty title uses the uri alone. A null item,
	 * or one with neither title nor uri, gives an empty string, so callers fall back to the
	 * station name.
	 */
	private String describeTrack(AudioItem item) {
		String s = "";
		String title = null;
		String artist = null;
		String album = null;
		String year = null;
		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
				s = title;
				artist = item.artist;
				album = item.album;
				year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					s += " (";
					if (hasArtist) {
						s += artist;
						if (hasAlbum) {
							s += ", " + album;
						}
						if (hasYear) {
							s += ", " + year;
						}
					} else if (hasAlbum) {
						s += album;
						if (hasYear) {
							s += ", " + year;
						}
					} else if (hasYear) {
						s += year;
					}
					s += ")";
				}
				// A displayable item gets a space and its uri appended after the title part,
				// before the text is wrapped in listening_to.
				if (item.isDisplayable()) {
					if (s.length() > 0) {
						s += " ";
					}
					s += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				s = item.uri;
			}
		}
		// Only non-empty text is wrapped, so callers can detect the empty result and fall back to
		// the station name.
		if (s.length() > 0) {
			s = getString(R.string.listening_to, s);
		}
		return s;
	}
}
