/*
 * On a click, clears the service's statistics and then reuses DroppedMessagesCallback to refresh
 * both tables through UI.access, just as after a successful fetch.
 */
package listeners;

import app.ui.droppedmessages.DroppedMessagesView;

import callbacks.DroppedMessagesCallback;

import com.vaadin.ui.Button;
import com.vaadin.ui.UI;

import service.MessageDroppedService;

//Clears the stored statistics, then shows the emptied tables
public class ClearDroppedMessagesListener implements Button.ClickListener {

    private final MessageDroppedService service;
    private final DroppedMessagesView view;
    private final UI ui;

    public ClearDroppedMessagesListener(final MessageDroppedService service, final DroppedMessagesView view, final UI ui) {
        this.service = service;
        this.view = view;
        this.ui = ui;
    }

    @Override
    public void buttonClick(final Button.ClickEvent event) {
        // Called on the request thread; the refresh below starts only after clear returns.
        service.clear();
        // Passing null is enough, because the callback never reads its result.
        new DroppedMessagesCallback(ui, view).onSuccess(null);
    }
}
