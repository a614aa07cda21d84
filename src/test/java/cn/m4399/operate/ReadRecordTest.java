/*
 * Checks that ReadRecord keeps its flags across instances. Each assertion builds a fresh
 * ReadRecord, so a value is seen again only if it was stored outside the object.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadRecordTest {

    @Test
    public void remembersReadMessagesAndAnnouncements() {
        assertFalse(new ReadRecord().isMessageRead("7"));
        new ReadRecord().markMessageRead("7");
        assertTrue(new ReadRecord().isMessageRead("7"));
        assertFalse(new ReadRecord().isMessageRead("8"));

        // Asking about an announcement records it: the first query answers false, and the same one
        // then reads true.
        assertFalse(new ReadRecord().isAnnouncementRead("1700000000"));
        assertTrue(new ReadRecord().isAnnouncementRead("1700000000"));
        assertFalse(new ReadRecord().isAnnouncementRead("1700000100"));
    }

    @Test
    public void lockAndItsPromptsAreRemembered() {
        new ReadRecord().setLocked(true);
        assertTrue(new ReadRecord().isLocked());
        assertTrue(new ReadRecord().isMessageLocked());
        new ReadRecord().resetLock();
        assertFalse(new ReadRecord().isLocked());

        // The lock tip, the close prompt and the clock each answer true once and false on the next
        // query.
        assertTrue(new ReadRecord().shouldShowLockTip());
        assertFalse(new ReadRecord().shouldShowLockTip());
        assertTrue(new ReadRecord().shouldShowClosePrompt());
        assertFalse(new ReadRecord().shouldShowClosePrompt());
        assertTrue(new ReadRecord().isClockDue(true));
        assertFalse(new ReadRecord().isClockDue(true));
    }
}
