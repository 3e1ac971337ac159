package app.adapter;

/**
 * One data package offer: amount, description and price.
 */
public class DataItem {

    private final String amount, description, price;

    public DataItem(String amount, String description, String price) {
        this.amount = amount;
        this.description = description;
        this.price = price;
    }

    public String getAmount() {
        return amount;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }
}
