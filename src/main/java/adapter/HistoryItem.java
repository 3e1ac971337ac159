package adapter;

/**
 * One SMS record of /history. Only the fields the row shows are kept.
 */
public class HistoryItem {

    private final String senderName, receiver, message, cost, sendTime;
    private final int status;

    public HistoryItem(String sender, String senderName, String receiver, String senderId, String message, String cost,
                       String time, String sendTime, String ip, int status, String service, int serviceId) {
        this.senderName = senderName;
        this.receiver = receiver;
        this.message = message;
        this.cost = cost;
        this.sendTime = sendTime;
        this.status = status;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getReceiver() {
        return receiver;
    }

    public String getMessage() {
        return message;
    }

    public String getCost() {
        return cost;
    }

    public String getSendTime() {
        return sendTime;
    }

    public int getStatus() {
        return status;
    }
}
