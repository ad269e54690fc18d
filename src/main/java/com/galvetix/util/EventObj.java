/*
 * Carries an integer type and an optional payload for EventThread. Its hooks do nothing here and
 * are meant to be overridden: one runs on posting, one before execution, and execute replaces
 * returning the event when isExecutable is true.
 */
package com.galvetix.util;

public class EventObj {
    public int type;

    public Object obj;

    public boolean controlEvent() { return true; }

    public EventObj(int t, Object o) {
        type = t;
        obj = o;
    }

    public EventObj() {
    }

    public void posted() {
    }

    public void beforeExecute() {
    }

    public void execute() {
    }

    public boolean isExecutable() {
        return false;
    }

    public String toString() {
        return getClass().getName()
                + "(" + getEventString(type) + ")";
    }

    public boolean isTerminator() {
        return false;
    }

    public String getEventString(int event) {
        return "unknownevent(" + event + ")";
    }
}
