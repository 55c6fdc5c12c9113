package app.chain;

import android.database.Cursor;

import java.util.concurrent.Callable;

import sql.PooledQuery;

public final class FirstBooleanQuery implements Callable {
    public final QueryDao owner;
    public final PooledQuery query;

    public FirstBooleanQuery(QueryDao owner, PooledQuery query) {
        this.owner = owner;
        this.query = query;
    }

    public final Object call() {
        boolean result;
        Cursor cursor = this.owner.database.query(query, null);
        try {
            // first column of the first row read as a flag, false when there is no row
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0) != 0;
            } else {
                result = false;
            }
            return result;
        } finally {
            cursor.close();
        }
    }

    public final void finalize() {
        this.query.release();
    }
}
