/*
 * Stand-in for part of the BSD "Android PDF Writer" (crl.android.pdfwriter / apwlibrary "Base"),
 * which is not on Maven: the common base of the PDF pieces (PdfTrailer extends it).
 */
package unnamed;

public class PdfObject {
}
