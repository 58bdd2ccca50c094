package unnamed;

/**
 * Marks a class that takes part in answering the download queue's requests. Nothing is called
 * through this type: the queue calls UrlResponseHandler directly.
 */
public interface ResponseHandler {
}
