package com.brisania.assistant;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

public class Voice implements TextToSpeech.OnInitListener {

    /**
     * Both callbacks are always delivered through the ui Handler.
     */
    public interface CB { void onStart(); void onDone(); }

    final Context ctx;
    final Handler ui;
    final CB callback;
    final SharedPreferences prefs;

    TextToSpeech tts;
    boolean ttsReady = false;
    MediaPlayer player;

    // Watchdog: guarantees onDone fires within 75s even if synthesis or
    // playback never reports back.
    volatile boolean speaking = false;
    // Numbers each speak(); only the newest request plays.
    volatile int request = 0;
    final Runnable safetyTimeout = new Runnable() {
        @Override public void run() {
            // Acts only while still speaking; if completion was already reported, a late timeout
            // does nothing.
            if (speaking) {
                WakeService.log("voice safety timeout: forcing done");
                speaking = false;
                releasePlayer();
                postDone();
            }
        }
    };

    public Voice(Context c, Handler h, CB cb) {
        // The application context keeps this long-lived object from holding an Activity.
        this.ctx = c.getApplicationContext();
        this.ui = h;
        this.callback = cb;
        this.prefs = c.getSharedPreferences("brisania", Context.MODE_PRIVATE);
        tts = new TextToSpeech(ctx, this);
    }

    @Override
    public void onInit(int status) {
        if (status != TextToSpeech.SUCCESS) return;
        int r = tts.setLanguage(new Locale("ar", "EG"));
        // A negative result means the language is missing or unsupported, so Egyptian Arabic falls
        // back to generic Arabic.
        if (r < 0) r = tts.setLanguage(new Locale("ar"));
        ttsReady = (r >= 0);
        tts.setPitch(1.0f);
        tts.setSpeechRate(1.0f);
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) { postStart(); }
            @Override public void onDone(String id) {
                speaking = false;
                postDone();
            }
            @Override public void onError(String id) {
                speaking = false;
                postDone();
            }
        });
    }

    void postStart() {
        ui.post(new Runnable() { @Override public void run() { callback.onStart(); } });
    }

    void postDone() {
        ui.post(new Runnable() { @Override public void run() { callback.onDone(); } });
    }

    // VoiceTut speaker presets.
    static final String TUT_MOHAMMED = "Mohammed";
    static final String TUT_YASMIN = "Yasmin";

    public void speak(final String text) {
        // Caps input at 500 chars; an 800-char text is spoken as its first 500.
        String t = text.length() > 500 ? text.substring(0, 500) : text;
        stopPlayer();
        final int id = ++request;
        String voice = prefs.getString("voice", "tut_mohammed");
        // The phone voice arms no watchdog and posts no start here. Start and done come from the
        // TTS progress listener.
        if (voice.equals("phone")) { speakSystem(t); return; }
        speaking = true;
        postStart();
        // Arm the 75s watchdog.
        ui.removeCallbacks(safetyTimeout);
        ui.postDelayed(safetyTimeout, 75000L);

        // Edge (and VoiceTut for "tut" voices) synthesize in parallel; the
        // first file produced is played, otherwise the system voice is used.
        final boolean useTut = voice.startsWith("tut");
        final String speaker = voice.equals("tut_yasmin") ? TUT_YASMIN : TUT_MOHAMMED;
        // "salma" and "tut_yasmin" use the female Edge voice; everything else uses the male one.
        final String edge = voice.equals("salma") || voice.equals("tut_yasmin")
                ? "ar-EG-SalmaNeural" : "ar-EG-ShakirNeural";
        final String utterance = t;
        final AtomicReference<File> first = new AtomicReference<File>();
        final Object lock = new Object();

        // Edge always runs in parallel.
        final Thread edgeThread = new Thread(new Runnable() {
            @Override public void run() {
                File fe = null;
                try { fe = EdgeTts.synthCached(ctx.getCacheDir(), edge, utterance); }
                catch (Exception e) { WakeService.log("edge tts failed: " + e.getMessage()); }
                // The first file to arrive wins under the lock, and a later file from the other
                // engine is ignored for this call. It is still cached under its own key.
                if (fe != null) synchronized (lock) {
                    if (first.get() == null) first.set(fe);
                    lock.notifyAll();
                }
            }
        });
        edgeThread.start();

        new Thread(new Runnable() {
            @Override public void run() {
                File winner = null;
                if (useTut) {
                    // Only started when a VoiceTut voice is selected.
                    final Thread tutThread = new Thread(new Runnable() {
                        @Override public void run() {
                            File ft = null;
                            try { ft = VoiceTut.synthCached(ctx.getCacheDir(), speaker, utterance); }
                            catch (Exception e) { WakeService.log("voicetut failed: " + e.getMessage()); }
                            if (ft != null) synchronized (lock) {
                                if (first.get() == null) first.set(ft);
                                lock.notifyAll();
                            }
                        }
                    });
                    tutThread.start();
                    // Wait up to 45s for either engine to produce a file.
                    long deadline = System.currentTimeMillis() + 45000;
                    synchronized (lock) {
                        // Waking every 1.5s bounds each wait even if a notify is missed. The whole
                        // loop gives up 45s after it starts (within the 75s watchdog) or once both
                        // engines have ended.
                        while (first.get() == null && System.currentTimeMillis() < deadline
                                && (tutThread.isAlive() || edgeThread.isAlive())) {
                            try { lock.wait(1500); } catch (Exception ignore) {}
                        }
                    }
                    // A file is ready but VoiceTut is still running: wait a
                    // few more seconds.
                    if (first.get() != null && tutThread.isAlive()) {
                        synchronized (lock) {
                            try { lock.wait(4000); } catch (Exception ignore) {}
                        }
                    }
                    winner = first.get();
                } else {
                    // Wait up to 30s for Edge.
                    try { edgeThread.join(30000); } catch (Exception ignore) {}
                    winner = first.get();
                }
                // Both synthesis paths may finish after stop() or the watchdog has cleared
                // speaking, or after a newer speak(). Then neither the file nor the system voice is
                // played, so a cancelled or replaced request never starts audio late.
                if (winner != null && speaking && id == request) {
                    playFile(winner, id);
                } else if (speaking && id == request) {
                    speakSystem(utterance);
                }
            }
        }).start();
    }

    void playFile(final File f, final int id) {
        ui.post(new Runnable() {
            @Override public void run() {
                // Rechecked on the UI thread because stop() or a newer speak() may have run between
                // the post and this run.
                if (!speaking || id != request) return; // stopped or replaced while synthesizing
                try {
                    player = new MediaPlayer();
                    player.setDataSource(f.getAbsolutePath());
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override public void onCompletion(MediaPlayer mp) {
                            speaking = false;
                            releasePlayer();
                            postDone();
                        }
                    });
                    player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override public boolean onError(MediaPlayer mp, int a, int b) {
                            speaking = false;
                            releasePlayer();
                            postDone();
                            // Returning true marks the error handled, so the completion listener
                            // is not also invoked and done is posted once.
                            return true;
                        }
                    });
                    player.prepare();
                    player.start();
                } catch (Exception e) {
                    speaking = false;
                    releasePlayer();
                    postDone();
                }
            }
        });
    }

    void speakSystem(String t) {
        // Without a usable Arabic voice, done is reported at once so callers waiting on onDone are
        // not left hanging.
        if (!ttsReady) { speaking = false; postDone(); return; }
        speaking = true;
        // QUEUE_FLUSH drops any pending speech. The nanoTime suffix gives each call a distinct
        // utterance id.
        tts.speak(t, TextToSpeech.QUEUE_FLUSH, null, "v" + System.nanoTime());
    }

    void releasePlayer() {
        // Every path that releases the player also disarms the watchdog.
        ui.removeCallbacks(safetyTimeout);
        if (player != null) {
            try { player.release(); } catch (Exception ignore) {}
            player = null;
        }
    }

    void stopPlayer() {
        speaking = false;
        if (player != null) {
            try { player.stop(); } catch (Exception ignore) {}
            releasePlayer();
        }
    }

    public void stop() {
        stopPlayer();
        if (tts != null) tts.stop();
    }

    public void shutdown() {
        stop();
        if (tts != null) tts.shutdown();
    }
}
