/*
 * A thin wrapper over a Guava EventBus. Events posted here go to the @Subscribe methods of
 * registered listeners whose parameter type matches, synchronously on the posting thread.
 */
package events;

import com.google.common.eventbus.EventBus;

//The events of one UI
public class UiEventBus {

    private final EventBus eventBus = new EventBus();

    public void register(final Object listener) {
        eventBus.register(listener);
    }

    public void unregister(final Object listener) {
        eventBus.unregister(listener);
    }

    public void post(final Object event) {
        eventBus.post(event);
    }
}
