package helper;

/**
 * One ticket request record of /history. Only the fields the row shows are kept.
 */
public class TicketItem {

    private final String providerName, number, from, to, journeyDate, returnDate, note, details;
    private final int status;

    public TicketItem(String id, String sender, String senderName, String optName, String number, String flyFrom,
                      String flyTo, String fromDate, String outDate, String note, String details, String lastUpdate,
                      String ip, int status, String service, int serviceId) {
        this.providerName = optName;
        this.number = number;
        this.from = flyFrom;
        this.to = flyTo;
        this.journeyDate = fromDate;
        this.returnDate = outDate;
        this.note = note;
        this.details = details;
        this.status = status;
    }

    public String getProviderName() {
        return providerName;
    }

    public String getNumber() {
        return number;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getJourneyDate() {
        return journeyDate;
    }

    public String getReturnDate() {
        return returnDate;
    }

    public String getNote() {
        return note;
    }

    public String getDetails() {
        return details;
    }

    public int getStatus() {
        return status;
    }
}
