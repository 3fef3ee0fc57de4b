/* Stand-in for the host platform (not the real one): the level of a validation message. */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error
}
