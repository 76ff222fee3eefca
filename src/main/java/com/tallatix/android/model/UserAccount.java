/*
 * Read-only balance holder that wraps an Account with two integer balances.
 */
package com.tallatix.android.model;

/**
 * 用户账户余额
 */
public class UserAccount {

    private Account account;

    public Account getAccount() {
        return account;
    }

    /**
     * Both balances are 0 when not set.
     */
    public static class Account {

        /** 塔豆 */
        private int tadou;

        /** 塔券 */
        private int taquan;

        public int getTadou() {
            return tadou;
        }

        public int getTaquan() {
            return taquan;
        }
    }
}
