package com.caltevex.velrabex.handler.thirdpary;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSource;

/**
 * Server-Sent Events client backed by OkHttp.
 *
 * <p>Parses the SSE frame format: {@code event:} and {@code data:} field lines
 * and blank-line record terminators; other lines are ignored. Multi-line
 * {@code data:} fields are joined with a single newline.</p>
 */
public class SseClient {
    private final String url;
    private final OkHttpClient httpClient;
    private final SseListener listener;
    private Call call;
    private volatile boolean closed = false;

    /** Callbacks are reported on OkHttp worker threads. */
    public interface SseListener {
        /** Connection established (HTTP 2xx). */
        void onOpen();
        /** One complete event: {@code event} is null when no event: field was seen. */
        void onEvent(String event, String data);
        /** Connection lost (failure or server close). */
        void onClosed();
        /** Transport or HTTP-level failure (onClosed follows). */
        void onError(Throwable t);
    }

    public SseClient(String sseUrl, SseListener listener) {
        this.url = sseUrl;
        this.listener = listener;
        this.httpClient = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .build();
    }

    /** Opens the stream. Safe to call again after close() for a fresh connection. */
    public void connect() {
        closed = false;
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Accept", "text/event-stream")
                .build();
        call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                if (!closed) {
                    listener.onError(e);
                    listener.onClosed();
                }
            }

            @Override
            public void onResponse(Call c, Response response) {
                if (!response.isSuccessful()) {
                    response.close();
                    listener.onError(new IOException("Unexpected code " + response.code()));
                    listener.onClosed();
                    return;
                }
                listener.onOpen();
                try {
                    BufferedSource source = response.body().source();
                    String eventName = null;
                    StringBuilder dataBuf = new StringBuilder();
                    String line;
                    // The closed flag is checked before each read so close() stops dispatching
                    // even if cancellation has not yet interrupted the read.
                    while (!source.exhausted() && !closed && (line = source.readUtf8Line()) != null) {
                        if (line.isEmpty()) {
                            // Blank line terminates the record; dispatch if it carried data.
                            if (dataBuf.length() > 0) {
                                // An event with no data lines is dropped and its event name stays
                                // set until the next record that carries data.
                                listener.onEvent(eventName, dataBuf.toString());
                                dataBuf.setLength(0);
                                eventName = null;
                            }
                        } else if (line.startsWith("event:")) {
                            // Leading and trailing spaces are trimmed, so "event: x" and "event:x"
                            // give the same name.
                            eventName = line.substring("event:".length()).trim();
                        } else if (line.startsWith("data:")) {
                            // Multiple data: lines within one event are joined with \n.
                            if (dataBuf.length() > 0) dataBuf.append("\n");
                            // Trimming also drops deliberate leading or trailing whitespace in the
                            // data value.
                            dataBuf.append(line.substring("data:".length()).trim());
                        }
                        // Lines starting with ':' are comments and ignored.
                        // id:/retry: fields are not used by this client.
                    }
                } catch (IOException e) {
                    // An IOException raised by close() cancelling the call is not reported as an
                    // error.
                    if (!closed) {
                        listener.onError(e);
                    }
                } finally {
                    // onClosed fires here even after a deliberate close(), unlike onFailure, which
                    // stays silent once closed.
                    listener.onClosed();
                    response.close();
                }
            }
        });
    }

    /** Cancels the stream; errors caused by the cancellation are not reported. */
    public void close() {
        // The flag is set before cancelling so that callbacks triggered by the cancel see it and
        // skip onError.
        closed = true;
        Call c = call;
        if (c != null) {
            c.cancel();
        }
    }
}
