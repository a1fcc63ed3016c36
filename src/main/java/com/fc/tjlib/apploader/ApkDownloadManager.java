/*
 * Keeps a static registry of apk download tasks keyed by URL and moves each one through waiting,
 * downloading, paused, complete or error. addTask registers a task and, once per app context, a
 * receiver for package and network broadcasts. startTask, resumeTask and startWaitingTasks all go
 * through download, which either parks the task as waiting when ApkLoader refuses the network or
 * starts a worker thread running load. Pause and stop never interrupt a worker: they drop it from
 * workers under the task's lock, and load checks that map under the same lock before every write.
 * Every event passes through fire, which moves it to the main thread.
 */
package com.fc.tjlib.apploader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.fc.tjlib.apploader.listener.DownloadException;
import com.fc.tjlib.apploader.listener.DownloadListener;
import com.fc.tjlib.apploader.task.DownloadTask;
import com.fc.tjlib.base.LibInitializer;
import com.fc.tjlib.http.HttpConnector;
import com.fc.tjlib.http.HttpRequest;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The apk download manager. Tasks are kept by id (the apk's URL), each download runs on its own
 * thread and resumes its partial file with a Range request. Listeners hear every task's events on
 * the main thread.
 */
public class ApkDownloadManager {

    /**
     * Internal event codes; fire maps each one to one DownloadListener method.
     */
    private static final int ADDED = 0, WAITING = 1, STARTED = 2, CONNECTED = 3, PAUSED = 4, RESUMED = 5,
            CANCELED = 6, RETRY = 7, PROGRESS = 8, COMPLETE = 9, ERROR = 10, INSTALL_START = 11,
            INSTALLED = 12, UNINSTALLED = 13;

    /**
     * Copy-on-write, so a listener may add or remove listeners while fire is iterating; the loop
     * sees the list as it was when the loop began.
     */
    private static final List<DownloadListener> listeners = new CopyOnWriteArrayList<>();
    private static final Map<String, DownloadTask> tasks = new ConcurrentHashMap<>();
    // The thread downloading each task. A thread no longer held here stops before its next write.
    private static final Map<String, Thread> workers = new ConcurrentHashMap<>();
    /**
     * Registration is skipped while LibInitializer keeps returning this same context, so addTask
     * can call registerReceiver every time.
     */
    private static Context receiverContext;

    public static void addListener(DownloadListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    /**
     * A task of the same id that is downloading or waiting stays; any other is replaced.
     */
    public static void addTask(DownloadTask task) {
        DownloadTask old = tasks.get(task.getId());
        // Replacing a paused, failed or finished task drops the old object; the partial file is
        // named by the URL, so the new task resumes from it.
        if (old != null && (old.getState() == DownloadTask.STATE_DOWNLOADING || old.getState() == DownloadTask.STATE_WAITING)) {
            return;
        }
        tasks.put(task.getId(), task);
        registerReceiver();
        fire(ADDED, task, 0, 0, null);
    }

    /**
     * The task of this id, or null.
     */
    public static DownloadTask selectTask(String id) {
        return tasks.get(id);
    }

    /**
     * Starts the download, from where its partial file ends. A task already downloading is left
     * alone.
     */
    public static void startTask(String id) {
        DownloadTask task = tasks.get(id);
        if (task != null && !workers.containsKey(id)) {
            // Read before download, which switches the state to downloading; a task that had
            // failed gets RETRY instead of STARTED.
            boolean failed = task.getState() == DownloadTask.STATE_ERROR;
            // False means the task was parked as waiting and WAITING was already fired, so no
            // start event follows.
            if (download(task)) {
                fire(failed ? RETRY : STARTED, task, 0, 0, null);
            }
        }
    }

    public static void pauseTask(String id) {
        DownloadTask task = tasks.get(id);
        if (task != null && (task.getState() == DownloadTask.STATE_DOWNLOADING || task.getState() == DownloadTask.STATE_WAITING)) {
            synchronized (task) {
                // Removing the worker under the task's lock makes the thread stop before its next
                // write and leaves the partial file for resume; a waiting task has no worker and
                // simply becomes paused.
                workers.remove(id);
                task.setState(DownloadTask.STATE_PAUSED);
            }
            fire(PAUSED, task, 0, 0, null);
        }
    }

    public static void resumeTask(String id) {
        DownloadTask task = tasks.get(id);
        if (task != null && task.getState() == DownloadTask.STATE_PAUSED) {
            // A new thread starts from the partial file's length; the paused thread, if it is
            // still blocked in a read, exits once that read returns.
            if (download(task)) {
                fire(RESUMED, task, 0, 0, null);
            }
        }
    }

    /**
     * Stops the download and deletes its partial file.
     */
    public static void stopTask(String id) {
        DownloadTask task = tasks.get(id);
        if (task != null) {
            synchronized (task) {
                workers.remove(id);
                task.setState(DownloadTask.STATE_NONE);
                task.setDownloadedBytes(0);
                // Deleted under the lock, so the worker cannot write another chunk after the
                // delete; downloadedBytes is zeroed so listeners see an empty task.
                ApkLoader.getTempFile(id).delete();
            }
            fire(CANCELED, task, 0, 0, null);
        }
    }

    /**
     * Opens the system installer for the task's finished apk.
     */
    public static void installTask(String id) {
        DownloadTask task = tasks.get(id);
        if (task == null) {
            return;
        }
        Context context = LibInitializer.getContext();
        File apk = ApkLoader.getApkFile(id);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android 7 (N) file: uris cannot be handed to other apps, so a content uri is
            // built instead; the authority must match a FileProvider the app declares, and read
            // permission is granted to the installer.
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apk);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        fire(INSTALL_START, task, 0, 0, null);
        context.startActivity(intent);
    }

    /**
     * Runs after a network change and when wifi-only is turned off; tasks that still cannot
     * download stay waiting without a repeated WAITING event.
     */
    static void startWaitingTasks() {
        for (DownloadTask task : tasks.values()) {
            if (task.getState() == DownloadTask.STATE_WAITING && download(task)) {
                fire(STARTED, task, 0, 0, null);
            }
        }
    }

    /**
     * False when the task has to wait for wifi.
     */
    private static boolean download(final DownloadTask task) {
        if (!ApkLoader.canDownload()) {
            // WAITING fires only on the first refusal, so repeated network changes do not repeat
            // it.
            if (task.getState() != DownloadTask.STATE_WAITING) {
                task.setState(DownloadTask.STATE_WAITING);
                fire(WAITING, task, 0, 0, null);
            }
            return false;
        }
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                load(task);
            }
        });
        // The state and the worker entry are set under the lock and before start, so the new
        // thread's first isWorker check already finds itself.
        synchronized (task) {
            task.setState(DownloadTask.STATE_DOWNLOADING);
            workers.put(task.getId(), worker);
        }
        worker.start();
        return true;
    }

    private static boolean isWorker(DownloadTask task) {
        // An identity check: after pause and resume, the old thread finds a newer thread stored
        // for its id and stops.
        return workers.get(task.getId()) == Thread.currentThread();
    }

    private static void load(DownloadTask task) {
        String id = task.getId();
        File tmp = ApkLoader.getTempFile(id);
        HttpURLConnection connection = null;
        InputStream is = null;
        RandomAccessFile out = null;
        try {
            tmp.getParentFile().mkdirs();
            // The bytes already on disk, 0 for a new or stopped task; a 4,000,000-byte partial
            // file asks the server for bytes from 4,000,000 on.
            long start = tmp.length();
            HttpRequest request = new HttpRequest(id);
            if (start > 0) {
                request.setRangeStart(start);
            }
            connection = HttpConnector.open(request);
            int responseCode = connection.getResponseCode();
            // Redirects are followed by hand with the same request object, so the range start set
            // above is reused on every hop.
            while (responseCode / 100 == 3) {
                request.setUrl(connection.getHeaderField("Location"));
                connection.disconnect();
                connection = HttpConnector.open(request);
                responseCode = connection.getResponseCode();
            }
            // 206 continues the partial file; 200 sends the whole file again.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // The server ignored the range, so the file is rewritten from the beginning;
                // setLength below truncates the old partial data.
                start = 0;
            } else if (responseCode != HttpURLConnection.HTTP_PARTIAL) {
                throw new DownloadException("HTTP " + responseCode);
            }
            int length = connection.getContentLength();
            // The content length counts only the bytes still to come: with 4,000,000 on disk and a
            // 206 of 6,000,000 bytes, the total is 10,000,000. Without a length the total stays
            // -1.
            task.setTotalBytes(length < 0 ? -1 : start + length);
            task.setDownloadedBytes(start);
            fire(CONNECTED, task, 0, 0, null);
            is = connection.getInputStream();
            out = new RandomAccessFile(tmp, "rw");
            // Trims the file to the resume point, dropping anything past it, and the seek makes
            // the next write land there.
            out.setLength(start);
            out.seek(start);
            byte[] buffer = new byte[8192];
            // Starts at 0, so the first chunk always reports progress.
            long posted = 0;
            int len;
            while ((len = is.read(buffer)) != -1) {
                // The check, the write and the count share the task's lock, so a pause or stop
                // cannot slip between them.
                synchronized (task) {
                    if (!isWorker(task)) {
                        return;
                    }
                    out.write(buffer, 0, len);
                    task.setDownloadedBytes(task.getDownloadedBytes() + len);
                }
                // At most five progress events a second.
                if (System.currentTimeMillis() - posted >= 200) {
                    posted = System.currentTimeMillis();
                    // Total and downloaded are passed as values, so each listener sees this
                    // moment's numbers while the worker keeps writing.
                    fire(PROGRESS, task, task.getTotalBytes(), task.getDownloadedBytes(), null);
                }
            }
            out.close();
            synchronized (task) {
                // A pause or stop after the last read still wins: the file is not renamed and no
                // completion is reported.
                if (!isWorker(task)) {
                    return;
                }
                File apk = ApkLoader.getApkFile(id);
                apk.delete();
                if (!tmp.renameTo(apk)) {
                    // Thrown inside the lock; the catch below takes the same lock again (Java
                    // locks are reentrant) and reports ERROR, because this thread is still the
                    // worker.
                    throw new DownloadException("rename failed");
                }
                workers.remove(id);
                task.setState(DownloadTask.STATE_COMPLETE);
            }
            // A final progress event with downloaded as the total shows full progress even when
            // the size was unknown.
            fire(PROGRESS, task, task.getDownloadedBytes(), task.getDownloadedBytes(), null);
            fire(COMPLETE, task, 0, 0, null);
        } catch (Exception e) {
            e.printStackTrace();
            synchronized (task) {
                // A failure after pause or stop ends without an event, since the task has already
                // reported PAUSED or CANCELED.
                if (!isWorker(task)) {
                    return;
                }
                workers.remove(id);
                task.setState(DownloadTask.STATE_ERROR);
            }
            fire(ERROR, task, 0, 0, e instanceof DownloadException ? (DownloadException) e : new DownloadException(e.toString()));
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Listens for installs and removals of the tasks' packages, and for network changes that
     * let waiting tasks start.
     */
    private static void registerReceiver() {
        Context context = LibInitializer.getContext();
        if (receiverContext == context) {
            return;
        }
        receiverContext = context;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Network changes only restart waiting tasks; every other broadcast here is a
                // package one.
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                    startWaitingTasks();
                    return;
                }
                // A package intent carries "package:<name>", and the scheme-specific part is the
                // name that tasks are matched on; tasks without a package name never match.
                String pkg = intent.getData().getSchemeSpecificPart();
                int event = Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) ? INSTALLED : UNINSTALLED;
                for (DownloadTask task : tasks.values()) {
                    if (pkg.equals(task.getPackageName())) {
                        fire(event, task, 0, 0, null);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        context.registerReceiver(receiver, filter);
        // Two registrations, because a filter with a data scheme matches only intents that carry
        // data, and connectivity broadcasts carry none.
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Calls the listeners on the main thread, then or later.
     */
    private static void fire(final int event, final DownloadTask task, final long total, final long downloaded, final DownloadException e) {
        // Off the main thread, the call is re-posted to the main looper and returns at once; the
        // posts keep their order, so a worker's events arrive in the order they were fired.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ApkDownloadManager.fire(event, task, total, downloaded, e);
                }
            });
            return;
        }
        for (DownloadListener listener : listeners) {
            switch (event) {
                case ADDED:
                    listener.onAdded(task);
                    break;
                case WAITING:
                    listener.onWaiting(task);
                    break;
                case STARTED:
                    listener.onStarted(task);
                    break;
                case CONNECTED:
                    listener.onConnected(task);
                    break;
                case PAUSED:
                    listener.onPaused(task);
                    break;
                case RESUMED:
                    listener.onResumed(task);
                    break;
                case CANCELED:
                    listener.onCanceled(task);
                    break;
                case RETRY:
                    listener.onRetry(task);
                    break;
                case PROGRESS:
                    listener.onProgress(task, total, downloaded);
                    break;
                case COMPLETE:
                    listener.onDownloadComplete(task);
                    break;
                case ERROR:
                    listener.onError(task, e);
                    break;
                case INSTALL_START:
                    listener.onInstallStart(task);
                    break;
                case INSTALLED:
                    listener.onInstalled(task);
                    break;
                case UNINSTALLED:
                    listener.onUninstalled(task);
                    break;
            }
        }
        // Auto-install runs on the main thread after every listener has heard COMPLETE, and
        // installTask fires INSTALL_START itself.
        if (event == COMPLETE && task.isAutoInstall()) {
            installTask(task.getId());
        }
    }
}
