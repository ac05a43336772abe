/*
 * Shows a media-style notification for a MusicService's session, keeps it current, and turns taps
 * on its buttons back into transport-control calls. The constructor builds a controller from the
 * service's session token and prepares one broadcast PendingIntent per button. startNotification
 * reads the current metadata and state, registers the controller callback and this receiver, and
 * puts the service in the foreground under notification id 103. After that, the callback rebuilds
 * and re-posts the notification on each metadata or playback change, and stopNotification undoes
 * the registrations. Every createNotification call re-derives the section id, playlist id and live
 * flag from the metadata, and the receiver and button builders read them.
 */
package com.obvizo.v2.core.common.music;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.obvizo.alcomputer.R;
import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

/**
 * Serves as both the notification builder and the receiver for its own button broadcasts, so
 * onReceive only fires while startNotification's registration is active.
 */
public class MusicNotificationManager extends BroadcastReceiver {
    
  private MusicService mMusicService;

  /**
   * These three fields are refreshed from metadata on each createNotification run and stay null or
   * false until the first build.
   */
  private String mSectionId;
  private String mPlaylistId;
  /**
   * When true, the playing-state button becomes stop instead of pause, and no chronometer is
   * shown.
   */
  private boolean mIsLiveStream;

  private final int mNotificationColor;

  private NotificationManagerCompat mNotificationManager;

  private final PendingIntent mPauseIntent;
  private final PendingIntent mPlayIntent;
  private final PendingIntent mStopIntent;
  private final PendingIntent mPreviousIntent;
  private final PendingIntent mNextIntent;

  private MediaControllerCompat mController;
  private MediaControllerCompat.TransportControls mTransportControls;

  private MediaSessionCompat.Token mSessionToken;
  private MediaMetadataCompat mMetadata;
  private PlaybackStateCompat mPlaybackState;

  /**
   * Decides whether updateSessionToken registers the callback on a new controller, whether
   * stopNotification acts, and which branch setNotificationPlaybackState takes.
   */
  private boolean mNotificationDisplayed;

  public MusicNotificationManager(MusicService musicService) throws RemoteException {
    mMusicService = musicService;
    // Must run first because it creates mController and mTransportControls, which
    // startNotification dereferences directly. If the service has no token yet, both stay null.
    updateSessionToken();

    mNotificationColor = Color.DKGRAY;

    mNotificationManager = NotificationManagerCompat.from(musicService);

    String pkg = mMusicService.getPackageName();
    // All five share request code 100 but differ by action, so the system keeps them as separate
    // PendingIntents. FLAG_CANCEL_CURRENT replaces any earlier one with the same action, and
    // setPackage limits delivery to this app.
    mPauseIntent = PendingIntent.getBroadcast(mMusicService, 100,
        new Intent("com.obvizo.alcomputer.pause").setPackage(pkg),
        PendingIntent.FLAG_CANCEL_CURRENT);
    mPlayIntent = PendingIntent.getBroadcast(mMusicService, 100,
        new Intent("com.obvizo.alcomputer.play").setPackage(pkg),
        PendingIntent.FLAG_CANCEL_CURRENT);
    mStopIntent = PendingIntent.getBroadcast(mMusicService, 100,
            new Intent("com.obvizo.alcomputer.stop").setPackage(pkg),
            PendingIntent.FLAG_CANCEL_CURRENT);
    mPreviousIntent = PendingIntent.getBroadcast(mMusicService, 100,
            new Intent("com.obvizo.alcomputer.prev").setPackage(pkg),
            PendingIntent.FLAG_CANCEL_CURRENT);
    mNextIntent = PendingIntent.getBroadcast(mMusicService, 100,
            new Intent("com.obvizo.alcomputer.next").setPackage(pkg),
            PendingIntent.FLAG_CANCEL_CURRENT);

    // Removes any notifications this app already posted, so a stale player does not stay visible
    // next to the new one.
    mNotificationManager.cancelAll();
  }

  public void startNotification(String sectionId, String playlistId) {

    // A section with the player notification disabled gets nothing at all, not even the callback
    // or receiver registration.
    if (Settings.getGbsettingsSectionsDisablenotificationplayer(sectionId))
      return;

    // Takes a snapshot of the current values, because the callback only reports later changes.
    mMetadata = mController.getMetadata();
    mPlaybackState = mController.getPlaybackState();

    Notification notification = createNotification();

    //Start a new notification
    if ((!mNotificationDisplayed || !playlistId.equals(mPlaylistId)) && notification != null) {

      // Registers only when nothing is displayed yet or the playlist id differs. The comparison is
      // against the playlist id that createNotification just read from the same metadata.
      mController.registerCallback(mCb);
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.obvizo.alcomputer.next");
      // The live flag set by createNotification picks either stop or pause for the filter, so only
      // one of those two actions is ever received.
      if (mIsLiveStream)
        filter.addAction("com.obvizo.alcomputer.stop");
      else
        filter.addAction("com.obvizo.alcomputer.pause");
      filter.addAction("com.obvizo.alcomputer.play");
      filter.addAction("com.obvizo.alcomputer.prev");

      mMusicService.registerReceiver(this, filter);

    }

    if (notification != null) {
      mNotificationDisplayed = true;
      // Uses the same id 103 that the callback's notify calls and stopNotification's cancel use,
      // so later updates replace this notification.
      mMusicService.startForegroundForMusicService(103, notification);
    }

  }

  @TargetApi(26)
  private String createNotificationChannel(String channelId, String channelName) {
    // With IMPORTANCE_LOW the notification shows without sound. Calling this on every build is
    // harmless, because an existing channel keeps its importance.
    NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
    // Sets private lockscreen visibility on the channel, while the builder separately asks for
    // public visibility on each notification.
    chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    NotificationManager service = (NotificationManager) GBApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
    service.createNotificationChannel(chan);
    return channelId;
  }

  /**
   * Does nothing unless a notification is marked as displayed, so repeated calls are no-ops. It
   * drops foreground status, removing the notification, before cancelling and unregistering.
   */
  public void stopNotification() {
    if (mNotificationDisplayed) {
      mNotificationDisplayed = false;
      mController.unregisterCallback(mCb);
      mMusicService.stopForegroundForMusicService(true);
      try {
        mNotificationManager.cancel(103);
        mMusicService.unregisterReceiver(this);
      } catch (IllegalArgumentException ex) {
        // ignore if the receiver is not registered.
      }
    }
  }

  /**
   * Only flips the flag. It posts and registers nothing, yet it changes what stopNotification and
   * updateSessionToken do.
   */
  public void setStarted(boolean started) {
    mNotificationDisplayed = started;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    final String action = intent.getAction();

    // A broadcast without an action is ignored, and any action not listed falls through the switch
    // without effect.
    if (action == null)
      return;

    switch (action) {
      case "com.obvizo.alcomputer.pause":
        mTransportControls.pause();
        break;
      case "com.obvizo.alcomputer.play":
        // Plays by the media id of the last seen metadata rather than calling a plain play.
        mTransportControls.playFromMediaId(mMetadata.getDescription().getMediaId(), null);
        break;
      case "com.obvizo.alcomputer.stop":
        // A per-section setting decides whether stopping a live stream sends the custom
        // ACTION_RESET or a plain stop.
        if (Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId))
          mTransportControls.sendCustomAction("ACTION_RESET", null);
        else
          mTransportControls.stop();
        break;
      case "com.obvizo.alcomputer.next":
        mTransportControls.skipToNext();
        break;
      case "com.obvizo.alcomputer.prev":
        mTransportControls.skipToPrevious();
        break;
    }
  }

  private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
    @Override
    public void onPlaybackStateChanged(PlaybackStateCompat state) {
      // STOPPED or NONE drops foreground status but passes false, so the notification stays and
      // the rebuild below can make it dismissable.
      mPlaybackState = state;
      if (state.getState() == PlaybackStateCompat.STATE_STOPPED ||
          state.getState() == PlaybackStateCompat.STATE_NONE) {
        mMusicService.stopForegroundForMusicService(false);
      }
      // Rebuilt for every state, so that a stopped notification is no longer ongoing.
      Notification notification = createNotification();
      if (notification != null) {
        mNotificationManager.notify(103, notification);
      }
    }

    @Override
    public void onMetadataChanged(MediaMetadataCompat metadata) {
      mMetadata = metadata;
      Notification notification = createNotification();
      if (notification != null) {
        mNotificationManager.notify(103, notification);
      }
    }

    @Override
    public void onSessionDestroyed() {
      // The old session is gone, so fetch the service's current token. A changed token leads to a
      // new controller.
      super.onSessionDestroyed();
      try {
        updateSessionToken();
      } catch (RemoteException e) {
        // ignore
      }
    }
  };

  private void updateSessionToken() throws RemoteException {
    MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();
    // Rebuilds only when the token goes from null to set or changes. An equal token keeps the
    // existing controller and its callback, and a token that becomes null leaves the old
    // controller in place.
    if (mSessionToken == null && freshToken != null ||
        mSessionToken != null && !mSessionToken.equals(freshToken)) {
      if (mController != null) {
        // Detaches the callback from the outgoing controller so it no longer tracks the old
        // session.
        mController.unregisterCallback(mCb);
      }
      mSessionToken = freshToken;
      if (mSessionToken != null) {
        mController = new MediaControllerCompat(mMusicService, mSessionToken);
        mTransportControls = mController.getTransportControls();
        if (mNotificationDisplayed) {
          mController.registerCallback(mCb);
        }
      }
    }
  }

  private PendingIntent createContentIntent(MediaDescriptionCompat description) {
    Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
    // SINGLE_TOP reuses an existing top instance of SplashscreenActivity instead of stacking a new
    // one.
    openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // The data URI is the deep link, or the empty string when the section or item id is missing.
    openUI.setData(Uri.parse(createInternalLink(description)));
    return PendingIntent.getActivity(mMusicService, 100, openUI, PendingIntent.FLAG_CANCEL_CURRENT);
  }

  private String createInternalLink(MediaDescriptionCompat description) {

    // Reads the item id from mMetadata; the description argument is not used here.
    String itemId = mMetadata.getString("__UNFORMATTED_ID__");

    if (TextUtils.isEmpty(mSectionId) || TextUtils.isEmpty(itemId)) return "";

    // For example, section "s1" and item "42" give the custom scheme followed by
    // "#!section=s1&item=42".
    return String.format(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=%s&item=%s", mSectionId, itemId);
  }

  @SuppressWarnings("ConstantConditions")
  private Notification createNotification() {

    // Nothing can be built without both metadata and state. Every caller checks for null before
    // posting.
    if (mMetadata == null || mPlaybackState == null) {
      return null;
    }

    mSectionId = mMetadata.getString("__SECTION_ID__");
    mPlaylistId = mMetadata.getString("__PLAYLIST_ID__");
    // String.valueOf turns a null section id into the text "null" for the settings lookup.
    mIsLiveStream = (Settings.getGbsettingsSectionsType(String.valueOf(mSectionId)) == SettingsConstants.ModuleType.LIVE);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The id "media_channel" passed here must match the one given to the builder below.
      createNotificationChannel("media_channel","gb_media_channel");
    }

    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mMusicService, "media_channel");

    final MediaDescriptionCompat description = mMetadata.getDescription();

    // Notification content
    Bitmap largeIcon;
    String imagePath = mMetadata.getString("__LARGE_THUMBNAIL__");
    // With a thumbnail path, the cache is tried first and the track icon is used on a miss.
    // Without a path, the app icon is used.
    if (imagePath != null && !imagePath.isEmpty()) {
      largeIcon = AlbumArtCache.getInstance().getBigImage(imagePath);
      if (largeIcon == null) {
        largeIcon = BitmapFactory.decodeResource(mMusicService.getResources(),
                R.drawable.ic_audiotrack_white_24dp);
      }
    } else {
      largeIcon = BitmapFactory.decodeResource(mMusicService.getResources(),
              R.drawable.icon);
    }

    // Counts only the previous button, so the single compact-view index is 0 without it and 1 with
    // it. Either way it points at the play/pause action added next.
    int notificationActionsCount = 0;
    // If skip to previous action is enabled
    if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
      notificationBuilder.addAction(R.drawable.ic_skip_previous_white_24dp,
              mMusicService.getString(R.string.label_previous), mPreviousIntent);
      notificationActionsCount++;
    }


    // Add an action depending on the state of mediaPlayer
    addPlayPauseAction(notificationBuilder);

    // If skip to next action is enabled
    if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
      notificationBuilder.addAction(R.drawable.ic_skip_next_white_24dp,
              mMusicService.getString(R.string.label_next), mNextIntent);
    }


    notificationBuilder.setColorized(true);

    MediaStyle mediaStyle = new MediaStyle();
    mediaStyle.setShowActionsInCompactView(notificationActionsCount);
    // Attach our MediaSession token
    mediaStyle.setMediaSession(mSessionToken);
    mediaStyle.setShowCancelButton(true);
    // The cancel button sends the media-button broadcast built by createActionIntent.
    mediaStyle.setCancelButtonIntent(createActionIntent());
    notificationBuilder.setStyle(mediaStyle);

    notificationBuilder
            .setColor(mNotificationColor)
            .setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
            // Set Notification Visibility
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            // Open the app when clicking on notification
            .setContentIntent(createContentIntent(description))
            .setContentTitle(description.getTitle())
            .setContentText(description.getSubtitle())
            .setLargeIcon(largeIcon);

    // This chronometer setting can still be overridden by setNotificationPlaybackState below.
    if (!mIsLiveStream)
      notificationBuilder.setUsesChronometer(true);

    setNotificationPlaybackState(notificationBuilder);

    return notificationBuilder.build();
  }

  private PendingIntent createActionIntent() {
    // Builds a media-button broadcast limited to this package, carrying a key-down event with
    // KEYCODE_UNKNOWN, with request code 0 and no flags.
    Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
    intent.setPackage(mMusicService.getPackageName());
    intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN));
    return PendingIntent.getBroadcast(mMusicService, 0, intent, 0);
  }

  /**
   * Add an action depending on the state of our mediaPlayer
   * @param notificationBuilder NotificationCompat Builder
   */
  private void addPlayPauseAction(NotificationCompat.Builder notificationBuilder) {
    String label;
    int icon;
    PendingIntent intent;

    // Only STATE_PLAYING shows pause, or stop for live streams. Every other state, such as paused
    // or buffering, shows play.
    if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
      label = mMusicService.getString(R.string.label_pause);
      icon = mIsLiveStream ? R.drawable.ic_stop_white_24dp : R.drawable.ic_pause_white_24dp;
      intent = mIsLiveStream ? mStopIntent : mPauseIntent;
    } else {
      label = mMusicService.getString(R.string.label_play);
      icon = R.drawable.ic_play_arrow_white_24dp;
      intent = mPlayIntent;
    }
    notificationBuilder.addAction(new NotificationCompat.Action(icon, label, intent));
  }

  /**
   * whenever the playback state will be changed
   * this method will be called to update our position
   * @param notificationBuilder NotificationCompat Builder passed as parameter to update the notification
   */
  private void setNotificationPlaybackState(NotificationCompat.Builder notificationBuilder) {

    // During the first build from startNotification the flag is still false, so this path runs
    // just before startForeground. The builder is returned without time or ongoing settings.
    if (mPlaybackState == null || !mNotificationDisplayed) {
      mMusicService.stopForegroundForMusicService(false);
      return;
    }

    if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING
            && mPlaybackState.getPosition() >= 0) {

      // Back-dating the start time by the position makes the chronometer show elapsed playback.
      // For example, a position of 30000 ms sets the start 30 seconds before now.
      notificationBuilder
              .setWhen(System.currentTimeMillis() - mPlaybackState.getPosition())
              .setShowWhen(true);

      if (!mIsLiveStream)
        notificationBuilder.setUsesChronometer(true);

    } else {
      // When not playing, the time display and chronometer are cleared so a frozen clock does not
      // keep counting.
      notificationBuilder
              .setWhen(0)
              .setShowWhen(false)
              .setUsesChronometer(false);
    }

    // Make sure that the notification can be dismissed by the user when we are not playing:
    notificationBuilder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);
  }


}
