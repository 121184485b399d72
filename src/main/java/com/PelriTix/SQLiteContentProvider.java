/*
 * Abstract content provider base that keeps a per-thread transaction flag.
 */
package com.PelriTix;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
