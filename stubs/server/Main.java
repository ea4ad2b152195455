// Stand-in for the app's own servers (stubs/server): command-line start of them (README's start command), printing the ports.
package server;

public final class Main {
    private Main() {
    }

    /** args[0] (optional): HTTP port on 127.0.0.1, default 0 = ephemeral. Runs until killed. */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StandIn s = StandIn.start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("HTTP_PORT=" + s.httpPort());
        System.out.println("API_BASE=" + s.apiBase());
        System.out.println("IM_PORT=" + s.imPort());
        System.out.flush();
        Thread.currentThread().join();
    }
}
