/*
 * Runs NcPayment end to end against the local ApiServer and, in the tests that install it, the
 * PaidStore. Every SDK call answers through one callback that appends to results; next waits until
 * that list is non-empty and removes the oldest entry, so answers are consumed in arrival order.
 * setUp starts the game, points the SDK at the server, seeds the goods GEM and logs in as a guest.
 * tearDown uninstalls the store and fails the test if BillingStatus is still running, which
 * catches flows that never released it. A purchase passes through the SDK's NcActivity, which
 * starts the Play screen for a result; answerPlayScreen builds that activity and feeds it the
 * user's answer.
 */
package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;

import com.android.vending.billing.util.PaidStore;
import com.sybenex.android.mop.billing.BillingStatus;
import com.sybenex.android.mop.internal.CommonRefundAlertDialog;
import com.sybenex.android.mop.utils.ResourceUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import unityhost.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class NcPaymentTest {
    /**
     * Seeded in setUp with a payment_amount of 1990000, which getItems reports as display_price
     * 1.99, that is, 1990000 divided by one million.
     */
    private static final String GEM = "gem-100";

    private Activity game;
    private final List<NcResult> results = new ArrayList<>();
    /**
     * A method reference, so every answer, error or not, lands in results in the order it arrives.
     */
    private final NcCallback callback = results::add;

    @Before
    public void setUp() throws Exception {
        game = UnityCalls.startGame();
        NcMobileSdk.setAddress(Collections.singletonMap("api_url", ApiServer.start()));
        ApiServer.put("/mpay/v1.0/goods/" + GEM, "{\"goods_name\":\"Gem 100\",\"payment_amount\":1990000,\"currency_code\":\"USD\",\"limit\":5}");
        login();
    }

    @After
    public void tearDown() {
        PaidStore.uninstall();
        // Read before the reset so the flag is cleared even when the assertion fails, and the next
        // test does not start as busy.
        boolean running = BillingStatus.getInstance().isRunning();
        BillingStatus.getInstance().setRunning(false);
        assertFalse("a payment flow kept BillingStatus", running);
    }

    private void login() throws Exception {
        NcAuth.loginViaGuest(game, callback);
        // Takes the login answer off the list so a test's first next() sees its own call; nextData
        // also fails the test if the login failed.
        nextData();
    }

    private NcResult next() throws Exception {
        // remove(0) takes the oldest answer, so two calls made in a row are checked in the order
        // the SDK answered them.
        UnityCalls.waitFor(() -> !results.isEmpty());
        return results.remove(0);
    }

    private JSONObject nextData() throws Exception {
        NcResult result = next();
        // The error JSON is the assertion message, so a failure shows what the SDK answered.
        assertFalse(String.valueOf(result.getError()), result.hasError());
        return result.getData();
    }

    private int nextError() throws Exception {
        return next().getError().getInt("error");
    }

    private OrderDatum createOrder() throws Exception {
        NcPayment.createOrder(GEM, 1, callback);
        return OrderDatum.create(nextData().getJSONObject("order_datum"));
    }

    /** The user's answer on the Play store's purchase screen, which the purchase screen of the SDK started. */
    private void answerPlayScreen(int resultCode) throws Exception {
        // Robolectric only records started activities, so the test builds NcActivity from the
        // recorded intent and waits until that activity asks for a result.
        UnityCalls.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        NcActivity screen = Robolectric.buildActivity(NcActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        UnityCalls.waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        // Delivers resultCode with no data intent to the activity's result handling.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, resultCode, null);
    }

    private void tap(String id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The button id is found by resource name, and a click must dismiss the dialog, which the
        // next line checks.
        dialog.findViewById(ResourceUtils.getIdResId(game, id)).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void getItemsAnswersTheDetailsOfTheRegisteredGoods() throws Exception {
        // The unknown key is dropped, so one item answers for two keys asked.
        NcPayment.getItems(Arrays.asList("gem-unknown", GEM), callback);
        JSONArray items = nextData().getJSONArray("item_list");
        assertEquals(1, items.length());
        assertEquals(GEM, items.getJSONObject(0).getString("pg_goods_key"));
        JSONObject details = items.getJSONObject(0).getJSONObject("details");
        assertEquals(1.99, details.getDouble("display_price"), 1e-9);
        assertEquals("USD", details.getString("price_currency_code"));
    }

    @Test
    public void createOrderMakesAnOrderOfTheGoodsOnTheServer() throws Exception {
        OrderDatum order = createOrder();
        assertEquals(OrderDatum.Status.CREATED, order.getStatus());
        assertEquals("Gem 100", order.getGoodsName());
        // The order answered matches the payment record the server stored under its payment id.
        assertEquals(order.toJsonString(), OrderDatum.create(ApiServer.get("/mpay/v1.0/payment/" + order.getPaymentId())).toJsonString());

        NcPayment.createOrder("gem-none", 1, callback);
        assertEquals(404, nextError());
    }

    @Test
    public void finishOrderOnTheUnpaidStoreFindsNothingOwned() throws Exception {
        // No PaidStore is installed here, so finishing finds no purchase to consume and answers
        // IAB_CONSUMING_ITEM.
        NcPayment.finishOrder(createOrder().toJsonObject(), callback);
        NcResult result = next();
        assertEquals(NcError.Error.IAB_CONSUMING_ITEM.getErrorCode(), result.getError().getInt("error"));
        assertEquals("Purchase is null.", result.getError().getString("message"));
    }

    @Test
    public void getItemQuotasAnswersWhatIsLeftOfTheLimit() throws Exception {
        ApiServer.put("/mpay/v1.0/goods/gem-q", "{\"limit\":3}");
        ApiServer.put("/mpay/v1.0/payment/q-1", "{\"payment_id\":\"q-1\",\"goods_key\":\"gem-q\",\"status\":2}");
        NcPayment.getItemQuotas(Collections.singletonList("gem-q"), null, callback);
        // Limit 3 with one payment in status 2, the status a completed purchase gets, leaves 3 - 1
        // = 2.
        assertEquals(2, nextData().getJSONArray("quotas").getJSONObject(0).getInt("quota"));
    }

    @Test
    public void getMyWareHouseItemsAnswersAPageOfThePaidGoods() throws Exception {
        ApiServer.put("/mpay/v1.0/payment/w-1", "{\"payment_id\":\"w-1\",\"goods_key\":\"gem-w\",\"status\":2}");
        NcPayment.getMyWareHouseItems(null, 1, 1000, callback);
        JSONObject page = nextData();
        // A page size of 1000 exceeds every seeded count, so the one page holds all items and its
        // length equals total_count.
        assertEquals(page.getInt("total_count"), page.getJSONArray("items").length());
        assertTrue(page.getJSONArray("items").toString().contains("\"w-1\""));
    }

    @Test
    public void invalidGoodsTypeOrPageAnswersInvalidParameter() throws Exception {
        // Goods type 5 is refused here, and so is page 0 just below, while type 1 and page 1 are
        // accepted in other tests.
        NcPayment.createOrder(GEM, 5, callback);
        assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(), nextError());
        NcPayment.getMyWareHouseItems(null, 0, 10, callback);
        assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(), nextError());
    }

    @Test
    public void aStoreOtherThanGoogleIsNotSupported() throws Exception {
        NcPayment.setStore(NcPayment.Store.OneStore);
        try {
            NcPayment.getItems(Collections.singletonList(GEM), callback);
            assertEquals(NcError.Error.NOT_SUPPORTED_STORE.getErrorCode(), nextError());
        } finally {
            // The store choice outlasts the test, so it is set back even when the assertion fails.
            NcPayment.setStore(NcPayment.Store.Google);
        }
    }

    @Test
    public void aSecondMoneyFlowWhileOneRunsIsTooBusy() throws Exception {
        NcPayment.purchase(game, createOrder(), callback);
        // Waits until the purchase has started NcActivity so the flow is surely running when the
        // second order is tried.
        UnityCalls.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        NcPayment.createOrder(GEM, 1, callback);
        NcResult busy = next();
        assertEquals(NcError.Error.TOO_BUSY.getErrorCode(), busy.getError().getInt("error"));
        assertEquals("NcPayment_Purchase is too busy.", busy.getError().getString("message"));
        // RESULT_OK with no data and no PaidStore installed still ends as USER_CANCELED with the
        // order marked CANCELED.
        answerPlayScreen(Activity.RESULT_OK);
        NcResult result = next();
        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), result.getError().getInt("error"));
        assertEquals(OrderDatum.Status.CANCELED, result.getData().getJSONObject("order_datum").getInt("status"));
        // The payment callback slot is emptied once the flow has answered.
        assertNull(CallbackHelper.get().getCallback(CallbackHelper.CallbackId.Payment));
    }

    @Test
    public void refundDialogsAnswerTheUsersChoice() throws Exception {
        // Tapping "no" cancels the alert, while the restriction dialog's only button answers
        // success.
        NcPayment.showAbnormalRefundAlert(game, callback);
        tap("btn_refund_alert_no");
        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), nextError());
        NcPayment.showAbnormalRefundRestriction(game, callback);
        tap("btn_refund_restriction");
        nextData();
    }

    @Test
    public void aRefundedPurchaseIsPaidAgain() throws Exception {
        // A refunded payment in status 4 with is_refund true makes the policy count 1 and appears
        // in the refund list.
        ApiServer.put("/mpay/v1.0/payment/refund-1", "{\"payment_id\":\"refund-1\",\"goods_key\":\"" + GEM + "\",\"goods_type\":1,\"status\":4,\"is_refund\":true}");
        NcPayment.getAbnormalRefundPolicyInfo(callback);
        assertEquals(1, nextData().getInt("count"));
        NcPayment.getAbnormalRefunds(callback);
        assertEquals("refund-1", nextData().getJSONArray("payments").getJSONObject(0).getString("payment_id"));
        NcPayment.createAbnormalRefundOrder(GEM, 1, "refund-1", null, callback);
        // The repayment order keeps the refunded payment as its parent.
        assertEquals("refund-1", nextData().getJSONObject("order_datum").getString("parent_payment_id"));

        PaidStore.install();
        NcPayment.showAbnormalRefund(game, callback);
        // The alert appears only after an asynchronous step, so the test waits for that dialog
        // type before tapping.
        UnityCalls.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CommonRefundAlertDialog);
        tap("btn_refund_alert_yes");
        UnityCalls.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        // While the repayment purchase runs, an ordinary order is refused as TOO_BUSY.
        NcPayment.createOrder(GEM, 1, callback);
        assertEquals(NcError.Error.TOO_BUSY.getErrorCode(), nextError());
        answerPlayScreen(Activity.RESULT_OK);
        JSONObject repaid = nextData().getJSONObject("order_datum");
        assertEquals(OrderDatum.Status.PURCHASED, repaid.getInt("status"));
        assertEquals("refund-1", repaid.getString("parent_payment_id"));
        NcPayment.getAbnormalRefundPolicyInfo(callback);
        // Once the refunded goods are paid again, the policy count drops from 1 to 0.
        assertEquals(0, nextData().getInt("count"));
    }

    @Test
    public void aPaidPurchaseIsCompletedWithTheServerAndFinished() throws Exception {
        PaidStore store = PaidStore.install();
        OrderDatum order = createOrder();
        NcPayment.purchase(game, order, callback);
        answerPlayScreen(Activity.RESULT_OK);
        OrderDatum paid = OrderDatum.create(nextData().getJSONObject("order_datum"));
        assertEquals(OrderDatum.Status.PURCHASED, paid.getStatus());
        // The payment key is the order id the installed PaidStore gives the purchase.
        assertEquals("GPA.1", paid.getPaymentKey());
        // The server's record has moved to status 2, and the store still owns the goods until
        // finishOrder.
        assertEquals(2, new JSONObject(ApiServer.get("/mpay/v1.0/payment/" + order.getPaymentId())).getInt("status"));
        assertTrue(store.owns(GEM));

        NcPayment.finishOrder(paid, callback);
        assertEquals(OrderDatum.Status.FINISHED, nextData().getJSONObject("order_datum").getInt("status"));
        // Finishing consumes the purchase, so the store no longer owns the goods.
        assertFalse(store.owns(GEM));
    }

    @Test
    public void anUnfinishedOrderIsRecovered() throws Exception {
        PaidStore store = PaidStore.install();
        OrderDatum order = createOrder();
        // Owning the goods with the order's payload stands for a purchase that was paid but never
        // completed.
        store.own(GEM, order.getDeveloperPayload());
        NcPayment.getUnfinishedOrders(callback);
        JSONObject recovered = nextData().getJSONArray("order_data").getJSONObject(0);
        assertEquals(order.getPaymentId(), recovered.getString("payment_id"));
        assertEquals(OrderDatum.Status.PURCHASED, recovered.getInt("status"));
        // The order is recovered as an existing one, not new, and the store keeps owning it.
        assertFalse(recovered.getBoolean("is_new_order"));
        assertTrue(store.owns(GEM));

        // A purchase of other goods carrying the same payload matches no order, so it is left out
        // of the answer and later consumed, hence the wait.
        store.own("gem-other", order.getDeveloperPayload());
        NcPayment.getUnfinishedOrders(callback);
        assertEquals(1, nextData().getJSONArray("order_data").length());
        UnityCalls.waitFor(() -> !store.owns("gem-other"));
        assertTrue(store.owns(GEM));
    }

    @Test
    public void aRefusedSessionIsDroppedAndTheErrorAnswered() throws Exception {
        PaidStore.install();
        OrderDatum order = createOrder();
        // A session the server never issued makes the completion call fail with 401; the SDK
        // answers that error in the purchase domain and clears the stored session.
        NcPreference.setSession("session-the-server-never-issued");
        NcPayment.purchase(game, order, callback);
        answerPlayScreen(Activity.RESULT_OK);
        NcResult result = next();
        assertEquals(401, result.getError().getInt("error"));
        assertEquals(NcDomain.NcPayment_Purchase.getCode(), result.getError().getInt("domain"));
        assertNull(NcPreference.getSession());
    }

    @Test
    public void aPurchaseTheServerRefusesIsConsumed() throws Exception {
        PaidStore store = PaidStore.install();
        OrderDatum order = createOrder();
        // Rewriting the server record to other goods makes completion fail with 400, after which
        // the SDK consumes the purchase so it does not stay owned.
        ApiServer.put("/mpay/v1.0/payment/" + order.getPaymentId(), "{\"goods_key\":\"gem-other\"}");
        NcPayment.purchase(game, order, callback);
        answerPlayScreen(Activity.RESULT_OK);
        assertEquals(400, nextError());
        UnityCalls.waitFor(() -> !store.owns(GEM));
    }

    @Test
    public void aRefundOrderBeingCreatedHoldsOffAnotherPayment() throws Exception {
        // The refund order is still being created when createOrder runs, so TOO_BUSY arrives first
        // and the refund order's answer second.
        NcPayment.createAbnormalRefundOrder(GEM, 1, "refund-1", null, callback);
        NcPayment.createOrder(GEM, 1, callback);
        assertEquals(NcError.Error.TOO_BUSY.getErrorCode(), nextError());
        assertEquals("refund-1", nextData().getJSONObject("order_datum").getString("parent_payment_id"));
    }
}
