package util;

import com.google.common.net.UrlEscapers;
import com.vaadin.server.ExternalResource;
import com.vaadin.ui.Link;

public final class ClientLinks {

    private ClientLinks() {
    }

    //A link to the client's detail page, its caption the client id cut to maxLength characters
    public static Link createLink(final String clientId, final int maxLength) {
        // Only the caption is cut; the link target always carries the full id, escaped for a URL
        // fragment.
        final String caption = clientId.length() > maxLength ? clientId.substring(0, maxLength) : clientId;
        return new Link(caption, new ExternalResource("#!client/" + UrlEscapers.urlFragmentEscaper().escape(clientId)));
    }
}
