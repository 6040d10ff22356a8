// Stand-in for the VoiceTut Gradio Space, on loopback: the two-step call (POST
// /gradio_api/call/synthesize answers an event_id, GET /gradio_api/call/synthesize/ID the result
// stream, a heartbeat before the result as in a long synthesis) and the file download, with
// espeak-ng's speech of data[0] (a female variant for Yasmin). Calls past its quota end in the
// Space's error event.
package com.brisania.stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import org.json.JSONArray;
import org.json.JSONObject;

public final class VoiceTutSpace extends Dispatcher {

    static final String CALL = "/gradio_api/call/synthesize";

    public final MockWebServer server = new MockWebServer();
    /** Each call's "voice|text", in order. */
    public final List<String> asked = new CopyOnWriteArrayList<>();
    public volatile int quota = Integer.MAX_VALUE;
    final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public VoiceTutSpace() throws IOException {
        server.setDispatcher(this);
        server.start(InetAddress.getLoopbackAddress(), 0);
    }

    public String host() {
        return "http://" + server.getHostName() + ":" + server.getPort();
    }

    @Override public MockResponse dispatch(RecordedRequest r) {
        String path = r.getPath();
        try {
            if (r.getMethod().equals("POST") && path.equals(CALL)) {
                JSONArray data = new JSONObject(r.getBody().readUtf8()).getJSONArray("data");
                asked.add(data.getString(3) + "|" + data.getString(0));
                String id = UUID.randomUUID().toString().replace("-", "");
                if (quota-- > 0) files.put(id, Espeak.wav(data.getString(0), data.getString(3).equals("Yasmin")));
                return new MockResponse().setBody(new JSONObject().put("event_id", id).toString());
            }
            if (path.startsWith(CALL + "/")) {
                String id = path.substring(CALL.length() + 1);
                if (!files.containsKey(id)) return new MockResponse().setBody("event: error\ndata: null\n\n");
                String file = "/tmp/gradio/" + id + ".wav";
                JSONObject audio = new JSONObject().put("path", file)
                        .put("url", host() + "/gradio_api/file=" + file);
                return new MockResponse().setBody("event: heartbeat\ndata: null\n\nevent: complete\ndata: "
                        + new JSONArray().put(audio) + "\n\n");
            }
            byte[] wav = files.get(path.substring(path.lastIndexOf('/') + 1).replace(".wav", ""));
            if (path.contains("/file=/tmp/gradio/") && wav != null)
                return new MockResponse().setHeader("Content-Type", "audio/wav").setBody(new Buffer().write(wav));
            return new MockResponse().setResponseCode(404);
        } catch (Exception e) {
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
    }
}
