/*
 * Holds a public data string and an execute method that does nothing.
 */
package com.cc;

public class Test extends com.rensabex.Object {
    public String data    = null;
    public void execute() {
    }
}
