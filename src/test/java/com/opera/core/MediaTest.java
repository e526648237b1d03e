/*
 * Exercises the media paths from engine entry points to Android players and back: short sounds
 * through OperaPlayer, URI support checks, the AudioPlayer service reached over a Messenger, and
 * the VideoPlayer activity. start gives every source a 100 ms duration before the activity starts,
 * and single tests change that provider or add exceptions to break chosen sources. App.fromEngine
 * runs the calls the engine would make and returns their result, while App.waitFor guards checks
 * on asynchronous work. Most results are read as postMMPlayerMessage calls, which carry a player
 * id, a code and a value.
 */
package com.opera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.opera.Opera;
import com.opera.stubs.App;
import com.opera.stubs.Engine;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private ActivityController<Opera> controller;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        // The device's decoders: every source is a 100 ms clip but those a test breaks.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        controller = App.start(App.view("http://example.com/"));
    }

    @After
    public void exit() {
        App.exit(controller);
    }


    /**
     * Writes three bytes into the cache directory; soundsPlayLoopAndStop waits for playSound to
     * have deleted these files.
     */
    private File sound(String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), new byte[] { 1, 2, 3 });
        return file;
    }

    @Test
    public void soundsPlayLoopAndStop() throws Exception {
        File once = sound("once.wav"), thrice = sound("thrice.wav");
        // The second argument is the play count, so "once" plays one time and "thrice" three
        // times; each call returns its own sound id.
        int first = App.fromEngine(() -> CoreEntries.playSound(once.getPath(), 1, "0"));
        int looped = App.fromEngine(() -> CoreEntries.playSound(thrice.getPath(), 3, "0"));
        assertNotEquals(first, looped);
        // Both files are gone once playback has taken them.
        App.waitFor(() -> !once.exists() && !thrice.exists());
        Map players = OperaPlayer.getInstance().players;
        MediaPlayer firstPlayer = (MediaPlayer) players.get(first);
        assertTrue(firstPlayer.isPlaying());

        // Stopping 999, an id never issued, must be ignored without disturbing the real stop.
        App.fromEngine(() -> { CoreEntries.stopSound(first); CoreEntries.stopSound(999); return null; });
        App.waitFor(() -> !players.containsKey(first));
        // The stopped player is released as well, which ends it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(firstPlayer).getState());

        App.waitFor(() -> true);
        // 150 ms covers one pass of the 100 ms clip; 300 ms more covers the other two passes, 450
        // ms in all, after which the looped sound is removed.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(150)); // one play through
        assertTrue(((MediaPlayer) players.get(looped)).isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300)); // the other two
        assertFalse(players.containsKey(looped));

        int last = App.fromEngine(() -> CoreEntries.playSound(sound("last.wav").getPath(), 1, "0"));
        App.waitFor(() -> players.containsKey(last));
        // stopAllSound empties the players map, including the sound just started.
        App.fromEngine(() -> { CoreEntries.stopAllSound(); return null; });
        App.waitFor(() -> players.isEmpty());
    }

    @Test
    public void theMediaSupportCheckPostsDurationsOrErrors() throws Exception {
        // A 3ga file, a text file and an exe path each return false and post code 1001 with value
        // 1.
        assertFalse(CoreMultimediaEntries.checkUriSupport("file://localhost/sdcard/a.3ga", null, 1, true));
        assertTrue(Engine.heard("postMMPlayerMessage 1 1001 1"));
        assertFalse(CoreMultimediaEntries.checkUriSupport("file:///sdcard/readme.txt", null, 2, true));
        assertTrue(Engine.heard("postMMPlayerMessage 2 1001 1"));
        assertFalse(CoreMultimediaEntries.checkUriSupport("/sdcard/setup.exe", null, 3, true));
        assertTrue(Engine.heard("postMMPlayerMessage 3 1001 1"));

        // With 4000 ms as the duration, a playable file returns true and posts code 1002 with that
        // duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        assertTrue(CoreMultimediaEntries.checkUriSupport("file:///sdcard/song.mp3", "a=b", 4, true));
        assertTrue(Engine.heard("postMMPlayerMessage 4 1002 4000"));
        // The exception is set for the plain path, so the check passes the file without its
        // scheme; the failure answers false with 1001 and 1.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/bad.mp3"), new java.io.IOException("unreadable"));
        assertFalse(CoreMultimediaEntries.checkUriSupport("file:///sdcard/bad.mp3", null, 5, true));
        assertTrue(Engine.heard("postMMPlayerMessage 5 1001 1"));

        // With false as the last argument, the call returns true at once and the 1002 post arrives
        // later, which is why it is awaited.
        assertTrue(CoreMultimediaEntries.checkUriSupport("file://localhost/sdcard/song.mp3", null, 6, false));
        App.waitFor(() -> Engine.heard("postMMPlayerMessage 6 1002 4000"));
    }

    /** A device's player: stopping one that never started, or starting a stopped one, throws. */
    @Implements(MediaPlayer.class)
    public static class ShadowDevicePlayer extends ShadowMediaPlayer {
        @Override
        @Implementation
        protected void _stop() {
            // Stopping a player that is still idle throws here, as the class comment describes.
            if (getState() == State.IDLE)
                throw new IllegalStateException();
            super._stop();
        }

        @Override
        @Implementation
        protected void start() {
            // Starting a stopped player throws, so it has to be prepared again first.
            if (getState() == State.STOPPED)
                throw new IllegalStateException();
            super.start();
        }
    }

    @Test
    @Config(shadows = ShadowDevicePlayer.class)
    public void theAudioServicePlaysAndReportsToTheEngine() throws Exception {
        // The service is built and created directly so the test can reach its players map.
        AudioPlayer service = Robolectric.buildService(AudioPlayer.class).create().get();
        // The system's part: binding to the app's own service hands over its binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayer.class),
                service.onBind(new Intent()));
        // Unbinding then does not call onServiceDisconnected on the connection.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        App.fromEngine(() -> { // the second before the bind has connected
            CoreMultimediaEntries.initAudio("http://example.com/a.mp3", "c=1", 7);
            CoreMultimediaEntries.initAudio("http://example.com/d.mp3", null, 10);
            return null;
        });
        App.waitFor(() -> service.players.containsKey(7) && service.players.containsKey(10));
        AudioPlayer.OpMediaPlayer neverStarted = service.players.get(10);
        // Under ShadowDevicePlayer, releasing this player must still end it.
        CoreMultimediaEntries.release(10, false);
        App.waitFor(() -> shadowOf(neverStarted).getState() == ShadowMediaPlayer.State.END); // released all the same
        AudioPlayer.OpMediaPlayer player = service.players.get(7);

        CoreMultimediaEntries.Audio.play(7);
        App.waitFor(() -> player.isPlaying());
        Thread.sleep(1100); // the one-second time update
        // After a second of play, code 1003 is posted for player 7.
        App.waitFor(() -> !Engine.calls("postMMPlayerMessage 7 1003").isEmpty());
        CoreMultimediaEntries.Audio.pause(7);
        App.waitFor(() -> !player.isPlaying());
        CoreMultimediaEntries.Audio.play(7);
        App.waitFor(() -> player.isPlaying());

        // A ringing call pauses playback, and going back to idle resumes it.
        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        App.waitFor(() -> !player.isPlaying());
        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        App.waitFor(() -> player.isPlaying());
        new Messenger(service.onBind(new Intent())).send(Message.obtain(null, 204, 7, 0)); // stop
        App.waitFor(() -> !player.isPlaying());
        // The player was stopped, and the shadow forbids starting a stopped one, so play must
        // prepare it first.
        CoreMultimediaEntries.Audio.play(7);
        App.waitFor(() -> player.isPlaying()); // prepared again

        CoreMultimediaEntries.Audio.pause(7);
        // The seek lands on 50 ms while the player stays paused.
        CoreMultimediaEntries.Audio.seekTo(7, 50);
        App.waitFor(() -> player.getCurrentPosition() == 50);
        assertFalse(player.isPlaying()); // a paused player stays paused after a seek

        // The progressive-playback error posts 1001 with 1, and the unknown error posts 1001 with
        // 0.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK, 0);
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        App.waitFor(() -> Engine.heard("postMMPlayerMessage 7 1001 1") && Engine.heard("postMMPlayerMessage 7 1001 0"));
        CoreMultimediaEntries.Audio.play(7);
        // 200 ms of main-looper time runs past the clip's 100 ms, after which 1004 with 0 is
        // posted.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        App.waitFor(() -> Engine.heard("postMMPlayerMessage 7 1004 0"));

        // Releasing the last player unbinds from the service and leaves its map empty.
        CoreMultimediaEntries.release(7, false);
        App.waitFor(() -> !shadowOf(app).getUnboundServiceConnections().isEmpty());
        assertTrue(service.players.isEmpty());

        // A second client replaces the first, whose players are dropped with 302.
        CoreMultimediaEntries.initAudio("http://example.com/b.mp3", null, 8);
        App.waitFor(() -> service.players.containsKey(8));
        // The next initAudio binds again, so exactly one connection is bound.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size()); // bound again
        AudioPlayer.OpMediaPlayer replaced = service.players.get(8);
        // Reusing id 8 replaces its player, and the replaced one is ended.
        CoreMultimediaEntries.initAudio("http://example.com/b.mp3", null, 8); // the same id again
        App.waitFor(() -> service.players.get(8) != replaced);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(replaced).getState());
        AudioPlayer.OpMediaPlayer unstarted = service.players.get(8);
        // A message from a second Messenger, with its own replyTo, arg1 9 and the URL in the data
        // Bundle under "URL".
        Message other = Message.obtain(null, 201, 9, 0);
        other.replyTo = new Messenger(new Handler(Looper.getMainLooper()));
        Bundle data = new Bundle();
        data.putString("URL", "http://example.com/c.mp3");
        other.setData(data);
        new Messenger(service.onBind(new Intent())).send(other);
        // Player 8 of the first client is removed and ended, and the engine hears 1004 with 0 for
        // it.
        App.waitFor(() -> Engine.heard("postMMPlayerMessage 8 1004 0"));
        assertFalse(service.players.containsKey(8));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(unstarted).getState());
    }

    /**
     * Reads VideoView's private fields by reflection to see the URI and headers the player was
     * given.
     */
    private static Object field(Object object, String name) throws Exception {
        Field field = VideoView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    @Test
    public void videosPlayInThePlayerAndReportBack() throws Exception {
        // The started intent names VideoPlayer and carries the player id, the cookies and the 300
        // ms start position as extras.
        App.fromEngine(() -> { CoreMultimediaEntries.playVideo("http://example.com/v.mp4", "c=1", 300, 11); return null; });
        App.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, VideoPlayer.class), intent.getComponent());
        assertEquals(11, intent.getIntExtra("AndroidMediaPlayer", 0));
        assertEquals("c=1", intent.getStringExtra("AndroidMPCookies"));
        assertEquals(300, intent.getIntExtra("position", 0));

        ActivityController<VideoPlayer> video = Robolectric.buildActivity(VideoPlayer.class, intent).setup();
        VideoView view = video.get().videoView;
        // Child 1 of the content view is the loading view, which stays visible until the video is
        // prepared.
        View loading = ((ViewGroup) video.get().findViewById(android.R.id.content)).getChildAt(1);
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(Uri.parse("http://example.com/v.mp4"), field(view, "mUri"));
        // The cookie string becomes the Cookie header of the request.
        assertEquals("c=1", ((Map) field(view, "mHeaders")).get("Cookie"));
        // Preparing hides the loading view, starts playback and seeks to the 300 ms taken from the
        // intent.
        shadowOf(view).getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, loading.getVisibility());
        assertTrue(view.isPlaying());
        assertEquals(300, view.getCurrentPosition());

        CoreMultimediaEntries.setVideoPosition(11, 900);
        // A position for player 12 must not move this view; idling afterwards shows that 900
        // stays.
        CoreMultimediaEntries.setVideoPosition(12, 50); // another player's
        App.waitFor(() -> view.getCurrentPosition() == 900);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(900, view.getCurrentPosition());

        // Pausing the activity posts 1004 with 0 for player 11.
        video.pause();
        App.waitFor(() -> Engine.heard("postMMPlayerMessage 11 1004 0"));
        // An error posts 1001 with 0 and finishes the activity.
        shadowOf(view).getOnErrorListener().onError(null, 1, 0);
        App.waitFor(() -> Engine.heard("postMMPlayerMessage 11 1001 0"));
        assertTrue(video.get().isFinishing());
        video.stop().destroy();

        // A second intent for the URL that plays closes itself; release finishes the player.
        ActivityController<VideoPlayer> again = Robolectric.buildActivity(VideoPlayer.class, intent).setup();
        shadowOf(again.get().videoView).getOnPreparedListener().onPrepared(null);
        // Created only: a second activity for the URL already playing finishes during create.
        ActivityController<VideoPlayer> same = Robolectric.buildActivity(VideoPlayer.class, intent).create();
        assertTrue(same.get().isFinishing());
        // Releasing with true finishes the playing activity.
        CoreMultimediaEntries.release(11, true);
        App.waitFor(() -> again.get().isFinishing());

        // Players share one process: it ends with the last of them, not with the first.
        ShadowProcess.clearKilledProcesses();
        // A player for another URL keeps the shared process alive until it is destroyed too.
        ActivityController<VideoPlayer> other = Robolectric.buildActivity(VideoPlayer.class,
                new Intent(intent).setData(Uri.parse("http://example.com/w.mp4"))).create();
        again.pause().stop().destroy();
        same.destroy();
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        other.destroy();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void thePlayersKillOnlyProcessesOfTheirOwn() throws Exception {
        PackageManager packages = app.getPackageManager();
        // Three distinct process names mean that when a player kills its own process, the browser
        // and the other player keep running.
        String browser = packages.getActivityInfo(new ComponentName(app, Opera.class), 0).processName;
        String video = packages.getActivityInfo(new ComponentName(app, VideoPlayer.class), 0).processName;
        String audio = packages.getServiceInfo(new ComponentName(app, AudioPlayer.class), 0).processName;
        assertEquals(3, new HashSet<String>(Arrays.asList(browser, video, audio)).size());
    }
}
