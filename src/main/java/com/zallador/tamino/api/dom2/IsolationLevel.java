/*
 * Holds a text label given to its protected constructor and returns it unchanged from toString.
 */
package com.zallador.tamino.api.dom2;

class IsolationLevel {
    String description;

    protected IsolationLevel(String text) {
        description = text;
    }

    public final String toString() {
        return description;
    }
}
