/*
 * Pairs a label with either a weekly summary (kind 0) or a shift collection (kind 1), depending on
 * which constructor built it.
 */
package app.timecard;

public class ItemRef {
    int kind;
    String label;
    ShiftCollection shift;
    WeeklySummary summary;
    
    public ItemRef(WeeklySummary summary, String label) {
        kind = 0;
        this.label = label;
        this.summary = summary;
    }
    
    public ItemRef(ShiftCollection shift, String label) {
        kind = 1;
        this.label = label;
        this.shift = shift;
    }
    
    public ShiftCollection getShift() {
        return shift;
    }
}
