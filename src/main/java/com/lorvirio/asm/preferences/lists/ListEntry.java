/*
 * Holds one list entry's name and number, fixed at construction, with a check flag that starts
 * false and is the only field that changes.
 */
package com.lorvirio.asm.preferences.lists;

/**
 * One phone number of the white or black list, with the name shown for it and its check state in
 * the list's selection mode. Entries compare by identity, so the adapter removes the very entry it
 * checked.
 */
public class ListEntry {

    private String name;
    private String number;
    private boolean checked = false;

    public ListEntry(String name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

}
