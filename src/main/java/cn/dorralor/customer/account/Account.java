package cn.dorralor.customer.account;

/**
 * The logged-in account; nothing sets id in this app yet, so requests send a null user_id.
 */
public class Account {
    private static Account instance;
    public String id;

    public static Account getInstance() {
        if (instance == null) {
            instance = new Account();
        }
        return instance;
    }
}
