package unnamed;

public final class TripleHolder {
  public final Item first;
  public final Item second;
  public final Item third;

  /**
   * Reads only the first three entries; a shorter array throws ArrayIndexOutOfBoundsException.
   */
  public TripleHolder(Item[] arr) {
    this.first = arr[0];
    this.second = arr[1];
    this.third = arr[2];
  }
}
