package book;

//*****************************************************************************
//* turns a resource of the book into the records that TreeView and
//* CustomField read: idLo, idHi, flag, indent, the text's chars, 0; after the
//* last one a record whose flag is 0. A resource file holds one record a
//* line: id<TAB>flag<TAB>indent<TAB>text
//*****************************************************************************
public class UnCompress {

    public char[] UnCompressStrFromResource(int id) {

        String text = MyResources.readText(Integer.toString(id));
        if (text == null) {
            return null;
        }

        StringBuffer records = new StringBuffer();
        int start = 0;
        while (start < text.length()) {
            // The last line may have no newline.
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            start = end + 1;
            // Lines that end in CR LF lose the CR.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }

            int tab1 = line.indexOf('\t');
            int tab2 = line.indexOf('\t', tab1 + 1);
            int tab3 = line.indexOf('\t', tab2 + 1);
            // A line needs at least three tabs. Further tabs stay in the text.
            if (tab1 < 0 || tab2 < 0 || tab3 < 0) {
                continue; // not a record
            }
            // A non-numeric id, flag or indent throws NumberFormatException, which is not caught
            // here.
            int recId = Integer.parseInt(line.substring(0, tab1));
            // 313 is stored as 57, then 1. Bits above the low 16 are dropped.
            records.append((char) (recId & 0xFF));
            records.append((char) ((recId >> 8) & 0xFF));
            records.append((char) Integer.parseInt(line.substring(tab1 + 1, tab2)));
            records.append((char) Integer.parseInt(line.substring(tab2 + 1, tab3)));
            records.append(line.substring(tab3 + 1));
            records.append((char) 0);
        }
        // Five 0 chars: the header and the text's end of a record whose flag is 0.
        records.append("\0\0\0\0\0"); // the closing record: flag 0

        char result[] = new char[records.length()];
        records.getChars(0, result.length, result, 0);
        return result;
    }
}
