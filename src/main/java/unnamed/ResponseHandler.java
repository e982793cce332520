/*
 * Callback receiving a request's status code, error message, property and context.
 */
package unnamed;

public interface ResponseHandler {
    void onResponse(int statusCode, String errorMessage, Property property, Object context, SyncRequest request);
}
