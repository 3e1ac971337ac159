package app.adapter;

/**
 * One tile of ReportMenu's report grid; its label is what the tile shows.
 */
public class ReportItem {

    private final String label;

    public ReportItem(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
