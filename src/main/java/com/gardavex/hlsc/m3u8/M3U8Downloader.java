/*
 * Downloads HLS streams through one shared instance that queues each new URL on a single worker
 * thread. run fetches the playlist and, for a master playlist, its first variant. It saves each
 * segment into a folder named by the MD5 of the URL, then writes local.m3u8 there. mTasks is the
 * state the callers and the worker share: download adds a task, cancel removes it, and run
 * compares identity between segments to decide whether to go on. Apart from onDownloadPending,
 * listener events run on the worker.
 */
package com.gardavex.hlsc.m3u8;

import android.util.Log;

import com.gardavex.hlsc.m3u8.bean.M3U8Task;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Downloads HLS streams one at a time; a stream is done when its local playlist, written last, exists. */
public class M3U8Downloader {
    private static final M3U8Downloader sInstance = new M3U8Downloader();

    /**
     * One worker thread, so streams download one after another in the order download was called.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /** A task that is no longer here stops after its current segment. */
    private final Map<String, M3U8Task> mTasks = new ConcurrentHashMap<>();
    /**
     * Starts as a listener that ignores every event, so run has a target before any listener is
     * set.
     */
    private volatile OnM3U8DownloadListener mListener = new OnM3U8DownloadListener() {
    };

    public static M3U8Downloader getInstance() {
        return sInstance;
    }

    public void setOnM3U8DownloadListener(OnM3U8DownloadListener listener) {
        mListener = listener;
    }

    public void download(String url) {
        final M3U8Task task = new M3U8Task(url);
        // A URL that is already queued or running is ignored. After cancel, a new task may be
        // queued while the old one still waits; when the old one runs, the identity check pauses
        // it.
        if (mTasks.putIfAbsent(url, task) == null) {
            mListener.onDownloadPending(task);
            mExecutor.execute(() -> run(task));
        }
    }

    public void cancel(String url) {
        mTasks.remove(url);
    }

    public void cancelAll() {
        mTasks.clear();
    }

    public void cancelAndDelete(final String url, final OnDeleteTaskListener listener) {
        listener.onStart();
        cancel(url);
        new Thread(() -> {
            try {
                // Removes the whole MD5-named folder, with its segments, parts and playlist, on a
                // new thread; every listener call but onStart comes from that thread.
                if (delete(new File(getM3U8Path(url)).getParentFile())) {
                    listener.onSuccess();
                } else {
                    listener.onFail();
                }
            } catch (RuntimeException e) {
                listener.onError(e);
            }
        }).start();
    }

    public void deleteAll() {
        cancelAll();
        // Runs on the caller's thread and removes every stream folder.
        delete(new File(M3U8DownloaderConfig.sSaveDir));
    }

    public String getM3U8Path(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            // The digest is read as an unsigned number and padded to 32 hex digits, so leading
            // zero bytes are kept: a digest starting 0x0a gives a folder name starting "0a".
            return M3U8DownloaderConfig.sSaveDir + "/" + String.format("%032x", new BigInteger(1, digest)) + "/local.m3u8";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean checkM3U8IsExist(String url) {
        return new File(getM3U8Path(url)).exists();
    }

    private void run(M3U8Task task) {
        String url = task.getUrl();
        try {
            // The task was cancelled or replaced before it reached the worker.
            if (mTasks.get(url) != task) {
                mListener.onDownloadPause(task);
                return;
            }
            mListener.onDownloadPrepare(task);
            URL source = new URL(url);
            String playlist = read(source);
            if (playlist.contains("#EXT-X-STREAM-INF")) {
                // A master playlist: its first variant.
                source = new URL(source, playlist.split("#EXT-X-STREAM-INF.*\n")[1].split("\\s")[0]);
                playlist = read(source);
            }
            File local = new File(getM3U8Path(url));
            File folder = local.getParentFile();
            folder.mkdirs();
            String[] lines = playlist.split("\r?\n");
            int totalTs = 0;
            for (String line : lines) {
                // Every line that is neither empty nor a tag is one segment URI; the count is the
                // denominator for progress.
                totalTs += line.isEmpty() || line.startsWith("#") ? 0 : 1;
            }
            StringBuilder localPlaylist = new StringBuilder();
            int curTs = 0;
            for (String line : lines) {
                if (line.isEmpty() || line.startsWith("#")) {
                    localPlaylist.append(line).append('\n');
                    continue;
                }
                // Segments are named by index, so a later run skips those already saved.
                File segment = new File(folder, curTs + ".ts");
                if (!segment.exists()) {
                    File part = new File(folder, curTs + ".part");
                    try (InputStream in = new URL(source, line.trim()).openStream()) {
                        // The download goes to a .part file and is renamed only when complete. An
                        // interrupted copy therefore never leaves a .ts file that a resume would
                        // skip.
                        Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    part.renameTo(segment);
                }
                localPlaylist.append(segment.getName()).append('\n');
                // Increment before dividing: with 3 segments progress is 1/3, 2/3, then 1.0. The
                // float cast avoids integer division.
                task.setProgress(++curTs / (float) totalTs);
                mListener.onDownloadItem(task, segment.length(), totalTs, curTs);
                mListener.onDownloadProgress(task);
                // Cancellation is noticed only here, so at most one more segment is fetched; the
                // saved files stay for a resume.
                if (mTasks.get(url) != task) {
                    mListener.onDownloadPause(task);
                    return;
                }
            }
            // A cancel or failure before this point leaves no playlist, so checkM3U8IsExist stays
            // false.
            Files.write(local.toPath(), localPlaylist.toString().getBytes("UTF-8"));
            // The two-argument remove drops only this task, never a newer one queued for the same
            // URL.
            mTasks.remove(url, task);
            debug("downloaded " + url);
            mListener.onDownloadSuccess(task);
        } catch (IOException | RuntimeException e) {
            mTasks.remove(url, task);
            debug(url + " failed: " + e);
            mListener.onDownloadError(task, e);
        }
    }

    private static String read(URL url) throws IOException {
        // The "\A" delimiter makes the whole stream one token; an empty stream makes next throw,
        // and run reports that as an error.
        try (Scanner scanner = new Scanner(url.openStream(), "UTF-8").useDelimiter("\\A")) {
            return scanner.next();
        }
    }

    /** Deletes a file or folder with all it holds; true when it is gone. */
    private static boolean delete(File file) {
        File[] children = file.listFiles();
        // listFiles gives null for a plain or missing file, which is then treated as having no
        // children.
        for (File child : children == null ? new File[0] : children) {
            delete(child);
        }
        // A file that is already gone counts as deleted.
        return file.delete() || !file.exists();
    }

    private static void debug(String message) {
        if (M3U8DownloaderConfig.sDebugMode) {
            Log.d("M3U8Downloader", message);
        }
    }
}
