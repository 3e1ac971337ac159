package helper;

/**
 * ESC/POS commands for the receipt printer, written before each line of text.
 */
public class PrinterCommands {

    // ESC a 1: centre the lines that follow
    public static final byte[] headerStyle = {0x1B, 0x61, 0x01};
    // ESC ! 0x38: bold, double height and double width
    public static final byte[] titleStyle = {0x1B, 0x21, 0x38};
    // ESC ! 0: the normal font
    public static final byte[] bodyStyle = {0x1B, 0x21, 0x00};
    // ESC a 0: align the lines that follow to the left
    public static final byte[] separatorStyle = {0x1B, 0x61, 0x00};
}
