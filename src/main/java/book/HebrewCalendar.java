package book;

import com.kosherjava.zmanim.hebrewcalendar.JewishCalendar;
import com.kosherjava.zmanim.hebrewcalendar.JewishDate;
import java.util.Calendar;

//*****************************************************************************
//* a date of the Hebrew calendar: dd, mm, yy hold a Gregorian date after setDate() and a
//* Hebrew date (1 = Nisan ... 12 = Adar (I), 13 = Adar II) after abs2hebrew().
//* Dates pass as absolute day numbers: day 1 = 1 January of year 1.
//* The calendar itself is zmanim's.
//*****************************************************************************
public class HebrewCalendar {

    public int dd;
    public int mm;
    public int yy;

    /**
     * abs - ABS_1970_01_01 is the epoch day that LocalDate takes: abs 719164 gives 2 January 1970.
     */
    private static final int ABS_1970_01_01 = 719163;
    private static final int RAMBAM_CYCLE_START = 724395; // 27 Nisan 5744

    // the first portion of each double portion, as Reader's todays_lesson_parsha lists them
    private static final int DOUBLE_PORTIONS[] = {21, 26, 28, 31, 38, 41, 50};

    private JewishCalendar calendar;
    private int sedraFirstShabbos;
    private int sedra[]; // the portion of each Shabbos from sedraFirstShabbos, -1 for none
    private static final int SEDRA_WEEKS = 58; // a year and a few weeks

    // **************************************************************************
    // today's Gregorian date from the device's clock
    // **************************************************************************
    public void setDate() {

        Calendar now = Calendar.getInstance();
        dd = now.get(Calendar.DAY_OF_MONTH);
        // Calendar counts months from 0, and mm is stored from 1.
        mm = now.get(Calendar.MONTH) + 1;
        yy = now.get(Calendar.YEAR);
    }

    // **************************************************************************
    // the day number of the Gregorian dd/mm/yy
    // **************************************************************************
    public int greg2abs() {

        JewishDate date = new JewishDate();
        // mm is 1-based here and is passed to this call less one.
        date.setGregorianDate(yy, mm - 1, dd);
        return date.getAbsDate();
    }

    // **************************************************************************
    // **************************************************************************
    public void abs2hebrew(int abs) {

        JewishDate date = new JewishDate(java.time.LocalDate.ofEpochDay(abs - ABS_1970_01_01));
        dd = date.getJewishDayOfMonth();
        mm = date.getJewishMonth();
        yy = date.getJewishYear();
    }

    // **************************************************************************
    // the day number of the Hebrew dd/mm/yy, counted on from the month's first
    // day, so that days past the month's end run on into the next days
    // **************************************************************************
    public int hebrew2abs() {

        // dd 32 in a 30-day month gives the second day of the next month.
        return new JewishDate(yy, mm, 1).getAbsDate() + dd - 1;
    }

    // **************************************************************************
    // **************************************************************************
    public static boolean LEAP_YR_HEB(int yy) {

        return new JewishDate(yy, JewishDate.TISHREI, 1).isJewishLeapYear();
    }

    // **************************************************************************
    // **************************************************************************
    public static int max_days_in_heb_month(int mm, int yy) {

        return new JewishDate(yy, mm, 1).getDaysInJewishMonth();
    }

    // **************************************************************************
    // the day of the week dow (0 = Sunday ... 6 = Shabbos) on or before abs
    // **************************************************************************
    public static int day_on_or_before(int dow, int abs) {

        // Day numbers that are multiples of 7 fall on Sunday. With abs 14 and dow 6, the result is
        // 14 - 1 = 13. abs must be at least dow, because Java's % keeps the sign.
        return abs - ((abs - dow) % 7);
    }

    // **************************************************************************
    // the day of the daily Rambam cycle: one chapter a day runs 1017 days,
    // three a day 339 days
    // **************************************************************************
    public static int get_rambam_number(int chapters, int abs) {

        int length = (chapters == 1) ? 1017 : 339;
        // Java's % is negative for dates before the cycle start, so length is added back. With
        // chapters 3, the day before the start gives -1, then 338, and the method returns 339.
        int day = (abs - RAMBAM_CYCLE_START) % length;
        if (day < 0) {
            day += length;
        }
        return day + 1;
    }

    // **************************************************************************
    // the weekly portions are read as outside Israel
    // **************************************************************************
    public void init() {

        calendar = new JewishCalendar();
        calendar.setInIsrael(false);
    }

    // **************************************************************************
    // the portion of each Shabbos of Hebrew year yy (and a few weeks on)
    // **************************************************************************
    public void reset_sedra(int yy) {

        // The first Shabbos on or after 1 Tishrei. When Rosh Hashana is a Shabbos, it is that day.
        sedraFirstShabbos = day_on_or_before(6, new JewishDate(yy, JewishDate.TISHREI, 1).getAbsDate() + 6);
        sedra = new int[SEDRA_WEEKS];
        for (int week = 0; week < SEDRA_WEEKS; week++) {
            calendar.setDate(java.time.LocalDate.ofEpochDay(sedraFirstShabbos + week * 7 - ABS_1970_01_01));
            // Ordinals 1 to 54 are single portions, stored as 0 to 53. Ordinals from 55 are double
            // portions, stored as minus their first part: 55 gives -21.
            int parsha = calendar.getParshah().ordinal(); // 0 is NONE
            if (parsha == 0) {
                sedra[week] = -1;
            } else if (parsha <= 54) {
                sedra[week] = parsha - 1;
            } else {
                sedra[week] = -DOUBLE_PORTIONS[parsha - 55];
            }
        }
    }

    // **************************************************************************
    // the portion read on the first Shabbos on or after abs that has a
    // reading: 0 Bereishis ... 53 V'zos Habracha, a double portion as minus
    // its first part
    // **************************************************************************
    public int chitas_chumash_num(int abs) {

        // reset_sedra must have run for a year whose weeks include abs. The search stops at the
        // last week, so -1 can still be returned.
        int week = (day_on_or_before(6, abs + 6) - sedraFirstShabbos) / 7;
        while (week < SEDRA_WEEKS - 1 && sedra[week] == -1) {
            week++;
        }
        return sedra[week];
    }

    // **************************************************************************
    // in a week whose Shabbos reads Bereishis: V'zos Habracha (53) before
    // Simchas Torah, Bereishis (0) from it on; today 1 = Sunday ... 7 = Shabbos
    // **************************************************************************
    public static int chitas_chumash_bereishis_or_vzos_habracha(int shabbos, int today) {

        HebrewCalendar date = new HebrewCalendar();
        // today 7 is the Shabbos itself. today 1 is the Sunday six days before it.
        date.abs2hebrew(shabbos - 7 + today);
        if (date.mm == JewishDate.TISHREI && date.dd < 23) {
            return 53;
        }
        return 0;
    }
}
