/*
 * Saves names in turn and reads back the comma-joined history.
 */
package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;

import cn.m4399.operate.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The login page gets the five newest account names, newest first, each once and no blanks.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryAccountsTest {

    @Before
    public void setUp() {
        // HistoryAccounts reads and writes through AppContext, so it is set up with the
        // Robolectric application before each test.
        AppContext.init(new AppContext.TransitionConfig(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void keepsTheFiveNewestWithoutBlanks() {
        HistoryAccounts.saveAccount("a");
        assertEquals("a", HistoryAccounts.loadAccounts());

        for (String name : new String[]{"b", "c", "d", "e", "f"}) {
            HistoryAccounts.saveAccount(name);
        }
        // Six names have been saved: the oldest, a, drops out, leaving the five newest, newest
        // first.
        assertEquals("f,e,d,c,b", HistoryAccounts.loadAccounts());

        HistoryAccounts.saveAccount("d");
        // Saving d again moves it to the front and removes its earlier place, so the list still
        // holds five names with no duplicate.
        assertEquals("d,f,e,c,b", HistoryAccounts.loadAccounts());
    }
}
