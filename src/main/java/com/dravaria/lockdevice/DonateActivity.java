/*
 * Offers three donation tiers through in-app billing. onCreate builds an IabHelper and starts its
 * asynchronous setup; on success an inventory query sets one flag per tier from purchases whose
 * developer payload matches TRANS_PAYLOAD. A button launches the purchase flow with RC_REQUEST,
 * the result comes back through onActivityResult into handleActivityResult and then to
 * mPurchaseFinishedListener, which sets the flag for the bought tier. The three flags decide, via
 * updateUi and setWaitScreen, whether the free or donated panel shows and which buttons stay
 * enabled. onDestroy disposes the helper and sets it to null, and both listeners return early when
 * they find it null.
 */
package com.dravaria.lockdevice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.dravaria.lockdevice.util.IabHelper;
import com.dravaria.lockdevice.util.IabResult;
import com.dravaria.lockdevice.util.Inventory;
import com.dravaria.lockdevice.util.Purchase;

public class DonateActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "LD - DonateActivity";
	
	/**
	 * Passed to enableDebugLogging, so helper debug logging stays off.
	 */
	private static final boolean FLAG_DEBUG_MODE = false;
	
	// Payload to match once the payment is complete
	private static final String TRANS_PAYLOAD = "i_haz_d0nat3d";
	
	/**
	 * Each SKU maps to one button and one of the three flags below.
	 */
	private static final String SKU_DONATED_LOW = "sku_donated_low";
	private static final String SKU_DONATED_MED = "sku_donated_med";
	private static final String SKU_DONATED_HIGH = "sku_donated_high";
    
	/**
	 * Used only in the button labels, e.g. AMOUNT_HIGH gives "Donate 5$ CAD".
	 */
	private static final int AMOUNT_LOW = 1;
	private static final int AMOUNT_MED = 2;
	private static final int AMOUNT_HIGH = 5;

	private IabHelper mHelper;
	
	/**
	 * Written by the inventory and purchase listeners; read by hasDonated, updateUi and
	 * setWaitScreen.
	 */
	private volatile boolean mHasDonatedLow = false;
	private volatile boolean mHasDonatedMed = false;
	private volatile boolean mHasDonatedHigh = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lockdevice_donate_layout);
		
		Button btnDonateLow = (Button)findViewById(R.id.btnInAppDonateLow);
		btnDonateLow.setText("Donate " + AMOUNT_LOW + "$ CAD");
		btnDonateLow.setOnClickListener(this);
		Button btnDonateMed = (Button)findViewById(R.id.btnInAppDonateMed);
		btnDonateMed.setText("Donate " + AMOUNT_MED + "$ CAD");
		btnDonateMed.setOnClickListener(this);
		Button btnDonateHigh = (Button)findViewById(R.id.btnInAppDonateHigh);
		btnDonateHigh.setText("Donate " + AMOUNT_HIGH + "$ CAD");
		btnDonateHigh.setOnClickListener(this);
		
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		
		Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        
        // enable logging if debug mode
        mHelper.enableDebugLogging(FLAG_DEBUG_MODE);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
		// Setup is asynchronous; the inventory query only starts from inside this callback, once
		// setup has succeeded.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                // The answer arrives in mGotInventoryListener; until then all three flags are
                // false.
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
	}
	
	/**
	 * True if any one tier is owned.
	 */
	private boolean hasDonated() {
		return(mHasDonatedLow || mHasDonatedMed || mHasDonatedHigh);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnInAppDonateLow:
			onDonateButtonClicked(SKU_DONATED_LOW);
			break;
		case R.id.btnInAppDonateMed:
			onDonateButtonClicked(SKU_DONATED_MED);
			break;
		case R.id.btnInAppDonateHigh:
			onDonateButtonClicked(SKU_DONATED_HIGH);
			break;
		}
	}
	
	/**
	 * When any tier is already owned, a confirm dialog comes first; it cannot be cancelled by back
	 * or outside taps, so one button must be pressed, and No does nothing.
	 */
	private void onDonateButtonClicked(final String sku) {
        if(hasDonated()) {
        	// prompt for double sure
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle("WARNING!!").setMessage("Already donated! Are you sure you want to donate again?!")
        	.setCancelable(false)
            .setPositiveButton("Hell yeah!", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
					launchDonatePurchase(sku);
                }
            })
            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        	Dialog d = builder.create();
            d.show(); 	
        } else {
        	// do it don't ask
			launchDonatePurchase(sku);
        }  
    }
	
	private void launchDonatePurchase(String sku) {
        // Disables every button and shows the loading view; the purchase listener clears this on
        // each failure and after a counted donation.
        setWaitScreen(true);
        Log.d(TAG, "Launching purchase flow for: " + sku);
        mHelper.launchPurchaseFlow(this, sku, RC_REQUEST, 
        	mPurchaseFinishedListener, TRANS_PAYLOAD);
	}
    
    /**
     * Request code given to launchPurchaseFlow; handleActivityResult uses it to pick out the
     * purchase result.
     */
    private static final int RC_REQUEST = 17017;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (mHelper != null && !mHelper.handleActivityResult(requestCode, resultCode, data)) {
        	Log.w(TAG, "onActivityResult not handled, manual handle :/");
            super.onActivityResult(requestCode, resultCode, data);
        }
	}

	// Listener that's called when we finish querying the items and
    // subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");
			
			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) return;
			
			// Is it a failure?
			if (result.isFailure()) {
			            complain("Failed to query inventory: " + result);
			            return;
			}
			
			Log.d(TAG, "Query inventory was successful.");

			// Each flag needs both a purchase and a matching payload, e.g. a med purchase with
			// another payload leaves mHasDonatedMed false.
			Purchase purchase = inventory.getPurchase(SKU_DONATED_LOW);
			mHasDonatedLow = (purchase != null && verifyDeveloperPayload(purchase));
			purchase = inventory.getPurchase(SKU_DONATED_MED);
			mHasDonatedMed = (purchase != null && verifyDeveloperPayload(purchase));
			purchase = inventory.getPurchase(SKU_DONATED_HIGH);
			mHasDonatedHigh = (purchase != null && verifyDeveloperPayload(purchase));
			Log.d(TAG, "User " + (hasDonated() ? "HAS" : "has NOT") + " donated");

			updateUi();
			// Hides the loading view; the panels and buttons it sets match what updateUi just set.
			setWaitScreen(false);
			Log.d(TAG, "Initial inventory query finished; enabling main UI.");
		}
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			
			if (mHelper == null) return;

			// Every failure branch clears the wait screen and returns; a cancellation, recognised
			// by its message text, shows no alert.
			if (result.isFailure()) {
				// The user already made this donation
			    if(result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
			    	Log.e(TAG, "Already owned, should not happen since we're suppose to disable button..");
			    	complain("Sorry, you already have done this donation. " +
			    		"Choose another amount or go get a beer instead!");
			    	setWaitScreen(false);
			    } else if(result.getMessage().contains("User canceled") ||
			    	result.getMessage().contains("User cancelled") ||
			    	result.getMessage().contains("-1005")) {
				    	// user canceled, nothing to report
			    	setWaitScreen(false);
			    } else {
			        complain("Error purchasing: " + result.getMessage());
			        setWaitScreen(false);
			    }
			    return;
			} else if (!verifyDeveloperPayload(purchase)) {
			    complain("Error purchasing. Authenticity verification failed.");
			    setWaitScreen(false);
			    return;
			}

			Log.d(TAG, "Purchase successful!");

			// Only the flag of the bought SKU is set; a SKU matching none of the three sets
			// nothing.
			if(purchase.getSku().equals(SKU_DONATED_LOW)) {
				mHasDonatedLow = true;
			} else if(purchase.getSku().equals(SKU_DONATED_MED)) {
				mHasDonatedMed = true;
			} else if(purchase.getSku().equals(SKU_DONATED_HIGH)) {
				mHasDonatedHigh = true;
			}
			
			// if we donated at all, then set to true!
			if(hasDonated()) {
				Log.d(TAG, "User donated, thank you!!");
				alert("Thanks a lot for donating! I sincerely appreciate it :)");
				updateUi();
				setWaitScreen(false);
			}
		}
    };
    
    /**
	 * Verifies the developer payload of a purchase.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();
		
		// the payload must match the one sent when initiating the purchase
		return (payload != null) ? payload.equals(TRANS_PAYLOAD) : false;
    }
    
	@Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Destroying helper.");
        if (mHelper != null) {
			// Setting the field to null after dispose is the signal the listeners check.
			mHelper.dispose();
			mHelper = null;
        }
    }
    
    /**
     * The free and donated panels are always opposite, and each button is disabled once its tier
     * is owned, e.g. only low owned leaves med and high enabled.
     */
    public void updateUi() {
    	findViewById(R.id.free).setVisibility(hasDonated() ? View.GONE : View.VISIBLE);
        findViewById(R.id.donated).setVisibility(hasDonated() ? View.VISIBLE : View.GONE);
        Button btnDonateLow = (Button)findViewById(R.id.btnInAppDonateLow);
        btnDonateLow.setEnabled(!mHasDonatedLow);
        Button btnDonateMed = (Button)findViewById(R.id.btnInAppDonateMed);
        btnDonateMed.setEnabled(!mHasDonatedMed);
        Button btnDonateHigh = (Button)findViewById(R.id.btnInAppDonateHigh);
        btnDonateHigh.setEnabled(!mHasDonatedHigh);
	}
	
	/**
	 * With set true both panels hide, loading shows and all buttons are disabled; with set false
	 * the panels and buttons match updateUi and loading hides.
	 */
	void setWaitScreen(boolean set) {
        findViewById(R.id.free).setVisibility(set ? View.GONE : (hasDonated() ? View.GONE : View.VISIBLE));
        findViewById(R.id.donated).setVisibility(set ? View.GONE : (hasDonated() ? View.VISIBLE : View.GONE));
        findViewById(R.id.loading).setVisibility(set ? View.VISIBLE : View.GONE);
        Button btnDonateLow = (Button)findViewById(R.id.btnInAppDonateLow);
        btnDonateLow.setEnabled(set ? false : !mHasDonatedLow);
        Button btnDonateMed = (Button)findViewById(R.id.btnInAppDonateMed);
        btnDonateMed.setEnabled(set ? false : !mHasDonatedMed);
        Button btnDonateHigh = (Button)findViewById(R.id.btnInAppDonateHigh);
        btnDonateHigh.setEnabled(set ? false : !mHasDonatedHigh);
	}
	
	/**
	 * Logs the message as an error, then shows the same text in a dialog.
	 */
	void complain(String message) {
        Log.e(TAG, "*ERROR* " + message);
        alert(message);
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        // The null listener means OK just closes the dialog.
        bld.setNeutralButton("OK", null);
        bld.create().show();
    }  
}
