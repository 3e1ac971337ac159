package app.adapter;

/**
 * One balance card of /balanceCards; status "0" unused, "1" used.
 */
public class BalanceCardItem {

    private final String createdBy, recipientPhone, amount, cost, serial, pin, createDate, usedDate, status;

    public BalanceCardItem(String createdBy, String recipientPhone, String amount, String cost, String serial, String pin,
                           String createDate, String usedDate, String status) {
        this.createdBy = createdBy;
        this.recipientPhone = recipientPhone;
        this.amount = amount;
        this.cost = cost;
        this.serial = serial;
        this.pin = pin;
        this.createDate = createDate;
        this.usedDate = usedDate;
        this.status = status;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public String getRecipientPhone() {
        return recipientPhone;
    }

    public String getAmount() {
        return amount;
    }

    public String getCost() {
        return cost;
    }

    public String getSerial() {
        return serial;
    }

    public String getPin() {
        return pin;
    }

    public String getCreateDate() {
        return createDate;
    }

    public String getUsedDate() {
        return usedDate;
    }

    public String getStatus() {
        return status;
    }
}
