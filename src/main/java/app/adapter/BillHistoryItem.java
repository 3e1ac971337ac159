package app.adapter;

/**
 * One bill payment record of /history. Only the fields the row shows are kept.
 */
public class BillHistoryItem {

    private final String operatorName, amount, cost, balance, time, receiver, accountTitle, accountArea, refNumber;
    private final int status;

    public BillHistoryItem(String id, String sender, String senderName, String optName, String amount, String myCost,
                        String bal, String refId, String time, String receiver, String acTitle, String acArea,
                        String refNumber, String lastUpdate, String ip, int status, String service, int serviceId) {
        this.operatorName = optName;
        this.amount = amount;
        this.cost = myCost;
        this.balance = bal;
        this.time = time;
        this.receiver = receiver;
        this.accountTitle = acTitle;
        this.accountArea = acArea;
        this.refNumber = refNumber;
        this.status = status;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public String getAmount() {
        return amount;
    }

    public String getCost() {
        return cost;
    }

    public String getBalance() {
        return balance;
    }

    public String getTime() {
        return time;
    }

    public String getReceiver() {
        return receiver;
    }

    public String getAccountTitle() {
        return accountTitle;
    }

    public String getAccountArea() {
        return accountArea;
    }

    public String getRefNumber() {
        return refNumber;
    }

    public int getStatus() {
        return status;
    }
}
