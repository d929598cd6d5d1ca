/*
 * Callbacks LocalFullScreenAd fires after its show and hide run.
 */
package com.obvaren.sourcandy.ad;

public interface LocalAdListener {
    void onShow();
    void onHide();
}
