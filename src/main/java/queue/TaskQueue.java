package queue;

import com.google.common.util.concurrent.AsyncCallable;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Executors;

import scope.PersistenceSingleton;

/**
 * Carries this node's requests to other nodes in the order they were sent, on a thread of its own, as a
 * network connection would.
 */
@PersistenceSingleton
public class TaskQueue {

    /**
     * A single daemon thread: tasks start in submit order, and the queue does not keep the JVM
     * alive.
     */
    private final ListeningExecutorService executor = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder().setDaemon(true).setNameFormat("persistence-queue-%d").build()));

    //Runs the task on the queue's thread; the result completes when the task's own future does
    public <T> ListenableFuture<T> submit(final AsyncCallable<T> task) {
        // Only the start order is kept, so a task may start before an earlier task's future
        // completes. A task that throws gives a failed future.
        return Futures.submitAsync(task, executor);
    }
}
