/*
 * Handler that holds its owner only through a WeakReference; getRef returns null once the owner is
 * collected, so callers must check for null.
 */
package com.velneren.chat.help;

import android.os.Handler;

import java.lang.ref.WeakReference;

public class UiHandler<T> extends Handler {

    public UiHandler(T context) {
        ref = new WeakReference<>(context);
    }

    protected WeakReference<T> ref;

    public T getRef() {
        return (ref != null) ? ref.get() : null;
    }
}
