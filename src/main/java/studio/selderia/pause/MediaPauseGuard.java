/*
 * Keeps the media sessions of one target package paused while started. start() subscribes to
 * active-session changes through the MediaAccess listener component, and sync() attaches a Player
 * callback to each session token of the target while detaching tokens that have gone. Each Player
 * schedules a pause when its state needs one, spaced at least 750 ms after its last command, with
 * a single retry 1500 ms later. stop() unsubscribes and detaches everything. All callbacks and
 * posted pauses run on the main-looper handler.
 */
package studio.selderia.pause;

import android.content.ComponentName;
import android.content.Context;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class MediaPauseGuard {
    private final Context context;
    private final String target;
    private final MediaSessionManager manager;
    private final ComponentName listenerName;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<MediaSession.Token, Player> players = new HashMap<>();
    private final MediaSessionManager.OnActiveSessionsChangedListener sessions = this::sync;
    private boolean listening;

    MediaPauseGuard(Context context, String target) {
        this.context = context;
        this.target = target;
        manager = context.getSystemService(MediaSessionManager.class);
        listenerName = new ComponentName(context, MediaAccess.class);
    }

    void start() {
        // Repeated start() calls are ignored while listening.
        if (listening) return;
        try {
            // Throws SecurityException without listener access, and stop() then returns the guard
            // to its idle state.
            manager.addOnActiveSessionsChangedListener(sessions, listenerName, handler);
            // Set before sync(), because sync() ignores calls while not listening.
            listening = true;
            sync(manager.getActiveSessions(listenerName));
        } catch (SecurityException ignored) {
            stop();
        }
    }

    void stop() {
        if (listening) {
            listening = false;
            manager.removeOnActiveSessionsChangedListener(sessions);
        }
        for (Player player : players.values()) player.detach();
        players.clear();
    }

    private void sync(List<MediaController> controllers) {
        // Callbacks that arrive after stop() do nothing.
        if (!listening) return;
        Set<MediaSession.Token> active = new HashSet<>();
        if (controllers != null) for (MediaController controller : controllers) {
            if (!target.equals(controller.getPackageName())) continue;
            MediaSession.Token token = controller.getSessionToken();
            active.add(token);
            if (players.containsKey(token)) continue;
            Player player = new Player(controller);
            players.put(token, player);
            controller.registerCallback(player, handler);
            // Feeds in the current state, so a session that is already playing gets paused without
            // waiting for a state change.
            player.onPlaybackStateChanged(controller.getPlaybackState());
        }
        // The keys are copied so entries can be removed during the loop.
        for (MediaSession.Token token : new ArrayList<>(players.keySet())) {
            if (!active.contains(token)) players.remove(token).detach();
        }
    }

    /**
     * A null state counts as needing a pause. Only none, stopped, paused and error are left alone,
     * while playing, buffering and any other state need a pause.
     */
    private static boolean needsPause(PlaybackState state) {
        if (state == null) return true;
        switch (state.getState()) {
            case PlaybackState.STATE_NONE:
            case PlaybackState.STATE_STOPPED:
            case PlaybackState.STATE_PAUSED:
            case PlaybackState.STATE_ERROR:
                return false;
            default:
                return true;
        }
    }

    private final class Player extends MediaController.Callback {
        final MediaController controller;
        final Runnable pause = this::sendPause;

        boolean playing;
        int attempts;
        long lastCommand;

        Player(MediaController controller) {
            this.controller = controller;
        }

        @Override
        public void onPlaybackStateChanged(PlaybackState state) {
            boolean currentlyPlaying = state != null
                    && state.getState() == PlaybackState.STATE_PLAYING;
            // A fresh transition into playing resets attempts, which allows a new pause and retry.
            if (currentlyPlaying && !playing) attempts = 0;
            playing = currentlyPlaying;
            if (!needsPause(state)) {
                handler.removeCallbacks(pause);
                attempts = 0;
            } else if (attempts == 0) {
                handler.removeCallbacks(pause);
                handler.postAtTime(pause, Math.max(SystemClock.uptimeMillis(), lastCommand + 750));
            }
        }

        private void sendPause() {
            // Does nothing if this Player has been removed or replaced for its token.
            if (players.get(controller.getSessionToken()) != this) return;
            // Without listener access, the whole guard is stopped.
            if (!MediaAccess.granted(context)) {
                stop();
                return;
            }
            try {
                if (!needsPause(controller.getPlaybackState())) {
                    attempts = 0;
                    return;
                }
                controller.getTransportControls().pause();
                lastCommand = SystemClock.uptimeMillis();
                // One follow-up pause in case the first command was ignored.
                if (++attempts == 1) handler.postDelayed(pause, 1500);
            } catch (SecurityException ignored) {
                stop();
            }
        }

        @Override
        public void onSessionDestroyed() {
            // The two-argument remove drops the entry only while it still maps to this Player.
            if (players.remove(controller.getSessionToken(), this)) detach();
        }

        void detach() {
            handler.removeCallbacks(pause);
            controller.unregisterCallback(this);
        }
    }
}
