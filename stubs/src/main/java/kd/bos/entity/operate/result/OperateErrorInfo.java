/* Stand-in for the host platform (not the real one): one validation message of one bill. */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {

    private final int dataEntityIndex;
    private final String message;
    private final ErrorLevel level;

    public OperateErrorInfo(int dataEntityIndex, String message, ErrorLevel level) {
        this.dataEntityIndex = dataEntityIndex;
        this.message = message;
        this.level = level;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return level + ": " + message;
    }
}
