package book;

//*****************************************************************************
//* the text of a Tehillim book, whose resource n is psalm n: one psalm, or
//* the psalms of a day of the month with the Elul and Tishrei additions
//*****************************************************************************
public class Tehillim {

    /**
     * A res with DAY_CODE set holds a day of the month in its low byte. The Elul and Tishrei bits
     * add that day's extra psalms: 0x305 is day 5 plus Elul.
     */
    static final int DAY_CODE = 0x100;
    static final int DAY_CODE_ELUL = 0x200;
    static final int DAY_CODE_TISHREI = 0x400;
    static final int DAY_29_OF_29 = 32; // reads the 29th's and 30th's psalms

    // the first and last psalm of each day of the month, 1 to 30
    private static final int DAY_FIRST[] = {1, 10, 18, 23, 29, 35, 39, 44, 49, 55, 60, 66, 69, 72, 77,
        79, 83, 88, 90, 97, 104, 106, 108, 113, 119, 119, 120, 135, 140, 145};
    private static final int DAY_LAST[] = {9, 17, 22, 28, 34, 38, 43, 48, 54, 59, 65, 68, 71, 76, 78,
        82, 87, 89, 96, 103, 105, 107, 112, 118, 119, 119, 134, 139, 144, 150};

    private char text[];
    private int textLen;

    // **************************************************************************
    // **************************************************************************
    public char[] UnCompressStrFromResourceWithAd(UnCompress data, int res) {

        if ((res & DAY_CODE) == 0) {
            return data.UnCompressStrFromResource(res);
        }

        int day = res & 0xFF;
        text = new char[0];
        textLen = 0;
        if (day == DAY_29_OF_29) {
            // Day 29 is kept for the additions, so Elul still adds 85 to 87.
            day = 29;
            addPsalms(data, DAY_FIRST[28], DAY_LAST[29]);
        } else {
            addPsalms(data, DAY_FIRST[day - 1], DAY_LAST[day - 1]);
        }

        if ((res & DAY_CODE_ELUL) != 0) {
            // Day 1 adds psalms 1 to 3, and day 30 adds 88 to 90.
            addPsalms(data, 3 * day - 2, 3 * day);
        } else if ((res & DAY_CODE_TISHREI) != 0) {
            if (day < 10) {
                // Day 1 adds psalms 88 to 90, and day 9 adds 112 to 114.
                addPsalms(data, 88 + 3 * (day - 1), 90 + 3 * (day - 1));
            } else if (day == 10) {
                addPsalms(data, 115, 150);
            }
        }

        if (textLen == 0) {
            return null;
        }
        char result[] = new char[textLen + 5]; // ends with a record whose flag is 0
        System.arraycopy(text, 0, result, 0, textLen);
        return result;
    }

    // **************************************************************************
    // appends the records of the psalms first to last
    // **************************************************************************
    private void addPsalms(UnCompress data, int first, int last) {

        for (int psalm = first; psalm <= last; psalm++) {
            char psalmText[] = data.UnCompressStrFromResource(psalm);
            if (psalmText == null) {
                continue;
            }
            // the records end where a record's flag is 0
            int end = 0;
            // Each record skips its 4 header chars, then its text, then the text's 0. The closing
            // record is left out, so the psalms join into one list.
            while (psalmText[end + 2] != 0) {
                end += 4;
                while (psalmText[end] != 0) {
                    end++;
                }
                end++;
            }
            if (textLen + end > text.length) {
                // Grows to twice the needed size, so most appends need no copy.
                char grown[] = new char[(textLen + end) * 2];
                System.arraycopy(text, 0, grown, 0, textLen);
                text = grown;
            }
            System.arraycopy(psalmText, 0, text, textLen, end);
            textLen += end;
        }
    }
}
