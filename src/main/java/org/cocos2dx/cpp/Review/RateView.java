/*
 * Wraps the Play in-app review API in one static instance: start stores the activity, init creates
 * the review manager and asks for a ReviewInfo in the background, and askForReview launches the
 * review dialog only once that info has arrived. Calls must come in the order start, init,
 * askForReview, since the later two read the instance that start creates. Status messages go
 * through nativeLog to native code on the GL thread.
 */
package org.cocos2dx.cpp.Review;

import android.util.Log;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

import org.cocos2dx.cpp.AppActivity;

public class RateView {
	private static final String LOG_TAG = "RateView";

	// Singleton
	private static RateView mInstance;

	private AppActivity mActivity = null;
	private ReviewManager reviewManager = null;
	private ReviewInfo reviewInfo = null;

	/**
	 * Only the first call sets the activity; any later call keeps it and just logs.
	 */
	public static void start(AppActivity activity) {
		if (mInstance == null) {
			mInstance = new RateView();
			mInstance.mActivity = activity;
		} else {
			Log.d(LOG_TAG, "Singleton error");
		}
	}

	public static void init() {
		nativeLog("Initialize In-App Review");
		mInstance.reviewManager = ReviewManagerFactory.create(mInstance.mActivity);
		Task<ReviewInfo> request = mInstance.reviewManager.requestReviewFlow();
		// The result arrives later, so until it succeeds reviewInfo stays null and askForReview
		// only logs.
		request.addOnCompleteListener(task -> {
			if (task.isSuccessful()) {
				// We can get the ReviewInfo object
				mInstance.reviewInfo = task.getResult();
				nativeLog("Received review info");
			} else {
				// There was some problem, log it.
				nativeLog("Can not receive review info");
			}
		});
	}

	public static void askForReview() {
		if (mInstance.reviewInfo != null) {
			nativeLog("Launching review flow");
			Task<Void> flow = mInstance.reviewManager.launchReviewFlow(mInstance.mActivity, mInstance.reviewInfo);
			flow.addOnCompleteListener(task -> {
				// The flow has finished, whatever its result.
				nativeLog("Review dialog was shown");
			});
		} else {
			nativeLog("Review info is not requested");
		}
	}

	/**
	 * The runnable is dropped when no activity is set.
	 */
	private static void runOnGLThread(final Runnable runnable) {
		if (mInstance.mActivity != null) {
			mInstance.mActivity.runOnGLThread(runnable);
		}
	}

	public static void nativeLog(final String message) {
		runOnGLThread(() -> processNativeLog(message));
	}

	private static native void processNativeLog(String message);
}
