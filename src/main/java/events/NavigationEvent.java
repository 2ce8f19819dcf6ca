package events;

import com.vaadin.navigator.View;

//Posted on every view change
public class NavigationEvent {

    private final View target;

    /**
     * The new view of the change, as posted by AdminUI.
     */
    public NavigationEvent(final View target) {
        this.target = target;
    }

    //The view entered
    public View getTarget() {
        return target;
    }
}
