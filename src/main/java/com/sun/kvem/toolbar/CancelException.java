package com.sun.kvem.toolbar;

/**
 * Thrown by the toolbar's dialogs when the user cancels them.
 */
public class CancelException extends Exception {
}
