package app.adapter;

/**
 * One voice package offer: amount, description and price.
 */
public class VoiceItem {

    private final String amount, description, price;

    public VoiceItem(String amount, String description, String price) {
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
