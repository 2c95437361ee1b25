package com.google.firebase.messaging;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging: makes this app's push token once and
 * keeps it, and records the topics it is subscribed to. As on a device, each task completes later,
 * on the main thread.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private String token;
    /** The topics this app is subscribed to. */
    public final Set<String> topics = new LinkedHashSet<>();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString().substring(0, 11) + ":" + UUID.randomUUID().toString().replace("-", "");
        }
        String made = token;
        return later(() -> made);
    }

    public Task<Void> subscribeToTopic(String topic) {
        return later(() -> {
            synchronized (topics) {
                topics.add(topic);
            }
            return null;
        });
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return later(() -> {
            synchronized (topics) {
                topics.remove(topic);
            }
            return null;
        });
    }

    private interface Work<T> {
        T run();
    }

    private static <T> Task<T> later(Work<T> work) {
        Task<T> task = new Task<>();
        new Handler(Looper.getMainLooper()).post(() -> task.setResult(work.run()));
        return task;
    }
}
