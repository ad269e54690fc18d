package com.galvetix.tel.sip.stack;

import org.apache.log4j.Category;

/**
 * Category that is used in root package's classes. (By default, com.galvetix.util.Dump.getCategory())
 */
public class Dump{

    /**
     * Package-wide logger; setCategory swaps it for every later Dump.out call.
     */
    static Category out = com.galvetix.util.Dump.getCategory();

    public static void setCategory(Category c){
        out = c;
    }
}
