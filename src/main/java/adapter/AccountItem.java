package adapter;

/**
 * One company bank account of /getAccounts: account name, number and bank.
 */
public class AccountItem {

    private final String accountName, accountNumber, bankName;

    public AccountItem(String accountName, String accountNumber, String bankName) {
        this.accountName = accountName;
        this.accountNumber = accountNumber;
        this.bankName = bankName;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getBankName() {
        return bankName;
    }
}
