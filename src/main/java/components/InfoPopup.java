/*
 * A borderless info-icon button. Each click builds a new window from the parts set at that moment,
 * so a setContent call after construction takes effect on the next click. The parts become HTML
 * labels in a 600-pixel window, centered and titled with the constructor's title.
 */
package components;

import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.ui.themes.ValoTheme;

//A small info button; a click opens a window with the help text
public class InfoPopup extends Button {

    /**
     * Empty until setContent is called, so a click before that opens a window with the title only.
     */
    private String[] parts = new String[0];

    public InfoPopup(final String title, final UI ui) {
        setIcon(FontAwesome.INFO_CIRCLE);
        addStyleName(ValoTheme.BUTTON_BORDERLESS);
        addClickListener(new ClickListener() {
            @Override
            public void buttonClick(final ClickEvent event) {
                final VerticalLayout content = new VerticalLayout();
                content.setMargin(true);
                // Read at click time, not when the listener is created.
                for (final String part : parts) {
                    content.addComponent(new Label(part, ContentMode.HTML));
                }
                final Window window = new Window(title, content);
                window.setWidth(600, Unit.PIXELS);
                window.center();
                ui.addWindow(window);
            }
        });
    }

    //The parts are shown as HTML, in order
    public void setContent(final String... parts) {
        this.parts = parts;
    }
}
