/*
 * An immutable holder, filled once by its constructor and read through getters. Nothing here shows
 * the message or runs onConfirm; the receiver does both.
 */
package com.valviren.sdk;

/**
 * A message the SDK asks the game to show: its type, texts, optional image and the action run on
 * confirm.
 */
public class AlertMessage {
    private String type;
    private String message;
    private String confirmText;
    private String cancelText;
    private String imageUrl;
    /**
     * No constructor argument is checked, so this getter and every other getter may return null.
     */
    private AlertMessageCallback onConfirm;

    public AlertMessage(String type, String message, String confirmText, String cancelText, String imageUrl, AlertMessageCallback onConfirm) {
        this.type = type;
        this.message = message;
        this.confirmText = confirmText;
        this.cancelText = cancelText;
        this.imageUrl = imageUrl;
        this.onConfirm = onConfirm;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public String getConfirmText() {
        return confirmText;
    }

    public String getCancelText() {
        return cancelText;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public AlertMessageCallback getOnConfirm() {
        return onConfirm;
    }
}
