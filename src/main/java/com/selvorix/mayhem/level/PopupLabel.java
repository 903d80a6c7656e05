/*
 * Holds a count and text for its owning PopupManager; the package constructor ignores its byte
 * argument.
 */
package com.selvorix.mayhem.level;

final class PopupLabel {
    public int count;
    public String text;
    final PopupManager owner;

    private PopupLabel(PopupManager manager) {
        this.owner = manager;
    }

    PopupLabel(PopupManager manager, byte unused) {
        this(manager);
    }
}
