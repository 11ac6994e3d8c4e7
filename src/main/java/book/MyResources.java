package book;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

//*****************************************************************************
//* the book's main section: its flags and number of resources. Every file of
//* the book is a UTF-8 text in /book/ on the class path
//*****************************************************************************
public class MyResources {

    // low bits: TreeView's FLAG_* constants; top byte: the book type
    public static int book_info_flag;
    public int number_of_resources;
    public boolean isDateDriven;

    // **************************************************************************
    // reads the main section: the flags (hexadecimal) and the number of
    // resources; 0 when read
    // **************************************************************************
    public int init() {

        String main = readText("main");
        if (main == null) {
            // -1 means there is no main file; -2 means it could not be parsed.
            return -1;
        }
        try {
            main = main.trim();
            // With no space, indexOf gives -1 and substring throws, which is caught below as a
            // malformed file.
            int space = main.indexOf(' ');
            // Parsed as a long and cast, so eight hex digits with the top bit set, such as
            // 80000001, still fit. Integer.parseInt would throw on them.
            book_info_flag = (int) Long.parseLong(main.substring(0, space), 16);
            number_of_resources = Integer.parseInt(main.substring(space + 1).trim());
        } catch (RuntimeException e) {
            return -2;
        }
        // Any nonzero book type makes the book date-driven.
        isDateDriven = (book_info_flag & TreeView.FLAG_BOOK_TYPE_MASK) != 0;
        return 0;
    }

    // **************************************************************************
    // the book's file of that name as text, or null when there is none
    // **************************************************************************
    public static String readText(String name) {

        InputStream in = MyResources.class.getResourceAsStream("/book/" + name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte buffer[] = new byte[1024];
            int len;
            // read returns -1 at the end of the stream.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }
}
