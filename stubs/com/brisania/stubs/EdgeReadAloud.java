// Stand-in for Edge's read-aloud service, on loopback: a WebSocket at the endpoint's path that
// checks the trusted client token and its Sec-MS-GEC, reads the speech.config and ssml frames,
// speaks the SSML's text with espeak-ng (a female variant for Salma) and answers turn.start, the
// audio in binary frames, then turn.end. The audio is espeak-ng's WAV, where Edge sends MP3.
package com.brisania.stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.HttpUrl;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import org.w3c.dom.Element;

public final class EdgeReadAloud extends Dispatcher {

    static final String PATH = "/consumer/speech/synthesize/readaloud/edge/v1";
    static final String TOKEN = "6A5AA1D4EAFF4E9FB37E23D68491D6F4";
    static final long FIVE_MINUTES = 3000000000L;

    public final MockWebServer server = new MockWebServer();
    /** The audio sent for each "voice|text". */
    public final Map<String, byte[]> spoken = new ConcurrentHashMap<>();

    public EdgeReadAloud() throws IOException {
        server.setDispatcher(this);
        server.start(InetAddress.getLoopbackAddress(), 0);
    }

    public String host() {
        return "ws://" + server.getHostName() + ":" + server.getPort();
    }

    @Override public MockResponse dispatch(RecordedRequest r) {
        HttpUrl url = r.getRequestUrl();
        if (!url.encodedPath().equals(PATH) || !TOKEN.equals(url.queryParameter("TrustedClientToken"))
                || !validGec(url.queryParameter("Sec-MS-GEC")))
            return new MockResponse().setResponseCode(403);
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onMessage(WebSocket ws, String frame) {
                if (!frame.contains("Path:ssml")) return; // speech.config only names the format
                try {
                    String id = frame.substring(frame.indexOf("X-RequestId:") + 12, frame.indexOf("\r\n"));
                    Element ssml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
                            new ByteArrayInputStream(frame.substring(frame.indexOf("\r\n\r\n") + 4)
                                    .getBytes(StandardCharsets.UTF_8))).getDocumentElement();
                    String voice = ((Element) ssml.getElementsByTagName("voice").item(0)).getAttribute("name");
                    String text = ssml.getTextContent();
                    byte[] audio = Espeak.wav(text, voice.contains("Salma"));
                    String head = "X-RequestId:" + id + "\r\n";
                    ws.send(head + "Content-Type:application/json; charset=utf-8\r\nPath:turn.start\r\n\r\n{}");
                    byte[] audioHead = (head + "Content-Type:audio/mpeg\r\nPath:audio\r\n").getBytes(StandardCharsets.UTF_8);
                    for (int at = 0; at < audio.length; at += 4096) {
                        ws.send(new Buffer().writeShort(audioHead.length).write(audioHead)
                                .write(audio, at, Math.min(4096, audio.length - at)).readByteString());
                    }
                    spoken.put(voice + "|" + text, audio);
                    ws.send(head + "Content-Type:application/json; charset=utf-8\r\nPath:turn.end\r\n\r\n{}");
                } catch (Exception e) {
                    ws.close(1011, "synthesis failed");
                }
            }
        });
    }

    /** The token of this 5-minute window or of the one before. */
    static boolean validGec(String gec) {
        long ticks = (System.currentTimeMillis() / 1000 + 11644473600L) * 10000000L;
        try {
            for (long t : new long[] {ticks, ticks - FIVE_MINUTES}) {
                byte[] d = MessageDigest.getInstance("SHA-256")
                        .digest((t - t % FIVE_MINUTES + TOKEN).getBytes(StandardCharsets.US_ASCII));
                if (String.format("%064X", new BigInteger(1, d)).equals(gec)) return true;
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return false;
    }
}
