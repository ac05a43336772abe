/*
 * Plays a queue of media descriptions through one MediaPlayer, driven from a media session's
 * callback. Controllers add items, then choose one by media id or skip through the queue. play()
 * prepares and starts the item and copies its title, subtitle and string extras into the session
 * metadata. It then hands the item's section and playlist ids to the notification manager.
 * setState() records each state and publishes it with the skip actions the queue position allows,
 * and play() reads that record to tell a resume from a restart.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.media.MediaBrowserServiceCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// Plays the items queued on its media session (each with its own media id; extras
// "__SECTION_ID__", "__PLAYLIST_ID__", "__UNFORMATTED_ID__", "__LARGE_THUMBNAIL__") and answers its
// transport controls.
public class MusicService extends MediaBrowserServiceCompat {

  private final List<MediaDescriptionCompat> mQueue = new ArrayList<>();
  /**
   * Index in mQueue of the item last played; -1 until play() first gets past preparing.
   */
  private int mCurrent = -1;
  /**
   * Last state given to setState; play() resumes without preparing again only when this is PAUSED
   * and the same item is asked for.
   */
  private int mState = PlaybackStateCompat.STATE_NONE;

  /**
   * Package-private; the tests in this package read these three directly.
   */
  MediaSessionCompat mSession;
  MediaPlayer mPlayer;
  MusicNotificationManager mNotificationManager;

  @Override
  public void onCreate() {
    super.onCreate();
    mPlayer = new MediaPlayer();
    mSession = new MediaSessionCompat(this, "MusicService");
    // MediaControllerCompat refuses addQueueItem unless the session reports this flag, so without
    // it nothing could be queued.
    mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);
    mSession.setCallback(mCallback);
    setSessionToken(mSession.getSessionToken());
    // A RemoteException here becomes an unchecked error, so the service fails at creation rather
    // than running without the manager that play() and onDestroy() call.
    try {
      mNotificationManager = new MusicNotificationManager(this);
    } catch (RemoteException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void onDestroy() {
    mNotificationManager.stopNotification();
    mPlayer.release();
    mSession.release();
    super.onDestroy();
  }

  @Override
  public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {
    return new BrowserRoot("", null);
  }

  @Override
  public void onLoadChildren(@NonNull String parentId,
                             @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
    result.sendResult(new ArrayList<>());
  }

  public void startForegroundForMusicService(int id, Notification notification) {
    startForeground(id, notification);
  }

  public void stopForegroundForMusicService(boolean removeNotification) {
    stopForeground(removeNotification);
  }

  private final MediaSessionCompat.Callback mCallback = new MediaSessionCompat.Callback() {
    @Override
    public void onAddQueueItem(MediaDescriptionCompat description) {
      mQueue.add(description);
    }

    @Override
    public void onPlayFromMediaId(String mediaId, Bundle extras) {
      // The current item when it has this media id, else the first queued one that has it.
      int index = mCurrent >= 0 && mQueue.get(mCurrent).getMediaId().equals(mediaId) ? mCurrent : -1;
      // Runs only while nothing has matched and stops at the first match. With ids a, b, a and the
      // third item current, asking for a keeps index 2; with b current, it gives index 0.
      for (int i = 0; index < 0 && i < mQueue.size(); i++) {
        if (mQueue.get(i).getMediaId().equals(mediaId))
          index = i;
      }
      if (index >= 0)
        play(index);
    }

    @Override
    public void onPause() {
      mPlayer.pause();
      setState(PlaybackStateCompat.STATE_PAUSED);
    }

    @Override
    public void onStop() {
      // A stopped player must be prepared again before it starts; play() does so because the state
      // is no longer PAUSED.
      mPlayer.stop();
      setState(PlaybackStateCompat.STATE_STOPPED);
    }

    @Override
    public void onSkipToNext() {
      // Skips past either end are ignored; with two items and index 1 current, there is no next.
      if (mCurrent + 1 < mQueue.size())
        play(mCurrent + 1);
    }

    @Override
    public void onSkipToPrevious() {
      if (mCurrent > 0)
        play(mCurrent - 1);
    }

    @Override
    public void onCustomAction(String action, Bundle extras) {
      // Drops what the player buffered, so a live stream starts afresh.
      if ("ACTION_RESET".equals(action)) {
        mPlayer.reset();
        setState(PlaybackStateCompat.STATE_STOPPED);
      }
    }
  };

  private void play(int index) {
    MediaDescriptionCompat item = mQueue.get(index);
    // A paused item resumes where it was; any other is prepared from its URI again.
    if (index != mCurrent || mState != PlaybackStateCompat.STATE_PAUSED) {
      try {
        mPlayer.reset();
        mPlayer.setDataSource(this, item.getMediaUri());
        mPlayer.prepare();
      } catch (IOException e) {
        // mCurrent keeps its old value, so the skip actions still refer to the previous item, and
        // the metadata and notification are left unchanged.
        setState(PlaybackStateCompat.STATE_ERROR);
        return;
      }
    }
    mCurrent = index;
    mPlayer.start();

    Bundle extras = item.getExtras();
    MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder()
        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, item.getMediaId())
        .putText(MediaMetadataCompat.METADATA_KEY_TITLE, item.getTitle())
        .putText(MediaMetadataCompat.METADATA_KEY_ARTIST, item.getSubtitle());
    // Every extra is copied as a string under its own key, beside the media id, title and artist.
    for (String key : extras.keySet())
      metadata.putString(key, extras.getString(key));
    mSession.setMetadata(metadata.build());
    setState(PlaybackStateCompat.STATE_PLAYING);
    mSession.setActive(true);
    // Called after every successful play, resumes included.
    mNotificationManager.startNotification(extras.getString("__SECTION_ID__"),
        extras.getString("__PLAYLIST_ID__"));
  }

  private void setState(int state) {
    mState = state;
    // With two queued items and index 0 current, only SKIP_TO_NEXT is allowed; with index 1
    // current, only SKIP_TO_PREVIOUS.
    long actions = (mCurrent > 0 ? PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS : 0)
        | (mCurrent + 1 < mQueue.size() ? PlaybackStateCompat.ACTION_SKIP_TO_NEXT : 0);
    mSession.setPlaybackState(new PlaybackStateCompat.Builder()
        .setActions(actions)
        .setState(state, mPlayer.getCurrentPosition(), 1f)
        .build());
  }
}
