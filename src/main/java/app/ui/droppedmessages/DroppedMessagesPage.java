/*
 * Adapts a DroppedMessagesView to the navigator. The view is built once, in the constructor, and
 * its tables are refreshed each time the navigator enters this page, also when the page is shown
 * as the error view.
 */
package app.ui.droppedmessages;

import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.UI;

import events.UiEventBus;

import service.MessageDroppedService;

//The view of the dropped messages page; entering it refreshes the tables
public class DroppedMessagesPage extends CustomComponent implements View {

    private final DroppedMessagesView view;

    public DroppedMessagesPage(final MessageDroppedService service, final UiEventBus eventBus, final UI ui) {
        view = new DroppedMessagesView(service, eventBus, ui);
        setCompositionRoot(view);
    }

    @Override
    public void enter(final ViewChangeListener.ViewChangeEvent event) {
        view.refresh();
    }
}
