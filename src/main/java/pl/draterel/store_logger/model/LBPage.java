/*
 * Pairs an integer id, set by the constructor, with a mutable used flag.
 */
package pl.draterel.store_logger.model;

public class LBPage {
    public int id;
    public boolean used;

    public LBPage(int id) {
        this.id = id;
    }
}
