// Stand-in speech for the server stand-ins of stubs/: espeak-ng (Debian's package) speaks the text.
package com.brisania.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class Espeak {

    /** WAV bytes of espeak-ng's Arabic speech of the text, in a female variant when asked. */
    public static byte[] wav(String text, boolean female) throws IOException, InterruptedException {
        Process p = new ProcessBuilder("espeak-ng", "-v", female ? "ar+f3" : "ar", "--stdout")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (OutputStream in = p.getOutputStream()) {
            in.write(text.getBytes(StandardCharsets.UTF_8));
        }
        byte[] wav = p.getInputStream().readAllBytes();
        if (p.waitFor() != 0 || wav.length == 0) throw new IOException("espeak-ng failed");
        return wav;
    }
}
