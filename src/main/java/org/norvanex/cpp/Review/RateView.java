/*
 * Wraps the Play In-App Review API for the native side. start stores the activity in a single
 * instance, init creates the review manager and asks for review info asynchronously, and
 * askForReview launches the flow only once that info has arrived. Status messages reach native
 * through nativeLog, which posts them to the activity's GL thread.
 */
package org.norvanex.cpp.Review;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import org.norvanex.cpp.AppActivity;

public class RateView
{
    private static final String LOG_TAG = "RateView";
    private AppActivity mActivity = null;
    private ReviewManager reviewManager = null;
    private ReviewInfo reviewInfo = null;

    private static RateView mInstance = null;

    /**
     * A second call keeps the first activity and only logs.
     */
    public static void start(final AppActivity activityRef)
    {
        if (mInstance == null)
        {
            mInstance = new RateView();
            mInstance.mActivity = activityRef;
        }
        else
        {
            Log.d(LOG_TAG, "Singleton error");
        }
    }

    /**
     * Must follow start, because init and askForReview read mInstance without checking it.
     */
    public static void init()
    {
        nativeLog("Initialize In-App Review");
        mInstance.reviewManager = ReviewManagerFactory.create(mInstance.mActivity);

        Task<ReviewInfo> request = mInstance.reviewManager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                mInstance.reviewInfo = task.getResult();
                nativeLog("Received review info");
            }
            else
            {
                nativeLog("Can not receive review info");
            }
        });
    }

    /**
     * While init's request is pending or has failed, reviewInfo stays null and only a log message
     * is sent.
     */
    public static void askForReview()
    {
        if (mInstance.reviewInfo != null)
        {
            nativeLog("Launching review flow");
            Task<Void> flow = mInstance.reviewManager.launchReviewFlow(mInstance.mActivity, mInstance.reviewInfo);
            flow.addOnCompleteListener(task -> {
                nativeLog("Review dialog was shown");
            });
        }
        else
        {
            nativeLog("Review info is not requested");
        }
    }

    /**
     * Runs nothing when the stored activity is null.
     */
    private static void runOnGLThread(Runnable r) {
        final AppActivity activity = mInstance.mActivity;
        if (activity != null) {
            activity.runOnGLThread(r);
        }
    }

    public static void nativeLog(final String message)
    {
        runOnGLThread(() -> processNativeLog(message));
    }

    private native static void processNativeLog(final String message);
}
