package com.brisania.assistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

/** Voice as an app uses it; Robolectric's TextToSpeech and MediaPlayer are the device. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest extends WithStandIns {

    static final String TEXT = "صباح الخير يا فندم، الجو حلو النهارده";

    Application app;
    final List<String> events = new ArrayList<>();
    final List<DataSource> played = new ArrayList<>();

    @Before public void start() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
    }

    /** A Voice with the given voice chosen; the device's TextToSpeech reports it is ready. */
    Voice voice(String name) {
        app.getSharedPreferences("brisania", Context.MODE_PRIVATE).edit().putString("voice", name).commit();
        Voice v = new Voice(app, new Handler(Looper.getMainLooper()), new Voice.CB() {
            @Override public void onStart() { events.add("start"); }
            @Override public void onDone() { events.add("done"); }
        });
        shadowOf(v.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return v;
    }

    /** Runs the ui thread, its clock going with real time, until the condition holds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    File[] cached() {
        File[] files = new File(app.getCacheDir(), "tts").listFiles((dir, name) -> !name.endsWith(".tmp"));
        return files == null ? new File[0] : files;
    }

    static void arabic() {
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ar", "EG"));
    }

    @Test public void salmaPlaysTheEdgeAudioThenReportsDone() throws Exception {
        arabic();
        voice("salma").speak(TEXT);
        until(() -> events.contains("done"));
        File[] files = cached();
        assertEquals(1, files.length);
        assertArrayEquals(edge.spoken.get("ar-EG-SalmaNeural|" + TEXT), Files.readAllBytes(files[0].toPath()));
        assertEquals(List.of(DataSource.toDataSource(files[0].getAbsolutePath())), played);
        // The watchdog was disarmed by the completion: done comes once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(80));
        assertEquals(List.of("start", "done"), events);
    }

    @Test public void tutYasminAsksBothEnginesAndPlaysOneFile() throws Exception {
        arabic();
        voice("tut_yasmin").speak(TEXT);
        until(() -> events.contains("done") && cached().length == 2);
        assertEquals(List.of("Yasmin|" + TEXT), space.asked);
        assertTrue(edge.spoken.containsKey("ar-EG-SalmaNeural|" + TEXT));
        assertEquals(1, played.size());
        File[] files = cached();
        assertTrue(played.contains(DataSource.toDataSource(files[0].getAbsolutePath()))
                || played.contains(DataSource.toDataSource(files[1].getAbsolutePath())));
        assertEquals(List.of("start", "done"), events);
    }

    @Test public void phoneSpeaksThroughTextToSpeechOrReportsDoneAtOnce() throws Exception {
        Voice mute = voice("phone");
        mute.speak(TEXT);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("done"), events);
        assertNull(shadowOf(mute.tts).getLastSpokenText());

        events.clear();
        arabic();
        Voice v = voice("phone");
        char[] long800 = new char[800];
        Arrays.fill(long800, 'س');
        v.speak(new String(long800));
        until(() -> events.contains("done"));
        assertEquals(new String(long800, 0, 500), shadowOf(v.tts).getLastSpokenText());
        assertEquals(new Locale("ar", "EG"), shadowOf(v.tts).getCurrentLanguage());
        assertEquals(List.of("start", "done"), events);
    }

    @Test public void failedEnginesFallBackToThePhoneVoiceWithoutWaitingOut45s() throws Exception {
        arabic();
        edge.server.shutdown();
        Voice v = voice("shakir");
        v.speak(TEXT);
        until(() -> events.contains("done"));
        assertEquals(TEXT, shadowOf(v.tts).getLastSpokenText());

        space.quota = 0;
        Voice tut = voice("tut_mohammed");
        tut.speak(TEXT);
        until(() -> TEXT.equals(shadowOf(tut.tts).getLastSpokenText()));
    }

    @Test public void aNewSpeakSilencesTheRequestStillSynthesizing() throws Exception {
        arabic();
        Voice v = voice("salma");
        v.speak("أول");
        v.speak(TEXT);
        until(() -> events.contains("done") && cached().length == 2);
        File now = EdgeTts.synthCached(app.getCacheDir(), "ar-EG-SalmaNeural", TEXT);
        assertEquals(List.of(DataSource.toDataSource(now.getAbsolutePath())), played);
    }

    @Test public void stopDuringSynthesisKeepsItSilentAndShutdownEndsTextToSpeech() throws Exception {
        arabic();
        Voice v = voice("salma");
        v.speak(TEXT);
        v.stop();
        until(() -> cached().length == 1);
        long end = System.currentTimeMillis() + 500;
        until(() -> System.currentTimeMillis() > end);
        assertTrue(played.isEmpty());
        assertNull(shadowOf(v.tts).getLastSpokenText());
        assertEquals(List.of("start"), events);
        v.shutdown();
        assertTrue(shadowOf(v.tts).isShutdown());
    }

    @Test public void watchdogReportsDoneAfter75sWhenSynthesisNeverAnswers() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("brisania.edge.host", "ws://" + silent.getInetAddress().getHostAddress()
                    + ":" + silent.getLocalPort());
            voice("salma").speak(TEXT);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(74));
            assertEquals(List.of("start"), events);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(List.of("start", "done"), events);
        }
    }
}
