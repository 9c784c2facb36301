/*
 * Builds one vehicle row from a Contract. The inflated header shows maker and model together, plus
 * the plate. A details panel lists plate, VIN, colour, contract number, serial number, and
 * activation and expiration dates. Tapping the row shows or hides that panel.
 */
package com.tordefen.mobile.accountmodule;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;

/**
 * The row of one vehicle in the account's list: maker, model and plate; a tap shows or hides
 * the vehicle's details.
 */
public class CarListItem extends LinearLayout {

    public CarListItem(Context context, Contract contract) {
        super(context);
        init(contract);
    }

    private void init(Contract contract) {
        CobraAppLib appLib = CobraAppLib_.getInstance_(null);
        // Inflates the row layout into this LinearLayout itself, so the lookups below search this
        // view.
        inflate(getContext(), R.layout.car_list_item, this);

        TextView carIcon = (TextView) findViewById(R.id.car_icon);
        carIcon.setTypeface(appLib.getAppIconsFont());
        carIcon.setTextColor(appLib.getAppConfig().getPrimaryColor());
        ((TextView) findViewById(R.id.car_name)).setText(contract.asset.maker + " " + contract.asset.model);
        ((TextView) findViewById(R.id.car_plate)).setText(contract.asset.plateNumber);
        // The font is applied before the InfoItem rows are added, so those rows are not part of
        // this pass.
        appLib.applyAppFontToViewGroup(this);

        final LinearLayout details = (LinearLayout) findViewById(R.id.car_info_container);
        Context ctx = getContext();
        details.addView(new InfoItem(ctx, ctx.getString(R.string.account_label_plate), contract.asset.plateNumber));
        details.addView(new InfoItem(ctx, ctx.getString(R.string.account_label_vin), contract.asset.vin));
        details.addView(new InfoItem(ctx, ctx.getString(R.string.account_label_color), contract.asset.color));
        details.addView(new InfoItem(ctx, ctx.getString(R.string.account_label_contract), contract.contractNumber));
        details.addView(new InfoItem(ctx, ctx.getString(R.string.account_label_serial), contract.serialNumber));
        // Both dates go through Utils.formatDate with the not_set text as the fallback value.
        details.addView(new InfoItem(ctx, ctx.getString(R.string.account_label_activation),
                Utils.formatDate(contract.activationDate, ctx.getString(R.string.not_set))));
        details.addView(new InfoItem(ctx, ctx.getString(R.string.account_label_expiration),
                Utils.formatDate(contract.expirationDate, ctx.getString(R.string.not_set))));

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles between GONE and VISIBLE, so the first tap on a GONE panel makes it
                // VISIBLE; a panel in any other state, such as INVISIBLE, becomes GONE.
                details.setVisibility(details.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            }
        });
    }
}
