/*
 * Manages one app-wide sync account and the sync requests made with it. scheduleSync first makes
 * sure the account exists in AccountManager, which also sets the static account field. It then
 * asks the system for an expedited manual sync carrying the sync type. Finally it has SyncManager
 * schedule a delayed advert fetch for the same type. requestAdvertStatusSync is a separate path
 * that invokes a named method on the advert content provider.
 */
package com.tallatix.android.component.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.android.provider.advert.Advert;

public class SyncAccount {

    public static final String PROVIDER_AUTHORITY = "com.tallatix.xiangcunread.provider";
    public static final String ACCOUNT_TYPE = "com.tallatix.xiangcunread.component.sync";
    public static final String ACCOUNT_NAME = "乡村小说";

    /**
     * Set only by addAccount. Until ensureAccount has run it is null, which requestSync passes on
     * as is and cancelSync skips.
     */
    private static Account account;

    /**
     * 通过ContentProvider方式触发广告状态同步
     */
    public static void requestAdvertStatusSync(Context context) {
        context.getContentResolver().call(Advert.CONTENT_URI, "syncAdvertStatusMethod", null, null);
    }

    public static void scheduleSync(Context context, int syncType) {
        ensureAccount(context);

        requestSync(syncType);

        SyncManager.getInstance().scheduleAdvertSync(syncType);
    }

    public static void ensureAccount(Context context) {
        addAccount(context, ACCOUNT_NAME, ACCOUNT_TYPE, null);
    }

    private static void addAccount(Context context, String name, String type, String password) {
        AccountManager accountManager = AccountManager.get(context);

        // An account with the same name and type is reused rather than added again, so repeated
        // ensureAccount calls create no duplicates.
        if (hasAccount(accountManager, name, type)) {
            account = new Account(name, type);
            return;
        }

        Logger.info("Creating account %s %s", name, type);

        // The static account field is set here, and above when the account already exists. cancelSync
        // checks it for null.
        account = new Account(name, type);
        try {
            accountManager.addAccountExplicitly(account, password, null);
        } catch (Exception e) {
            // A failure is only logged and the method returns normally.
            Logger.error("Add account error: %s %s", name, type);
        }
    }

    private static boolean hasAccount(AccountManager accountManager, String name, String type) {
        Account[] accounts = accountManager.getAccountsByType(type);
        if (accounts == null) {
            return false;
        }
        for (Account account : accounts) {
            if (TextUtils.equals(account.name, name) && TextUtils.equals(account.type, type)) {
                return true;
            }
        }
        return false;
    }


    public static void requestSync(int syncType) {
        Bundle args = new Bundle();
        // The manual flag overrides the user's auto-sync setting and the expedited flag moves the
        // request ahead of queued syncs; syncType travels in the extras.
        args.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        args.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        args.putInt("syncType", syncType);

        ContentResolver.requestSync(account, PROVIDER_AUTHORITY, args);
    }

    public static void cancelSync() {
        if (account != null) {
            ContentResolver.cancelSync(account, PROVIDER_AUTHORITY);
        }
    }
}
