/* Stand-in for the host platform (not the real one): compare operators of QFilter. */
package kd.bos.orm.query;

public interface QCP {

    String equals = "=";

    String in = "in";
}
