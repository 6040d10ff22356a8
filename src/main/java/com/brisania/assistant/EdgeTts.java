package com.brisania.assistant;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * Egyptian Arabic TTS via the Edge read-aloud WebSocket: a speech.config and an ssml frame go
 * out, binary audio frames come back until the turn.end frame.
 */
public final class EdgeTts {

    static final String HOST = "wss://speech.platform.bing.com";
    static final String PATH = "/consumer/speech/synthesize/readaloud/edge/v1";
    static final String TOKEN = "6A5AA1D4EAFF4E9FB37E23D68491D6F4";
    static final String ORIGIN = "chrome-extension://jdiccldimpdaibmpdkjnbmckianbfold";
    static final String UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36"
            + " (KHTML, like Gecko) Chrome/130.0.0.0 Safari/537.36 Edg/130.0.0.0";
    static final String CONFIG = "{\"context\":{\"synthesis\":{\"audio\":{\"metadataoptions\":"
            + "{\"sentenceBoundaryEnabled\":\"false\",\"wordBoundaryEnabled\":\"false\"},"
            + "\"outputFormat\":\"audio-24khz-48kbitrate-mono-mp3\"}}}}";
    static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build();

    /** Blocking: returns the MP3 bytes for the text, or throws on failure. */
    public static byte[] synth(String voice, String text) throws Exception {
        // The system property brisania.edge.host, read at each request, points it elsewhere.
        Request req = new Request.Builder()
                .url(System.getProperty("brisania.edge.host", HOST) + PATH + "?TrustedClientToken=" + TOKEN
                        + "&Sec-MS-GEC=" + Drm.secMsGec(TOKEN) + "&Sec-MS-GEC-Version=1-130.0.2849.68&ConnectionId=" + uuid())
                .header("Origin", ORIGIN).header("User-Agent", UA).build();
        final ByteArrayOutputStream audio = new ByteArrayOutputStream();
        final String[] failure = {"closed before turn.end"};
        final CountDownLatch end = new CountDownLatch(1);
        WebSocket ws = CLIENT.newWebSocket(req, new WebSocketListener() {
            @Override public void onMessage(WebSocket s, String msg) {
                if (msg.contains("Path:turn.end")) { failure[0] = null; end.countDown(); }
            }
            @Override public void onMessage(WebSocket s, ByteString b) {
                // 2 bytes big-endian header length, the headers, then the audio payload.
                int n = ((b.getByte(0) & 255) << 8) | (b.getByte(1) & 255);
                if (b.substring(2, 2 + n).utf8().contains("Path:audio"))
                    audio.write(b.toByteArray(), 2 + n, b.size() - 2 - n);
            }
            @Override public void onClosing(WebSocket s, int code, String reason) { end.countDown(); }
            @Override public void onFailure(WebSocket s, Throwable t, Response r) {
                if (end.getCount() == 0) return; // the cancel after turn.end
                failure[0] = r != null ? "edge http " + r.code() : String.valueOf(t);
                end.countDown();
            }
        });
        SimpleDateFormat df = new SimpleDateFormat(
                "EEE MMM dd yyyy HH:mm:ss 'GMT+0000 (Coordinated Universal Time)'", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = df.format(new Date());
        ws.send("X-Timestamp:" + date + "\r\nContent-Type:application/json; charset=utf-8\r\n"
                + "Path:speech.config\r\n\r\n" + CONFIG);
        ws.send("X-RequestId:" + uuid() + "\r\nContent-Type:application/ssml+xml\r\nX-Timestamp:" + date
                + "\r\nPath:ssml\r\n\r\n<speak version='1.0' xmlns='http://www.w3.org/2001/10/synthesis'"
                + " xml:lang='en-US'><voice name='" + voice + "'><prosody pitch='+0Hz' rate='+0%' volume='+0%'>"
                + TextUtils.htmlEncode(text) + "</prosody></voice></speak>");
        boolean ended = end.await(30, TimeUnit.SECONDS);
        ws.cancel();
        if (!ended) throw new IOException("edge timeout");
        if (failure[0] != null) throw new IOException(failure[0]);
        if (audio.size() == 0) throw new IOException("empty audio");
        return audio.toByteArray();
    }

    /** Cache by md5("edge|voice|text") in the same folder as VoiceTut's. Blocking. */
    public static File synthCached(File cacheDir, String voice, String text) throws Exception {
        File dir = new File(cacheDir, "tts");
        dir.mkdirs();
        String key = Drm.hexUpper(MessageDigest.getInstance("MD5")
                .digest(("edge|" + voice + "|" + text).getBytes("UTF-8")));
        File f = new File(dir, key + ".mp3");
        if (f.exists() && f.length() > 0) return f;
        byte[] data = synth(voice, text);
        File tmp = new File(dir, key + ".tmp");
        FileOutputStream fo = new FileOutputStream(tmp);
        fo.write(data); fo.close(); tmp.renameTo(f);
        return f;
    }

    static String uuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
