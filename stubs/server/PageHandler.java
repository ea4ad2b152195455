// Stand-in for the app's own servers (stubs/server): one web page (xxx.php) of those servers.
package server;

/** Returns the page's HTML. */
public interface PageHandler {
    String page(Call c) throws ApiException;
}
