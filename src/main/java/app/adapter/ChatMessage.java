package app.adapter;

/**
 * One message of a complaint thread; position "right" for the user's own messages, "left" for
 * replies.
 */
public class ChatMessage {

    private final String sender, time, message, position;

    public ChatMessage(String sender, String time, String message, String position) {
        this.sender = sender;
        this.time = time;
        this.message = message;
        this.position = position;
    }

    public String getSender() {
        return sender;
    }

    public String getTime() {
        return time;
    }

    public String getMessage() {
        return message;
    }

    public String getPosition() {
        return position;
    }
}
