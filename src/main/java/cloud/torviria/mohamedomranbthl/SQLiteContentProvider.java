/*
 * Abstract ContentProvider base that adds only one ThreadLocal Boolean field.
 */
package cloud.torviria.mohamedomranbthl;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    // Per-thread transaction flag.
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();

}
