/*
 * Runs MusicService under Robolectric, drives it through a MediaControllerCompat on its session
 * token, and checks the playback state and the notification posted under id 103. Helpers queue
 * items of one section and play the first. Others read the notification's title, button labels and
 * large icon, or fire a button's broadcast; each helper that sends something then idles the main
 * looper so the session callbacks have run. The section ids decide, through the settings asset,
 * whether a notification appears, which buttons it has and what stopping does.
 */
package com.obvizo.v2.core.common.music;

import static com.obvizo.v2.host.MusicServiceHost.item;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obvizo.alcomputer.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

  /**
   * Built afresh for each test; destroy() on it runs the service's onDestroy.
   */
  private ServiceController<MusicService> mService;
  private MusicService mMusicService;
  private MediaControllerCompat mController;

  @Before
  public void setUp() {
    // The host's part: the player gets a minute of media for any URI.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    // create() runs onCreate only, so the session, player and notification manager exist but
    // nothing is queued yet.
    mService = Robolectric.buildService(MusicService.class).create();
    mMusicService = mService.get();
    // Transport calls on this controller reach the service's session callback, posted on the main
    // looper.
    mController = new MediaControllerCompat(mMusicService, mMusicService.getSessionToken());
  }

  /**
   * Queues every id of the section in order, then plays the first; at least one id is needed,
   * since itemIds[0] is read.
   */
  private void play(String section, String... itemIds) {
    for (String itemId : itemIds)
      mController.addQueueItem(item(section, itemId, null));
    // The media id is rebuilt with the same item() call, so it matches the queued one, e.g.
    // "podcast/1".
    mController.getTransportControls().playFromMediaId(item(section, itemIds[0], null).getMediaId(), null);
    // Runs the posted session callbacks, so play() has finished before any assertion.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private Notification notification() {
    // Null when nothing was posted under id 103 or it was cancelled.
    return shadowOf(mMusicService.getSystemService(NotificationManager.class)).getNotification(103);
  }

  private String title() {
    return notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
  }

  private List<String> actions() {
    List<String> labels = new ArrayList<>();
    for (Notification.Action action : notification().actions)
      labels.add(action.title.toString());
    return labels;
  }

  // Sends the broadcast of the notification's button with this label.
  private void tap(String label) throws Exception {
    // A label the notification lacks gives index -1, and the array lookup throws, failing the
    // test.
    notification().actions[actions().indexOf(label)].actionIntent.send();
    shadowOf(Looper.getMainLooper()).idle();
  }

  // Images are told apart by the colour at their centre.
  private static int centre(Bitmap image) {
    return image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
  }

  private int largeIcon() {
    return centre(notification().getLargeIcon().getBitmap());
  }

  /**
   * Decodes the resource so it can be compared with the large icon by its centre pixel.
   */
  private int drawable(int id) {
    return centre(BitmapFactory.decodeResource(mMusicService.getResources(), id));
  }

  @Test
  public void playingPostsTheForegroundNotificationOfTheItem() {
    // Item 1 sits at index 0 of two, so there is no Previous button. The compact view's only
    // action, at index 0, is Pause, and with no thumbnail the large icon is the app icon.
    play("podcast", "1", "2");

    assertEquals(103, shadowOf(mMusicService).getLastForegroundNotificationId());
    assertFalse(shadowOf(mMusicService).isForegroundStopped());
    assertEquals("media_channel", notification().getChannelId());
    assertEquals(NotificationManager.IMPORTANCE_LOW, mMusicService.getSystemService(NotificationManager.class)
        .getNotificationChannel("media_channel").getImportance());
    assertEquals("Title 1", title());
    assertEquals("Subtitle 1", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(Arrays.asList("Pause", "Next"), actions());
    assertArrayEquals(new int[] {0}, notification().extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
    assertTrue(notification().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
    assertEquals(drawable(R.drawable.icon), largeIcon());
  }

  @Test
  public void sectionWithTheNotificationPlayerDisabledGetsNoNotification() {
    // The section's disableNotificationPlayer setting removes only the notification; playback
    // still starts.
    play("podcast_no_player", "1");

    assertEquals(PlaybackStateCompat.STATE_PLAYING, mController.getPlaybackState().getState());
    assertNull(notification());
  }

  @Test
  public void notificationButtonsDrivePlayback() throws Exception {
    play("podcast", "1", "2");

    // Pause turns the first button into Play, while Next stays because the queue position is
    // unchanged.
    tap("Pause");
    assertFalse(mMusicService.mPlayer.isPlaying());
    assertEquals(Arrays.asList("Play", "Next"), actions());
    tap("Play");
    assertTrue(mMusicService.mPlayer.isPlaying());
    assertEquals("Title 1", title());
    // At index 1 of two, Next gives way to Previous, which moves Pause to position 1, the compact
    // view's action.
    tap("Next");
    assertEquals("Title 2", title());
    assertEquals(Arrays.asList("Previous", "Pause"), actions());
    assertArrayEquals(new int[] {1}, notification().extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
    tap("Previous");
    assertEquals("Title 1", title());
  }

  @Test
  public void stopOfALiveSectionResetsOrStopsThePlayerAsItsSettingsSay() throws Exception {
    // A live section's first button shows a stop icon, and no chronometer runs.
    play("live_no_buffer", "1");
    assertEquals(R.drawable.ic_stop_white_24dp, notification().actions[0].getIcon().getResId());
    assertFalse(notification().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));

    // The stop button keeps the label "Pause".
    tap("Pause");
    // IDLE shows the player was reset, as liveNoBufferWhenStopped asks, instead of stopped.
    assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(mMusicService.mPlayer).getState());
    assertLeftTheForegroundDismissable();

    play("live", "2");
    tap("Pause");
    // Without that setting, the same button only stops the player.
    assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(mMusicService.mPlayer).getState());
    assertLeftTheForegroundDismissable();
  }

  /**
   * Either way the session reports STOPPED and the service leaves the foreground. The notification
   * also loses FLAG_ONGOING_EVENT, so it can be swiped away.
   */
  private void assertLeftTheForegroundDismissable() {
    assertEquals(PlaybackStateCompat.STATE_STOPPED, mController.getPlaybackState().getState());
    assertTrue(shadowOf(mMusicService).isForegroundStopped());
    assertEquals(0, notification().flags & Notification.FLAG_ONGOING_EVENT);
  }

  @Test
  public void tappingTheNotificationOpensTheSplashScreenWithTheDeepLink() throws Exception {
    play("podcast", "34");

    notification().contentIntent.send();
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(SplashscreenActivity.class.getName(), intent.getComponent().getClassName());
    // The link is the app's scheme plus section and item; the item part is 34, not the media id
    // podcast/34.
    assertEquals("alcomputer://#!section=podcast&item=34", intent.getDataString());
    // The started intent, fed back into the activity, shows the app icon as the content view's
    // first child.
    SplashscreenActivity activity = Robolectric.buildActivity(SplashscreenActivity.class, intent).setup().get();
    ImageView icon = (ImageView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals(R.drawable.icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
  }

  @Test
  public void endingTheServiceRemovesTheNotificationAndTheReceiver() {
    play("podcast", "1");

    // Destroying the service must cancel notification 103 and unregister the notification
    // manager's broadcast receiver.
    mService.destroy();
    assertNull(notification());
    for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
      assertFalse(receiver.broadcastReceiver instanceof MusicNotificationManager);
  }

  @Test
  public void setStartedAndTheSessionRefreshWorkWhenCalled() throws Exception {
    play("podcast", "1", "2");

    // Not started: the rebuilt notification is posted, but the service leaves the foreground.
    mMusicService.mNotificationManager.setStarted(false);
    tap("Pause");
    assertTrue(shadowOf(mMusicService).isForegroundStopped());
    assertEquals(Arrays.asList("Play", "Next"), actions());
    // Once started again, Play puts the service back in the foreground.
    mMusicService.mNotificationManager.setStarted(true);
    tap("Play");
    assertFalse(shadowOf(mMusicService).isForegroundStopped());

    // The session's end reaches the notification's callback, which keeps the same token.
    mMusicService.mSession.release();
    shadowOf(Looper.getMainLooper()).idle();
    // The rebuilt notification shows Pause and Next again, for item 1 at the start of the queue.
    assertEquals(Arrays.asList("Pause", "Next"), actions());
  }

  @Test
  public void missingThumbnailsSectionsAndItemIdsFallBack() throws Exception {
    // The host decodes a missing file to null, as Android does.
    ShadowBitmapFactory.setAllowInvalidImageData(false);
    // A real PNG from the resources serves as a thumbnail file that decodes.
    String thumbnail = "src/main/res/drawable/ic_skip_next_white_24dp.png";
    mController.addQueueItem(item("podcast", "1", thumbnail));
    mController.addQueueItem(item("podcast", "2", "missing.png"));
    // An item with no id still gets the media id "podcast/null" and a null __UNFORMATTED_ID__.
    mController.addQueueItem(item("podcast", null, null));
    // A section that the settings file lacks reads as no live section with the notification on.
    play("unknown", "4");
    assertEquals(Arrays.asList("Previous", "Pause"), actions());
    assertTrue(notification().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));

    // An item without its id links to nothing.
    tap("Previous");
    notification().contentIntent.send();
    assertEquals("", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    // missing.png decodes to null, so the large icon falls back to the audio-track drawable,
    // unlike the app icon shown when no thumbnail is given at all.
    tap("Previous");
    assertEquals(drawable(R.drawable.ic_audiotrack_white_24dp), largeIcon());
    // At index 0 the thumbnail file is decoded and shown as the large icon.
    tap("Previous");
    assertEquals(centre(BitmapFactory.decodeFile(thumbnail)), largeIcon());
  }
}
