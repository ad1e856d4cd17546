/*
 * One stored reading as returned by StoreDatabase; timestamp is in Unix seconds, the unit
 * SenderBase compares it with.
 */
package unnamed;

public class Sample {
    public int timestamp;
    public short value;
    public short step;
}
