/*
 * Collects account names that look like e-mail addresses and drops repeats when the same address
 * backs more than one account.
 */
package com.lanviza.sdk.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.List;

public class AccountUtils {

    /**
     * The names of the device's accounts that are e-mail addresses, each once, in the order the
     * AccountManager lists them.
     */
    public static List<String> getAccountEmails(Context context) {
        List<String> emails = new ArrayList<String>();
        Account[] accounts = AccountManager.get(context).getAccounts();
        for (Account account : accounts) {
            // Patterns.EMAIL_ADDRESS must match the whole name. The repeat check is
            // case-sensitive, so two names that differ only in letter case are both kept.
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches() && !emails.contains(account.name)) {
                emails.add(account.name);
            }
        }
        return emails;
    }
}
