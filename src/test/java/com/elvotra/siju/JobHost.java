/*
 * Keeps every JobIntentService work item the app enqueues in the static work list, tagged with its
 * target service, while the base scheduler still keeps the job itself. run then plays the system's
 * part for one service class: it creates the service, passes it that service's queued intents one
 * at a time through onHandleWork, removing each one as it goes, and destroys it. The list is
 * shared by the whole test JVM, so the resetter empties it between tests.
 */
package com.elvotra.siju;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * The host's job scheduler, for every test (named in robolectric.properties): Robolectric's keeps each enqueued job but
 * drops its work and runs nothing; this one also keeps the work, and runs it as Android runs a JobIntentService's jobs.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class JobHost extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    /**
     * Copy-on-write, so run's loop walks a snapshot and can remove entries while it runs. Work
     * enqueued during handling is not in that snapshot and stays in the list.
     */
    static final List<Intent> work = new CopyOnWriteArrayList<>();

    /** A new test starts with no work left from the one before. */
    @Resetter
    public static void clearWork() {
        work.clear();
    }

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem item) {
        // The copy is given the job's service as its component, so run can pick out that service's
        // work by class name.
        work.add(new Intent(item.getIntent()).setComponent(job.getService()));
        return super.enqueue(job, item);
    }

    /** The system's part: while work waits for the service, it is created, handles that work in order, and is destroyed. */
    static void run(Class<? extends JobIntentService> service) throws Exception {
        if (work.stream().noneMatch(intent -> intent.getComponent().getClassName().equals(service.getName()))) {
            return;
        }
        JobIntentService instance = Robolectric.buildService(service).create().get();
        // onHandleWork is declared on JobIntentService, but invoking this Method still dispatches
        // to the subclass's override.
        Method handle = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        for (Intent intent : work) {
            // remove returns false for an intent already taken, so each queued intent is handled
            // at most once.
            if (intent.getComponent().getClassName().equals(service.getName()) && work.remove(intent)) {
                handle.invoke(instance, intent);
            }
        }
        instance.onDestroy();
    }
}
