package app.adapter;

/**
 * One complaint of /complainList. ComplaintAdapter shows the title, the message as the subject
 * line, the date and the status (1 Open, 2 Answered, 3 In Progress, 4 On Hold, 5 Close).
 */
public class Complain {

    private final String id, title, message, date, sender;
    private final int status;

    public Complain(String id, String title, String message, String date, String sender, int status) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.date = date;
        this.sender = sender;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubject() {
        return message;
    }

    public String getDate() {
        return date;
    }

    /**
     * The sender of the complaint.
     */
    public String getSender() {
        return sender;
    }

    public int getStatus() {
        return status;
    }
}
