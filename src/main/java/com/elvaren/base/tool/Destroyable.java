/*
 * Declares a single destroy() hook for objects that can be torn down.
 */
package com.elvaren.base.tool;

public interface Destroyable {

    void destroy();
}
