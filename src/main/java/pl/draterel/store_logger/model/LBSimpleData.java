package pl.draterel.store_logger.model;

/**
 * One sample: timestamp plus a short value and step.
 */
public class LBSimpleData {
    public int timestamp;
    public short value;
    public short step;
}
