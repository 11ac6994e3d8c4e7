package book;

//*****************************************************************************
//* one laid out line of the index (TreeView) or of the text (CustomField)
//*****************************************************************************
public class tv1LineType {

    /**
     * Every field is a public int that starts at zero, so a new line has to be filled in field by
     * field.
     */
    public int id;
    public int flag;
    public int lineVisibleID;
    public int offset;
    public int len;
    public int pixelWidth;
    public int pixelHeight;
    public int left;
}
