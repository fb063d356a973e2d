// Stand-in for Didomi's HideNoticeEvent: the consent notice closed.
package io.didomi.sdk.events;

public class HideNoticeEvent {
}
