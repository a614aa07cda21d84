package cn.m4399.operate;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * What the floating ball remembers across launches: the messages and announcements already seen,
 * whether the ball is locked on an unread message, and the one-time prompts already shown.
 */
public class ReadRecord {
    private static final String PREFS = "m4399_ope_fab_record";
    private static final String KEY_MESSAGES = "read_messages";
    private static final String KEY_ANNOUNCEMENT = "read_announcement";
    private static final String KEY_LOCKED = "locked";
    private static final String KEY_LOCK_TIP = "lock_tip_shown";
    private static final String KEY_CLOSE_PROMPT = "close_prompt_shown";
    private static final String KEY_CLOCK_DAY = "clock_day";

    private final SharedPreferences prefs;

    public ReadRecord() {
        prefs = ResUtils.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isMessageRead(String id) {
        return prefs.getStringSet(KEY_MESSAGES, new HashSet<String>()).contains(id);
    }

    public void markMessageRead(String id) {
        // The set returned by getStringSet must not be changed in place, so a copy is edited and
        // saved.
        Set<String> ids = new HashSet<>(prefs.getStringSet(KEY_MESSAGES, new HashSet<String>()));
        ids.add(id);
        prefs.edit().putStringSet(KEY_MESSAGES, ids).apply();
    }

    /**
     * An announcement is known by its time; asking about a new one also records it, so each is
     * offered once.
     */
    boolean isAnnouncementRead(String time) {
        // Only the latest time is kept, so switching back to an older announcement counts as
        // unread again.
        if (time.equals(prefs.getString(KEY_ANNOUNCEMENT, null))) {
            return true;
        }
        // The time is recorded on the first ask, so a second call for the same time returns true
        // whether or not it was shown.
        prefs.edit().putString(KEY_ANNOUNCEMENT, time).apply();
        return false;
    }

    void setLocked(boolean locked) {
        prefs.edit().putBoolean(KEY_LOCKED, locked).apply();
    }

    boolean isLocked() {
        return prefs.getBoolean(KEY_LOCKED, false);
    }

    boolean isMessageLocked() {
        return isLocked();
    }

    void resetLock() {
        setLocked(false);
    }

    /**
     * True the first time only.
     */
    boolean shouldShowLockTip() {
        return once(KEY_LOCK_TIP);
    }

    /**
     * True the first time only.
     */
    boolean shouldShowClosePrompt() {
        return once(KEY_CLOSE_PROMPT);
    }

    /**
     * True once a day; mark records today as done.
     */
    boolean isClockDue(boolean mark) {
        // The day is in device local time. Locale.US keeps the eight digits ASCII so the string
        // compare holds.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        if (today.equals(prefs.getString(KEY_CLOCK_DAY, null))) {
            return false;
        }
        // With mark false, the check can be repeated the same day and stays true.
        if (mark) {
            prefs.edit().putString(KEY_CLOCK_DAY, today).apply();
        }
        return true;
    }

    private boolean once(String key) {
        if (prefs.getBoolean(key, false)) {
            return false;
        }
        // apply updates the in-memory value at once, so a second call in this process already sees
        // true.
        prefs.edit().putBoolean(key, true).apply();
        return true;
    }
}
