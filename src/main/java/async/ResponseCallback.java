package async;

/** Receives the result of one asynchronous server call. */
public interface ResponseCallback {
    void onComplete(ApiResponse response);
}
