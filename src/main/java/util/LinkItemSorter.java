/*
 * Sorts table rows with a property comparator that compares the caption strings when both cells
 * are links, not the Link objects. Any other pair, including one link against a non-link, gets the
 * default comparison.
 */
package util;

import com.vaadin.data.util.DefaultItemSorter;
import com.vaadin.ui.Link;

//Vaadin's default order, with links compared by their caption
public class LinkItemSorter extends DefaultItemSorter {

    public LinkItemSorter() {
        super(new DefaultPropertyValueComparator() {
            @Override
            public int compare(final Object o1, final Object o2) {
                if (o1 instanceof Link && o2 instanceof Link) {
                    return super.compare(((Link) o1).getCaption(), ((Link) o2).getCaption());
                }
                return super.compare(o1, o2);
            }
        });
    }
}
