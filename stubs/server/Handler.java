// Stand-in for the app's own servers (stubs/server): one API method (method=a.b) of those servers.
package server;

/** Returns the reply's data (Map/List/String/Number/Boolean/null/Account) or throws ApiException for a refusal. */
public interface Handler {
    Object handle(Call c) throws ApiException;
}
