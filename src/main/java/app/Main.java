package app;

import app.ui.AdminServlet;

import broker.BrokerStandIn;

import com.google.common.collect.ImmutableList;
import com.google.inject.Injector;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import service.MessageDroppedService;

/**
 * Starts N nodes (the argument, 1 when left out: the single instance), serves the page of node 1 on
 * localhost:8080 and hands the nodes to the stand-in for the rest of the broker.
 */
public final class Main {

    //The cluster buckets that the client groups are spread over
    private static final int CLUSTER_BUCKET_COUNT = 16;

    private Main() {
    }

    public static void main(final String[] args) throws Exception {
        // The first argument is the node count, 1 when left out. A value that is not a number
        // makes parseInt throw, and a count below 1 starts no nodes, so nodes.get(0) throws.
        final ImmutableList<Injector> nodes = NodeModule.startCluster(args.length > 0 ? Integer.parseInt(args[0]) : 1, CLUSTER_BUCKET_COUNT);

        final ServletHolder servlet = new ServletHolder(new AdminServlet(nodes.get(0).getInstance(MessageDroppedService.class)));
        // The init parameter below uses the container's asynchronous requests, which the holder
        // has to allow.
        servlet.setAsyncSupported(true);
        servlet.setInitParameter("productionMode", "true");
        //Push by the servlet container's own asynchronous requests
        servlet.setInitParameter("org.atmosphere.cpr.asyncSupport", "org.atmosphere.container.Servlet30CometSupport");
        final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(servlet, "/*");
        // Bound to localhost only, so other hosts cannot reach the page.
        final Server server = new Server(new InetSocketAddress("localhost", 8080));
        server.setHandler(context);
        server.start();
        System.out.println("The dropped messages page of node 1: http://localhost:8080/");

        new BrokerStandIn(nodes).run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
        server.join();
    }
}
