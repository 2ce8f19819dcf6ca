/*
 * Builds a Vaadin page with two tables of message-drop statistics, one per client and one per
 * shared subscription group, each with a prefix filter above it and a footer of per-column totals.
 * The Refresh button starts an asynchronous `service.fetchStatistics()` and hands this view to
 * `DroppedMessagesCallback`. `refreshClientTable` and `refreshGroupTable` rebuild their tables
 * from the service's current maps, or from the cached map when a filter keystroke triggered them.
 * The view registers itself on the UI event bus in the constructor to receive browser-resize
 * events, which resize the filters. It unregisters when a navigation event targets anything other
 * than `DroppedMessagesPage`.
 */
package app.ui.droppedmessages;

import messagedrop.ClientDropStats;
import messagedrop.GroupDropStats;

import callbacks.DroppedMessagesCallback;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.Futures;
import com.hivemq.spi.annotations.NotNull;
import com.vaadin.data.util.IndexedContainer;
import com.vaadin.event.FieldEvents;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Page;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import components.HorizontalLine;
import components.InfoPopup;

import events.NavigationEvent;
import events.UiEventBus;

import listeners.ClearDroppedMessagesListener;

import service.MessageDroppedService;

import util.ClientLinks;
import util.LinkItemSorter;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to show the dropped message information
 * This information include
 * Name of the client
 * Date when the first message was dropped
 * Date when the last message was dropped
 * Number of messages dropped because of each error type
 * On the dropped messages page we can also check for all dropped messages from the shared group
 * Every group contains its date of first/last message drop
 * And also sorted by why the message was dropped
 * <p/>
 * There is also a clear button. It clears all stored dropped message data.
 * A refresh button refreshes the clients and groups table.
 * In both tables there is also a filter for the clientID/group name.
 */
public class DroppedMessagesView extends VerticalLayout {

    private static final Logger LOG = LoggerFactory.getLogger(DroppedMessagesView.class);

    /**
     * Minimum gap between two accepted Refresh clicks. For example, a click at t=5000 ms is
     * accepted and one at t=5600 ms is ignored, because 600 < 1000.
     */
    private static final long REFRESH_INTERVAL_MS = 1000;

    /**
     * Source of all statistics: `clearClientTable`/`clearGroupTable` read its maps, `refresh`
     * starts its fetch, and the clear listener also receives it.
     */
    private final MessageDroppedService service;

    /**
     * Bus this view registers on in the constructor; it is also needed to unregister in
     * `onNavigationEvent`.
     */
    private final UiEventBus eventBus;

    //Clear button clears all dropped message statistics
    @VisibleForTesting
    Button clearButton;


    //Clients with dropped messages, empty until the first fetch
    private Map<String, ClientDropStats> clientStats = ImmutableMap.of();

    //Groups with dropped messages, empty until the first fetch
    private Map<String, GroupDropStats> groupStats = ImmutableMap.of();

    /**
     * Last text typed into the client filter. It is null until the first text change, and null or
     * empty means every client is shown.
     */
    @VisibleForTesting
    String clientFilterText;
    @VisibleForTesting
    TextField clientFilterField;
    /**
     * Set by a client-filter keystroke so the next `clearClientTable` keeps the cached
     * `clientStats` instead of re-reading the service. It is reset right after that one use, so
     * typing only re-filters data already loaded.
     */
    private boolean clientFilterChanged = false;

    /**
     * Last text typed into the group filter; null or empty shows every group.
     */
    @VisibleForTesting
    String groupFilterText;
    @VisibleForTesting
    TextField groupFilterField;
    /**
     * Same one-shot role as `clientFilterChanged`, for `groupStats` in `clearGroupTable`.
     */
    private boolean groupFilterChanged = false;

    /**
     * Rows are keyed by Integer ids 1..n, assigned in the order `refreshClientTable` adds them.
     */
    @VisibleForTesting
    Table clientTable;
    @VisibleForTesting
    Table groupTable;

    /**
     * Passed to both info popups, the clear listener and the fetch callback; its page also
     * supplies the initial browser width.
     */
    private final UI ui;
    /**
     * Last known browser window width in pixels, the basis for both filter widths in
     * `updateFilterWidths`.
     */
    private int browserWidth;
    //Last time the refresh button triggered a refresh
    private long lastRefreshTime = 0;
    //Refresh button refreshes the client and group data
    @VisibleForTesting
    Button refreshButton;
    //Formats the totals shown in the table footers
    private final NumberFormat numberFormat;

    /**
     * Registers on the bus before building the layout and loads no data, so both tables start
     * empty until a refresh or filter change fills them.
     */
    public DroppedMessagesView(final MessageDroppedService messageDroppedService, final UiEventBus eventBus, final UI ui) {
        this.service = messageDroppedService;
        this.eventBus = eventBus;
        this.ui = ui;
        // `NumberFormat.getInstance()` uses the JVM default locale, so footer totals get that
        // locale's grouping, e.g. 12345 shown as "12,345" under a US locale.
        numberFormat = NumberFormat.getInstance();
        // From here on, resize events may call `updateFilterWidths` before `buildLayout` has
        // created the filters; its null guard covers that window.
        this.eventBus.register(this);
        buildLayout();
    }

    //Builds the dropped messages page
    private void buildLayout() {
        // Captured before the filters exist so the `updateFilterWidths` call at the end of this
        // method has a width to work from.
        browserWidth = ui.getPage().getBrowserWindowWidth();
        VerticalLayout clientLayout = new VerticalLayout();
        clientLayout.setMargin(true);
        clientLayout.setSizeFull();
        HorizontalLayout clientTitleBar = createClientTitleBar();
        TextField clientFilter = createClientFilter();
        // Must run before the table is added to the layout on the next line; otherwise a null
        // `clientTable` would be added.
        initClientTable();
        clientLayout.addComponents(clientTitleBar, new HorizontalLine(), clientFilter, clientTable);

        VerticalLayout groupLayout = new VerticalLayout();
        groupLayout.setMargin(true);
        groupLayout.setSizeFull();
        HorizontalLayout groupTitleBar = createGroupTitleBar();
        initGroupTable();
        TextField groupFilter = createGroupFilter();
        groupLayout.addComponents(groupTitleBar, new HorizontalLine(), groupFilter, groupTable);

        // Both filter fields exist at this point, so this first call actually sets widths instead
        // of returning at the guard.
        updateFilterWidths();

        addComponents(clientLayout, groupLayout);
    }

    //Returns the title bar with background and refresh/clear buttons
    @NotNull
    private HorizontalLayout createClientTitleBar() {

        HorizontalLayout titleLayout = new HorizontalLayout();
        titleLayout.setStyleName("hmq-sub-title");
        titleLayout.addStyleName("hmq-table-with-filter-title");

        Label title = new Label("Clients with dropped messages");

        InfoPopup tablePanel = createClientInfoPanel();

        refreshButton = new Button("Refresh Data");
        refreshButton.setIcon(FontAwesome.REFRESH);
        refreshButton.setStyleName("hmq-clients-refresh-button");
        refreshButton.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(final Button.ClickEvent event) {
                //Checks if it is allowed to refresh (only one refresh per REFRESH_INTERVAL_MS)
                if ((System.currentTimeMillis() - lastRefreshTime) < REFRESH_INTERVAL_MS) {
                    return;
                }
                // The timestamp is updated only for accepted clicks, so the interval counts from
                // the last refresh actually started, not from the last click.
                lastRefreshTime = System.currentTimeMillis();
                refresh();
            }
        });

        clearButton = new Button("Clear Tables");
        clearButton.setIcon(FontAwesome.TRASH_O);
        clearButton.setStyleName("hmq-clients-refresh-button");
        // The listener receives this view as well as the service and UI.
        clearButton.addClickListener(new ClearDroppedMessagesListener(service, this, ui));

        titleLayout.addComponents(title, tablePanel, refreshButton, clearButton);

        return titleLayout;
    }

    //Returns the dropped message info popup which describes and explains what is shown in the client table
    private InfoPopup createClientInfoPanel() {
        InfoPopup tablePanel = new InfoPopup("Clients with dropped messages", ui);
        // Help text for the client table. The reason parts below follow the same order as the
        // count columns defined in `configureClientColumns`.
        final String part1 = "In this table you can see clients which dropped messages during the last 4 days. " +
                "There are maximal 100 clients per node stored. " +
                "To see a client in detail you can click on its id. " +
                "You can clear all data stored by pressing the <font>Clear Data</font> button. To refresh client and group data shown, click the <font>Refresh Data</font> button. " +
                "You can sort the table by every value. Ascending and Descending. You can filter the table by <font>ClientID</font>. If a clientID starts with the filter set, it will be shown, else filtered out. ";

        final String part2 = "<br/>";

        final String part3 = "<font>Internal Error</font><br/> Messages that have been dropped due to internal errors";

        final String part4 = "<font>Before Publish Send</font><br/> Messages that have been dropped by " +
                "request from a plugin which is implementing the 'BeforePublishSendCallback'";

        final String part5 = "<font>Client Not Connected</font><br/> Messages that have been dropped because " +
                "the client disconnected and has no persistent session";

        final String part6 = "<font>Offline Message Queue Full</font><br/>" +
                " Messages that have been dropped because the client session offline message queue was full";

        final String part7 = "<font>Inflight Queue Full</font><br/> Messages that have been dropped because" +
                " the in flight window was full";
        final String part8 = "<font>QoS 0 Queue Not Empty</font><br/> Messages with QoS 0 that have been dropped " +
                "because the queue for the client was not empty";

        final String part9 = "<font>QoS 0 Channel Not Writable</font><br/> Messages with QoS 0 that have been dropped" +
                " because the client socket was not writable";

        tablePanel.setContent(part1, part2, part3, part4, part5, part6, part7, part8, part9);
        return tablePanel;
    }

    //Returns the title bar for the groups with dropped message page
    //This title bar is just a header in the groups page
    @NotNull
    private HorizontalLayout createGroupTitleBar() {

        HorizontalLayout titleLayout = new HorizontalLayout();
        titleLayout.setStyleName("hmq-sub-title");
        titleLayout.addStyleName("hmq-table-with-filter-title");

        Label title = new Label("Shared subscription groups with dropped messages");

        InfoPopup tablePanel = createGroupInfoPanel();

        titleLayout.addComponents(title, tablePanel);

        return titleLayout;
    }

    //Returns the dropped message info popup which describes and explains what is shown in the group table
    private InfoPopup createGroupInfoPanel() {
        InfoPopup tablePanel = new InfoPopup("Shared subscription groups with dropped messages", ui);
        // Help text for the group table. Its three reason parts match the three count columns of
        // `configureGroupColumns`.
        final String part1 = "In this table you can see shared subscription groups which dropped messages during " +
                "the last 4 days. " +
                "There are maximal 100 shared groups per node stored. " +
                "You can clear all data stored by pressing the <font>Clear Data</font> button. " +
                "To refresh client and group data shown, click the <font>Refresh Data</font> button. " +
                "You can sort the table by every value. Ascending and Descending. You can filter the table by " +
                "<font>Shared Group</font>. If a shared group starts with the filter set, it will be shown, else filtered out. ";

        final String part2 = "<br/>";

        final String part3 = "<font>Internal Error</font><br/> Messages that have been dropped due to internal errors";

        final String part4 = "<font>Client Not Connected</font><br/> Messages that have been dropped because all " +
                "clients in the group disconnected and have no persistent session";

        final String part5 = "<font>Inflight Queue Full</font><br/> Messages that have been dropped because" +
                " the in flight window was full";

        tablePanel.setContent(part1, part2, part3, part4, part5);
        return tablePanel;
    }

    //Returns the filter for the client table which filters the
    //dropped messages data based on ClientID
    @NotNull
    private TextField createClientFilter() {
        clientFilterField = new TextField();
        clientFilterField.setId("client-id-filter");
        // EAGER mode delivers a text change event as the user types rather than on blur, so the
        // table is re-filtered on each keystroke.
        clientFilterField.setTextChangeEventMode(AbstractTextField.TextChangeEventMode.EAGER);
        clientFilterField.setStyleName("hmq-dropped-message-table-filter");
        clientFilterField.addTextChangeListener(new FieldEvents.TextChangeListener() {
            @Override
            public void textChange(final FieldEvents.TextChangeEvent event) {
                clientFilterText = event.getText();
                // The flag must be set before the refresh so `clearClientTable` reuses the cached
                // stats instead of querying the service per keystroke.
                clientFilterChanged = true;
                refreshClientTable();
            }
        });
        return clientFilterField;
    }

    //Returns the filter for the groups table which filters the
    //dropped messages data based on shared group name
    @NotNull
    private TextField createGroupFilter() {
        groupFilterField = new TextField();
        // EAGER mode, so the group table is re-filtered while the user types.
        groupFilterField.setTextChangeEventMode(AbstractTextField.TextChangeEventMode.EAGER);
        groupFilterField.setStyleName("hmq-dropped-message-group-table-filter");
        groupFilterField.addTextChangeListener(new FieldEvents.TextChangeListener() {
            @Override
            public void textChange(final FieldEvents.TextChangeEvent event) {
                groupFilterText = event.getText();
                // Set before the refresh so `clearGroupTable` keeps the cached `groupStats`.
                groupFilterChanged = true;
                refreshGroupTable();
            }
        });
        return groupFilterField;
    }

    //Init the client with dropped messages table
    private void initClientTable() {
        clientTable = new Table();
        clientTable.addStyleName("hmq-content-message-drop-table");
        // Starts styled as empty with a hidden footer; `refreshClientTable` toggles both depending
        // on whether any row was added.
        clientTable.addStyleName("hmq-empty-table");
        clientTable.setWidth(100, Unit.PERCENTAGE);
        configureClientColumns();
        // Page length 0 means Vaadin renders all rows without a scroll area; here the table has
        // none yet.
        clientTable.setPageLength(0);
        clientTable.setId("client-table");
        clientTable.setFooterVisible(false);
        // This footer label is set once here; the other footers are written by
        // `refreshClientTable` and shown only when rows exist.
        clientTable.setColumnFooter("Last Message Dropped", "Total:");
    }

    //Init the group with dropped messages table
    private void initGroupTable() {
        groupTable = new Table();
        groupTable.addStyleName("hmq-content-message-drop-table");
        // Same empty-table starting state as the client table, toggled later by
        // `refreshGroupTable`.
        groupTable.addStyleName("hmq-empty-table");
        groupTable.setWidth(100, Unit.PERCENTAGE);
        configureGroupColumns();
        groupTable.setPageLength(0);
        groupTable.setId("group-table");
        groupTable.setFooterVisible(false);
        // Fixed label for this column's footer; count footers are filled in by
        // `refreshGroupTable`.
        groupTable.setColumnFooter("Last Message Dropped", "Total:");
    }

    //Defines all columns and their width
    private void configureClientColumns() {
        // A custom container is used because the default `IndexedContainer` offers only
        // `Comparable`-typed properties for sorting. `Link` is not `Comparable`, so this override
        // is what makes the ClientID column sortable.
        IndexedContainer container = new IndexedContainer() {
            /**
             * Enables all columns sorting
             */
            @Override
            public Collection<?> getSortableContainerPropertyIds() {
                return getContainerPropertyIds();
            }
        };
        // The property order here must match the order of values in the `addItem` array in
        // `refreshClientTable`, because the values are assigned by position.
        container.addContainerProperty("ClientID", Link.class, "");
        container.addContainerProperty("First Message Dropped", String.class, null);
        container.addContainerProperty("Last Message Dropped", String.class, null);

        container.addContainerProperty("Internal Error", Integer.class, null);
        container.addContainerProperty("Before publish send", Integer.class, null);
        container.addContainerProperty("Client not connected", Integer.class, null);
        container.addContainerProperty("Offline message queue full", Integer.class, null);
        container.addContainerProperty("Inflight queue full", Integer.class, null);
        container.addContainerProperty("QoS 0 queue not empty", Integer.class, null);
        container.addContainerProperty("QoS 0 channel not writable", Integer.class, null);

        //Sorts the rows, including the client id links
        container.setItemSorter(new LinkItemSorter());

        // From here, `clientTable.addItem` and `clientTable.sort` go through this container and
        // its `LinkItemSorter`.
        clientTable.setContainerDataSource(container);

        //Set all columns width in pixels
        clientTable.setColumnWidth("First Message Dropped", 120);
        clientTable.setColumnWidth("Last Message Dropped", 120);
        clientTable.setColumnWidth("Internal Error", 80);
        clientTable.setColumnWidth("Before publish send", 80);
        clientTable.setColumnWidth("Client not connected", 80);
        clientTable.setColumnWidth("Offline message queue full", 80);
        clientTable.setColumnWidth("Inflight queue full", 80);
        clientTable.setColumnWidth("QoS 0 queue not empty", 80);
        clientTable.setColumnWidth("QoS 0 channel not writable", 80);

        //Set all columns align
        clientTable.setColumnAlignment("ClientID", Table.Align.LEFT);
        clientTable.setColumnAlignment("First Message Dropped", Table.Align.CENTER);
        clientTable.setColumnAlignment("Last Message Dropped", Table.Align.CENTER);
        clientTable.setColumnAlignment("Internal Error", Table.Align.RIGHT);
        clientTable.setColumnAlignment("Before publish send", Table.Align.RIGHT);
        clientTable.setColumnAlignment("Client not connected", Table.Align.RIGHT);
        clientTable.setColumnAlignment("Offline message queue full", Table.Align.RIGHT);
        clientTable.setColumnAlignment("Inflight queue full", Table.Align.RIGHT);
        clientTable.setColumnAlignment("QoS 0 queue not empty", Table.Align.RIGHT);
        clientTable.setColumnAlignment("QoS 0 channel not writable", Table.Align.RIGHT);
    }

    //Defines all columns and their width
    private void configureGroupColumns() {
        // The group table keeps its default container and no custom sorter. Its group column holds
        // plain strings, so the order must match the `addItem` array in `refreshGroupTable`.
        groupTable.addContainerProperty("Shared Group", String.class, null);
        groupTable.addContainerProperty("First Message Dropped", String.class, null);
        groupTable.addContainerProperty("Last Message Dropped", String.class, null);

        groupTable.addContainerProperty("Internal Error", Integer.class, null);
        groupTable.addContainerProperty("Client not connected", Integer.class, null);
        groupTable.addContainerProperty("Inflight queue full", Integer.class, null);

        //Set all columns width in pixels
        groupTable.setColumnWidth("First Message Dropped", 120);
        groupTable.setColumnWidth("Last Message Dropped", 120);
        // The three count columns are wider than in the client table because this table has fewer
        // columns to share the width.
        groupTable.setColumnWidth("Internal Error", 188);
        groupTable.setColumnWidth("Client not connected", 188);
        groupTable.setColumnWidth("Inflight queue full", 188);

        //Set all columns align
        groupTable.setColumnAlignment("Shared Group", Table.Align.LEFT);
        groupTable.setColumnAlignment("First Message Dropped", Table.Align.CENTER);
        groupTable.setColumnAlignment("Last Message Dropped", Table.Align.CENTER);
        groupTable.setColumnAlignment("Internal Error", Table.Align.RIGHT);
        groupTable.setColumnAlignment("Client not connected", Table.Align.RIGHT);
        groupTable.setColumnAlignment("Inflight queue full", Table.Align.RIGHT);
    }

    //Updates the filter widths when the browser width changes
    @Subscribe
    public void onBrowserResize(final Page.BrowserWindowResizeEvent event) {
        final int width = event.getWidth();
        // Widths are recomputed only when the reported width differs from the stored one.
        if (width != browserWidth) {
            browserWidth = width;
            updateFilterWidths();
        }
    }

    //Unregisters from the event bus when the event does not target the dropped messages page
    @Subscribe
    public void onNavigationEvent(final NavigationEvent event) {
        // Navigation to any page other than `DroppedMessagesPage` unregisters this instance, after
        // which it gets no more resize or navigation events.
        if (!(event.getTarget() instanceof DroppedMessagesPage)) {
            eventBus.unregister(this);
        }
    }

    //Refresh the clients and groups with dropped messages tables
    public void refresh() {
        // Uses the table's current row count, before the fetched data arrives.
        updateFilterWidths();
        // `fetchStatistics()` returns a future, and this method returns without waiting; the
        // callback receives this view and the UI for whatever it does when the future completes.
        Futures.addCallback(service.fetchStatistics(), new DroppedMessagesCallback(ui, this));
    }

    //Refresh only the client table
    public void refreshClientTable() {
        // Counts added rows; each value also serves as the row id, and the final count drives the
        // footer, style and page length.
        int rowIndex = 0;
        // Clearing first also reloads `clientStats` from the service, unless this call came from a
        // filter keystroke.
        clearClientTable();
        List<String> clientIds = filterClientIds();
        long internalTotal = 0, beforePublish = 0, noConnectionTotal = 0,
                tooManyOfflineMsgTotal = 0, tooManyInflightMsgTotal = 0, tooManyMsgQos0Total = 0,
                channelNotWritableTotal = 0;
        for (String clientId : clientIds) {
            // Ids run 1..n in key-set order; `sort()` at the end decides the displayed order.
            Integer clientRowId = ++rowIndex;
            Link clientLink = ClientLinks.createLink(clientId, 25);
            // The ids come from `clientStats`' own key set via `filterClientIds`, so this lookup
            // finds an entry for each id.
            ClientDropStats droppedMsgStat = clientStats.get(clientId);
            // Totals are kept in `long` for the footers. For example, two clients with 3 and 4
            // internal errors give an Internal Error footer of "7".
            internalTotal += droppedMsgStat.getInternalErrorCount();
            beforePublish += droppedMsgStat.getBeforePublishSendCount();
            noConnectionTotal += droppedMsgStat.getClientNotConnectedCount();
            tooManyOfflineMsgTotal += droppedMsgStat.getOfflineQueueFullCount();
            tooManyInflightMsgTotal += droppedMsgStat.getInflightQueueFullCount();
            tooManyMsgQos0Total += droppedMsgStat.getQos0QueueNotEmptyCount();
            channelNotWritableTotal += droppedMsgStat.getQos0ChannelNotWritableCount();

            // Drop times are converted through Joda `LocalDateTime` in the JVM default time zone
            // and formatted to whole seconds.
            String firstMsgDropedStr = new LocalDateTime(droppedMsgStat.getFirstDropTime()).toString("yyyy-MM-dd HH:mm:ss");
            String lastMsgDropedStr = new LocalDateTime(droppedMsgStat.getLastDropTime()).toString("yyyy-MM-dd HH:mm:ss");

            // The values are positional and must follow the property order of
            // `configureClientColumns`.
            clientTable.addItem(new Object[]{
                            clientLink,
                            firstMsgDropedStr, lastMsgDropedStr,
                            droppedMsgStat.getInternalErrorCount(), droppedMsgStat.getBeforePublishSendCount(),
                            droppedMsgStat.getClientNotConnectedCount(), droppedMsgStat.getOfflineQueueFullCount(),
                            droppedMsgStat.getInflightQueueFullCount(), droppedMsgStat.getQos0QueueNotEmptyCount(),
                            droppedMsgStat.getQos0ChannelNotWritableCount()
                    },
                    clientRowId);
        }

        // Zero rows means the stats map was empty or the filter matched nothing. Earlier footer
        // values stay set but are hidden.
        if (rowIndex == 0) {
            clientTable.addStyleName("hmq-empty-table");
            clientTable.setFooterVisible(false);
        } else {
            clientTable.removeStyleName("hmq-empty-table");
            clientTable.setFooterVisible(true);
            // The count reflects filtered rows only. For example, 10 stored clients with 3
            // matching the filter show "Client count: 3".
            clientTable.setColumnFooter("ClientID", "Client count: " + rowIndex);
            clientTable.setColumnFooter("Internal Error", numberFormat.format(internalTotal));
            clientTable.setColumnFooter("Before publish send", numberFormat.format(beforePublish));
            clientTable.setColumnFooter("Client not connected", numberFormat.format(noConnectionTotal));
            clientTable.setColumnFooter("Offline message queue full", numberFormat.format(tooManyOfflineMsgTotal));
            clientTable.setColumnFooter("Inflight queue full", numberFormat.format(tooManyInflightMsgTotal));
            clientTable.setColumnFooter("QoS 0 queue not empty", numberFormat.format(tooManyMsgQos0Total));
            clientTable.setColumnFooter("QoS 0 channel not writable", numberFormat.format(channelNotWritableTotal));
        }

        // Visible rows are capped at 25: 40 rows show 25 with scrolling, and 7 rows show 7.
        // `updateFilterWidths` uses the same >25 threshold to narrow the filter.
        clientTable.setPageLength(rowIndex > 25 ? 25 : rowIndex);
        // Re-applies the table's current sort, because items were re-added in key-set order.
        clientTable.sort();
    }

    /**
     * Empties the table and, unless a filter keystroke set `clientFilterChanged`, replaces
     * `clientStats` with the service's current map.
     */
    private void clearClientTable() {
        clientTable.removeAllItems();
        clientTable.setPageLength(0);
        clientTable.addStyleName("hmq-empty-table");
        if (!clientFilterChanged) {
            clientStats = service.getClientDropStats();
        }
        // Reset so that only the one refresh triggered by the keystroke skips the reload.
        clientFilterChanged = false;
    }

    //Filters clients if a client starts with the filter
    @NotNull
    private List<String> filterClientIds() {
        // The match is a case-sensitive prefix test. For example, filter "sens" keeps "sensor-1"
        // and drops "Sensor-2". Result order follows the map's key-set iteration.
        List<String> filteredClientIds = new ArrayList<>();
        for (String clientId : clientStats.keySet()) {
            if ((clientFilterText == null) || clientFilterText.isEmpty() || clientId.startsWith(clientFilterText)) {
                filteredClientIds.add(clientId);
            }
        }
        return filteredClientIds;
    }


    //Refresh group table
    public void refreshGroupTable() {
        // Group counterpart of `refreshClientTable`: it rebuilds rows, totals and footer from
        // `groupStats` after `clearGroupTable`.
        int groupIndex = 0;
        clearGroupTable();
        List<String> groupNames = filterGroupNames();
        long internalTotal = 0, noConnectionTotal = 0,
                tooManyInflightMsgTotal = 0;

        for (String groupName : groupNames) {
            Integer groupRowId = ++groupIndex;
            // The names come from `groupStats`' key set, so each lookup finds its entry.
            GroupDropStats droppedMsgStat = groupStats.get(groupName);

            internalTotal += droppedMsgStat.getInternalErrorCount();
            noConnectionTotal += droppedMsgStat.getClientNotConnectedCount();
            tooManyInflightMsgTotal += droppedMsgStat.getInflightQueueFullCount();

            // Same Joda default-zone, whole-second formatting as the client table.
            String firstMsgDropedStr = new LocalDateTime(droppedMsgStat.getFirstDropTime()).toString("yyyy-MM-dd HH:mm:ss");
            String lastMsgDropedStr = new LocalDateTime(droppedMsgStat.getLastDropTime()).toString("yyyy-MM-dd HH:mm:ss");

            // Positional values in the property order of `configureGroupColumns`.
            groupTable.addItem(new Object[]{
                            groupName,
                            firstMsgDropedStr, lastMsgDropedStr,
                            droppedMsgStat.getInternalErrorCount(), droppedMsgStat.getClientNotConnectedCount(),
                            droppedMsgStat.getInflightQueueFullCount()
                    },
                    groupRowId);
        }

        // No matching groups: the table is styled as empty and the footer is hidden.
        if (groupIndex == 0) {
            groupTable.addStyleName("hmq-empty-table");
            groupTable.setFooterVisible(false);
        } else {
            groupTable.removeStyleName("hmq-empty-table");
            groupTable.setFooterVisible(true);
            groupTable.setColumnFooter("Shared Group", "Shared subscription group count: " + groupIndex);
            groupTable.setColumnFooter("Internal Error", numberFormat.format(internalTotal));
            groupTable.setColumnFooter("Client not connected", numberFormat.format(noConnectionTotal));
            groupTable.setColumnFooter("Inflight queue full", numberFormat.format(tooManyInflightMsgTotal));
        }

        // Caps the visible rows at 25, as in the client table.
        groupTable.setPageLength(groupIndex > 25 ? 25 : groupIndex);
        groupTable.sort();
    }

    /**
     * Reloads `groupStats` from the service unless the refresh came from a group-filter keystroke,
     * then clears that one-shot flag.
     */
    private void clearGroupTable() {
        groupTable.removeAllItems();
        groupTable.setPageLength(0);
        groupTable.addStyleName("hmq-empty-table");
        if (!groupFilterChanged) {
            groupStats = service.getGroupDropStats();
        }
        groupFilterChanged = false;
    }

    //Filters groups if a group starts with the filter
    @NotNull
    private List<String> filterGroupNames() {
        // Case-sensitive prefix match on the group name; a null or empty filter keeps every group.
        List<String> filteredGroupNames = new ArrayList<>();
        for (String groupName : groupStats.keySet()) {
            if ((groupFilterText == null) || groupFilterText.isEmpty() || groupName.startsWith(groupFilterText)) {
                filteredGroupNames.add(groupName);
            }
        }
        return filteredGroupNames;
    }

    //Updated the width of the filters depending on the screen size
    public void updateFilterWidths() {
        // The filters are null until `createClientFilter`/`createGroupFilter` run. Because the
        // view is registered on the bus before `buildLayout`, a resize can arrive first.
        if (clientFilterField == null || groupFilterField == null) {
            return; // not ready yet
        }
        //if vertical scroll bar exist (only if table is bigger than 25 rows), the width of the filter must be smaller
        if (clientTable.size() > 25) {
            // With more than 25 rows the table shows a vertical scroll bar, so the filter is 10 px
            // narrower. For example, a 1600 px window gives 390 px here instead of 400 px.
            clientFilterField.setWidth(browserWidth - 1210, Sizeable.Unit.PIXELS);
        } else {
            clientFilterField.setWidth(browserWidth - 1200, Sizeable.Unit.PIXELS);
        }
        // The group filter always uses the wider offset, whatever the group table's row count.
        groupFilterField.setWidth(browserWidth - 1200, Sizeable.Unit.PIXELS);
    }
}
