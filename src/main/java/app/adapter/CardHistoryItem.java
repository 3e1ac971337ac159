package app.adapter;

/**
 * One card purchase record of /history. Only the fields the row shows are kept.
 */
public class CardHistoryItem {

    private final String operatorName, amount, cost, balance, time, service, serial, pin, expireDate, usage;

    public CardHistoryItem(String sender, String senderName, String oname, String amount, String myCost, String bal,
                        String dateUpdate, String time, String ip, String service, int serviceId, String serial,
                        String pin, String expireDate, String usageDesc) {
        this.operatorName = oname;
        this.amount = amount;
        this.cost = myCost;
        this.balance = bal;
        this.time = time;
        this.service = service;
        this.serial = serial;
        this.pin = pin;
        this.expireDate = expireDate;
        this.usage = usageDesc;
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

    public String getService() {
        return service;
    }

    public String getSerial() {
        return serial;
    }

    public String getPin() {
        return pin;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public String getUsage() {
        return usage;
    }
}
