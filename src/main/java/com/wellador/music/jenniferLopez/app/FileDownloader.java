package com.wellador.music.jenniferLopez.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the request's extras
 * back. A CANCEL acts at once on the downloads of its uri requested before its TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.wellador.music.jenniferLopez.app.FileDownloader.";
    private static final String EXTRA = "com.wellador.music.jenniferLopez.app.extra.";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /** Cancel times by uri, written on the main thread and read by the download. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        if (isCancelled(intent)) {
            send(result(intent, "CANCELLED"));
        } else if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send(result(intent, "DOWNLOADED"));
        } else {
            send(result(intent, "DOWNLOADING"));
            try {
                download(intent, new URL(uri), file);
            } catch (IOException e) {
                file.delete();
                send(result(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", uri + ": " + e.getMessage()));
            }
        }
    }

    private void download(Intent request, URL url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("unacceptable content type " + type);
            }
            long total = connection.getContentLengthLong();
            long bytes = 0;
            long reported = 0;
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    if (isCancelled(request)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes - reported >= 65536 || bytes == total) {
                        reported = bytes;
                        send(result(request, "PROGRESS")
                                .putExtra(EXTRA + "PROGRESS_BYTES", bytes)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            if (isCancelled(request)) {
                file.delete();
                send(result(request, "CANCELLED"));
            } else {
                send(result(request, "DOWNLOADED"));
            }
        } finally {
            connection.disconnect();
        }
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        return cancelTime != null && request.getLongExtra(EXTRA + "TIMESTAMP", 0) <= cancelTime;
    }

    /** A broadcast of the outcome, with the request's extras. */
    private Intent result(Intent request, String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent.putExtras(request);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
