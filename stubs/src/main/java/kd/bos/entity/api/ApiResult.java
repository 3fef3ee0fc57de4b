/* Stand-in for the host platform (not the real one): the answer of a save. */
package kd.bos.entity.api;

public class ApiResult {

    private final String message;

    public ApiResult(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
