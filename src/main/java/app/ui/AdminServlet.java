/*
 * Makes each UI of each session an AdminUI that works on the MessageDroppedService of one node.
 * When the servlet initializes, it registers a session listener. That listener gives each new
 * session a UI provider, and the provider builds a fresh AdminUI for every UI request, all sharing
 * the service passed to the constructor.
 */
package app.ui;

import com.vaadin.server.SessionInitEvent;
import com.vaadin.server.SessionInitListener;
import com.vaadin.server.UIClassSelectionEvent;
import com.vaadin.server.UICreateEvent;
import com.vaadin.server.UIProvider;
import com.vaadin.server.VaadinServlet;
import com.vaadin.ui.UI;

import javax.servlet.ServletException;

import service.MessageDroppedService;

//Serves the web page of one node
public class AdminServlet extends VaadinServlet {

    private final MessageDroppedService service;

    public AdminServlet(final MessageDroppedService service) {
        this.service = service;
    }

    @Override
    protected void servletInitialized() throws ServletException {
        super.servletInitialized();
        getService().addSessionInitListener(new SessionInitListener() {
            @Override
            public void sessionInit(final SessionInitEvent event) {
                event.getSession().addUIProvider(new UIProvider() {
                    @Override
                    public Class<? extends UI> getUIClass(final UIClassSelectionEvent selectionEvent) {
                        return AdminUI.class;
                    }

                    @Override
                    public UI createInstance(final UICreateEvent createEvent) {
                        // A new instance per request, so each browser tab gets its own navigator
                        // and event bus.
                        return new AdminUI(service);
                    }
                });
            }
        });
    }
}
