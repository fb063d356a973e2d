/*
 * Base for table-backed stores. A subclass names its table and maps entities to ContentValues and
 * cursor rows back to entities. The shared helpers send every write to the writer database and
 * every query to the reader. The string constants and toQueryString help subclasses build WHERE
 * clauses.
 */
package com.sendbird.android;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public abstract class ContentProvider<T> {
    private final SQLiteDatabase writer;
    private final SQLiteDatabase reader;
    final static String ASC = "ASC";
    final static String DESC = "DESC";
    /**
     * Padded with spaces so they can be concatenated directly between clause fragments.
     */
    final static String _AND_ = " AND ";
    final static String _OR_ = " OR ";
    final static String _IN_ = " IN ";

    abstract String getTableName();

    abstract ContentValues toContentValues(@NonNull T entity);

    @Nullable
    abstract T cursorToEntity(@NonNull Cursor cursor);

    ContentProvider(@NonNull SQLiteDatabase writer, @NonNull SQLiteDatabase reader) {
        this.writer = writer;
        this.reader = reader;
    }

    protected SQLiteDatabase getWriter() {
        return writer;
    }

    protected SQLiteDatabase getReader() {
        return reader;
    }

    public int delete(@NonNull String table, String whereClause, String[] whereArgs) {
        return writer.delete(table, whereClause, whereArgs);
    }

    public long insert(@NonNull String table, ContentValues values) {
        // Returns the new row id, or -1 when the insert fails; insertOrThrow throws SQLException
        // instead.
        return writer.insert(table, null, values);
    }

    public long insertOrThrow(@NonNull String table, ContentValues values) {
        return writer.insertOrThrow(table, null, values);
    }

    public long upsert(@NonNull String table, @NonNull ContentValues values) {
        // On a primary-key or unique conflict, REPLACE deletes the clashing row and inserts this
        // one. Columns missing from values therefore take their defaults rather than keeping their
        // old values.
        return writer.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public int update(@NonNull String table, @NonNull ContentValues values, String whereClause, String[] whereArgs) {
        // With IGNORE, a row whose update would break a constraint keeps its old values while the
        // statement goes on. The number of changed rows is returned.
        return writer.updateWithOnConflict(table, values, whereClause, whereArgs, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public Cursor query(@NonNull String table, String[] columns, String selection, String[] selectionArgs, String orderBy) {
        // The caller owns the returned Cursor and must close it; the same holds for the other
        // query overloads.
        return reader.query(table, columns, selection, selectionArgs, null, null, orderBy);
    }

    public Cursor query(@NonNull String table, String[] columns, String selection, String[] selectionArgs, String orderBy, String limit) {
        return reader.query(table, columns, selection, selectionArgs, null, null, orderBy, limit);
    }

    public Cursor query(@NonNull String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return reader.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    /**
     * Renders a list as a parenthesized, comma-separated set of double-quoted values for an IN
     * clause, using String.valueOf on each element. Example: the list [a, 7] gives ("a","7"), and
     * an empty list gives ().
     */
    static String toQueryString(@NonNull List<?> list) {
        StringBuilder sb = new StringBuilder("(");
        for (int idx = 0, size = list.size(); idx < size; ++idx) {
            sb.append("\"");
            // Embedded quotes are doubled so a value cannot end the quoted token.
            sb.append(String.valueOf(list.get(idx)).replace("\"", "\"\""));
            sb.append("\"");

            if (idx < size - 1) {
                sb.append(",");
            }
        }

        return sb.append(")").toString();
    }
}
