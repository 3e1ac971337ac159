package app.adapter;

/**
 * One entry of /accessLogs: client address, date, event and its log text.
 */
public class AccessLog {

    private final String ip, date, event, log;

    public AccessLog(String ip, String date, String event, String log) {
        this.ip = ip;
        this.date = date;
        this.event = event;
        this.log = log;
    }

    public String getIp() {
        return ip;
    }

    public String getDate() {
        return date;
    }

    public String getEvent() {
        return event;
    }

    public String getLog() {
        return log;
    }
}
