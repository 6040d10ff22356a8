package com.brisania.assistant;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Egyptian (arz) TTS via the VoiceTut Gradio Space. Gradio two-step:
 * POST /call/synthesize with a data array -> event_id, then read
 * /call/synthesize/{id} and take the audio URL from the first data line.
 *
 * Data array:
 *  0 text, 1 arz, 2 "builtin" (built-in voices), 3 voice name,
 *  4 voice_sample(unused), 5 ref_text(unused), 6 steps=32, 7 cfg=2.5,
 *  8 speed=1.0, 9 remove_silence=true.
 */
public final class VoiceTut {

    static final String HOST = "https://tts-space.example";

    /** The address is read at each request: the system property brisania.voicetut.host, else HOST. */
    static String host() {
        return System.getProperty("brisania.voicetut.host", HOST);
    }

    /** Blocking: returns WAV bytes for the text, or throws on failure. */
    public static byte[] synth(String voice, String text) throws Exception {
        JSONArray data = new JSONArray();
        data.put(text);            // 0
        data.put("arz");           // 1 language
        data.put("builtin");       // 2 builtin voices mode
        data.put(voice);           // 3 Mohammed / Yasmin
        data.put(JSONObject.NULL); // 4 voice sample (none)
        data.put("");              // 5 ref text
        data.put(32);              // 6 steps
        data.put(2.5);             // 7 cfg
        data.put(1.0);             // 8 speed
        data.put(true);            // 9 remove_silence
        JSONObject body = new JSONObject().put("data", data);

        // Step 1: submit -> event_id
        HttpURLConnection c = (HttpURLConnection) new URL(host() + "/gradio_api/call/synthesize")
                .openConnection();
        c.setConnectTimeout(10000); c.setReadTimeout(20000);
        c.setRequestMethod("POST"); c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("User-Agent", "Brisania/2.4");
        byte[] b = body.toString().getBytes("UTF-8");
        c.getOutputStream().write(b);
        if (c.getResponseCode() != 200) throw new IOException("call http " + c.getResponseCode());
        String resp = read(c.getInputStream());
        // event_id is the handle for fetching the result in step 2.
        String eventId = new JSONObject(resp).getString("event_id");

        // Step 2: stream result -> extract data line
        c = (HttpURLConnection) new URL(host() + "/gradio_api/call/synthesize/" + eventId)
                .openConnection();
        // The long read timeout is needed because the result stream only ends once synthesis
        // completes.
        c.setConnectTimeout(15000); c.setReadTimeout(120000);
        c.setRequestProperty("User-Agent", "Brisania/2.4");
        if (c.getResponseCode() != 200) throw new IOException("result http " + c.getResponseCode());
        String sse = read(c.getInputStream());
        String dataLine = null; String errEvent = null;
        for (String ln : sse.split("\n")) {
            ln = ln.trim();
            // The first data line is kept, unless it is a heartbeat's null, which a later line
            // replaces. An error event just changes the failure message.
            if (ln.startsWith("data: ") && (dataLine == null || dataLine.equals("null"))) dataLine = ln.substring(6);
            if (ln.startsWith("event: error")) errEvent = "error";
        }
        if (dataLine == null || dataLine.equals("null"))
            throw new IOException(errEvent != null ? "space error (quota?)" : "no result");

        JSONArray out = new JSONArray(dataLine);
        JSONObject audio = out.getJSONObject(0);   // ["url", "path"] object
        String url = audio.optString("url");
        // Without a url, the audio is fetched through the host's file route by its path.
        if (url.isEmpty()) url = host() + "/file=" + audio.getString("path");

        // Step 3: download the audio bytes
        HttpURLConnection fc = (HttpURLConnection) new URL(url).openConnection();
        fc.setConnectTimeout(15000); fc.setReadTimeout(60000);
        fc.setRequestProperty("User-Agent", "Brisania/2.4");
        if (fc.getResponseCode() != 200) throw new IOException("download http " + fc.getResponseCode());
        byte[] raw = readBytes(fc.getInputStream());
        // Fewer than 100 bytes is treated as no audio.
        if (raw.length < 100) throw new IOException("empty audio");
        return raw;
    }

    /** Cache by md5(voice|text). Blocking. */
    public static File synthCached(File cacheDir, String voice, String text) throws Exception {
        File dir = new File(cacheDir, "tts");
        dir.mkdirs();
        String key;
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            // The prefix keeps these keys apart from other cached audio in the same directory. If
            // MD5 is unavailable, the shorter String.hashCode hex is used instead.
            key = Drm.hexUpper(md.digest(("voicetut|" + voice + "|" + text).getBytes("UTF-8")));
        } catch (Exception e) { key = Integer.toHexString(("voicetut|" + voice + "|" + text).hashCode()); }
        File f = new File(dir, key + ".wav");
        // A zero-length file is treated as absent and synthesized again.
        if (f.exists() && f.length() > 0) return f;
        byte[] data = null; Exception last = null;
        // Runs exactly once; raising the bound adds retries, and the last exception is rethrown.
        for (int i = 0; i < 1 && data == null; i++) {
            try { data = synth(voice, text); }
            catch (Exception e) { last = e; }
        }
        if (data == null) throw last != null ? last : new IOException("voicetut failed");
        // Writing to .tmp and renaming means the .wav name only appears once the bytes are fully
        // written, which the existence check relies on.
        File tmp = new File(dir, key + ".tmp");
        java.io.FileOutputStream fo = new java.io.FileOutputStream(tmp);
        fo.write(data); fo.close(); tmp.renameTo(f);
        return f;
    }

    static String read(InputStream in) throws IOException {
        return new String(readBytes(in), "UTF-8");
    }

    static byte[] readBytes(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        in.close();
        return bo.toByteArray();
    }
}
