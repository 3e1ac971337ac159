package app.adapter;

import util.AmountItem;

/**
 * One recharge amount tile: an amount without description.
 */
public class RechargeItem extends AmountItem {

    public RechargeItem(String amount) {
        super(amount);
    }
}
