/*
 * Keeps a comma-separated list of recent accounts in preferences, newest first. The list holds at
 * most five entries, and the newly saved account is never repeated in it.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.PrefsStore;

class HistoryAccounts {
    private static final String PREF_NAME = "history_accounts";
    private static final String KEY_ACCOUNTS = "accounts";
    private static final int MAX_HISTORY = 5;

    static void saveAccount(String account) {
        PrefsStore spLocal = PrefsStore.forName(PREF_NAME);
        String accounts = spLocal.getString(KEY_ACCOUNTS, null);
        if (accounts == null) {
            spLocal.putString(KEY_ACCOUNTS, account).apply();
            return;
        }

        String[] array = accounts.split(",");
        StringBuilder sb = new StringBuilder(account);
        int i = 0;
        // Example: with "a,b,c,d,e" stored, saving "c" gives "c,a,b,d,e", and saving "f" gives
        // "f,a,b,c,d", because the counter stops after four older entries.
        for (String userId : array) {
            // Only 5 at max in historical account list.
            if (i >= (MAX_HISTORY - 1)) {
                break;
            }
            if (account.equals(userId)) {
                continue;
            }
            i++;
            // Attach the extra accounts by order.
            sb.append(",").append(userId);
        }
        spLocal.putString(KEY_ACCOUNTS, sb.toString()).apply();
    }

    static String loadAccounts() {
        return PrefsStore.forName(PREF_NAME).getString(KEY_ACCOUNTS, "");
    }
}
