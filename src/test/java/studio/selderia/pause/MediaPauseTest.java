/*
 * Tests that showing the pause screen for the target app pauses that app's playing media sessions,
 * only when the app holds notification listener access for MediaAccess. session() builds a
 * MediaController whose remote side is a dynamic proxy that records each pause command, and
 * registers it with the shadow MediaSessionManager so the app can find it by package. setUp makes
 * VIDEO the target and connects Gate; tearDown destroys it so the next test starts with no
 * connected Gate. The shadow clock is moved forward first so the gap kept between pause commands
 * is already satisfied.
 */
package studio.selderia.pause;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static studio.selderia.pause.Phone.VIDEO;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Proxy;
import java.time.Duration;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MediaPauseTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The Gate connected in setUp, shared by the test body and tearDown.
     */
    private ServiceController<Gate> gate;

    @Before public void setUp() {
        Phone.makeTarget();
        gate = Phone.connect();
        // A device has been up far longer than the 750 ms kept between pause commands.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
    }

    @After public void tearDown() { gate.destroy(); }

    /**
     * A session of pkg in the given state. Robolectric has no media service behind a controller,
     * so the session's side is a proxy that lists the transport commands it receives.
     */
    private MediaController session(String pkg, int state, List<String> commands) {
        // One Binder per session, returned from asBinder, so the token and controller built on
        // this proxy see one stable identity.
        Binder binder = new Binder();
        ISessionController remote = (ISessionController) Proxy.newProxyInstance(
                ISessionController.class.getClassLoader(), new Class<?>[]{ISessionController.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("asBinder")) return binder;
                    // equals, hashCode and toString go to the binder, so the proxy behaves
                    // consistently when compared or stored in collections.
                    if (method.getDeclaringClass() == Object.class) return method.invoke(binder, args);
                    if (method.getName().equals("pause")) commands.add("pause");
                    // Methods returning long get 0L, because a proxy that returns null for a
                    // primitive return type throws NullPointerException at the caller.
                    return method.getReturnType() == long.class ? (Object) 0L : null;
                });
        MediaController controller = new MediaController(app, new MediaSession.Token(0, remote));
        shadowOf(controller).setPackageName(pkg);
        // The shadow state never changes by itself, so a session stays playing after receiving
        // pause unless a test sets it.
        shadowOf(controller).setPlaybackState(playback(state));
        // Registered controllers are what the media session manager returns when the app lists
        // active sessions.
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(controller);
        return controller;
    }

    private static PlaybackState playback(int state) {
        // Position 0 and speed 1; only the state matters to these tests.
        return new PlaybackState.Builder().setState(state, 0, 1).build();
    }

    private void grantMediaAccess() {
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationListenerAccessGranted(
                new ComponentName(app, MediaAccess.class), true);
    }

    @Test public void pauseScreenPausesOnlyTheTargetsMedia() {
        grantMediaAccess();
        List<String> video = new ArrayList<>(), music = new ArrayList<>();
        MediaController playing = session(VIDEO, PlaybackState.STATE_PLAYING, video);
        session("com.example.music", PlaybackState.STATE_PLAYING, music);

        Interruption screen = Phone.pauseTarget(gate.get());
        ShadowLooper.idleMainLooper();
        // Only the VIDEO session receives pause; the music session of another package is left
        // alone.
        assertEquals(List.of("pause"), video);
        assertTrue(music.isEmpty());
        // The app ignored the first pause, so one follow-up is sent 1.5 s later, and no more.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // The shadow state still reports playing after the first pause, which is what triggers the
        // single follow-up command.
        assertEquals(List.of("pause", "pause"), video);

        Phone.click(screen, "回到桌面");
        ShadowLooper.idleMainLooper();
        // Leaving the screen unregisters the callback it placed on the session.
        assertTrue(shadowOf(playing).getCallbacks().isEmpty());
    }

    @Test public void needsMediaAccessAndLeavesPausedMediaAlone() {
        List<String> video = new ArrayList<>();
        MediaController controller = session(VIDEO, PlaybackState.STATE_PLAYING, video);
        Interruption screen = Phone.pauseTarget(gate.get());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Without notification listener access no session is touched, even though one is playing.
        assertTrue(video.isEmpty());
        Phone.click(screen, "回到桌面");

        // With access, a paused session is left alone until it starts playing under the screen.
        grantMediaAccess();
        shadowOf(controller).setPlaybackState(playback(PlaybackState.STATE_PAUSED));
        Phone.install(Phone.NOTES, "笔记", Intent.CATEGORY_LAUNCHER);
        // Bringing another app forward first makes the next VIDEO window a fresh opening for Gate.
        Phone.window(gate.get(), Phone.NOTES, null);
        Phone.pauseTarget(gate.get());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(video.isEmpty());
        shadowOf(controller).setPlaybackState(playback(PlaybackState.STATE_PLAYING));
        // The stored state is set before the callback fires, so a handler that rereads the
        // controller also sees playing.
        shadowOf(controller).executeOnPlaybackStateChanged(playback(PlaybackState.STATE_PLAYING));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("pause"), video);
    }
}
