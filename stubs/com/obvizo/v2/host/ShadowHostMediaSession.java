package com.obvizo.v2.host;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Host stand-in, not app code: the session side of the system media-session service, which
 * Robolectric lacks. The session's flags, metadata and release reach the controllers of its token.
 */
@Implements(MediaSession.class)
public class ShadowHostMediaSession extends ShadowMediaSession {

  // Sessions by the binder of their token, which the controllers of that token hold too.
  static final Map<Object, ShadowHostMediaSession> mSessions = new HashMap<>();

  @RealObject
  MediaSession mRealSession;
  Object mBinder;
  long mFlags;

  @Implementation
  protected void __constructor__(Context context, String tag, Bundle sessionInfo) {
    Shadow.invokeConstructor(MediaSession.class, mRealSession, ClassParameter.from(Context.class, context),
        ClassParameter.from(String.class, tag), ClassParameter.from(Bundle.class, sessionInfo));
    mBinder = ReflectionHelpers.getField(mRealSession.getSessionToken(), "mBinder");
    mSessions.put(mBinder, this);
  }

  /**
   * Only records the flags for ShadowHostMediaController. Unlike Android's MediaSession, nothing
   * is sent to a session service.
   */
  @Implementation
  protected void setFlags(int flags) {
    mFlags = flags;
  }

  @Implementation
  protected void setMetadata(MediaMetadata metadata) {
    controllers().forEach(controller -> controller.executeOnMetadataChanged(metadata));
  }

  @Implementation
  protected void release() {
    Shadow.directlyOn(mRealSession, MediaSession.class, "release");
    controllers().forEach(ShadowHostMediaController::executeOnSessionDestroyed);
  }

  private Stream<ShadowHostMediaController> controllers() {
    return ShadowHostMediaController.mControllers.stream().filter(controller -> controller.mBinder == mBinder);
  }
}
