/*
 * Shared column-name constant for tables keyed by the standard _id column.
 */
package com.tallatix.android.common.database.ormlite.columns;

public interface BaseTableColumns {

    String _ID = "_id";
}
