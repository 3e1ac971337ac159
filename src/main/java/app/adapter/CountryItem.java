package app.adapter;

/**
 * One cell of the country grid. The id is not shown: the screen keeps the ids in its
 * own arrays.
 */
public class CountryItem {

    private final String name;

    public CountryItem(String id, String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
