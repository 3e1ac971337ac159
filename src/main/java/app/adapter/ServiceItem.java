package app.adapter;

/**
 * One service tile: its name, id, category and slug (the logo file name).
 */
public class ServiceItem {

    private final String name;
    private final int id;
    private final int category;
    private final String slug;

    public ServiceItem(String name, int id, int category, String slug) {
        this.name = name;
        this.id = id;
        this.category = category;
        this.slug = slug;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public String getSlug() {
        return slug;
    }
}
