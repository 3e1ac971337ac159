package core;

/**
 * One cell of the dashboard menu grid.
 */
public class MenuEntry {

    private final String name;

    public MenuEntry(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
