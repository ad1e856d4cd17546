/*
 * Stand-in for part of the BSD "Android PDF Writer" (apwlibrary "Dictionary"), which is not on
 * Maven: the entries of a PDF dictionary, built as << ... >>.
 */
package unnamed;

public class PdfBuffer extends PdfObject {
    public StringBuilder content = new StringBuilder();

    public void write(String text) {
        content.append(text);
    }

    public void newLine() {
        content.append("\n");
    }

    public String build() {
        return "<<\n" + content + ">>\n";
    }
}
