/*
 * Read-only check before a batch purchase: original sum, discounted amount, discount value and the
 * account state.
 */
package com.tallatix.android.model.json.result;

import com.tallatix.android.model.UserAccount;

/**
 * 批量购买的校验结果：原价、折扣价、折扣与购买后的账户
 */
public class CheckPayResult {

    private int sum;

    /**
     * Kept as sent; nothing here computes it from sum and discountValue, so the three are not
     * checked against each other.
     */
    private int discountTadou;

    private int discountValue;

    private UserAccount.Account account;

    public int getSum() {
        return sum;
    }

    public int getDiscountTadou() {
        return discountTadou;
    }

    public int getDiscountValue() {
        return discountValue;
    }

    public UserAccount.Account getAccount() {
        return account;
    }
}
