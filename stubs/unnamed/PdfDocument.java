/*
 * Stand-in for the BSD "Android PDF Writer" (crl.android.pdfwriter / apwlibrary "PDFWriter"), which
 * is not on Maven: just what ReportActivity.buildPdfReport uses. Pages of a fixed size (points,
 * origin at the bottom left), standard Type1 fonts (text in WinAnsi), text and lines, switching
 * between pages, and save. The file ends with PdfTrailer.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PdfDocument {
    private static final Charset WIN_ANSI = Charset.forName("windows-1252");

    private static class Page {
        final StringBuilder content = new StringBuilder();
        String font;
    }

    private final int width;
    private final int height;
    private final ArrayList<Page> pages = new ArrayList<>();
    private Page page;
    /** Font resource name ("F1", ...) by its dictionary entries. */
    private final Map<String, String> fonts = new LinkedHashMap<>();

    public PdfDocument(int width, int height) {
        this.width = width;
        this.height = height;
        newPage();
    }

    public void newPage() {
        page = new Page();
        pages.add(page);
    }

    public int getPageCount() {
        return pages.size();
    }

    public void setPage(int index) {
        page = pages.get(index);
    }

    /** Selects the font for the following text on the current page. */
    public void setFont(String subtype, String baseFont, String encoding) {
        String entries = "/Subtype /" + subtype + " /BaseFont /" + baseFont + " /Encoding /" + encoding;
        String name = fonts.get(entries);
        if (name == null) {
            name = "F" + (fonts.size() + 1);
            fonts.put(entries, name);
        }
        page.font = name;
    }

    /** Appends raw content stream operators to the current page. */
    public void addContent(String raw) {
        page.content.append(raw);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        page.content.append(x1).append(' ').append(y1).append(" m\n")
                .append(x2).append(' ').append(y2).append(" l\nS\n");
    }

    /**
     * Draws one line of text. As in the original writer the text goes into the literal string as
     * given: callers escape "\\", "(" and ")" themselves (DeviceUtils.removeDiacritics); balanced
     * parentheses need no escape in PDF.
     */
    public void drawText(int x, int y, int size, String text) {
        if (page.font == null) setFont("Type1", "Helvetica", "WinAnsiEncoding");
        page.content.append("BT\n/").append(page.font).append(' ').append(size).append(" Tf\n")
                .append(x).append(' ').append(y).append(" Td\n(").append(text).append(") Tj\nET\n");
    }

    /** Writes the document; false when the file cannot be written. */
    public boolean save(File file) {
        try {
            byte[] data = build();
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private byte[] build() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ArrayList<Integer> offsets = new ArrayList<>();
        write(out, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");

        // Objects: 1 catalog, 2 page tree, then the fonts, then each page and its content.
        int firstFont = 3;
        int firstPage = firstFont + fonts.size();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            kids.append(firstPage + i * 2).append(" 0 R ");
        }
        StringBuilder fontRefs = new StringBuilder();
        int n = firstFont;
        for (String name : fonts.values()) {
            fontRefs.append('/').append(name).append(' ').append(n++).append(" 0 R ");
        }

        object(out, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
        object(out, offsets, "<< /Type /Pages /Kids [ " + kids + "] /Count " + pages.size() + " >>");
        for (String entries : fonts.keySet()) {
            object(out, offsets, "<< /Type /Font " + entries + " >>");
        }
        for (int i = 0; i < pages.size(); i++) {
            object(out, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "] /Resources << /Font << " + fontRefs + ">> >> /Contents " + (firstPage + i * 2 + 1) + " 0 R >>");
            byte[] stream = pages.get(i).content.toString().getBytes(WIN_ANSI);
            offsets.add(out.size());
            write(out, offsets.size() + " 0 obj\n<< /Length " + stream.length + " >>\nstream\n");
            out.write(stream);
            write(out, "\nendstream\nendobj\n");
        }

        int xref = out.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            table.append(String.format("%010d 00000 n \n", offset));
        }
        write(out, table.toString());

        PdfTrailer trailer = new PdfTrailer();
        trailer.objectCount = offsets.size() + 1;
        trailer.xrefOffset = xref;
        trailer.fileId = fileId(out.toByteArray());
        write(out, trailer.buildTrailer());
        return out.toByteArray();
    }

    private static void object(ByteArrayOutputStream out, ArrayList<Integer> offsets, String body) {
        offsets.add(out.size());
        write(out, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(WIN_ANSI);
        out.write(bytes, 0, bytes.length);
    }

    private static String fileId(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return "00000000000000000000000000000000";
        }
    }
}
