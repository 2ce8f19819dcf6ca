/*
 * Sets up the page of one node. A navigator uses the dropped messages page both as the start view
 * and as the fallback for unknown views, and an event bus private to this UI carries events. After
 * each view change and each browser resize, an event is re-posted on that bus, so components
 * registered on it can react without holding the navigator or the page.
 */
package app.ui;

import app.ui.droppedmessages.DroppedMessagesPage;

import com.vaadin.annotations.Push;
import com.vaadin.annotations.Theme;
import com.vaadin.navigator.Navigator;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.Page;
import com.vaadin.server.VaadinRequest;
import com.vaadin.ui.UI;

import events.NavigationEvent;
import events.UiEventBus;

import service.MessageDroppedService;

/**
 * The web page of one node. Pushes changes, so tables refreshed in the background reach the browser.
 */
@Push
@Theme("valo")
public class AdminUI extends UI {

    private final MessageDroppedService service;
    /**
     * One bus per UI instance, so events from one browser tab never reach listeners of another.
     */
    private final UiEventBus eventBus = new UiEventBus();

    public AdminUI(final MessageDroppedService service) {
        this.service = service;
    }

    @Override
    protected void init(final VaadinRequest request) {
        // The UI itself is the display, so entering a view replaces the whole UI content.
        final Navigator navigator = new Navigator(this, this);
        navigator.addViewChangeListener(new ViewChangeListener() {
            @Override
            public boolean beforeViewChange(final ViewChangeEvent event) {
                // Never vetoes a view change.
                return true;
            }

            @Override
            public void afterViewChange(final ViewChangeEvent event) {
                // Posted only after the new view has been entered; getNewView is the view now
                // shown.
                eventBus.post(new NavigationEvent(event.getNewView()));
            }
        });
        getPage().addBrowserWindowResizeListener(new Page.BrowserWindowResizeListener() {
            @Override
            public void browserWindowResized(final Page.BrowserWindowResizeEvent event) {
                // Re-posts Vaadin's own resize event object, so subscribers must take
                // Page.BrowserWindowResizeEvent.
                eventBus.post(event);
            }
        });
        final DroppedMessagesPage page = new DroppedMessagesPage(service, eventBus, this);
        // The empty view name is the one used when the URL has no view fragment.
        navigator.addView("", page);
        //Pages this code does not hold, such as a client's detail page, show the start view
        navigator.setErrorView(page);
    }
}
