/*
 * Decides whether the current time falls inside a date period. It checks the device's active
 * period setting first, then the DefaultPeriods entries. Each window runs from the start date at
 * 00:00:00 to the end date at 23:59:59, plus a random 0 to 86399 seconds drawn once per isInPeriod
 * call.
 */
package cn.m4399.operate;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public final class DateRangeChecker
{
  public static boolean isInAllowedPeriod(Context context)
  {
    List<String> periods = new ArrayList<String>();
    periods.add(DeviceSettings.getActivePeriod(context));
    if (isInPeriod(periods))
      return true;
    if (isInPeriod(new DefaultPeriods()))
      return true;
    return false;
  }

  // Each entry is "startDate&endDate"; the end is pushed back by a random delay of up to one day.
  private static boolean isInPeriod(List<String> periods)
  {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    format.setLenient(false);
    // Math.random() stays below 1, so this is 0 to 86399 seconds; 0.5 gives 43200, which is twelve
    // hours past the end time.
    int delayShowTime = (int)(Math.random() * 24.0D * 60.0D * 60.0D) * 1;
    try {
        // A null or unparsable entry throws out of the whole loop, so later entries in the same
        // list are not checked.
        for (String dateStr : periods) {
            String[] parts = dateStr.split("&");
            if ((parts != null) && (parts.length == 2))
            {
                Date attentionDate = new Date();
                Date startDate = format.parse(parts[0] + " 00:00:00");
                Date endDate = format.parse(parts[1] + " 23:59:59");
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(endDate);
                // Field 13 is Calendar.SECOND.
                calendar.add(13, delayShowTime);
                Date realEndDate = calendar.getTime();
                // Both bounds are strict, and the default time zone applies because the format
                // sets none.
                if ((attentionDate.after(startDate)) && (attentionDate.before(realEndDate)))
                    return true;
            }
        }
    } catch (Exception e) {
        // Unparsable dates count as outside the period.
    }
    return false;
  }
}
