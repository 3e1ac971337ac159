package app.adapter;

import android.content.Context;

import java.util.ArrayList;

import util.AmountAdapter;

/**
 * Tiles of RechargeItem, shown like the other amount tiles.
 */
public class RechargeAdapter extends AmountAdapter {

    public RechargeAdapter(Context context, ArrayList items) {
        super(context, items);
    }
}
