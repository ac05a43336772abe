package com.obvizo.v2.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;

import com.obvizo.v2.core.common.music.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Host stand-in, not app code: starts MusicService as Android does, under Robolectric, drives it
 * through a MediaControllerCompat on its session token, as the app's screens do, with two items of
 * the section -Dsection, then presses the notification's buttons -Dpress, printing it each time.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceHost {

  // An item as the app queues it: its media id is "<section>/<item>".
  public static MediaDescriptionCompat item(String section, String itemId, String thumbnail) {
    Bundle extras = new Bundle();
    extras.putString("__SECTION_ID__", section);
    extras.putString("__PLAYLIST_ID__", "playlist");
    extras.putString("__UNFORMATTED_ID__", itemId);
    extras.putString("__LARGE_THUMBNAIL__", thumbnail);
    return new MediaDescriptionCompat.Builder().setMediaId(section + "/" + itemId).setTitle("Title " + itemId)
        .setSubtitle("Subtitle " + itemId).setMediaUri(Uri.parse("file:///music/" + itemId))
        .setExtras(extras).build();
  }

  @Test
  public void start() throws Exception {
    // The host's part: the player gets a minute of media for any URI.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    MusicService service = Robolectric.buildService(MusicService.class).create().get();
    MediaControllerCompat controller = new MediaControllerCompat(service, service.getSessionToken());
    String section = System.getProperty("section", "podcast");
    controller.addQueueItem(item(section, "1", null));
    controller.addQueueItem(item(section, "2", null));
    controller.getTransportControls().playFromMediaId(item(section, "1", null).getMediaId(), null);
    for (String press : (System.getProperty("press", "Next,Pause,Play") + ",").split(",", -1)) {
      shadowOf(Looper.getMainLooper()).idle();
      Notification notification = shadowOf(service.getSystemService(NotificationManager.class)).getNotification(103);
      if (notification == null) {
        System.out.println("no notification");
        return;
      }
      System.out.println(notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ", "
          + (shadowOf(service).isForegroundStopped() ? "not " : "") + "foreground, buttons:");
      for (Notification.Action action : notification.actions) {
        boolean pressed = action.title.toString().equals(press);
        System.out.println("  " + action.title + (pressed ? " (pressed)" : ""));
        if (pressed)
          action.actionIntent.send();
      }
    }
  }
}
