/*
 * Static helpers that build strings with StringBuilder or concatenation, and a few that pair a
 * small step with arithmetic or a UI action. These include reading an int from an EditText,
 * putting a product into ContentValues, adding a mail header, starting an activity with a
 * transition, showing a toast and drawing text on a PdfDocument. There are no fields. Each helper
 * works only on its arguments and on builders, lists or views the caller passes in.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

import javax.mail.Header;

import org.xmlpull.v1.XmlPullParser;

import pl.draterel.store_logger.activities.MainActivity;
import pl.draterel.store_logger.activities.ReportActivity;
import pl.draterel.store_logger.activities.SensorActivity;

public class TextBuilder {
    public static String concatWithFragment(String text, Fragment fragment, String secondPart) {
        // The fragment is added through its toString.
        return text +fragment +secondPart;
    }

    /**
     * Returns (v - v1) * v2 + v3; for example (1, 0.5, 10, 2) gives 0.5 * 10 + 2 = 7.
     */
    public static float mapValue(float v, float v1, float v2, float v3) {
        return (v - v1) * v2 + v3;
    }

    /**
     * Returns multiplier2 - v * multiplier1 - subtractor; for example (2, 3, 20, 4) gives 20 - 6 -
     * 4 = 10.
     */
    public static int subtractMultiples(int v, int multiplier1, int multiplier2, int subtractor) {
        return multiplier2 - v * multiplier1 - subtractor;
    }

    public static String appendString(String text, String suffix) {
        return new StringBuilder(text).append(suffix).toString();
    }

    public static StringBuilder begin(String text) {
        // A builder started with text, for the caller to append to.
        return new StringBuilder(text);
    }

    public static String concat(String s1, String s2) {
        return s1+s2;
    }

    public static String concat3(String s1, String s2, String s3) {
        return s1+s2+s3;
    }

    /**
     * Changes the caller's builder, and the result includes any text it held before.
     */
    public static String appendTwo(StringBuilder sb, String s1, String s2) {
        sb.append(s1).append(s2);
        return sb.toString();
    }

    public static String appendParserPosition(XmlPullParser parser, StringBuilder sb, String label) {
        sb.append(parser.getPositionDescription()).append(label);
        return sb.toString();
    }

    public static StringBuilder newBuilder(String s1) {
        return new StringBuilder().append(s1);
    }

    /**
     * The int is appended as decimal text: ("n=", 5, ";") gives "n=5;".
     */
    public static StringBuilder buildString(String text, int value, String suffix) {
        return new StringBuilder().append(text).append(value).append(suffix);
    }

    public static StringBuilder buildPair(String text1, String text2) {
        return new StringBuilder().append(text1).append(text2);
    }

    public static StringBuilder buildTriple(String text1, String text2, String text3) {
        return new StringBuilder().append(text1).append(text2).append(text3);
    }

    /**
     * builder2 gets a padded copy of all of builder1, including any earlier content. The returned
     * default locale does not depend on the rest of the work.
     */
    public static Locale appendLocalizedAndGetLocale(ReportActivity context, int resId, boolean flag1, boolean flag2, StringBuilder builder1, String suffix, int d, StringBuilder builder2) {
        builder1.append(DeviceUtils.removeDiacritics(context.getString(resId),flag1,flag2));
        builder1.append(suffix);
        builder2.append(DeviceUtils.padRight(builder1.toString(),d));
        return Locale.getDefault();
    }

    public static int readInt(EditText et) {
        // The text is not trimmed, so empty, spaced or non-numeric input throws
        // NumberFormatException.
        return Integer.parseInt(et.getText().toString());
    }

    public static void putProduct(int v, int m, ContentValues values, String key) {
        // The int product wraps on overflow; 100000 * 100000 does not fit.
        values.put(key,v*m);
    }

    public static void addHeader(String header, String value, List headers) {
        headers.add(new Header(header,value));
    }

    /**
     * sb keeps s1, and its whole content is copied into buffer before s2.
     */
    public static void appendToBuffer(StringBuilder sb, String s1, StringBuffer buffer, String s2) {
        sb.append(s1);
        buffer.append(sb.toString());
        buffer.append(s2);
    }

    /**
     * The row shows all of sb, including text it held before the formatted part.
     */
    public static void addFormattedView(Locale locale, String text, Object[] args, StringBuilder sb, ReportActivity context, String s, boolean flag1, LinearLayout layout) {
        sb.append(String.format(locale, text, args));
        layout.addView(context.createInfoRow(s, sb.toString(),flag1));
    }

    public static void startActivityWithTransition(MainActivity context, Class cls, int enterAnim, int exitAnim) {
        context.startActivity(new Intent(context, cls));
        // Called right after startActivity so the given animations apply to this transition.
        context.overridePendingTransition(enterAnim, exitAnim);
    }

    public static void appendReportText(ReportActivity context, int resId, boolean flag1, boolean flag2, StringBuilder builder1, String suffix, int d, StringBuilder builder2) {
        builder1.append(DeviceUtils.removeDiacritics(context.getString(resId),flag1,flag2));
        builder1.append(suffix);
        builder2.append(DeviceUtils.padRight(builder1.toString(),d));
    }

    public static void showToast(SensorActivity host, int resId, SensorActivity context, int duration) {
        // The string comes from host, but the toast is shown with context.
        Toast.makeText(context, host.getString(resId), duration).show();
    }

    /**
     * The result a * b + c does not depend on the drawing; (2, 3, 4) gives 10.
     */
    public static int recordAndMultiply(PdfDocument recorder, int x, int y, int size, String text, int a, int b, int c) {
        recorder.drawText(x,y,size,text);
        return a*b+c;
    }

    /**
     * Draws text with diacritics handled by DeviceUtils, then returns a + b.
     */
    public static int recordAndSum(String text, boolean flag1, boolean flag2, PdfDocument recorder, int x, int y, int size, int a, int b) {
        recorder.drawText(x,y,size,DeviceUtils.removeDiacritics(text,flag1,flag2));
        return a+b;
    }

    /**
     * capacity only sets the builder's starting size and does not limit the result.
     */
    public static String newStringBuilderWith(int capacity, String text, int value) {
        return new StringBuilder(capacity).append(text).append(value).toString();
    }

    public static String getTrimmedText(EditText editText) {
        return editText.getText().toString().trim();
    }

    public static String appendViewText(RecyclerView view, StringBuilder sb) {
        // Adds a leading space and changes the caller's builder.
        sb.append(" " + view.toString() + ", adapter:" + view.getAdapter() + ", layout:" + view.getLayoutManager() + ", context:" + view.getContext());
        return sb.toString();
    }

    public static String concatInt(String text, int value) {
        return text + value;
    }
}
