// Stand-in for Braze's IEventSubscriber: hears one kind of Braze event.
package com.braze.events;

public interface IEventSubscriber<T> {
    void trigger(T event);
}
