package async;

import java.util.Arrays;
import java.util.List;

/**
 * The result of one server call, handed to a {@link ResponseCallback}: the parsed data, or the
 * error that ended the call, with the HTTP status, the caller's tag and the calling stack for logs.
 */
public class ApiResponse {
    private final int status;
    private final Throwable error;
    private final Object data;
    private final Object tag;
    private final List<StackTraceElement> request =
            Arrays.asList(new Throwable().getStackTrace());

    public ApiResponse(int status, Throwable error, Object tag) {
        this.status = status;
        this.error = error;
        this.data = null;
        this.tag = tag;
    }

    public ApiResponse(Object data, Object tag) {
        this.status = 200;
        this.error = null;
        this.data = data;
        this.tag = tag;
    }

    public int getStatus() {
        return status;
    }

    public Throwable getError() {
        return error;
    }

    public boolean isError() {
        return error != null;
    }

    public Object getData() {
        return data;
    }

    public Object getTag() {
        return tag;
    }

    /** The stack of the code that made the request. */
    public List<StackTraceElement> getRequest() {
        return request;
    }
}
