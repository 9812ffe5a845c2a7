/*
 * Shows one Buy button for each of the four products and keeps the purchase flags in PremiumPrefs
 * in step with the store. On creation it copies every product the store reports as owned into
 * PremiumPrefs. Each button then starts a store purchase for its product, and the listener records
 * the product only when the store answers that it was bought, showing a toast either way. Nothing
 * here ever clears a flag.
 */
package com.lorvirio.asm.inappbilling;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.lorvirio.asm.R;
import com.lorvirio.asm.volume.ThemeUtils;

import billing.StoreBilling;

/**
 * Lists the products with a Buy button each and records what the store reports as bought.
 */
public class PremiumActivity extends Activity {

    private StoreBilling billing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before the layout is inflated, so the views pick up its colours.
        setTheme(ThemeUtils.getThemeStyle(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);

        billing = new StoreBilling();

        // Products the store already lists as owned (e.g. bought before a reinstall) are
        // recorded again.
        for (String productId : billing.queryPurchases()) {
            PremiumPrefs.addPurchase(this, productId);
        }

        setBuyAction(R.id.pa_buy_premium, PremiumPrefs.PREMIUM);
        setBuyAction(R.id.pa_buy_premium_plus, PremiumPrefs.PREMIUM_PLUS);
        setBuyAction(R.id.pa_buy_widget, PremiumPrefs.WIDGET);
        setBuyAction(R.id.pa_buy_calendar, PremiumPrefs.CALENDAR);
    }

    private void setBuyAction(int buttonId, final String productId) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                billing.purchase(productId, new StoreBilling.PurchaseListener() {
                    @Override
                    public void onPurchaseFinished(String productId, boolean purchased) {
                        if (purchased) {
                            // Records the product id the store passes back to the listener.
                            PremiumPrefs.addPurchase(PremiumActivity.this, productId);
                        }
                        Toast.makeText(PremiumActivity.this,
                                purchased ? R.string.PA_PURCHASED : R.string.PA_NOT_PURCHASED,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

}
