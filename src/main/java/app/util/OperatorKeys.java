package app.util;

/**
 * Turns an operator or provider name into its key: lower case letters and digits only.
 */
public class OperatorKeys {

    public static String resolve(String name) {
        return name.toLowerCase().replaceAll("[^a-z0-9]", "");
    }
}
