/*
 * Stores the text passed to its protected constructor and returns it from the final toString.
 */
package com.zallador.tamino.api.dom2;

class LockwaitMode {
    String description;

    protected LockwaitMode(String text) {
        description = text;
    }

    public final String toString() {
        return description;
    }
}
