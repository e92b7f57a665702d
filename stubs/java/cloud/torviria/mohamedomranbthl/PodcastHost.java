package cloud.torviria.mohamedomranbthl;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the podcast's episode host, which can't be had here: a small HTTP server on this
 * machine, at the host and port of the podcast's base URL (R.string.podcast_base_url), that serves
 * each episode file the podcast's arrays name as a WAV file it makes (a tone of a few seconds, a
 * different pitch for each episode), and 404 for any other path.
 */
public class PodcastHost {

    private static final int SAMPLE_RATE = 8000;
    private static final int SECONDS = 3;

    private final HttpServer server;
    private final String basePath;
    private final List<String> files;

    public PodcastHost(Context context) throws IOException {
        URI base = URI.create(context.getString(R.string.podcast_base_url));
        basePath = base.getPath();
        files = Arrays.asList(context.getResources().getStringArray(R.array.Podcast26576_files));
        server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int index = path.startsWith(basePath) ? files.indexOf(path.substring(basePath.length())) : -1;
        if (index < 0) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = wav(440 + 110 * index);
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** 8-bit mono PCM at 8 kHz. */
    private static byte[] wav(int pitch) {
        int samples = SAMPLE_RATE * SECONDS;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples);
        out.writeBytes("RIFF".getBytes());
        writeInt(out, 36 + samples, 4);
        out.writeBytes("WAVEfmt ".getBytes());
        writeInt(out, 16, 4);
        writeInt(out, 1, 2);
        writeInt(out, 1, 2);
        writeInt(out, SAMPLE_RATE, 4);
        writeInt(out, SAMPLE_RATE, 4);
        writeInt(out, 1, 2);
        writeInt(out, 8, 2);
        out.writeBytes("data".getBytes());
        writeInt(out, samples, 4);
        for (int i = 0; i < samples; i++) {
            out.write(128 + (int) (100 * Math.sin(2 * Math.PI * pitch * i / SAMPLE_RATE)));
        }
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }
}
