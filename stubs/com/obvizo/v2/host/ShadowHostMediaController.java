package com.obvizo.v2.host;

import android.content.Context;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Host stand-in, not app code: the controller side of the system media-session service, which
 * Robolectric lacks. The controller's binder hands the transport controls and commands that the
 * app uses to the callback of its token's session, which posts them on its looper; getFlags
 * answers from that session.
 */
@Implements(MediaController.class)
public class ShadowHostMediaController extends ShadowMediaController {

  static final List<ShadowHostMediaController> mControllers = new ArrayList<>();

  // A controller's call and the session callback's method for it.
  private static final Map<String, String> CALLS = Map.of("playFromMediaId", "onPlayFromMediaId",
      "pause", "onPause", "stop", "onStop", "next", "onNext", "previous", "onPrevious",
      "sendCustomAction", "onCustomAction", "sendCommand", "onCommand");

  @RealObject
  MediaController mRealController;
  Object mBinder;

  @Implementation
  protected void __constructor__(Context context, MediaSession.Token token) {
    super.__constructor__(context, token);
    mBinder = ReflectionHelpers.getField(mRealController, "mSessionBinder");
    ReflectionHelpers.setField(mRealController, "mSessionBinder", Proxy.newProxyInstance(
        ISessionController.class.getClassLoader(), new Class<?>[] {ISessionController.class},
        (proxy, method, args) -> call(method, args)));
    mControllers.add(this);
  }

  private Object call(Method method, Object[] args) throws Exception {
    ShadowHostMediaSession session = ShadowHostMediaSession.mSessions.get(mBinder);
    String callback = CALLS.get(method.getName());
    if (session != null && method.getName().equals("getFlags"))
      return session.mFlags;
    // Calls outside CALLS and getFlags go to Robolectric's binder and never reach the session,
    // unlike Android, where each transport control does.
    if (session == null || callback == null)
      return method.invoke(mBinder, args);
    // The callback takes the caller's package, pid and uid, then the call's own arguments.
    Object[] callbackArgs = new Object[args.length + 2];
    callbackArgs[0] = args[0];
    callbackArgs[1] = Process.myPid();
    callbackArgs[2] = Process.myUid();
    System.arraycopy(args, 1, callbackArgs, 3, args.length - 1);
    Method target = Arrays.stream(ISessionCallback.class.getMethods())
        .filter(candidate -> candidate.getName().equals(callback)).findFirst().get();
    return target.invoke(ReflectionHelpers.getField(session.mRealSession, "mCbStub"), callbackArgs);
  }
}
