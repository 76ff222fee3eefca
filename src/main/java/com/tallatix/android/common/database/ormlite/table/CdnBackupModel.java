/*
 * Holds one backup CDN entry, both as the server sends it and as a row of the CDN backup table.
 * Alongside the stored fields it builds request pieces with android.net.Uri. From the CDN address
 * it takes the host. The httpdns address is split into a scheme-and-host base ending in a slash
 * and a relative path-and-query, so simple concatenation rebuilds the full address.
 */
package com.tallatix.android.common.database.ormlite.table;

import android.net.Uri;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.tallatix.android.common.database.ormlite.columns.CdnBackupColumns;

/**
 * 备用CDN地址，既是服务端下发的数据，也是本地表的一行
 */
@DatabaseTable(tableName = CdnBackupColumns.TABLE_NAME)
public class CdnBackupModel {

    @DatabaseField(generatedId = true, columnName = CdnBackupColumns._ID)
    private int id;

    @DatabaseField(columnName = CdnBackupColumns.CDN_URL)
    private String cdnUrl;

    @DatabaseField(columnName = CdnBackupColumns.CDN_TYPE)
    private String cdnType;

    @DatabaseField(columnName = CdnBackupColumns.HTTPDNS)
    private String httpdns;

    @DatabaseField(columnName = CdnBackupColumns.UPDATE_TIME)
    private long updateTime;

    public String getCdnUrl() {
        return cdnUrl;
    }

    public void setCdnUrl(String cdnUrl) {
        this.cdnUrl = cdnUrl;
    }

    public String getCdnType() {
        return cdnType;
    }

    public void setCdnType(String cdnType) {
        this.cdnType = cdnType;
    }

    public String getHttpdns() {
        return httpdns;
    }

    /**
     * Host of the CDN address, e.g. img.example.com for http://img.example.com/a.
     */
    public String getHost() {
        // Null when no CDN address is set. Uri.getHost is also null for an address with no scheme,
        // such as img.example.com/a.
        return cdnUrl == null ? null : Uri.parse(cdnUrl).getHost();
    }

    /**
     * Scheme and host of the httpdns address with a closing slash, e.g. http://dns.example.com/.
     */
    public String getSchemeHost() {
        if (httpdns == null) {
            return null;
        }
        Uri uri = Uri.parse(httpdns);
        return uri.getScheme() + "://" + uri.getEncodedAuthority() + "/";
    }

    /**
     * Path and query of the httpdns address without the leading slash, e.g. d?dn= for
     * http://dns.example.com/d?dn=.
     */
    public String getPath() {
        if (httpdns == null) {
            return null;
        }
        Uri uri = Uri.parse(httpdns);
        String path = uri.getEncodedPath() == null ? "" : uri.getEncodedPath();
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        return uri.getEncodedQuery() == null ? path : path + "?" + uri.getEncodedQuery();
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}
