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
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * The host's job scheduler, for every test (named in robolectric.properties): Robolectric's keeps each enqueued job but
 * drops its work and runs nothing; this one also keeps the work, and runs it as Android runs a JobIntentService's jobs.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class JobHost extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    private static final List<Intent> work = new CopyOnWriteArrayList<>();

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem item) {
        work.add(new Intent(item.getIntent()).setComponent(job.getService()));
        return super.enqueue(job, item);
    }

    /** Whether work waits for this service. */
    static boolean queued(Class<? extends JobIntentService> service) {
        return work.stream().anyMatch(intent -> intent.getComponent().getClassName().equals(service.getName()));
    }

    /** The system's part: the service is created, handles the work queued for it in order, and is destroyed. */
    static void run(Class<? extends JobIntentService> service) throws Exception {
        JobIntentService instance = Robolectric.buildService(service).create().get();
        Method handle = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        for (Intent intent : work) {
            if (intent.getComponent().getClassName().equals(service.getName()) && work.remove(intent)) {
                handle.invoke(instance, intent);
            }
        }
        instance.onDestroy();
    }
}
