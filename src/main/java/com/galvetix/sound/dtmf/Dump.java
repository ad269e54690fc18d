/*
 * Holds this package's log4j Category; setCategory replaces it for all later users.
 */
package com.galvetix.sound.dtmf;

import org.apache.log4j.Category;

public class Dump {
    static Category out = com.galvetix.util.Dump.getCategory();
    public static void setCategory(Category cat) {
        out = cat;
    }
}
