/*
 * Converts between calendar dates and an hour count from the start of 2000, treating every year
 * divisible by 4 as leap. toHours builds the count from the month tables; setFromHours, used by
 * the constructor, splits a count back into year, month, day and leap flag.
 */
package app.chart;

// 日期工具类
public final class CalendarDate {
    /**
     * Rows are chosen by leap flag, columns by month 1 to 12; column 0 is unused.
     */
    public static final int[][] daysInMonthTable = {
            {0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31},
            {0, 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31}
    };
    public static final int[][] dayOfYearTable = {
            {0, 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334},
            {0, 0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335}
    };
    public int year;
    public int month;
    public int dayOfMonth;
    public int dayNumber;
    public double hours;
    public int leapFlag;

    public CalendarDate() {
    }

    public static double toHours(int year, int month, int day, int hour) {
        int rounded = (year >> 2);
        rounded = rounded << 2;
        int leap = 0;
        if (rounded == year) {
            leap = 1;
        }
        // e.g. 2001-03-01 hour 0: 365 + 1 + 59 + 0 = 425 days, times 24 is 10200 hours.
        return 24.0 * ((year - 2000) * 365 + ((year - 1997) >> 2) + dayOfYearTable[leap][month] + day - 1) + hour;
    }

    public static int dayOfYear(double d) {
        double d2 = Math.floor(d / 24);
        int years = (int) (Math.floor(d2 - Math.floor((1401 + d2) / 1461)) / 365);
        return (int) d2 - years * 365 - ((years + 3) / 4) + 1;
    }

    public static void setFromHours(CalendarDate date, double d) {
        date.hours = d;
        date.dayNumber = (int) Math.floor(d / 24);

        int k = date.dayNumber;
        // Years since 2000 come from the day number with one day removed per 1461-day cycle, then
        // divided by 365.
        int j = (k - (k + 1401) / 1461) / 365;
        date.year = j;
        date.leapFlag = (j / 4 * 4 == date.year ? 1 : 0);
        j = (j * 365 + ((j + 3) / 4) - 1);
        date.dayOfMonth = (k - j);
        date.dayNumber = k - j;
        date.month = 1;

        // Subtracts month lengths until the day fits; the loop also stops once month reaches 12,
        // leaving any remainder in December.
        for (; ; ) {
            k = date.dayOfMonth;
            j = date.month;
            if (k <= daysInMonthTable[date.leapFlag][j])
                break;
            date.dayOfMonth = (k - daysInMonthTable[date.leapFlag][j]);
            date.month = (j + 1);
            if (j + 1 >= 12)
                break;
        }
        date.year += 2000;
    }

    public CalendarDate(double d) {
        setFromHours(this, d);
    }
}
