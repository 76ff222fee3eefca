/*
 * Names of the CDN backup table and its columns; DatabaseHelper adds the HTTPDNS column with ALTER
 * TABLE when upgrading from a version below 5.
 */
package com.tallatix.android.common.database.ormlite.columns;

public interface CdnBackupColumns extends BaseTableColumns {

    public static final String TABLE_NAME = "table_cdn_backup";

	public static final String CDN_URL = "cdnUrl";
	public static final String CDN_TYPE = "cdnType";
    public static final String HTTPDNS = "httpdns";
	public static final String UPDATE_TIME = "updateTime";

}
