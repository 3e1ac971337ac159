package app.adapter;

/**
 * One cell of the operator grid. The id is not shown: the screen keeps the ids in its
 * own arrays.
 */
public class OperatorItem {

    private final String name;

    public OperatorItem(String id, String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
