/*
 * Stand-in for outside code (an HTTP client library that no registry serves):
 * what a ResponseListener is handed. Only what this project uses.
 */
package lib.net.http.core;

public interface Response {
}
