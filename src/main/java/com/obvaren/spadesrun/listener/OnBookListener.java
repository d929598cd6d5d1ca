/*
 * Callback receiving a Book, plus the destroy callback from OnDestroyListener.
 */
package com.obvaren.spadesrun.listener;

import com.obvaren.sourcandy.OnDestroyListener;
import com.obvaren.spadesrun.Book;

public interface OnBookListener extends OnDestroyListener {
    void onBook(Book book);
}
