package app.adapter;

/**
 * One stored notice, in the column order of DatabaseHelper.getNotices(): time (shown as the
 * title), subject (shown as the sender), message, notice id (the reference markAsRead uses) and
 * status ("0" unread).
 */
public class NoticeItem {

    private final String title, sender, message, reference, status;

    public NoticeItem(String title, String sender, String message, String reference, String status) {
        this.title = title;
        this.sender = sender;
        this.message = message;
        this.reference = reference;
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public String getSender() {
        return sender;
    }

    public String getMessage() {
        return message;
    }

    public String getReference() {
        return reference;
    }

    public String getStatus() {
        return status;
    }
}
