package app.adapter;

/**
 * One tile of ReportMenu's history grid; its label is what the tile shows.
 */
public class HistoryItem {

    private final String label;

    public HistoryItem(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
