package com.brisania.assistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.brisania.stubs.Espeak;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EnginesTest extends WithStandIns {

    static final String TEXT = "أهلا بيك، أنا مساعدك";

    File cache;

    @Before public void start() {
        cache = RuntimeEnvironment.getApplication().getCacheDir();
    }

    static String md5(String s) throws Exception {
        return String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
    }

    @Test public void voiceTutMakesTheWavOfTheTextAndReusesIt() throws Exception {
        File f = VoiceTut.synthCached(cache, "Mohammed", TEXT);
        assertEquals(new File(new File(cache, "tts"), md5("voicetut|Mohammed|" + TEXT) + ".wav"), f);
        assertArrayEquals(Espeak.wav(TEXT, false), Files.readAllBytes(f.toPath()));
        int requests = space.server.getRequestCount();
        assertEquals(f, VoiceTut.synthCached(cache, "Mohammed", TEXT));
        assertEquals(requests, space.server.getRequestCount());
    }

    @Test public void voiceTutErrorEventFailsAndCachesNothing() throws Exception {
        space.quota = 0;
        try {
            VoiceTut.synthCached(cache, "Yasmin", TEXT);
            fail("no failure");
        } catch (IOException e) {
            assertEquals("space error (quota?)", e.getMessage());
        }
        assertFalse(new File(new File(cache, "tts"), md5("voicetut|Yasmin|" + TEXT) + ".wav").exists());
    }

    @Test public void edgeReturnsTheAudioSentForTheTextAndReusesIt() throws Exception {
        String text = TEXT + " <1 & 2>";
        File f = EdgeTts.synthCached(cache, "ar-EG-ShakirNeural", text);
        assertEquals(new File(new File(cache, "tts"), md5("edge|ar-EG-ShakirNeural|" + text) + ".mp3"), f);
        assertArrayEquals(edge.spoken.get("ar-EG-ShakirNeural|" + text), Files.readAllBytes(f.toPath()));
        int requests = edge.server.getRequestCount();
        assertEquals(f, EdgeTts.synthCached(cache, "ar-EG-ShakirNeural", text));
        assertEquals(requests, edge.server.getRequestCount());
    }
}
