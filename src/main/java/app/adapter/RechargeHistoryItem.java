package app.adapter;

/**
 * One recharge, package or mobile banking record of /history. Only the fields the row shows are
 * kept.
 */
public class RechargeHistoryItem {

    private final String sender, receiver, amount, cost, balance, transactionId, time, service, typeName, operatorName;
    private final int status;

    public RechargeHistoryItem(String sender, String username, String receiver, String amount, String cost, String bal,
                        String transactionId, String time, String service, String typeName, String lastUpdate, String ip,
                        int serviceId, int status, String reqTime, String cname, String oname, String cCode,
                        String oCode, String cat, String id) {
        this.sender = sender;
        this.receiver = receiver;
        this.amount = amount;
        this.cost = cost;
        this.balance = bal;
        this.transactionId = transactionId;
        this.time = time;
        this.service = service;
        this.typeName = typeName;
        this.operatorName = oname;
        this.status = status;
    }

    public String getSender() {
        return sender;
    }

    public String getReceiver() {
        return receiver;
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

    public String getTransactionId() {
        return transactionId;
    }

    public String getTime() {
        return time;
    }

    public String getService() {
        return service;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public int getStatus() {
        return status;
    }
}
