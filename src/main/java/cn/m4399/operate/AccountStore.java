package cn.m4399.operate;

import android.content.Context;

/**
 * Reads the account the SDK holds (AppContext.getAccount, set when a user signs in); its id is ""
 * while none is set.
 */
final class AccountStore {
    static AccountInfo load(Context context) {
        // A new AccountInfo is built on each call, carrying the id held at that moment.
        return new AccountInfo(AppContext.getAccount().id);
    }
}
