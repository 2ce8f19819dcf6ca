package components;

import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Label;

//A horizontal rule between a title bar and its table
public class HorizontalLine extends Label {

    public HorizontalLine() {
        // HTML mode, so the tag renders as a rule instead of as text.
        super("<hr/>", ContentMode.HTML);
        setWidth(100, Unit.PERCENTAGE);
    }
}
