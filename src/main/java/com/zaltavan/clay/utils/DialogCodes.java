package com.zaltavan.clay.utils;

/** Just some constants for dialog identifiers */
public interface DialogCodes {
    /**
     * Interface fields are implicitly static and final, so these are compile-time constants shared
     * by every implementer.
     */
    public final int DIALOG_LOADING = 0;
    public final int DIALOG_REGISTERING = 1;
    public final int DIALOG_DOWNLOAD = 2;
}
