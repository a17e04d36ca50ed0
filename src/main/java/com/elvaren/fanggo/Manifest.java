/*
 * Declares the Getui service permission string as a constant.
 */
package com.elvaren.fanggo;

public final class Manifest {

    public static final class permission {
        public static final String askahouse = "getui.permission.GetuiService.com.jinnian.askahouse";
    }
}
