/* Stand-in for the host platform (not the real one): the answer of a save. */
package kd.bos.entity.api;

public class ApiResult {

    private final boolean success;
    private final String message;

    public ApiResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
