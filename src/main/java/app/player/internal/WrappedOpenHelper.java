/*
 * Wraps a SupportSQLiteOpenHelper and forwards the database name and write-ahead logging setting
 * to it. getDelegate returns it unchanged. close and openConnection throw null, which raises a
 * NullPointerException; openConnection also raises one earlier through requireNonNull when
 * callback is unset.
 */
package app.player.internal;

import java.util.Objects;

import sqlite.SupportSQLiteDatabase;
import sqlite.SupportSQLiteOpenHelper;

public final class WrappedOpenHelper implements SupportSQLiteOpenHelper, DelegatingOpenHelper {

    public static final class WrappedConnection implements SupportSQLiteDatabase {
    }

    public SupportSQLiteOpenHelper delegate;

    public WrappedConnection callback;

    @Override
    public void close() {
        throw null;
    }

    @Override
    public String getDatabaseName() {
        return this.delegate.getDatabaseName();
    }

    @Override
    public SupportSQLiteOpenHelper getDelegate() {
        return this.delegate;
    }

    @Override
    public SupportSQLiteDatabase openConnection() {

        Objects.requireNonNull(this.callback);

        throw null;
    }

    @Override
    public void setWriteAheadLoggingEnabled(boolean enabled) {
        this.delegate.setWriteAheadLoggingEnabled(enabled);
    }

}
