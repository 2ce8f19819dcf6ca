/*
 * Passes the end of a background future to the UI. On success it refreshes both tables inside
 * UI.access, which runs the change with the session locked so that push can send it to the
 * browser. On failure it only logs, and the tables keep their old content. The Void result is
 * never read, so callers may pass null.
 */
package callbacks;

import app.ui.droppedmessages.DroppedMessagesView;

import com.google.common.util.concurrent.FutureCallback;
import com.vaadin.ui.UI;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//Shows the fetched statistics in both tables of the view
public class DroppedMessagesCallback implements FutureCallback<Void> {

    private static final Logger LOG = LoggerFactory.getLogger(DroppedMessagesCallback.class);

    private final UI ui;
    private final DroppedMessagesView view;

    public DroppedMessagesCallback(final UI ui, final DroppedMessagesView view) {
        this.ui = ui;
        this.view = view;
    }

    @Override
    public void onSuccess(@Nullable final Void result) {
        // access may run the runnable later and on another thread; touching the view directly from
        // the future's thread would not hold the session lock.
        ui.access(new Runnable() {
            @Override
            public void run() {
                // The client table is refreshed before the group table.
                view.refreshClientTable();
                view.refreshGroupTable();
            }
        });
    }

    @Override
    public void onFailure(final Throwable throwable) {
        LOG.error("Could not fetch the dropped messages statistics", throwable);
    }
}
