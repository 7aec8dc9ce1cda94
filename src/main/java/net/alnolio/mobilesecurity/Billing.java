/*
 * Wraps a Play Billing client to track three yearly subscription packs and report which ones the
 * user owns. The constructor builds the client with this object as its purchase listener, and
 * startConnection must run before any query. Once setup succeeds, offer details are fetched
 * asynchronously into a map keyed by product id, and current purchases are queried synchronously.
 * Purchase lists from that query and from the update callback both rebuild three ownership flags,
 * which the public getters combine. A registered Listener is told after each details response and
 * each purchase update.
 */
package net.alnolio.mobilesecurity;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Billing implements PurchasesUpdatedListener, SkuDetailsResponseListener {

    /**
     * Product ids are sent in requestOffers, matched against purchases in handlePurchases, and
     * used as the keys of mSubs.
     */
    public static final String PACK_PREMIUM_ONE_YEAR = "premium_pack_one_year";
    public static final String PACK_ULTIMATE_ONE_YEAR = "ultimate_pack_one_year";
    public static final String PACK_CLOUD_ONE_YEAR = "cloud_pack_one_year";

    private Listener mListener = null;

    private BillingClient mBillingClient;
    private Context mContext;
    /**
     * Raw ownership flags that handlePurchases rewrites as a set; the getters add the rule that
     * the ultimate pack includes the other two.
     */
    private boolean mPackPremiumOneYearSubscribed = false;
    private boolean mPackUltimateOneYearSubscribed = false;
    private boolean mPackCloudOneYearSubscribed = false;

    /**
     * Cleared and refilled on every details response, so lookups return null before the first
     * response and for ids the store did not return.
     */
    private HashMap<String, SkuDetails> mSubs = new HashMap<>();

    public  Billing(Context context)
    {
        mContext = context;
        mBillingClient = BillingClient.newBuilder(mContext).setListener(this).build();
    }

    public interface Listener {
        void onPurchaseUpdated();
        void onSkuDetailsReceived();
    }

    /**
     * Holds one listener: a later call replaces the earlier one, and null stops all callbacks.
     */
    void setListener(Listener listener)
    {
        mListener = listener;
    }

    void startConnection()
    {
        // The readiness check keeps repeated calls from opening a second connection.
        if (!mBillingClient.isReady()) {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(int responseCode) {
                    // Offers and purchases are requested only after setup reports OK; on any other
                    // code nothing is queried.
                    if (responseCode == BillingClient.BillingResponse.OK) {
                        requestOffers();
                        requestPurchases();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }

    public boolean packPremiumOneYearPurchased()
    {
        // The ultimate pack counts as premium, so this is true if either flag is set.
        return mPackPremiumOneYearSubscribed || mPackUltimateOneYearSubscribed;
    }

    public boolean packUltimateOneYearPurchased()
    {
        return mPackUltimateOneYearSubscribed;
    }

    public boolean packCloudOneYearPurchased()
    {
        // The ultimate pack also grants cloud, so either flag makes this true.
        return mPackCloudOneYearSubscribed || mPackUltimateOneYearSubscribed;
    }

    /**
     * Request purchases and update subscription state
     */
    public void requestPurchases()
    {
        Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
        // A response code of 0 means OK; on any other code the flags keep their previous values.
        if (result.getResponseCode() == 0) {
            handlePurchases(result.getPurchasesList());
        }
    }


    /**
     * Request subscriptions offers and update ui
     */
    public void requestOffers()
    {
        List<String> skuList = new ArrayList<> ();
        skuList.add(PACK_PREMIUM_ONE_YEAR);
        skuList.add(PACK_ULTIMATE_ONE_YEAR);
        skuList.add(PACK_CLOUD_ONE_YEAR);
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.SUBS).build();
        // Results arrive later in onSkuDetailsResponse, which this class implements.
        mBillingClient.querySkuDetailsAsync(params, this);

    }


    /**
     * Launch subscription flow
     */
    public int subscribe(Activity activity, String id)
    {
        // The returned value is only the launch response code; the outcome of the purchase arrives
        // later through onPurchasesUpdated.
        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSku(id).setType(BillingClient.SkuType.SUBS).build();
        int response = mBillingClient.launchBillingFlow(activity, flowParams);
        return response;
    }


    public SkuDetails getSkuDetails(String name) {
        return mSubs.get(name);
    }

    @Override
    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
        // The map is emptied before it is filled, so ids missing from the new list do not linger;
        // a null list leaves the map empty, and the listener is still notified.
        mSubs.clear();
        if (skuDetailsList != null) {
            for (SkuDetails details : skuDetailsList) {
                mSubs.put(details.getSku(), details);
            }
        }
        if (mListener != null) {
            mListener.onSkuDetailsReceived();
        }
    }


    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // On a non-OK code or a null list the flags stay unchanged, but the listener is still
        // notified so the UI can refresh.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null)
        {
            handlePurchases(purchases);
        }
        if (mListener != null) {
            mListener.onPurchaseUpdated();
        }
    }

    private void handlePurchases(List<Purchase> purchases)
    {

        // All flags are reset first, so a subscription absent from the new list counts as not
        // owned. For example, a list holding only the ultimate id leaves premium false and
        // ultimate true, yet packPremiumOneYearPurchased returns true. Unknown ids are ignored.
        mPackPremiumOneYearSubscribed = false;
        mPackUltimateOneYearSubscribed = false;
        mPackCloudOneYearSubscribed = false;

        for (Purchase purchase: purchases) {
            if (purchase.getSku().equals(Billing.PACK_PREMIUM_ONE_YEAR)) {
                mPackPremiumOneYearSubscribed = true;
            } else if (purchase.getSku().equals(Billing.PACK_ULTIMATE_ONE_YEAR)) {
                mPackUltimateOneYearSubscribed = true;
            }
            else if (purchase.getSku().equals(Billing.PACK_CLOUD_ONE_YEAR)) {
                mPackCloudOneYearSubscribed = true;
            }
        }
    }


}
