// Stand-in for Didomi's EventListener: hears the SDK's events; each method does nothing unless overridden.
package io.didomi.sdk.events;

public class EventListener {

    public void consentChanged(ConsentChangedEvent event) {
    }

    public void hideNotice(HideNoticeEvent event) {
    }
}
