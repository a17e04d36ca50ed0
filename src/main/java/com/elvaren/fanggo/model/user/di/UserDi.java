/*
 * Declares an empty interface, with no methods for anything to implement.
 */
package com.elvaren.fanggo.model.user.di;

public interface UserDi {

}
