package app.adapter;

/**
 * One drive offer: amount, description, price after discount, discount and the offer's dates.
 */
public class DriveItem {

    private final String amount, description, price, discount, startDate, endDate;

    public DriveItem(String amount, String description, String price, String discount, String startDate, String endDate) {
        this.amount = amount;
        this.description = description;
        this.price = price;
        this.discount = discount;
        this.startDate = startDate;
        this.endDate = endDate;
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

    public String getDiscount() {
        return discount;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }
}
