/*
 * Callback base class whose subclasses receive a finished Response.
 */
package keys;

import model.Response;

public abstract class ResultHandler {
    public abstract void handle(Response result);
}
