/*
 * Runs database jobs against a Dao supplied by the subclass, returning a caller-given default when
 * caching is off, the DB is closed or the job throws. Jobs run on the calling thread unless sync
 * is set. With sync, they go through one single-thread executor and the caller blocks for the
 * result. Any job failure switches local caching off.
 */
package com.sendbird.android;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.sendbird.android.log.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

abstract class BaseDataSource<Dao> {
    /**
     * A single thread, so sync jobs from different callers run one at a time in submission order.
     */
    private final ExecutorService dbWorker = Executors.newSingleThreadExecutor();

    protected BaseDataSource() {
    }

    interface DBJob<Dao, R> {
        R call(Dao dao);
    }

    protected <T> T addDBJob(@NonNull DBJob<Dao, T> job, T defaultValue) {
        return addDBJob(job, defaultValue, false);
    }

    protected <T> T addDBJob(@NonNull final DBJob<Dao, T> job, final T defaultValue, boolean sync) {
        if (!SendBird.isUsingLocalCaching() || SendBird.isLoggedOut() || !DB.getDB().isOpened()) {
            // disabled
            return defaultValue;
        }

        if (!sync) {
            return run(job, defaultValue);
        }

        // If submitting or waiting fails, the error is logged and the job is then run on the
        // calling thread instead.
        try {
            return dbWorker.submit(new Callable<T>() {
                @Override
                public T call() {
                    return run(job, defaultValue);
                }
            }).get();
        } catch (Throwable e) {
            Logger.d(e);
        }

        return run(job, defaultValue);
    }

    protected <T> T addDBJobForced(@NonNull final DBJob<Dao, T> job, final T defaultValue, boolean sync) {
        // Unlike addDBJob, this skips the local-caching and logged-out checks and needs only an
        // open DB.
        if (!DB.getDB().isOpened()) {
            // disabled
            return defaultValue;
        }

        if (!sync) {
            return run(job, defaultValue);
        }

        try {
            return dbWorker.submit(new Callable<T>() {
                @Override
                public T call() {
                    return run(job, defaultValue);
                }
            }).get();
        } catch (Throwable e) {
            Logger.d(e);
        }

        return run(job, defaultValue);
    }

    private <T> T run(@NonNull DBJob<Dao, T> job, T defaultValue) {
        try {
            return job.call(getDao());
        } catch (Throwable e) {
            // Any throwable from the job, not just database errors, turns local caching off and
            // stops caching jobs for the DB only; the default is then returned.
            clearUseLocalCaching(e);
        }

        return defaultValue;
    }

    @WorkerThread
    private void clearUseLocalCaching(Throwable e) {
        Logger.w("++ Changing to useLocalCache=false mode from exception:\n%s", Log.getStackTraceString(e));

        SendBird.setUseLocalCaching(false);
        SendBird.stopLocalCachingJobs(ClearCache.DB_ONLY);
    }

    abstract boolean clearDb();

    abstract void clearMemoryCache();

    abstract Dao getDao();
}
