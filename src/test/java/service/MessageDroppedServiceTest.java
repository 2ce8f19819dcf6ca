/*
 * Tests MessageDroppedService snapshots. Drops are recorded per client and per group, and
 * fetchStatistics builds the snapshot that getClientDropStats and getGroupDropStats read; its
 * future is awaited with get.
 */
package service;

import java.util.concurrent.TimeUnit;

import messagedrop.DropReason;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MessageDroppedServiceTest {

    private final MessageDroppedService service = new MessageDroppedService();
    private final long now = System.currentTimeMillis();

    @Test
    public void keepsTheHundredLastDroppingClientsAndGroups() throws Exception {
        // 101 clients and groups, numbered 0 to 100, against a limit of 100.
        for (int i = 0; i <= 100; i++) {
            service.clientMessageDropped("client-" + i, DropReason.INTERNAL_ERROR, now);
            service.groupMessageDropped("group-" + i, DropReason.INTERNAL_ERROR, now);
            //client-0 drops again, so client-1 is the least recent when client-100 comes
            service.clientMessageDropped("client-0", DropReason.INTERNAL_ERROR, now);
        }
        service.fetchStatistics().get();
        // client-1 is the one evicted, and client-0 has 2 drops from the first pass plus 1 for
        // each of the next 100 passes, so 102.
        assertEquals(100, service.getClientDropStats().size());
        assertFalse(service.getClientDropStats().containsKey("client-1"));
        assertEquals(102, service.getClientDropStats().get("client-0").getInternalErrorCount());
        assertEquals(100, service.getGroupDropStats().size());
        // Groups never drop twice, so group-0, the oldest, is evicted.
        assertFalse(service.getGroupDropStats().containsKey("group-0"));
    }

    @Test
    public void showsOnlyDropsOfTheLastFourDaysInASnapshot() throws Exception {
        // old is a second past four days and recent a minute inside them, so only recent makes the
        // snapshot.
        service.clientMessageDropped("old", DropReason.INTERNAL_ERROR, now - TimeUnit.DAYS.toMillis(4) - 1000);
        service.clientMessageDropped("recent", DropReason.INTERNAL_ERROR, now - TimeUnit.DAYS.toMillis(4) + 60000);
        service.fetchStatistics().get();
        assertEquals(1, service.getClientDropStats().size());
        assertTrue(service.getClientDropStats().containsKey("recent"));

        //Later drops change the next snapshot, not the last one
        service.clientMessageDropped("recent", DropReason.INTERNAL_ERROR, now);
        // The snapshot still holds recent's first drop only, so the count is 1.
        assertEquals(1, service.getClientDropStats().get("recent").getInternalErrorCount());
    }
}
