// Stand-in for Didomi's consent SDK. There is no Didomi server here: initialize makes it ready on the main looper
// and runs the onReady callbacks; calls that need it ready throw DidomiNotReadyException before that. It keeps the
// user's consent in memory. showNotice (while consent is still to be collected) and showPreferences put the notice
// up; a test answers it with answerNotice, which sets the consent and fires consentChanged then hideNotice.
package io.didomi.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import io.didomi.sdk.events.ConsentChangedEvent;
import io.didomi.sdk.events.EventListener;
import io.didomi.sdk.events.HideNoticeEvent;
import io.didomi.sdk.exceptions.DidomiNotReadyException;
import io.didomi.sdk.models.CurrentUserStatus;
import io.didomi.sdk.models.UserStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Didomi {

    private static Didomi instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> readyCallbacks = new ArrayList<>();
    private final List<EventListener> eventListeners = new ArrayList<>();
    private final Map<String, Boolean> purposeConsents = new HashMap<>();
    private final Set<String> enabledVendors = new HashSet<>();
    private boolean ready;
    private boolean consentGiven;
    private boolean noticeUp;

    public static Didomi getInstance() {
        if (instance == null) {
            instance = new Didomi();
        }
        return instance;
    }

    /**
     * Both arguments are ignored here and the SDK always becomes ready once the main looper runs
     * the posted task. The real SDK loads its notice configuration from them and can fail to
     * initialize.
     */
    public void initialize(Application application, DidomiInitializeParameters parameters) {
        mainHandler.post(() -> {
            ready = true;
            for (Runnable callback : new ArrayList<>(readyCallbacks)) {
                callback.run();
            }
            readyCallbacks.clear();
        });
    }

    public void onReady(Runnable callback) {
        if (ready) {
            callback.run();
        } else {
            readyCallbacks.add(callback);
        }
    }

    public void addEventListener(EventListener listener) {
        eventListeners.add(listener);
    }

    public void removeEventListener(EventListener listener) {
        eventListeners.remove(listener);
    }

    public boolean shouldUserStatusBeCollected() throws DidomiNotReadyException {
        checkReady();
        return !consentGiven;
    }

    /**
     * The activity is never used and nothing appears on screen; the notice exists only as the
     * noticeUp flag until answerNotice clears it.
     */
    public void showNotice(Activity activity) throws DidomiNotReadyException {
        if (shouldUserStatusBeCollected()) {
            noticeUp = true;
        }
    }

    public void showPreferences(Activity activity) throws DidomiNotReadyException {
        checkReady();
        noticeUp = true;
    }

    public UserStatus getUserStatus() throws DidomiNotReadyException {
        checkReady();
        return new UserStatus(new HashSet<>(enabledVendors));
    }

    public CurrentUserStatus getCurrentUserStatus() throws DidomiNotReadyException {
        checkReady();
        Map<String, CurrentUserStatus.PurposeStatus> purposes = new HashMap<>();
        for (Map.Entry<String, Boolean> consent : purposeConsents.entrySet()) {
            purposes.put(consent.getKey(), new CurrentUserStatus.PurposeStatus(consent.getValue()));
        }
        return new CurrentUserStatus(purposes);
    }

    public boolean isNoticeUp() {
        return noticeUp;
    }

    // Test hook: the user answers the notice that is up, agreeing to or refusing every purpose and vendor it lists.
    public void answerNotice(boolean agree, Set<String> purposeIds, Set<String> vendorIds) {
        if (!noticeUp) {
            throw new IllegalStateException("No notice is up");
        }
        noticeUp = false;
        consentGiven = true;
        for (String purposeId : purposeIds) {
            purposeConsents.put(purposeId, agree);
        }
        if (agree) {
            enabledVendors.addAll(vendorIds);
        } else {
            enabledVendors.removeAll(vendorIds);
        }
        for (EventListener listener : new ArrayList<>(eventListeners)) {
            listener.consentChanged(new ConsentChangedEvent());
        }
        for (EventListener listener : new ArrayList<>(eventListeners)) {
            listener.hideNotice(new HideNoticeEvent());
        }
    }

    private void checkReady() throws DidomiNotReadyException {
        if (!ready) {
            throw new DidomiNotReadyException();
        }
    }
}
