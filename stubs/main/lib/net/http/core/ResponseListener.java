/*
 * Stand-in for outside code (an HTTP client library that no registry serves):
 * the listener that receives a server's reply. Only what this project uses.
 */
package lib.net.http.core;

public interface ResponseListener {
    void onResponse(Response response);
}
