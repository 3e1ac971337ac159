package app.adapter;

/**
 * One bank payment request of /payReport. Only the fields the row shows are kept; the screen
 * shows the rest in its details dialog.
 */
public class BankPaymentItem {

    private final String amount, charge, note, created, shortName;
    private final int status;

    public BankPaymentItem(String amount, String charge, String details, String note, String updated, String created,
                       String shortName, int status) {
        this.amount = amount;
        this.charge = charge;
        this.note = note;
        this.created = created;
        this.shortName = shortName;
        this.status = status;
    }

    public String getAmount() {
        return amount;
    }

    public String getCharge() {
        return charge;
    }

    public String getNote() {
        return note;
    }

    public String getCreated() {
        return created;
    }

    public String getShortName() {
        return shortName;
    }

    public int getStatus() {
        return status;
    }
}
