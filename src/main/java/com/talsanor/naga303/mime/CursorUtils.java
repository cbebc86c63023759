/*
 * Lets a for-each loop walk a Cursor's rows. Each iterator() call rewinds the cursor, and every
 * step moves that same cursor, so two iterators over one cursor share a single position.
 */
package com.talsanor.naga303.mime;

import android.database.Cursor;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class CursorUtils {

    /**
     * Steps the cursor over each row, from the first; every step hands back the same cursor.
     */
    public static Iterable<Cursor> iterate(final Cursor cursor) {
        return () -> {
            cursor.moveToPosition(-1);
            return new Iterator<Cursor>() {
                @Override
                public boolean hasNext() {
                    // With 3 rows, positions -1, 0 and 1 report a next row and position 2 ends the
                    // loop. An empty cursor (count 0) ends at once, since -1 < -1 is false.
                    return cursor.getPosition() < cursor.getCount() - 1;
                }

                @Override
                public Cursor next() {
                    if (!cursor.moveToNext()) {
                        throw new NoSuchElementException();
                    }
                    return cursor;
                }
            };
        };
    }
}
