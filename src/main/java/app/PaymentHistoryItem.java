package app;

/**
 * One balance movement of /paymentHistory or /rsPayHistory: the other party, the amount, its
 * effect on the balance, time, note and type ("1" payment, "2" return, "3" balance card).
 */
public class PaymentHistoryItem {

    private final String name, amount, actual, payTime, note, type;

    public PaymentHistoryItem(String name, String amount, String actual, String payTime, String note, String type) {
        this.name = name;
        this.amount = amount;
        this.actual = actual;
        this.payTime = payTime;
        this.note = note;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getAmount() {
        return amount;
    }

    public String getActual() {
        return actual;
    }

    public String getPayTime() {
        return payTime;
    }

    public String getNote() {
        return note;
    }

    public String getType() {
        return type;
    }
}
