/*
 * Shows one podcast episode from a shared playlist and controls its playback, download and cached
 * copy. onStart loads the playlist, binds to the audio playback service and the audio cache
 * service, and registers three local broadcast receivers. onStop undoes all of that, so
 * service-backed work only happens while the activity is started. Service callbacks and broadcasts
 * keep the status text, seek bar, play/pause buttons, blinking time and option menu items in step.
 * The displayed episode is tracked by trackIndex, and most actions find their URI through
 * getCurrentUri. Playback commands go to the audio service as started intents. Download and delete
 * call the bound cache service directly, or fall back to an intent when it is not bound.
 */
package cloud.torviria.mohamedomranbthl;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * An episode screen built on the base activity's hooks, which the overrides below fill in: the
 * analytics title and type, toolbar use, the detail-screen flag and parent reachability.
 */
public class Podcast26576_Episode extends AndromoActivity
{
	/**
	 * Static, so every instance shares it. The context menu and onPrepareOptionsMenu read it to
	 * decide whether download items may appear at all.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Shared checker used by isParentReachable with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Position of the Podcast26576 class in the activity_000_classes array. It stays -1 until
	 * onCreate finds a match, and showTrack passes it to SectionTitles.
	 */
	int parentIndex = -1;
	/**
	 * Index of the displayed episode in playlist, or -1 when none is shown. showTrack changes it
	 * only when the playlist has an item at the requested index. It is saved under "Track" across
	 * recreation.
	 */
	private int trackIndex = -1;
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	/**
	 * serviceBound becomes true only once onServiceConnected gets a non-null service.
	 * bindRequested is set before bindService so a second onStart does not bind again while a
	 * connection is pending. onStop unbinds when either flag is set.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	private AudioService audioService;
	/**
	 * Same pair of flags for the cache service connection, cleared together in onStop.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService cacheService;
	/**
	 * Option menu items cached by onCreateOptionsMenu. They are null until the menu is inflated,
	 * so every use checks for null.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadMenuItem;
	private MenuItem cancelDownloadMenuItem;
	private MenuItem deleteMenuItem;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * When false, onCreateOptionsMenu removes the share item; otherwise share is forced onto the
	 * toolbar.
	 */
	private boolean shareEnabled = true;
	/**
	 * Defaults to streaming and is replaced from PodcastPreferences on every onStart. The play
	 * button uses it; the context menu's Stream item overrides it.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	private int toolbarColor;
	/**
	 * Flipped on every blinker tick to alternate the current-time text between visible and
	 * invisible.
	 */
	private boolean blinkVisible;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * A no-argument Handler binds to the looper of the thread that builds the activity. The
	 * DELETED broadcast uses it to restore the status line after a delay.
	 */
	private final Handler handler = new Handler();
	/**
	 * Starting accent colour. applyAccentColor replaces it with a given colour or with the toolbar
	 * theme's text colour.
	 */
	private int accentColor = -536870913;
	/**
	 * One instance of each listener is kept, so updatePlayPauseButtons can swap the buttons area's
	 * click handler between them.
	 */
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Podcast26576_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Returns the same class-name array that onCreate searches to compute parentIndex.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Pause has no effect unless the audio service is on this playlist and this track;
	 * pausePlayback checks that.
	 */
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v)
		{
			pausePlayback();
		}
	}

	/**
	 * Plays in the mode read from preferences, so a download-first preference makes the button
	 * start a download rather than stream.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v)
		{
			playTrack(playMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * A value of -1 is the sentinel for "derive from theme". In that case the text colour of the
	 * toolbar_theme attribute is used, and if that attribute resolves to 0 the previous
	 * accentColor is kept. The colour then tints the play and pause icons and five status and time
	 * text views. It is called with -1 from onCreate and with the toolbar swatch from
	 * onToolbarSwatchReady.
	 */
	private void applyAccentColor(int normalTextColor)
	{
		if (normalTextColor != -1)
		{
			accentColor = normalTextColor;
		}
		else
		{
			int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				accentColor = ThemeUtils.getTextColor(ThemeUtils.applyTheme(this, themeResId));
			}
		}

		ImageView playImageView = findViewById(R.id.play);
		if (playImageView != null)
		{
			// SRC_IN keeps the icon's alpha shape and replaces its pixels with the accent colour.
			playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImageView = findViewById(R.id.pause);
		if (pauseImageView != null)
		{
			pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		textView = findViewById(R.id.status_text);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		textView = findViewById(R.id.track_text);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		textView = findViewById(R.id.date_text);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		// The layout holds the music_controls stub, the header, the seek bar and the text views
		// that later findViewById calls look up.
		this.setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onBackPressed()
	{
		this.finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The ids 11 to 19 are the ones onCreateContextMenu adds. Cases that break (11 once an
		// item is found, 14 and 15) end at the common return below; the others return directly,
		// and unknown ids go to the base class.
		int itemId = item.getItemId();

		switch (itemId)
		{
			case 11:
				// Download and Play
				if (playlist != null)
				{
					AudioItem playItem = playlist.getItem(trackIndex);
					if (playItem != null)
					{
						// Each PendingIntent gets a new request code. Pending intents that differ
						// only in extras count as equal, so this keeps the autoplay intent of one
						// download from replacing another's.
						int requestCode = RequestCodeGenerator.next();
						PendingIntent playIntent = Podcast26576.createPlayIntent(this, playlist, trackIndex, playItem.title, requestCode);

						if (cacheService != null)
						{
							// The bound cache service gets the URI together with the play intent,
							// so playback can start once the file is cached.
							cacheService.downloadFile(getCurrentUri(), false, true, playIntent);
						}
						else
						{
							// Fall back to an intent if the cache service isn't bound
							Intent downloadIntent = new Intent("cloud.torviria.mohamedomranbthl.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("cloud.torviria.mohamedomranbthl.extra.FROM_URI", getCurrentUri());
							downloadIntent.putExtra("cloud.torviria.mohamedomranbthl.extra.AUTOPLAY", true);
							downloadIntent.putExtra("cloud.torviria.mohamedomranbthl.extra.AUTOPLAY_INTENT", playIntent);
							// Starting the cache service with the DOWNLOAD action carries the same
							// URI and autoplay PendingIntent as extras when there is no binding.
							startService(downloadIntent);
						}
						break;
					}
				}
				return true;

			case 12:
				// Download
				if (cacheService != null)
				{
					cacheService.downloadFile(getCurrentUri(), false);
				}
				else
				{
					// Fall back to an intent if the cache service isn't bound
					Intent downloadIntent = new Intent("cloud.torviria.mohamedomranbthl.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("cloud.torviria.mohamedomranbthl.extra.FROM_URI", getCurrentUri());
					downloadIntent.putExtra("cloud.torviria.mohamedomranbthl.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;

			// Cancelling has no intent fallback, so nothing happens while the cache service is
			// unbound.
			case 13:
				// Cancel download
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentUri());
				}
				return true;

			case 19:
				// Delete
				if (cacheService != null)
				{
					cacheService.deleteCachedFile(getCurrentUri());
				}
				else
				{
					// Fall back to an intent if the cache service isn't bound
					Intent deleteIntent = new Intent("cloud.torviria.mohamedomranbthl.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("cloud.torviria.mohamedomranbthl.extra.FROM_URI", getCurrentUri());
					startService(deleteIntent);
				}
				return true;

			case 14:
				// Stream
				playTrack(PlayMode.STREAM);
				break;

			case 15:
				// Play
				playTrack(playMode);
				break;

			case 16:
				// Pause
				if (isPlayingCurrentTrack())
				{
					pausePlayback();
				}
				return true;

			case 17:
				// Stop
				if (isPlaylistActive())
				{
					Intent stopIntent = new Intent("cloud.torviria.mohamedomranbthl.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					this.startService(stopIntent);
				}
				return true;

			case 18:
				// Rewind
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if (cacheService != null && playlist != null)
					{
						// The saved index is reset for the playlist's current item, which can
						// differ from the displayed track when the user has browsed away from the
						// playing episode.
						AudioItem playItem = playlist.getCurrentItem();
						if (playItem != null)
						{
							cacheService.setIndex(playItem.uri, 0);
						}
					}

					// The seek bar and time are zeroed only if the displayed track is the one
					// playing; otherwise they keep showing that track's own saved position.
					if (this.getSeekBar() != null && isPlayingCurrentTrack())
					{
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}

		this.getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Inflates the controls, wires the buttons and context menus, finds parentIndex, restores the
	 * shown track, loads ads and applies the accent colour. Services are not bound yet; that
	 * happens in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Podcast26576_activity_title);

		// Replaces the music_controls stub with the episode_controls layout. If inflation yields
		// nothing, the stub is hidden.
		ViewStub viewStub = this.findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.episode_controls);
			// With View.NO_ID, the inflated controls keep the ids from their own layout.
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		// The fields are still null on first creation, so the views are looked up here.
		// updatePlayPauseButtons reuses the same fields later.
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playListener);
			// Registering for a context menu makes a long press on play, pause or the buttons area
			// open the menu built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
		{
			buttonsView = this.findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			this.registerForContextMenu(buttonsView);
		}

		// Compares the Podcast26576 class name with package name + "." + each array entry. For
		// example, entries {"Main", "Podcast26576"} give parentIndex 1 when that class lives in
		// the app's package name. The inner break stops at the first match, and the outer break
		// limits the search to the single array.
		if (parentIndex == -1)
		{
			// Find the position of the parent activity in the class list
			String myClassName = Podcast26576.class.getName();
			for (int arrayId : new int[]{R.array.activity_000_classes})
			{
				String[] classNames = getResources().getStringArray(arrayId);
				String packageName = getPackageName() + ".";
				for (int index = 0; index < classNames.length; index++)
				{
					if (myClassName.equals(packageName + classNames[index]))
					{
						parentIndex = index;
						break;
					}
				}
				break;
			}
		}

		// onSaveInstanceState always writes "Track", so this restores -1 or a real index. onStart
		// shows that index once the playlist is loaded.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1)
		{
			Intent playIntent = this.getIntent();
			if (playIntent != null)
			{
				int intentTrackIndex = playIntent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast26576_PlaylistManager.getCurrentPlaylist();
				showTrack(intentTrackIndex);
			}
		}

		// Ads go into contentAdLayout here and again from onDelayedAdLoad.
		ActivityTracker.loadAds(this, findViewById(R.id.contentAdLayout));

		// While this activity is in front, the hardware volume keys adjust the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		this.applyAccentColor(-1);
	}

	/**
	 * Rebuilt on every long press. Items are added only when both the cache service and the
	 * playlist exist; otherwise the menu has just its header. A remote track that is not cached
	 * gets download, cancel and stream choices; a local or cached track gets play, pause and stop.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
		{
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null && playlist != null)
		{
			AudioItem playItem = playlist.getItem(trackIndex);
			if (playItem != null && playItem.isRemote() && !cacheService.isCached(getCurrentUri()))
			{
				// Remote track that isn't cached
				if (Podcast26576_Episode.downloadEnabled && canDownload(getCurrentUri()))
				{
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUri()))
				{
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				CacheItem.CacheStatus cacheStatus = this.getCacheStatus(getCurrentUri());
				// Stream is offered only when no stream, download or playback is under way or done
				// for this URI. For example, NONE, CANCELLED or ERROR all offer it.
				if (cacheStatus != CacheItem.CacheStatus.STREAMING && cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
						cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
						cacheStatus != CacheItem.CacheStatus.PLAYING &&
						cacheStatus != CacheItem.CacheStatus.PAUSED)
				{
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				// isPlayingCurrentTrack is evaluated first and already requires audioService to be
				// non-null, so the isPlaying call that follows is reached only with a bound
				// service.
				if (isPlayingCurrentTrack() && audioService.isPlaying())
				{
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				// Play from cache
				if (audioService == null)
				{
					if (!isPlayingCurrentTrack() || !audioService.isPlaying())
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else
				{
					// Play appears unless the displayed track is the one playing, Pause only while
					// it plays, and Stop while it plays or is paused.
					if (!isPlayingCurrentTrack() || !audioService.isPlaying())
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isPlayingCurrentTrack() && audioService.isPlaying())
					{
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind needs a position past 0 on the seek bar, whether that position is live or a
			// saved one.
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				this.addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			// Delete is offered for any cached copy, whichever branch ran above.
			if (cacheService.isCached(getCurrentUri()))
			{
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * menu.findItem returns null when the id is absent, so each id is added at most once, with no
	 * group and no ordering.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int stringRes)
	{
		MenuItem checkItem = menu.findItem(itemId);
		if (checkItem == null)
		{
			// Don't add the item if it already exists
			menu.add(Menu.NONE, itemId, Menu.NONE, stringRes);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflates the episode menu and keeps references to the items that updateMenuVisibility
		// and onPrepareOptionsMenu toggle later.
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadMenuItem = menu.findItem(R.id.download);
		cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
		deleteMenuItem = menu.findItem(R.id.delete);

		if (shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Repeats the ad load from onCreate after the base class's delayed-load step.
		ActivityTracker.loadAds(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Called when the activity is reused for a new episode. setIntent makes later getIntent calls,
	 * such as the one in onStart, see the new TRACK_INDEX. The playlist is replaced only if the
	 * manager has one, and the track changes only when the extra is present.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			this.setIntent(intent);

			Playlist loadedPlaylist = Podcast26576_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null)
			{
				playlist = loadedPlaylist;
			}

			int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (intentTrackIndex != -1)
			{
				showTrack(intentTrackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The option items mirror the context menu actions, plus jump-to-current-track,
		// preferences and share.
		int itemId = item.getItemId();
		Intent intent;

		switch (itemId)
		{
			case R.id.delete:
				// Delete
				if (cacheService != null)
				{
					cacheService.deleteCachedFile(getCurrentUri());
				}
				else
				{
					// Fall back to an intent if the cache service isn't bound
					Intent deleteIntent = new Intent("cloud.torviria.mohamedomranbthl.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("cloud.torviria.mohamedomranbthl.extra.FROM_URI", getCurrentUri());
					startService(deleteIntent);
				}
				return true;

			case R.id.download:
				// Download
				if (cacheService != null)
				{
					cacheService.downloadFile(getCurrentUri(), false);
				}
				else
				{
					// Fall back to an intent if the cache service isn't bound
					Intent downloadIntent = new Intent("cloud.torviria.mohamedomranbthl.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("cloud.torviria.mohamedomranbthl.extra.FROM_URI", getCurrentUri());
					downloadIntent.putExtra("cloud.torviria.mohamedomranbthl.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;

			case R.id.cancel_download:
				// Cancel download
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentUri());
				}
				return true;

			case R.id.goto_current_track:
				if (playlist != null)
				{
					// Jumps to the playlist's current index, the episode set as playing, with a
					// toast when there is none or no playlist at all.
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1)
					{
						showTrack(currentTrack);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				this.startActivity(intent);
				return true;

			case R.id.rewind:
				// Rewind
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if (cacheService != null && playlist != null)
					{
						AudioItem playItem = playlist.getCurrentItem();
						if (playItem != null)
						{
							cacheService.setIndex(playItem.uri, 0);
						}
					}

					if (this.getSeekBar() != null && isPlayingCurrentTrack())
					{
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
				}
				return true;

			case R.id.stop:
				// Stop
				if (isPlaylistActive())
				{
					Intent stopIntent = new Intent("cloud.torviria.mohamedomranbthl.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					this.startService(stopIntent);
				}
				return true;

			case R.id.share:
				// Share
				String shareText = this.getTitle().toString();
				if (playlist != null)
				{
					shareText = "";
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						shareText = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String dateString = audioItem.date;
						// Empty strings count as missing, so the parenthesised part appears only
						// when at least one of artist, album or date has text.
						boolean haveArtist = (artist != null && artist.length() > 0);
						boolean haveAlbum = (album != null && album.length() > 0);
						boolean haveDate = (dateString != null && dateString.length() > 0);
						if (haveArtist || haveAlbum || haveDate)
						{
							shareText += " (";

							if (haveArtist)
							{
								shareText += artist;
								if (haveAlbum)
								{
									shareText += ", " + album;
								}
								if (haveDate)
								{
									Date trackDate = DateParser.parse(dateString);
									if (trackDate != null)
									{
										// FORMAT_SHOW_DATE with FORMAT_ABBREV_ALL gives a short
										// date with abbreviated month and weekday names. An
										// unparsable date string is simply left out.
										shareText += ", " + DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (haveAlbum)
							{
								shareText += album;
								if (haveDate)
								{
									Date trackDate = DateParser.parse(dateString);
									if (trackDate != null)
									{
										shareText += ", " + DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (haveDate)
							{
								Date trackDate = DateParser.parse(dateString);
								if (trackDate != null)
								{
									shareText += DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							shareText += ")";
						}
						shareText += " " + audioItem.uri;
					}
				}

				// ACTION_SEND with text/plain lets the system offer every app that accepts shared
				// text.
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT,  getString(R.string.listening_to, shareText));
				this.startActivity(intent);
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Runs before each display of the option menu and after supportInvalidateOptionsMenu.
	 * Visibility is recomputed here from the service and cache state.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoCurrentTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				// The jump item appears only when the service holds the same playlist, that
				// playlist has a current index, and that index is not the displayed track.
				boolean isCurrent = (playlist.isSameAs(audioService.getPlaylist()));
				int currentTrack = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(isCurrent && currentTrack != -1 && currentTrack != trackIndex);
			}
			else
			{
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		if (Podcast26576_Episode.downloadEnabled && cacheService != null && playlist != null)
		{
			String playUri = getCurrentUri();
			AudioItem playItem = playlist.getItem(trackIndex);
			// Download and cancel apply only to a remote track with no cached copy. Delete instead
			// needs a remote track that is cached.
			boolean showDownloadOptions = (playItem != null && playItem.isRemote() && !cacheService.isCached(playUri));

			if (downloadMenuItem != null)
			{
				downloadMenuItem.setVisible(showDownloadOptions && canDownload(playUri));
			}
			if (cancelDownloadMenuItem != null)
			{
				// Cancel is visible while the URI is QUEUED or DOWNLOADING.
				cancelDownloadMenuItem.setVisible(showDownloadOptions && this.isQueuedOrDownloading(playUri));
			}
			if (deleteMenuItem != null)
			{
				deleteMenuItem.setVisible(playItem != null && playItem.isRemote() && cacheService.isCached(playUri));
			}
		}
		else
		{
			// Downloading disabled, hide download-related options
			if (downloadMenuItem != null)
			{
				downloadMenuItem.setVisible(false);
			}
			if (cancelDownloadMenuItem != null)
			{
				cancelDownloadMenuItem.setVisible(false);
			}
			if (deleteMenuItem != null)
			{
				deleteMenuItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saved so onCreate can bring back the same episode after recreation. -1 is saved when
		// none is shown.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart()
	{
		// Shows the track first from data alone. It then binds both services and registers the
		// receivers. The service connection callbacks later fill in status, position and menus
		// once they arrive.
		super.onStart();

		// The playlist comes from Podcast26576_PlaylistManager only when the activity has none, so
		// a playlist adopted from the service is kept.
		if (playlist == null)
		{
			playlist = Podcast26576_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null)
		{
			// A restored or earlier shown index wins over the launching intent's TRACK_INDEX.
			if (this.trackIndex != -1)
			{
				this.showTrack(this.trackIndex);
			}
			else
			{
				Intent playIntent = this.getIntent();
				if (playIntent != null)
				{
					int intentTrackIndex = playIntent.getIntExtra("TRACK_INDEX", -1);
					if (intentTrackIndex != -1)
					{
						showTrack(intentTrackIndex);
					}
				}
			}
		}

		// Read the activity preferences
		playMode = PodcastPreferences.getPlayMode(this);

		// Bind to the audio service
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent bindIntent = new Intent("cloud.torviria.mohamedomranbthl.audio.action.START", null, this.getApplicationContext(), AudioService.class);
			// Player type 2 is the value the STATE_CHANGED handler and the audio connection
			// compare against.
			bindIntent.putExtra("cloud.torviria.mohamedomranbthl.extra.PLAYER_TYPE", 2);
			this.bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Start and bind to the audio cache service
		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			Intent bindIntent = new Intent("cloud.torviria.mohamedomranbthl.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			// The service is started as well as bound, so it keeps running after onStop unbinds; a
			// started service runs until it is stopped. BIND_IMPORTANT raises its priority while
			// the activity is bound.
			this.startService(bindIntent);
			this.bindService(bindIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null)
		{
			// Selects the shared index file and prefetches this podcast's own one. The LOADED
			// broadcast is matched against these same two names.
			cacheService.selectFile("audio_cache.dat");
			cacheService.prefetch("Podcast26576_cache.dat");
		}

		// Each receiver is created and registered only if onStop has cleared it, which prevents
		// duplicate registration across restarts.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("cloud.torviria.mohamedomranbthl.broadcast.STATE_CHANGED");
			filter.addAction("cloud.torviria.mohamedomranbthl.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("cloud.torviria.mohamedomranbthl.broadcast.POSITION_CHANGED");
			filter.addAction("cloud.torviria.mohamedomranbthl.broadcast.TRACK_CHANGED");
			filter.addAction("cloud.torviria.mohamedomranbthl.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("cloud.torviria.mohamedomranbthl.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("cloud.torviria.mohamedomranbthl.FileDownloader.broadcast.PROGRESS");
			filter.addAction("cloud.torviria.mohamedomranbthl.FileDownloader.broadcast.CANCELLED");
			filter.addAction("cloud.torviria.mohamedomranbthl.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("cloud.torviria.mohamedomranbthl.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("cloud.torviria.mohamedomranbthl.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("cloud.torviria.mohamedomranbthl.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("cloud.torviria.mohamedomranbthl.AudioCache.broadcast.DELETED");
			filter.addAction("cloud.torviria.mohamedomranbthl.AudioCache.broadcast.CANCELLED");
			filter.addAction("cloud.torviria.mohamedomranbthl.AudioCache.broadcast.ERROR");
			filter.addAction("cloud.torviria.mohamedomranbthl.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("cloud.torviria.mohamedomranbthl.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		// Until the audio service connects, audioService is null and this only looks up the seek
		// bar. onServiceConnected calls it again.
		this.refreshSeekBar();
	}

	@Override
	public void onStop()
	{
		// Tears down everything onStart set up, in the same order: services, then receivers.
		super.onStop();

		// Ask the cache service to save its state
		AudioCacheService.requestSave(this, cacheService);

		if (serviceBound || bindRequested)
		{
			// bindRequested also triggers the unbind, so a bind still waiting for its callback is
			// cancelled as well.
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
			audioService = null;
		}
		if (cacheBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Clearing these cached views makes the next use look them up again. It also ends
		// progressUpdater, which checks seekBar before it reposts.
		statusText = null;
		seekBar = null;
	}

	/**
	 * The window colour, unless -1, paints the inflated controls area and the header. The toolbar
	 * value goes to applyAccentColor, where -1 means "use the theme's text colour".
	 */
	@Override
	protected void onToolbarSwatchReady(int window, int toolbar)
	{
		if (window != -1)
		{
			toolbarColor = window;
			LinearLayout linearLayout = findViewById(R.id.music_controls);
			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(toolbarColor);
			}
			linearLayout = findViewById(R.id.episode_header);
			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyAccentColor(toolbar);
	}

	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	/**
	 * Leaves the time text visible after stopping, so a blink cycle cannot leave it hidden.
	 */
	private void stopBlinking()
	{
		if (blinker != null && currentTimeText != null)
		{
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	// Toggles the current time text on each tick so that it blinks
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeText != null)
			{
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Registered for the five audio service actions in onStart. Each branch only touches the UI
	 * when the broadcast concerns the displayed episode.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("cloud.torviria.mohamedomranbthl.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.STATE");
				int playerType = intent.getIntExtra("cloud.torviria.mohamedomranbthl.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("cloud.torviria.mohamedomranbthl.extra.CURRENT_ITEM");
				// Applies the state only when it comes from player type 2, the playlist's current
				// index is the displayed track, and the broadcast item matches that current item.
				// Any other state broadcast resets this screen to idle: zero progress, play button
				// shown, no blinking.
				if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()))
				{
					// Enum.valueOf throws if the STATE extra is missing or is not a PlaybackState
					// name.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
					updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
					switch (playbackState)
					{
						case Playing:
							refreshSeekBar();
							stopBlinking();
							// resolveCacheStatus prefers the cache's status, so a downloaded track
							// that starts playing can still show DOWNLOADED.
							setStatusText(resolveCacheStatus(Podcast26576_Episode.this.getCurrentUri(), CacheItem.CacheStatus.PLAYING));
							break;

						case Paused:
							startBlinking();
							setStatusText(CacheItem.CacheStatus.PAUSED);
							break;

						case Stopped:
							resetProgress();
							stopBlinking();
							setStatusText(resolveCacheStatus(Podcast26576_Episode.this.getCurrentUri(), CacheItem.CacheStatus.STOPPED));
							break;

						case Preparing:
							stopBlinking();
							if (playlist != null)
							{
								AudioItem playItem = playlist.getItem(trackIndex);
								if (playItem != null && playItem.isRemote())
								{
									// Only show Buffering message if the track isn't cached
									if (cacheService == null || !cacheService.isCached(playItem.uri))
									{
										setStatusMessage(getString(R.string.buffering));
									}
								}
							}
							break;
					}
					if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing)
					{
						updateGotoCurrentItem();
					}
				}
				else
				{
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			}
			else if ("cloud.torviria.mohamedomranbthl.broadcast.POSITION_CHANGED".equals(action))
			{
				String fileUri = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.FILE");
				// Positions are in milliseconds, the same scale as the seek bar's maximum. Saving
				// them with setIndex lets restoreProgress resume from here later.
				if (isCurrentFile(fileUri))
				{
					int position = intent.getIntExtra("cloud.torviria.mohamedomranbthl.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTime(TextFormatter.formatMillis(position));
					}

					if (cacheService != null)
					{
						cacheService.setIndex(fileUri, position);
					}
				}
			}
			else if ("cloud.torviria.mohamedomranbthl.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Nothing to do
			}
			else if ("cloud.torviria.mohamedomranbthl.broadcast.TRACK_CHANGED".equals(action))
			{
				int newTrackIndex = intent.getIntExtra("cloud.torviria.mohamedomranbthl.extra.TRACK_INDEX", -1);
				// Follows the service to its new track only when it differs from the displayed
				// one.
				if (newTrackIndex != trackIndex)
				{
					showTrack(newTrackIndex);
				}
			}
			else if ("cloud.torviria.mohamedomranbthl.broadcast.ERROR".equals(action))
			{
				// An audio error is shown only while the audio service is bound.
				if (audioService != null)
				{
					setStatusText(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Every branch first checks that the broadcast URI matches getCurrentUri. The non-empty check
	 * stops the "" returned when no track is shown from matching an empty extra.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("cloud.torviria.mohamedomranbthl.AudioCache.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast26576_Episode.this.getCurrentUri()))
				{
					hideDownloadProgress();
					updateMenuVisibility();
					setStatusText(CacheItem.CacheStatus.DOWNLOADED);

					// Store the downloaded status, with the current position if there is one
					if (fromUri != null && cacheService != null && playlist != null)
					{
						// The audio service's current position is recorded with the DOWNLOADED
						// status. -1 from an unbound service records the status alone.
						int currentPosition = audioService != null ? audioService.getPosition() : -1;
						if (currentPosition != -1)
						{
							cacheService.setIndexAndStatus(fromUri, currentPosition, CacheItem.CacheStatus.DOWNLOADED);
						}
						else
						{
							cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
						}
					}
				}
			}
			else if ("cloud.torviria.mohamedomranbthl.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast26576_Episode.this.getCurrentUri()))
				{
					updateMenuVisibility();
				}
			}
			else if ("cloud.torviria.mohamedomranbthl.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast26576_Episode.this.getCurrentUri()))
				{
					hideDownloadProgress();
					updateMenuVisibility();
					setStatusText(CacheItem.CacheStatus.DOWNLOADED);

					// Store the downloaded status, with the current position if there is one
					if (fromUri != null && cacheService != null && playlist != null)
					{
						int currentPosition = audioService != null ? audioService.getPosition() : -1;
						if (currentPosition != -1)
						{
							cacheService.setIndexAndStatus(fromUri, currentPosition, CacheItem.CacheStatus.DOWNLOADED);
						}
						else
						{
							cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
						}
					}
				}
			}
			else if ("cloud.torviria.mohamedomranbthl.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// STATUS_CHANGE carries the URI in FILE rather than FROM_URI. A status string that
				// is not a CacheStatus name makes valueOf throw.
				String fileUri = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.FILE");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(Podcast26576_Episode.this.getCurrentUri()))
				{
					String statusString = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.STATUS");
					if (statusString != null)
					{
						CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
						setStatusText(status);
						updateMenuVisibility();
					}
				}
			}
			else if ("cloud.torviria.mohamedomranbthl.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast26576_Episode.this.getCurrentUri()))
				{
					// Show the deleted status
					setStatusMessage(context.getString(R.string.status_deleted));

					// Set the current status after a delay
					if (handler != null)
					{
						// The deleted message stays for 4500 ms, which is 4.5 seconds, before the
						// runnable puts back the real status. The runnable reads the service
						// fields when it runs, so after onStop clears them it only refreshes the
						// menu items, now hidden.
						int delay = 4500;
						handler.postDelayed(new Runnable()
						{
							@Override
							public final void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
									{
										setStatusText(CacheItem.CacheStatus.PLAYING);
									}
									else if (audioService.isPaused())
									{
										setStatusText(CacheItem.CacheStatus.PAUSED);
									}
									else if (cacheService != null)
									{
										setStatusText(cacheService.getStatus(getCurrentUri()));
									}
								}
								else if (cacheService != null)
								{
									setStatusText(cacheService.getStatus(getCurrentUri()));
								}
								updateMenuVisibility();
							}
						}, delay);
					}

					Toast.makeText(Podcast26576_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("cloud.torviria.mohamedomranbthl.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast26576_Episode.this.getCurrentUri()))
				{
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					updateMenuVisibility();
				}
			}
			else if ("cloud.torviria.mohamedomranbthl.AudioCache.broadcast.ERROR".equals(action))
			{
				// The cache error broadcast also uses FILE for its URI. A non-empty ERROR_MESSAGE
				// is shown through the error_message format; otherwise the generic ERROR label
				// appears.
				String fromUri = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast26576_Episode.this.getCurrentUri()))
				{
					String errorMessage = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						setStatusText(CacheItem.CacheStatus.ERROR);
					}
					updateMenuVisibility();
				}
			}
			else if ("cloud.torviria.mohamedomranbthl.AudioCache.broadcast.LOADED".equals(action))
			{
				// The cache index file has been loaded, so update the menus
				String filename = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.FILENAME");
				// Only the two index files chosen in onStart and onServiceConnected trigger a menu
				// refresh, because cached and download states depend on them.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast26576_cache.dat")))
				{
					updateMenuVisibility();
				}
			}
		}
	}

	/**
	 * Tracks raw download progress for the displayed episode. It drives the status text and the
	 * download_progress bar, and hides the bar on cancel or error.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("cloud.torviria.mohamedomranbthl.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast26576_Episode.this.getCurrentUri()))
				{
					long progress = intent.getLongExtra("cloud.torviria.mohamedomranbthl.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("cloud.torviria.mohamedomranbthl.extra.TOTAL_BYTES", 0);
					// A total of 0 means the length is unknown, so only the downloaded size is
					// shown and the bar is left alone. For example, 512 of 2048 KB shows the bar
					// at a quarter; once progressKb reaches totalKb the bar is hidden.
					if (total > 0)
					{
						setStatusMessage(TextFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

						int progressKb = TextFormatter.toKilobytes(progress);
						int totalKb = TextFormatter.toKilobytes(total);
						if (downloadProgress == null)
						{
							downloadProgress = Podcast26576_Episode.this.findViewById(R.id.download_progress);
						}
						if (downloadProgress != null)
						{
							downloadProgress.setMax(totalKb);
							downloadProgress.setProgress(progressKb);
							downloadProgress.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						setStatusMessage(TextFormatter.formatSize(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					// Called on every progress broadcast. updateMenuVisibility rebuilds the menu
					// only when something actually changed.
					updateMenuVisibility();
				}
			}
			else if ("cloud.torviria.mohamedomranbthl.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast26576_Episode.this.getCurrentUri()))
				{
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuVisibility();
				}
			}
			else if ("cloud.torviria.mohamedomranbthl.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast26576_Episode.this.getCurrentUri()))
				{
					String errorMessage = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						setStatusText(CacheItem.CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateMenuVisibility();
				}
			}
		}
	}

	/**
	 * Recomputes the download, cancel and delete visibility. supportInvalidateOptionsMenu runs
	 * only if at least one item changed, so frequent progress broadcasts do not keep re-preparing
	 * the menu.
	 */
	private void updateMenuVisibility()
	{
		boolean needInvalidate = false;

		if (cacheService != null && playlist != null)
		{
			String playUri = getCurrentUri();
			AudioItem playItem = playlist.getItem(trackIndex);
			boolean showDownloadOptions = (playItem != null && playItem.isRemote() && !cacheService.isCached(playUri));
			if (downloadMenuItem != null)
			{
				boolean shouldBeVisible = showDownloadOptions && canDownload(playUri);
				if (downloadMenuItem.isVisible() != shouldBeVisible)
				{
					downloadMenuItem.setVisible(shouldBeVisible);
					needInvalidate = true;
				}
			}
			if (cancelDownloadMenuItem != null)
			{
				// Here cancel depends on the DOWNLOADING status alone.
				boolean shouldBeVisible = showDownloadOptions && this.isDownloading(playUri);
				if (cancelDownloadMenuItem.isVisible() != shouldBeVisible)
				{
					cancelDownloadMenuItem.setVisible(shouldBeVisible);
					needInvalidate = true;
				}
			}
			if (deleteMenuItem != null)
			{
				boolean shouldBeVisible = playItem != null && playItem.isRemote() && cacheService.isCached(playUri);
				if (deleteMenuItem.isVisible() != shouldBeVisible)
				{
					deleteMenuItem.setVisible(shouldBeVisible);
					needInvalidate = true;
				}
			}
		}
		else
		{
			if (downloadMenuItem != null && downloadMenuItem.isVisible())
			{
				downloadMenuItem.setVisible(false);
				needInvalidate = true;
			}
			if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible())
			{
				cancelDownloadMenuItem.setVisible(false);
				needInvalidate = true;
			}
			if (deleteMenuItem != null && deleteMenuItem.isVisible())
			{
				deleteMenuItem.setVisible(false);
				needInvalidate = true;
			}
		}

		if (needInvalidate)
		{
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Connection to the audio service. On connect it reconciles the activity's playlist with the
	 * service's and refreshes the seek bar and menus.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder exposes its service through serviceReference. When that yields null the
			// method returns early and serviceBound stays false.
			Podcast26576_Episode.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			if (Podcast26576_Episode.this.audioService == null)
			{
				return;
			}
			Podcast26576_Episode.this.serviceBound = true;

			Podcast26576_Episode.this.refreshSeekBar();

			// Update activity's playlist or service's playlist depending on context
			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// The service has no playlist yet, give it the activity playlist
					audioService.setPlaylist(playlist);
					// Marks the service's player as type 2, which the STATE_CHANGED handler
					// requires before it applies states to this screen.
					audioService.playerType = 2;
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					// Use the service's copy of the same playlist
					playlist = servicePlaylist;
				}
				else if (servicePlaylist.state == AudioService.PlaybackState.Preparing || servicePlaylist.state == AudioService.PlaybackState.Playing || servicePlaylist.state == AudioService.PlaybackState.Paused)
				{
					// The service playlist is in use, keep it
				}
				else
				{
					// The service playlist is idle, replace it with the activity playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				Podcast26576_Episode.this.supportInvalidateOptionsMenu();

				// If the service is paused on the displayed episode, blinking starts now, because
				// no STATE_CHANGED broadcast will arrive to start it.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
						audioService.state == AudioService.PlaybackState.Paused)
				{
					AudioItem playItem = playlist.getCurrentItem();
					if (playItem != null && playItem.isSameAs(audioService.getCurrentItem()))
					{
						// The service is paused on this track, so blink the position
						Podcast26576_Episode.this.startBlinking();
					}
				}
			}
			else
			{
				// Switch to the current service playlist if it belongs to this activity
				Playlist servicePlaylist = audioService.getPlaylist();
				// With no playlist of its own, the activity adopts the service's playlist when it
				// is type 2 and was created for this class, matched by exact class name or by
				// activityTag. It then shows the playing track.
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
				{
					String selfName = Podcast26576_Episode.this.getClass().getName();
					if (selfName.equals(servicePlaylist.activityClassName) ||  selfName.contains(servicePlaylist.activityTag))
					{
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		// Called when the service connection drops unexpectedly. bindRequested is left set, so
		// onStart will not bind again, but onStop still unbinds.
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Connection to the cache service. cacheBound is set even when the reference yields no
	 * service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			boolean isPlayingThisTrack = false;
			Podcast26576_Episode.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			Podcast26576_Episode.this.cacheBound = true;
			if (Podcast26576_Episode.this.cacheService != null)
			{
				// The same index-file selection as in onStart, so cached states are available on
				// first connect.
				Podcast26576_Episode.this.cacheService.selectFile("audio_cache.dat");
				Podcast26576_Episode.this.cacheService.prefetch("Podcast26576_cache.dat");

				if (playlist != null)
				{
					AudioItem playItem = playlist.getItem(trackIndex);
					if (playItem != null)
					{
						// Change the status
						updateStatusFor(playItem.uri);

						// Check whether we're playing this track right now
						isPlayingThisTrack = (audioService != null) ?
								(playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
								: false;

						// Restore the current position immediately if we're not playing the track
						if (!isPlayingThisTrack)
						{
							restoreProgress(playItem.uri);
						}
					}

					updateMenuVisibility();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheService = null;
		}
	};

	private CacheItem.CacheStatus getCacheStatus(String uri)
	{
		// NONE stands in for "no information" while the cache service is unbound.
		return cacheService != null ? cacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
	}

	/**
	 * Compares only the playlist's current index with the displayed track; the audio service is
	 * not consulted.
	 */
	private boolean isCurrentTrack()
	{
		return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
	}

	private boolean isPlaylistActive()
	{
		// True when the service is bound and holds the same playlist, whichever track it is on.
		return this.audioService != null && this.playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean isPlayingCurrentTrack()
	{
		// Narrower than isPlaylistActive: the service must also be on the displayed track. It is
		// true while paused or stopped as well as while playing.
		return this.audioService != null && this.playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == this.trackIndex;
	}

	private boolean isDownloading(String uri)
	{
		return cacheService != null ? cacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING : false;
	}

	/**
	 * Counts both QUEUED and DOWNLOADING as in progress. It returns false while unbound.
	 */
	private boolean isQueuedOrDownloading(String uri)
	{
		if (cacheService != null)
		{
			CacheItem.CacheStatus cacheStatus = cacheService.getStatus(uri);
			return cacheStatus == CacheItem.CacheStatus.QUEUED || cacheStatus == CacheItem.CacheStatus.DOWNLOADING;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Marks the cache entry PAUSED before asking the service to pause, so the stored status is set
	 * without waiting for the broadcast.
	 */
	private void pausePlayback()
	{
		if (isPlayingCurrentTrack())
		{
			if (cacheService != null)
			{
				cacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
			}
			startService(new Intent("cloud.torviria.mohamedomranbthl.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
		}
	}

	/**
	 * Local files and resources always play directly. A supported remote track plays its cached
	 * copy if there is one, otherwise streams in STREAM mode, otherwise starts a download that
	 * plays when done. A remote track without a bound cache service only shows a toast. Any other
	 * case, for example an unsupported remote URI, does nothing.
	 */
	private void playTrack(PlayMode mode)
	{
		if (playlist != null && playlist.hasItem(trackIndex))
		{
			// The playlist is handed to the service and marked active before the track is
			// examined, even when the steps below end up not starting playback.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				if (!audioItem.isLocalFile() && !audioItem.isResource())
				{
					if (!audioItem.isUnsupported() && audioItem.isRemote())
					{
						if (cacheService != null)
						{
							if (cacheService.isCached(audioItem.uri))
							{
								// Play the cached copy
								Intent playIntent = new Intent("cloud.torviria.mohamedomranbthl.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
								playIntent.putExtra("cloud.torviria.mohamedomranbthl.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("cloud.torviria.mohamedomranbthl.extra.PLAYER_TYPE", 2);
								int position = getSeekProgress();
								// Playback starts from the seek bar's position in ms. The same
								// value is saved in the cache so reopening the episode resumes
								// there.
								playIntent.putExtra("cloud.torviria.mohamedomranbthl.extra.SEEK_TO", position);
								cacheService.setIndex(audioItem.uri, position);
								// Shows STREAMING only if the service is already streaming this
								// same file; otherwise PLAYING, since the cached copy is used.
								setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
								startAudioService(playIntent);
								return;
							}

							if (mode == PlayMode.STREAM)
							{
								// Stream the track
								Intent playIntent = new Intent("cloud.torviria.mohamedomranbthl.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
								playIntent.putExtra("cloud.torviria.mohamedomranbthl.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("cloud.torviria.mohamedomranbthl.extra.PLAYER_TYPE", 2);
								int position = getSeekProgress();
								playIntent.putExtra("cloud.torviria.mohamedomranbthl.extra.SEEK_TO", position);
								cacheService.setIndex(audioItem.uri, position);
								// The inverse of the cached case: PLAYING if the service is
								// already playing this file from cache, otherwise STREAMING.
								setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCached() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
								startAudioService(playIntent);
								return;
							}

							// Reached only when the mode is not STREAM. canDownload refuses
							// statuses already queued, downloading, downloaded or playing, and in
							// those cases nothing happens.
							if (canDownload(audioItem.uri))
							{
								// Download the track and play it when done
								String uri = audioItem.uri;
								if (uri != null && uri.length() > 0)
								{
									if (StorageUtils.isStorageAvailable())
									{
										cacheService.setIndex(audioItem.uri, getSeekProgress());
										// The play intent asks the cache to start playback once
										// the download finishes. A false return only shows a toast.
										if (!cacheService.downloadFile(uri, false, true, Podcast26576.createPlayIntent(this, playlist, trackIndex, audioItem.title, RequestCodeGenerator.next())))
										{
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
										return;
									}
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
								return;
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					// Play the local track directly
					Intent playIntent = new Intent("cloud.torviria.mohamedomranbthl.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
					playIntent.putExtra("cloud.torviria.mohamedomranbthl.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("cloud.torviria.mohamedomranbthl.extra.PLAYER_TYPE", 2);
					int position = getSeekProgress();
					playIntent.putExtra("cloud.torviria.mohamedomranbthl.extra.SEEK_TO", position);
					if (cacheService != null)
					{
						cacheService.setIndex(audioItem.uri, position);
					}
					setStatusText(CacheItem.CacheStatus.PLAYING);
					startAudioService(playIntent);
				}
			}
		}
	}

	/**
	 * Starts the service with the play intent. If it is not bound yet, it binds with the same
	 * intent, and onServiceConnected refreshes the seek bar. Otherwise the refresh happens at
	 * once.
	 */
	private void startAudioService(Intent intent)
	{
		startService(intent);
		if (!serviceBound)
		{
			bindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			return;
		}
		refreshSeekBar();
	}

	/**
	 * The menu is invalidated only when the computed visibility differs from the current one.
	 */
	private void updateGotoCurrentItem()
	{
		// Show the goto current item menu item if the current item exists and isn't this one
		if (gotoCurrentTrackItem != null)
		{
			// Shown only when a track is displayed, the service holds this playlist and the
			// playlist's current index is some other track.
			boolean show = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
			if (gotoCurrentTrackItem.isVisible() != show)
			{
				gotoCurrentTrackItem.setVisible(show);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Does nothing when there is no playlist or no item at the index, and trackIndex keeps its old
	 * value then. Otherwise it fills in the header texts, status, progress, duration and menus,
	 * then syncs with the audio service.
	 */
	private void showTrack(int requestedTrackIndex)
	{
		String title = "";
		String artist = "";
		String dateString = "";
		String description = "";

		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem(requestedTrackIndex);
			if (audioItem != null)
			{
				trackIndex = requestedTrackIndex;
				title = audioItem.title;
				description = audioItem.description;
				if (audioItem.date != null && audioItem.date.length() > 0)
				{
					Date trackDate = DateParser.parse(audioItem.date);
					Date now = new Date();
					if (trackDate != null)
					{
						// A parsable date becomes an abbreviated relative span counted in minutes
						// or larger. An unparsable one is shown as the raw string.
						dateString = DateUtils.getRelativeTimeSpanString(trackDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						dateString = audioItem.date;
					}
				}

				TextView textView = findViewById(R.id.title_text);
				if (textView != null)
				{
					textView.setText(title);
				}

				textView = findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null)
				{
					// The position is shown one-based. For example, index 0 of a 10-item playlist
					// is passed as 1 and 10 to the x_of_y string.
					String positionString = this.getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (textView != null)
					{
						textView.setText(positionString);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				textView = findViewById(R.id.date_text);
				if (dateString != null && dateString.length() > 0)
				{
					if (textView != null)
					{
						textView.setText(dateString);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				textView = findViewById(R.id.description_text);
				if (textView != null)
				{
					// A null description shows the no_description string. An empty one is shown as
					// it is.
					textView.setText(description == null ? getString(R.string.no_description) : description);
				}

				textView = findViewById(R.id.artist_text);
				TextView headerText = findViewById(R.id.artist_heading);
				View horizontalLine = findViewById(R.id.artist_line);
				if (artist.length() > 0)
				{
					if (headerText != null)
					{
						headerText.setVisibility(View.VISIBLE);
					}
					if (horizontalLine != null)
					{
						horizontalLine.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(artist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headerText != null)
					{
						headerText.setVisibility(View.GONE);
					}
					if (horizontalLine != null)
					{
						horizontalLine.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// Show the cache status of the track
				updateStatusFor(audioItem.uri);

				// Only hide progress if it's not downloading right now
				if (getCacheStatus(audioItem.uri) != CacheItem.CacheStatus.DOWNLOADING)
				{
					hideDownloadProgress();
				}

				// Restore the saved seek bar position and set the maximum
				restoreProgress(audioItem.uri);

				if (audioItem.duration > 0)
				{
					this.setTotalTime(TextFormatter.formatSeconds(audioItem.duration));
					if (getSeekBar() != null)
					{
						// The duration is in seconds and positions are in ms. For example, 1800 s
						// gives a maximum of 1,800,000, matching the positions from the service
						// and the cache.
						seekBar.setMax(audioItem.duration * 1000);
					}
				}

				updateGotoCurrentItem();
				updateMenuVisibility();
				// Sync the player controls with the player state
				syncWithService();
				this.getActivityTitleForAnalytics();
				String sectionName = "Podcast (" + SectionTitles.get(this, parentIndex) +")";
			}
		}
	}

	/**
	 * False while unbound. Otherwise it allows every status except QUEUED, DOWNLOADING, DOWNLOADED
	 * and PLAYING; for example, NONE, CANCELLED and ERROR may download.
	 */
	private boolean canDownload(String uri)
	{
		if (cacheService == null)
		{
			return false;
		}
		CacheItem.CacheStatus currentStatus = cacheService.getStatus(uri);
		return currentStatus != CacheItem.CacheStatus.QUEUED && currentStatus != CacheItem.CacheStatus.DOWNLOADING && currentStatus != CacheItem.CacheStatus.DOWNLOADED && currentStatus != CacheItem.CacheStatus.PLAYING;
	}

	/**
	 * Exactly one of play and pause is visible, and a tap on the surrounding buttons area does the
	 * action of the visible button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
		}
		if (playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Lazily looks up and caches the seek bar. It returns null when the layout has none.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = this.findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private void setCurrentTime(String value)
	{
		if (currentTimeText == null)
		{
			currentTimeText = this.findViewById(R.id.time_current);
		}
		if (currentTimeText!= null)
		{
			currentTimeText.setText(value);
		}
	}

	private void setTotalTime(String value)
	{
		if (totalTimeText == null)
		{
			totalTimeText = this.findViewById(R.id.time_total);
		}
		if (totalTimeText != null)
		{
			totalTimeText.setText(value);
		}
	}

	/**
	 * An empty or null URI never matches, even when no track is shown and getCurrentUri returns
	 * "".
	 */
	private boolean isCurrentFile(String fileUri)
	{
		return fileUri != null && fileUri.length() > 0 && fileUri.equals(this.getCurrentUri());
	}

	/**
	 * The seek bar position in ms, or 0 when there is no bar; it is used as the start position for
	 * play.
	 */
	private int getSeekProgress()
	{
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * Returns "" rather than null when there is no playlist or item, so callers can call equals
	 * without a null check.
	 */
	private String getCurrentUri()
	{
		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				return audioItem.uri;
			}
		}
		return "";
	}

	/**
	 * Resets the displayed position for a stopped track. The saved index in the cache is left
	 * untouched.
	 */
	private void resetProgress()
	{
		if (this.seekBar == null)
		{
			this.seekBar = this.findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		this.setCurrentTime("0:00");
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = Podcast26576_Episode.this.findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Without a cache service the status text is left unchanged.
	 */
	private void updateStatusFor(String fileUri)
	{
		if (cacheService != null)
		{
			setStatusText(cacheService.getStatus(fileUri));
		}
	}

	private void setStatusMessage(String message)
	{
		if (statusText == null)
		{
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			statusText.setText(message);
		}
	}

	/**
	 * A saved position of 0 or less leaves the seek bar as it is, so a fresh track keeps whatever
	 * showTrack set before.
	 */
	private void restoreProgress(String fileUri)
	{
		if (cacheService != null)
		{
			int position = cacheService.getCacheIndex(fileUri);
			if (position > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(position);
				setCurrentTime(TextFormatter.formatMillis(position));
			}
		}
	}

	/**
	 * STOPPED and READY show an empty line. Every other status shows its localized label.
	 */
	private void setStatusText(CacheItem.CacheStatus cacheStatus)
	{
		if (statusText == null)
		{
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			if (cacheStatus == CacheItem.CacheStatus.STOPPED || cacheStatus == CacheItem.CacheStatus.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(cacheStatus.getLabel(this));
			}
		}
	}

	/**
	 * Always looks up the seek bar again, since onStop clears it. With a prepared service on this
	 * track it shows the live position and duration and starts the once-a-second updater while
	 * playing. Otherwise it shows the position saved in the cache. Without an audio service it
	 * changes nothing else.
	 */
	private void refreshSeekBar()
	{
		this.seekBar = this.findViewById(R.id.seekbar);
		if (this.seekBar != null)
		{
			if (audioService != null)
			{
				// Check if we're playing this track or not
				boolean isPlayingThisTrack = (playlist != null) ?
						(playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
						: false;

				// Get the current position in the current song
				boolean showProgress = audioService.isPrepared() ? isPlayingThisTrack : false;
				if (showProgress)
				{
					seekBar.setMax(audioService.getDuration());

					int currentPosition = audioService.getPosition();
					if (currentPosition > 0)
					{
						this.seekBar.setProgress(currentPosition);
						this.setCurrentTime(TextFormatter.formatMillis(currentPosition));
					}
					else
					{
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}

					int trackDuration = audioService.getDuration();
					this.setTotalTime(trackDuration > 0 ? TextFormatter.formatMillis(trackDuration) : "0:00");
					// The first update is scheduled a second out on the seek bar's own queue.
					// progressUpdater then keeps itself going while playback lasts.
					if (audioService.isPlaying())
					{
						// Update the progress every second
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				}
				else
				{
					AudioItem playItem = playlist != null ? playlist.getItem(trackIndex) : null;
					if (cacheService != null && playItem != null)
					{
						int currentPosition = cacheService.getCacheIndex(playItem.uri);
						if (currentPosition > 0)
						{
							this.seekBar.setProgress(currentPosition);
							this.setCurrentTime(TextFormatter.formatMillis(currentPosition));
						}
						else
						{
							this.seekBar.setProgress(0);
							this.setCurrentTime("0:00");
						}
					}
					else
					{
						seekBar.setProgress(0);
					}
				}

				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						// Only user drags act. Programmatic setProgress calls from broadcasts and
						// the updater also fire this listener and must not seek. The service seeks
						// only when it is on this track, but the time text and saved index are
						// always updated, so a later play starts from the dragged position.
						if (fromUser && audioService != null)
						{
							boolean isPlayingThisTrack = (playlist != null) ?
									(playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
									: false;
							if (isPlayingThisTrack)
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TextFormatter.formatMillis(progress));

							if (cacheService != null)
							{
								cacheService.setIndex(getCurrentUri(), progress);
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar)
					{
					}
				});

				// Update the play/pause button
				if (audioService.isPlaying() && isPlayingThisTrack)
				{
					this.updatePlayPauseButtons(true);
				}
				else
				{
					this.updatePlayPauseButtons(false);
				}
			}
		}
	}

	/**
	 * Brings the buttons, blinking, progress and status into line with the service's current
	 * state. It is used after showTrack, when no state broadcast may follow.
	 */
	private void syncWithService()
	{
		if (this.audioService != null)
		{
			updatePlayPauseButtons(audioService.isPlaying());

			CacheItem.CacheStatus status;
			AudioService.PlaybackState playbackState = audioService.getState();
			if (playbackState == null)
			{
				return;
			}
			switch (playbackState)
			{
				case Playing:
					this.refreshSeekBar();
					this.stopBlinking();
					// Resolve the internal status with the cache status
					status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
					break;

				case Paused:
					this.startBlinking();
					status = CacheItem.CacheStatus.PAUSED;
					break;

				case Stopped:
					this.resetProgress();
					this.stopBlinking();
					// Resolve the internal status with the cache status
					status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
					break;

				// Preparing returns early: the status line shows buffering for a remote uncached
				// track, or keeps its text otherwise.
				case Preparing:
					this.stopBlinking();
					if (playlist != null)
					{
						AudioItem playItem = playlist.getItem(trackIndex);
						if (playItem != null)
						{
							// Only show Buffering message if the track isn't cached
							if (playItem.isRemote() && (cacheService == null || !cacheService.isCached(playItem.uri)))
							{
								setStatusMessage(this.getString(R.string.buffering));
							}
						}
					}
					return;

				default:
					return;
			}
			setStatusText(status);
		}
	}

	/**
	 * The cache status wins unless it is NONE. For example, DOWNLOADED with PLAYING gives
	 * DOWNLOADED, and NONE with PLAYING gives PLAYING.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String uri, CacheItem.CacheStatus mainStatus)
	{
		CacheItem.CacheStatus cacheStatus = cacheService != null ? cacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
		return cacheStatus != CacheItem.CacheStatus.NONE ? cacheStatus : mainStatus;
	}

	/**
	 * Self-reposting updater. Each run refreshes the position if the service is on the displayed
	 * track, then reposts only while playing. It stops after a pause or stop, or once onStop has
	 * nulled seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
			{
				// Update position
				boolean isPlayingThisTrack = (playlist != null) ?
						(playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
						: false;
				if (isPlayingThisTrack)
				{
					int currentPosition = audioService.getPosition();
					if (currentPosition > 0)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TextFormatter.formatMillis(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if (audioService.isPlaying())
				{
					// Update the progress every second
					seekBar.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
				}
			}
		}
	};
}
