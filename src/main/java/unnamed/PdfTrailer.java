/*
 * Builds the closing PDF trailer text: a dictionary body with Size, Root and ID entries, then
 * startxref with xrefOffset and the end-of-file marker.
 */
package unnamed;

public class PdfTrailer extends PdfObject
{
  public String fileId;
  public PdfBuffer buffer;
  public int objectCount;
  public int xrefOffset;

  public PdfTrailer() {
    this.xrefOffset = 0;
    this.buffer = new PdfBuffer();
  }

  public String buildTrailer() {
    this.buffer.write(TextBuilder.newBuilder("  /Size ").append(Integer.toString(this.objectCount)).toString());
    this.buffer.newLine();
    this.buffer.content.append("  /Root 1 0 R");
    this.buffer.newLine();
    // The same fileId fills both ID slots, e.g. fileId AB gives  /ID [<AB> <AB>].
    this.buffer.content.append(TextBuilder.appendTwo(TextBuilder.newBuilder("  /ID [<").append(this.fileId).append("> <"), this.fileId, ">]"));
    this.buffer.newLine();
    StringBuilder sb = TextBuilder.newBuilder("trailer\n");
    sb.append(this.buffer.build());
    sb.append("startxref\n");
    sb.append(xrefOffset);
    sb.append("\n%%EOF\n");
    return sb.toString();
  }
}
