// Stand-in for the maker's pt.gisgeo.core library (not available): outcome of a background task.
package pt.gisgeo.core.ggutils.server;

public class GGAsyncTaskResult {
    public enum RESPONSE_STATUS { SUCCESS, ERROR }

    private final RESPONSE_STATUS status;

    private GGAsyncTaskResult(RESPONSE_STATUS status) {
        this.status = status;
    }

    public static GGAsyncTaskResult newSuccessResponse(Object data) {
        return new GGAsyncTaskResult(RESPONSE_STATUS.SUCCESS);
    }

    public static GGAsyncTaskResult newErrorResponse(int code, String message) {
        return new GGAsyncTaskResult(RESPONSE_STATUS.ERROR);
    }

    public RESPONSE_STATUS getStatus() {
        return status;
    }
}
