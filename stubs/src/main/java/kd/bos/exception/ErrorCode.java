/* Stand-in for the host platform (not the real one): an error code with its message template. */
package kd.bos.exception;

public class ErrorCode {

    private final String message;

    /** The code names the error on the host; here only the message is read. */
    public ErrorCode(String code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
