package app.adapter;

/**
 * One reseller of /rsListReport: id, username, balance (numeric text), mobile, email, status
 * (below 1 highlighted) and its row index (alternates the row colour).
 */
public class ResellerItem {

    private final String id, name, balance, mobile, email;
    private final int status, rowType;

    public ResellerItem(String id, String name, String balance, String mobile, String email, int status, int rowType) {
        this.id = id;
        this.name = name;
        this.balance = balance;
        this.mobile = mobile;
        this.email = email;
        this.status = status;
        this.rowType = rowType;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getBalance() {
        return balance;
    }

    public String getMobile() {
        return mobile;
    }

    public String getEmail() {
        return email;
    }

    public int getStatus() {
        return status;
    }

    public int getRowType() {
        return rowType;
    }
}
