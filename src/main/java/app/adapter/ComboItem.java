package app.adapter;

/**
 * One combo package offer: amount, description and price.
 */
public class ComboItem {

    private final String amount, description, price;

    public ComboItem(String amount, String description, String price) {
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
