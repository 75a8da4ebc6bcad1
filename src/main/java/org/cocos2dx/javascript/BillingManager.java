/*
 * Runs Google Play in-app purchases from static state. onCreate stores the activity and connects a
 * BillingClient. queryProducts looks up one product id and launches the purchase flow for each
 * product returned. The purchases listener reports every outcome to the JavaScript side as a
 * payResult JSON message through AppHelper.sendMsgToJs. A query made while the client is not ready
 * is parked in mJson and replayed once setup finishes. onCreate must run before queryProducts or
 * pay, because both use the client and activity fields.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager {
    private static BillingClient billingClient;
    private static Activity mActivity;
    /**
     * Holds a query waiting for the connection; it is null when nothing is pending.
     */
    private static JSONObject mJson;

    /**
     * Each call builds a new client and replaces the field. The listener set here receives the
     * results of every launched purchase flow.
     */
    static void setupBillingClient() {

        billingClient = BillingClient.newBuilder(mActivity)
                .enablePendingPurchases()
                .setListener(purchasesUpdatedListener).build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    // Replays the query that queryProducts parked while the client was not
                    // connected. Setup results other than OK leave mJson set for the next attempt.
                    if (mJson != null) {
                        try {
                            queryProducts(mJson);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A dropped connection rebuilds the client and connects again, which replays any
                // parked query.
                setupBillingClient();
            }
        });
    }

    public static void onCreate(Activity activity) {
        mActivity = activity;
        setupBillingClient();
    }

    /**
     * Shared by every client that setupBillingClient builds, so results are reported the same way
     * after a reconnect.
     */
    private static final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

            Log.d("GameLog", "支付更新"+billingResult.toString());
            Log.d("GameLog", "支付更新，结果"+billingResult.getResponseCode());
            JSONObject resultJson;
            // Each purchase in a successful update gets its own message with token and orderId and
            // result "1".
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && purchases != null) {
                for (Purchase purchase : purchases) {
                    String token = purchase.getPurchaseToken();
                    String orderId = purchase.getOrderId();
                    resultJson = new JSONObject();
                    try {
                        resultJson.put("msgType", "payResult");
                        resultJson.put("token", token);
                        resultJson.put("orderId", orderId);
                        resultJson.put("result", "1");
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                    AppHelper.sendMsgToJs(resultJson.toString());

                }
            } else {
                resultJson = new JSONObject();
                try {
                    resultJson.put("msgType", "payResult");
                    resultJson.put("result", "0");
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                AppHelper.sendMsgToJs(resultJson.toString());
            }
        }
    };

    /**
     * Needs a connected client and the stored activity. The productDetails must come from
     * queryProductDetailsAsync, as queryProducts supplies it.
     */
    public static void pay(ProductDetails productDetails) {
        // Retrieve a value for "productDetails" by calling queryProductDetailsAsync().

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                    Collections.singletonList(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails).build()
                    );

            // Launch the billing flow
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();
            BillingResult billingResult = billingClient.launchBillingFlow(mActivity, billingFlowParams);

        // A failed launch is only logged. The JavaScript side gets no payResult unless the
        // purchases listener is later called.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.e("Billing", "Launch billing flow failed: " + billingResult.getDebugMessage());
        }
    }

    /**
     * Only productId is read from data. The product type is always "inapp".
     */
    static void queryProducts(JSONObject data) throws JSONException {
        // Parks the request and reconnects. onBillingSetupFinished calls this method again with
        // the same data once the client reports OK.
        if (!billingClient.isReady()) {
            //进行重试
            mJson = data;
            setupBillingClient();
            return;
        }
        // Clearing the parked request here stops a later setup callback from running the same
        // query twice.
        mJson = null;

        String productId;
        String productType = "inapp";
        try {
             productId = data.getString("productId");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product
                    .newBuilder()
                    .setProductId(productId)
                    .setProductType(productType)
                    .build();
            productList.add(product);

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();


    billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<ProductDetails> productDetailsList) {
                        // Process the result.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // A product id that matches nothing gives an empty list, so no
                            // purchase flow is started and nothing is reported.
                            for (ProductDetails productDetails : productDetailsList) {
                                pay(productDetails);
                            }
                        }
                    }
                }
        );




    }
}
