/*
 * Tests the dropped-messages page of the admin UI against a real MessageDroppedService seeded with
 * three client drops and one group drop. Each test builds a session with its own lock, initialises
 * the UI with a proxied request, and reaches the view through the navigator's current page.
 * awaitRows polls a table's size up to 500 times, 10 ms apart, freeing the lock during each sleep.
 * Tests that need queued UI work to run free and retake the lock in the same way. row finds a row
 * by its first cell and fails the test when none matches.
 */
package app.ui.droppedmessages;

import app.ui.AdminUI;

import com.google.common.collect.ImmutableMap;
import com.vaadin.data.Item;
import com.vaadin.server.DefaultDeploymentConfiguration;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinServletService;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.ui.textfield.TextFieldConstants;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Link;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

import events.UiEventBus;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import messagedrop.DropReason;

import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import service.MessageDroppedService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

//The page as the UI builds it; the test holds the session lock, and gives it up while the tables load
public class DroppedMessagesPageTest {

    private final MessageDroppedService service = new MessageDroppedService();
    private final long now = System.currentTimeMillis();
    private VaadinSession session;
    private AdminUI ui;
    private DroppedMessagesView view;

    @Before
    public void openPage() throws Exception {
        // client-a gets two drops of different reasons 5000 ms apart, so its first and last times
        // differ; other adds a second client and group gives the group table its one row.
        service.clientMessageDropped("client-a", DropReason.INTERNAL_ERROR, now - 5000);
        service.clientMessageDropped("client-a", DropReason.QOS0_QUEUE_NOT_EMPTY, now);
        service.clientMessageDropped("other", DropReason.INTERNAL_ERROR, now);
        service.groupMessageDropped("group", DropReason.INFLIGHT_QUEUE_FULL, now);

        // Overriding getLockInstance gives the session a plain ReentrantLock, which the lock and
        // unlock calls of this test then use.
        session = new VaadinSession(new VaadinServletService(new VaadinServlet(), new DefaultDeploymentConfiguration(getClass(), new Properties()))) {
            private final Lock lock = new ReentrantLock();

            @Override
            public Lock getLockInstance() {
                return lock;
            }
        };
        // The proxy answers any call with the entry named by its first argument: width 1920,
        // height 1080 and the location for v-cw, v-ch and v-loc, and null for any other name.
        final VaadinRequest request = (VaadinRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{VaadinRequest.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(final Object proxy, final Method method, final Object[] args) {
                        return ImmutableMap.of("v-cw", "1920", "v-ch", "1080", "v-loc", "http://localhost:8080/").get(args[0]);
                    }
                });
        // The lock is held from here until closePage, so the UI is built and checked the way a
        // locked session request would see it.
        session.lock();
        ui = new AdminUI(service);
        ui.setSession(session);
        ui.doInit(request, 0, "");
        // The navigator's current view is a DroppedMessagesPage whose first child is the view
        // under test.
        view = (DroppedMessagesView) ((DroppedMessagesPage) ui.getNavigator().getCurrentView()).iterator().next();
        // Both client rows, client-a and other, must have loaded before any test body runs.
        awaitRows(view.clientTable, 2);
    }

    @After
    public void closePage() {
        // Each test ends holding the lock, so this single unlock balances the lock taken in
        // openPage.
        session.unlock();
    }

    @Test
    public void pageShowsEachClientAndGroupWithCountsTimesAndTotals() {
        final Item client = row(view.clientTable, "client-a");
        // Counts are kept per reason: client-a has one internal error, one QoS 0 drop, and 0 for a
        // reason it never hit.
        assertEquals(1, client.getItemProperty("Internal Error").getValue());
        assertEquals(1, client.getItemProperty("QoS 0 queue not empty").getValue());
        assertEquals(0, client.getItemProperty("Before publish send").getValue());
        // First and last times come from the drops at now - 5000 and now, formatted to whole
        // seconds in local time.
        assertEquals(new LocalDateTime(now - 5000).toString("yyyy-MM-dd HH:mm:ss"), client.getItemProperty("First Message Dropped").getValue());
        assertEquals(new LocalDateTime(now).toString("yyyy-MM-dd HH:mm:ss"), client.getItemProperty("Last Message Dropped").getValue());
        // The ClientID footer counts rows, while a reason footer sums its column: Internal Error
        // is 1 from client-a plus 1 from other, so 2.
        assertEquals("Client count: 2", view.clientTable.getColumnFooter("ClientID"));
        assertEquals("2", view.clientTable.getColumnFooter("Internal Error"));
        assertEquals(1, row(view.groupTable, "group").getItemProperty("Inflight queue full").getValue());
        assertEquals("Shared subscription group count: 1", view.groupTable.getColumnFooter("Shared Group"));
        // With two rows the page length is 2; the long-table test shows it stops at 25.
        assertEquals(2, view.clientTable.getPageLength());
    }

    @Test
    public void filterKeepsTheIdsThatStartWithTheText() {
        // changeVariables imitates the browser sending the typed text with the cursor at its end,
        // 6 for client; only client-a starts with it, so other goes.
        view.clientFilterField.changeVariables(null, ImmutableMap.<String, Object>of(TextFieldConstants.VAR_CUR_TEXT, "client", TextFieldConstants.VAR_CURSOR, 6));
        assertEquals(1, view.clientTable.size());
        row(view.clientTable, "client-a");
        view.groupFilterField.changeVariables(null, ImmutableMap.<String, Object>of(TextFieldConstants.VAR_CUR_TEXT, "x", TextFieldConstants.VAR_CURSOR, 1));
        assertEquals(0, view.groupTable.size());
        // With no row left the group table hides its footer.
        assertEquals(false, view.groupTable.isFooterVisible());
    }

    @Test
    public void filterTypedBeforeTheFirstFetchIsAppliedOnceItArrives() throws Exception {
        // A second page, entered without waiting, gets both filters before its first fetch has
        // been applied.
        final DroppedMessagesPage page = new DroppedMessagesPage(service, new UiEventBus(), ui);
        final DroppedMessagesView fresh = (DroppedMessagesView) page.iterator().next();
        page.enter(null);
        fresh.clientFilterField.changeVariables(null, ImmutableMap.<String, Object>of(TextFieldConstants.VAR_CUR_TEXT, "client", TextFieldConstants.VAR_CURSOR, 6));
        fresh.groupFilterField.changeVariables(null, ImmutableMap.<String, Object>of(TextFieldConstants.VAR_CUR_TEXT, "g", TextFieldConstants.VAR_CURSOR, 1));
        // The lock is still held, so no fetched rows have been applied yet.
        assertEquals(0, fresh.clientTable.size());
        // Once the lock is freed the fetch lands and the stored client filter keeps only client-a,
        // while the group filter g keeps group.
        awaitRows(fresh.clientTable, 1);
        row(fresh.clientTable, "client-a");
        assertEquals(1, fresh.groupTable.size());
    }

    @Test
    public void refreshShowsNewDropsAtMostOncePerSecond() throws Exception {
        service.clientMessageDropped("new", DropReason.CLIENT_NOT_CONNECTED, now);
        // The first click refetches, so the new client makes a third row.
        view.refreshButton.click();
        awaitRows(view.clientTable, 3);
        // newer is recorded, but the second click comes within a second of the first and must not
        // fetch, so after 300 ms with the lock free the snapshot still holds 3 clients.
        service.clientMessageDropped("newer", DropReason.CLIENT_NOT_CONNECTED, now);
        view.refreshButton.click();
        session.unlock();
        Thread.sleep(300);
        session.lock();
        assertEquals(3, service.getClientDropStats().size());
    }

    @Test
    public void clearEmptiesBothTables() {
        // Clear empties the service's snapshot at once; the tables show it only after the lock has
        // been freed once.
        view.clearButton.click();
        assertEquals(0, service.getClientDropStats().size());
        session.unlock();
        session.lock();
        assertEquals(0, view.clientTable.size());
        assertEquals(0, view.groupTable.size());
    }

    @Test
    public void infoButtonOpensItsHelp() {
        // Reaches the info button by position: the title bar is the first child of the view's
        // second child, and the button is its second child. The window caption shows this is the
        // group section's help.
        final HorizontalLayout titleBar = (HorizontalLayout) ((VerticalLayout) view.getComponent(1)).getComponent(0);
        ((Button) titleBar.getComponent(1)).click();
        assertEquals("Shared subscription groups with dropped messages", ui.getWindows().iterator().next().getCaption());
    }

    @Test
    public void clientLinkLeavesThePageWorking() throws Exception {
        // The ClientID cell is a Link whose URL is the client route built from the id.
        final Link link = (Link) row(view.clientTable, "client-a").getItemProperty("ClientID").getValue();
        assertEquals("#!client/client-a", ((ExternalResource) link.getResource()).getURL());
        service.clientMessageDropped("new", DropReason.CLIENT_NOT_CONNECTED, now);
        // Navigating to the client route leaves this page as the current view and refetches, so
        // the drop added just before shows up as a third row.
        ui.getNavigator().navigateTo("client/client-a");
        assertSame(view.getParent(), ui.getNavigator().getCurrentView());
        awaitRows(view.clientTable, 3);
        // After a 1500 by 900 resize the client filter field is 300 wide, so the page still reacts
        // to resizes after the navigation.
        ui.getPage().updateBrowserWindowSize(1500, 900, true);
        assertEquals(300, view.clientFilterField.getWidth(), 0);
    }

    @Test
    public void longTableShowsTwentyFiveRowsSortedByClientId() throws Exception {
        // Adds c10 to c39, 30 clients, for 32 rows with client-a and other.
        for (int i = 10; i < 40; i++) {
            service.clientMessageDropped("c" + i, DropReason.INTERNAL_ERROR, now);
        }
        // Ascending sort on the ClientID links goes by caption, and c10 comes before client-a
        // because '1' sorts before 'l'; the sort must also survive the refresh.
        view.clientTable.sort(new Object[]{"ClientID"}, new boolean[]{true});
        view.refreshButton.click();
        awaitRows(view.clientTable, 32);
        // The page length stops at 25 although there are 32 rows.
        assertEquals(25, view.clientTable.getPageLength());
        assertEquals("c10", ((Link) view.clientTable.getItem(view.clientTable.firstItemId()).getItemProperty("ClientID").getValue()).getCaption());
    }

    private void awaitRows(final Table table, final int rows) throws InterruptedException {
        // At most 500 tries of 10 ms, about five seconds; after that the assert reports the size
        // actually reached.
        for (int i = 0; i < 500 && table.size() != rows; i++) {
            session.unlock();
            Thread.sleep(10);
            session.lock();
        }
        assertEquals(rows, table.size());
    }

    //The row whose first cell, or its link, is the id
    private static Item row(final Table table, final String id) {
        for (final Object itemId : table.getItemIds()) {
            final Object cell = table.getItem(itemId).getItemProperty(table.getContainerPropertyIds().iterator().next()).getValue();
            if (id.equals(cell instanceof Link ? ((Link) cell).getCaption() : cell)) {
                return table.getItem(itemId);
            }
        }
        // A missing row fails the test, so row also asserts that the id is shown.
        throw new AssertionError("No row " + id);
    }
}
