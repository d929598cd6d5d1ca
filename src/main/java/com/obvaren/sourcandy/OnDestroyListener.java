/*
 * Declares a callback that takes a non-null game controller and returns a boolean.
 */
package com.obvaren.sourcandy;

import android.support.annotation.NonNull;

public interface OnDestroyListener {
    boolean onDestroy(@NonNull GameController gameController);
}
