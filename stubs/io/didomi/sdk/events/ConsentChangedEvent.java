// Stand-in for Didomi's ConsentChangedEvent: the user's consent changed.
package io.didomi.sdk.events;

public class ConsentChangedEvent {
}
