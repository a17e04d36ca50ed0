/*
 * Stand-in for the slf4j Logger interface: only the members the app calls. The served slf4j-api
 * lacks LoggerFactory.init(String, String, String), which the app calls, so this replaces it.
 */
package org.slf4j;

public interface Logger {
    boolean isDebugEnabled();

    void debug(String msg);

    void warn(String msg);

    void warn(String msg, Throwable t);

    void error(String msg);

    void error(String msg, Throwable t);
}
