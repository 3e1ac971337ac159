package app.adapter;

/**
 * One cell of the bill or ticket provider grid. The id is not shown: the screen keeps the ids in its
 * own arrays.
 */
public class ProviderItem {

    private final String name;

    public ProviderItem(String id, String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
