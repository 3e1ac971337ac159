package util;

/**
 * One amount tile: the amount and, for packages, its description.
 */
public class AmountItem {

    private final String amount;
    private final String description;

    public AmountItem(String amount) {
        this(amount, null);
    }

    public AmountItem(String amount, String description) {
        this.amount = amount;
        this.description = description;
    }

    public String getAmount() {
        return amount;
    }

    public String getDescription() {
        return description;
    }
}
