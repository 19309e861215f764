/*
 * Each test calls store bridges through the Bridge interface, so a method reference to any static
 * bridge call can use the shared reply, data and error helpers. These helpers wrap parameters in
 * Params, use callback id 7 and check that it comes back. setUp points the SDK at the local
 * ApiServer, seeds one good, a trade policy and three trades, and logs in as a guest. Without an
 * installed PaidAppStore the stores cancel every purchase; the paying tests install one and check
 * both order status and what the store still holds. tearDown removes installed stores and fails
 * any test that left BillingStatus running.
 */
package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.appstore.iap.PaidAppStore;
import com.appstore.iap.StoreBilling;
import com.sybenex.android.mop.billing.BillingStatus;
import com.sybenex.android.mop.unity.NcAuthUnity;
import com.sybenex.android.mop.unity.NcMobileStockUnity;
import com.sybenex.android.mop.unity.NcOneStorePaymentUnity;
import com.sybenex.android.mop.unity.NcOneStorePaymentV2Unity;
import com.sybenex.android.mop.unity.NcSamsungPaymentUnity;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unityhost.ApiServer;

// ONE store, Samsung and mobile-stock jobs through their Unity bridges, after a guest login, each answer as Unity receives it.
@RunWith(RobolectricTestRunner.class)
public class StoresUnityTest {
    /**
     * Only RUBY is seeded on the server, so KEYS asks for one known good and one unknown good.
     */
    private static final String RUBY = "ruby-30";
    private static final String KEYS = "{\"goodsKeys\":[\"" + RUBY + "\",\"ruby-none\"]}";
    private static final String GOODS = "{\"goodsKey\":\"" + RUBY + "\"}";
    private static final String PAGE = "{\"parameters\":{\"pk\":\"101\"},\"pageIndex\":1,\"pageSize\":10}";
    private static final int CANCELED = NcError.Error.USER_CANCELED.getErrorCode();

    /**
     * Matches the signature of the static Unity bridge methods, so method references to them can
     * be passed to the helpers and looped over.
     */
    private interface Bridge {
        void call(String object, String method, String callbackId, String json);
    }

    @Before
    public void setUp() throws Exception {
        UnityCalls.startGame();
        NcMobileSdk.setAddress(Collections.singletonMap("api_url", ApiServer.start()));
        // The listing test expects display_price 3300 from this payment_amount of 3300000000.
        ApiServer.put("/mpay/v1.0/goods/" + RUBY, "{\"goods_name\":\"Ruby 30\",\"payment_amount\":3300000000,\"currency_code\":\"KRW\"}");
        ApiServer.put("/mobile_trade/v2.0/policies/1", "{\"sale_limit\":1}");
        // Three trades involve pk 101, the pk that PAGE asks for: t-1 is sold by 101, t-2 is
        // bought by 101 and undelivered, and t-3 is bought by 101 and delivered.
        ApiServer.put("/mobile_trade/v2.0/trades/t-1", "{\"seller_pk\":\"101\",\"server_grp_id\":1,\"item_id\":\"axe\",\"price\":900}");
        ApiServer.put("/mobile_trade/v2.0/trades/t-2", "{\"seller_pk\":\"102\",\"buyer_pk\":\"101\",\"item_id\":\"axe\",\"price\":1200,\"delivered\":false}");
        ApiServer.put("/mobile_trade/v2.0/trades/t-3", "{\"seller_pk\":\"103\",\"buyer_pk\":\"101\",\"item_id\":\"axe\",\"price\":800,\"delivered\":true}");
        // The guest login's answer is consumed through data, which also fails setUp if the login
        // answered an error.
        data(NcAuthUnity::loginViaGuest, "{}");
    }

    @After
    public void tearDown() {
        PaidAppStore.uninstall(StoreBilling.ONE_STORE);
        PaidAppStore.uninstall(StoreBilling.SAMSUNG);
        // The flag is read and reset before asserting, so a failing test still leaves
        // BillingStatus clear for the next one.
        boolean running = BillingStatus.getInstance().isRunning();
        BillingStatus.getInstance().setRunning(false);
        assertFalse("a payment flow kept BillingStatus", running);
    }

    private JSONObject reply(Bridge bridge, String params) throws Exception {
        // Every call uses callback id 7; the check below proves the answer read belongs to this
        // call.
        bridge.call("Obj", "OnResult", "7", "{\"Params\":" + params + "}");
        JSONObject reply = UnityCalls.nextResult();
        assertEquals("7", reply.getString("_callbackId"));
        return reply;
    }

    private JSONObject data(Bridge bridge, String params) throws Exception {
        JSONObject reply = reply(bridge, params);
        // The whole reply is the failure message, so an unexpected error is shown in full.
        assertTrue(reply.toString(), reply.isNull("error"));
        return reply.getJSONObject("data");
    }

    private int error(Bridge bridge, String params) throws Exception {
        return reply(bridge, params).getJSONObject("error").getInt("error");
    }

    /** The order a bridge's createOrder made, as order datum JSON. */
    private JSONObject order(Bridge createOrder) throws Exception {
        // Orders RUBY with no recipient and insists it comes back CREATED, the starting point for
        // the purchase and finish tests.
        JSONObject order = data(createOrder, GOODS).getJSONObject("order_datum");
        assertEquals(OrderDatum.Status.CREATED, order.getInt("status"));
        return order;
    }

    /**
     * Reads the payment's status as the server holds it, which the tests compare with the status
     * the bridge answered.
     */
    private static int serverStatus(JSONObject order) throws Exception {
        return new JSONObject(ApiServer.get("/mpay/v1.0/payment/" + order.getString("payment_id"))).getInt("status");
    }

    @Test
    public void everyStoreListsTheConsoleGoods() throws Exception {
        for (Bridge getItems : new Bridge[] {NcOneStorePaymentUnity::getItems, NcOneStorePaymentV2Unity::getItems, NcSamsungPaymentUnity::getItems}) {
            JSONObject items = data(getItems, KEYS);
            // ruby-none has no server document, so only one item is listed.
            assertEquals(1, items.getJSONArray("item_list").length());
            JSONObject item = items.getJSONArray("item_list").getJSONObject(0);
            assertEquals(RUBY, item.getString("pg_goods_key"));
            assertEquals(3300, item.getJSONObject("details").getDouble("display_price"), 1e-9);
        }
    }

    @Test
    public void aGameServerIdThatIsNoIntegerAnswersEachRecipientCallsDomain() throws Exception {
        // A game_server_id of 1.5 is a number in a string but not an integer; each call that takes
        // recipientInfo refuses it under its own domain.
        String recipient = ",\"recipientInfo\":{\"game_server_id\":\"1.5\"}}";
        JSONObject order = reply(NcOneStorePaymentUnity::createOrder, "{\"goodsKey\":\"" + RUBY + "\"" + recipient).getJSONObject("error");
        JSONObject quotas = reply(NcOneStorePaymentUnity::getItemQuotas, "{\"goodsKeys\":[\"" + RUBY + "\"]" + recipient).getJSONObject("error");
        JSONObject purchase = reply(NcSamsungPaymentUnity::purchase, "{\"goodsKey\":\"" + RUBY + "\"" + recipient).getJSONObject("error");
        assertEquals(NcDomain.NcOneStorePayment_CreateOrder.getCode(), order.getInt("domain"));
        assertEquals(NcDomain.NcOneStorePayment_GetItemQuotas.getCode(), quotas.getInt("domain"));
        assertEquals(NcDomain.NcSamsungPayment_Purchase.getCode(), purchase.getInt("domain"));
    }

    @Test
    public void everyCreateOrderMakesAnOrderOnTheServerWithItsRecipient() throws Exception {
        // The string game_server_id 101 is accepted as the integer 101, both in the answer and in
        // the payment the server recorded; with no recipientInfo, recipient_info is null.
        JSONObject data = data(NcOneStorePaymentUnity::createOrder, "{\"goodsKey\":\"" + RUBY + "\",\"recipientInfo\":{\"game_server_id\":\"101\",\"char_key\":\"c-7\"}}");
        assertEquals(101, data.getJSONObject("recipient_info").getInt("game_server_id"));
        assertEquals(101, new JSONObject(ApiServer.get("/mpay/v1.0/payment/" + data.getJSONObject("order_datum").getString("payment_id"))).getInt("game_server_id"));
        assertTrue(data(NcOneStorePaymentV2Unity::createOrder, GOODS).isNull("recipient_info"));
        assertEquals("Ruby 30", order(NcSamsungPaymentUnity::createOrder).getString("goods_name"));
    }

    @Test
    public void theUnpaidStoresCancelEveryPurchase() throws Exception {
        // No paying store is installed, so each purchase answers USER_CANCELED; the first one also
        // answers its order datum as CANCELED alongside the error.
        String oneStoreOrder = "{\"oneStoreOrderDatum\":" + order(NcOneStorePaymentUnity::createOrder);
        JSONObject reply = reply(NcOneStorePaymentUnity::purchase, oneStoreOrder + "}");
        assertEquals(CANCELED, reply.getJSONObject("error").getInt("error"));
        assertEquals(OrderDatum.Status.CANCELED, reply.getJSONObject("data").getJSONObject("order_datum").getInt("status"));
        assertEquals(CANCELED, error(NcOneStorePaymentUnity::purchaseForV4, oneStoreOrder + ",\"promotionApplicable\":true}"));
        assertEquals(CANCELED, error(NcOneStorePaymentV2Unity::purchaseManual, oneStoreOrder + "}"));
        assertEquals(CANCELED, error(NcSamsungPaymentUnity::purchaseManual, "{\"samsungOrderDatum\":" + order(NcSamsungPaymentUnity::createOrder) + "}"));

        // Purchasing in one call creates the order and then cancels it, leaving the server payment
        // CREATED; the Samsung call echoes the numeric recipient.
        reply = reply(NcOneStorePaymentV2Unity::purchase, GOODS);
        assertEquals(CANCELED, reply.getJSONObject("error").getInt("error"));
        assertEquals(OrderDatum.Status.CREATED, serverStatus(reply.getJSONObject("data").getJSONObject("order_datum")));
        reply = reply(NcSamsungPaymentUnity::purchase, "{\"goodsKey\":\"" + RUBY + "\",\"recipientInfo\":{\"game_server_id\":7}}");
        assertEquals(CANCELED, reply.getJSONObject("error").getInt("error"));
        assertEquals(7, reply.getJSONObject("data").getJSONObject("recipient_info").getInt("game_server_id"));
    }

    @Test
    public void theUnpaidStoresHoldNothingToRestoreOrFinish() throws Exception {
        // Without a paying store there is nothing unfinished or restorable, and finishing an order
        // that was never paid answers an error in each finish call's domain.
        for (Bridge recover : new Bridge[] {NcOneStorePaymentUnity::getUnfinishedOrders, NcSamsungPaymentUnity::getUnfinishedOrders,
                NcSamsungPaymentUnity::restore}) {
            assertEquals(0, data(recover, "{}").getJSONArray("order_data").length());
        }
        JSONObject error = reply(NcOneStorePaymentV2Unity::finishOrder, "{\"oneStoreOrderDatum\":" + order(NcOneStorePaymentV2Unity::createOrder) + "}")
                .getJSONObject("error");
        assertEquals(NcError.Error.IAB_CONSUMING_ITEM.getErrorCode(), error.getInt("error"));
        assertEquals(NcDomain.NcOneStorePaymentV2_FinishOrder.getCode(), error.getInt("domain"));
        error = reply(NcSamsungPaymentUnity::finishOrder, "{\"samsungOrderDatum\":" + order(NcSamsungPaymentUnity::createOrder) + "}").getJSONObject("error");
        assertEquals(NcDomain.NcSamsungPayment_FinishOrder.getCode(), error.getInt("domain"));
    }

    @Test
    public void getItemQuotasAnswersTheServersQuotasWithTheRecipient() throws Exception {
        JSONObject data = data(NcOneStorePaymentUnity::getItemQuotas, "{\"goodsKeys\":[\"" + RUBY + "\"]}");
        assertEquals(RUBY, data.getJSONArray("quotas").getJSONObject(0).getString("pg_goods_key"));
        assertTrue(data.isNull("recipient_info"));
        data = data(NcOneStorePaymentV2Unity::getItemQuotas, "{\"goodsKeys\":[\"" + RUBY + "\"],\"recipientInfo\":{\"char_name\":\"Aria\"}}");
        assertEquals("Aria", data.getJSONObject("recipient_info").getString("char_name"));
    }

    @Test
    public void oneStoreV2GetMyWarehouseItemsAnswersAPage() throws Exception {
        // With a page size of 1000, the test expects the page to hold every item, so the item
        // count must equal total_count.
        JSONObject page = data(NcOneStorePaymentV2Unity::getMyWarehouseItems, "{\"pageIndex\":1,\"pageSize\":1000,\"parameters\":{}}");
        assertEquals(page.getInt("total_count"), page.getJSONArray("items").length());
    }

    @Test
    public void aGameServerIdThatIsNoNumberOrMalformedJsonAnswersInvalidJsonData() throws Exception {
        // A game_server_id that is not numeric at all is INVALID_JSON_DATA, and so is a Params
        // object cut short, each under its call's domain.
        JSONObject error = reply(NcSamsungPaymentUnity::createOrder, "{\"goodsKey\":\"" + RUBY + "\",\"recipientInfo\":{\"game_server_id\":\"north-1\"}}")
                .getJSONObject("error");
        assertEquals(NcError.Error.INVALID_JSON_DATA.getErrorCode(), error.getInt("error"));
        assertEquals(NcDomain.NcSamsungPayment_CreateOrder.getCode(), error.getInt("domain"));
        error = reply(NcOneStorePaymentV2Unity::purchase, "{\"goodsKey\":").getJSONObject("error");
        assertEquals(NcError.Error.INVALID_JSON_DATA.getErrorCode(), error.getInt("error"));
        assertEquals(NcDomain.NcOneStorePaymentV2_Purchase.getCode(), error.getInt("domain"));
    }

    // A paying store

    @Test
    public void aPaidPurchaseIsCompletedWithTheServerAndFinished() throws Exception {
        // Installing the paying ONE store makes purchases succeed, and store.held shows the
        // purchases the store still holds.
        PaidAppStore store = PaidAppStore.install(StoreBilling.ONE_STORE);
        JSONObject order = order(NcOneStorePaymentV2Unity::createOrder);
        // A paid purchase is PURCHASED both in the answer and on the server, and the store holds
        // it until finishOrder.
        JSONObject paid = data(NcOneStorePaymentV2Unity::purchaseManual, "{\"oneStoreOrderDatum\":" + order + "}").getJSONObject("order_datum");
        assertEquals(OrderDatum.Status.PURCHASED, paid.getInt("status"));
        assertEquals(OrderDatum.Status.PURCHASED, serverStatus(order));
        assertEquals(1, store.held.size());

        // Before finishing, the paid order appears among the unfinished orders, marked as not new.
        JSONObject unfinished = data(NcOneStorePaymentV2Unity::getUnfinishedOrders, "{}").getJSONArray("order_data").getJSONObject(0);
        assertEquals(order.getString("payment_id"), unfinished.getString("payment_id"));
        assertFalse(unfinished.getBoolean("is_new_order"));

        JSONObject finished = data(NcOneStorePaymentV2Unity::finishOrder, "{\"oneStoreOrderDatum\":" + paid + "}").getJSONObject("order_datum");
        assertEquals(OrderDatum.Status.FINISHED, finished.getInt("status"));
        assertTrue(store.held.isEmpty());
    }

    @Test
    public void aPaidPurchaseInOneCallIsOrderedCompletedAndConsumed() throws Exception {
        PaidAppStore store = PaidAppStore.install(StoreBilling.SAMSUNG);
        // purchase orders, pays and finishes in one call: the answer is FINISHED while the server
        // records PURCHASED, and the store holds nothing.
        JSONObject order = data(NcSamsungPaymentUnity::purchase, GOODS).getJSONObject("order_datum");
        assertEquals(OrderDatum.Status.FINISHED, order.getInt("status"));
        assertEquals(OrderDatum.Status.PURCHASED, serverStatus(order));
        assertTrue(store.held.isEmpty());
    }

    @Test
    public void aPurchaseTheServerDidNotCompleteIsRestored() throws Exception {
        PaidAppStore store = PaidAppStore.install(StoreBilling.ONE_STORE);
        JSONObject order = order(NcOneStorePaymentUnity::createOrder);
        // With a session the server never issued, completing the payment fails with 401 after the
        // store has taken it, so the store keeps the purchase held.
        NcPreference.setSession("session-the-server-never-issued");
        assertEquals(401, error(NcOneStorePaymentUnity::purchase, "{\"oneStoreOrderDatum\":" + order + "}"));
        assertEquals(1, store.held.size());

        // After a fresh login, restore through the V2 bridge finds the order created through the
        // first ONE store bridge, finishes it, and the store no longer holds it.
        data(NcAuthUnity::loginViaGuest, "{}");
        JSONObject restored = data(NcOneStorePaymentV2Unity::restore, "{}").getJSONArray("order_data").getJSONObject(0);
        assertEquals(order.getString("payment_id"), restored.getString("payment_id"));
        assertEquals(OrderDatum.Status.FINISHED, restored.getInt("status"));
        assertTrue(store.held.isEmpty());
    }

    @Test
    public void aSecondMoneyFlowWhileOneRunsIsTooBusy() throws Exception {
        // The first purchase is started with callback 1 and not awaited. While it runs, a second
        // money call is refused as TOO_BUSY, naming the running call; the busy answer is read
        // first, then the first purchase's own cancel answer.
        NcOneStorePaymentV2Unity.purchase("Obj", "OnResult", "1", "{\"Params\":" + GOODS + "}");
        JSONObject busy = reply(NcSamsungPaymentUnity::createOrder, GOODS).getJSONObject("error");
        assertEquals(NcError.Error.TOO_BUSY.getErrorCode(), busy.getInt("error"));
        assertEquals("NcOneStorePaymentV2.purchase is too busy.", busy.getString("message"));
        assertEquals(CANCELED, UnityCalls.nextResult().getJSONObject("error").getInt("error"));
    }

    // Mobile stock

    @Test
    public void everyMobileStockCallAnswersTheServersDocument() throws Exception {
        // Each call answers what the server sends: the policy for group 1, the sale-limit check,
        // sales data for axe, and a page of items for each of the three listing calls given PAGE.
        assertEquals(1, data(NcMobileStockUnity::getPolicyInfo, "{\"parameters\":{\"server_grp_id\":1}}").getInt("sale_limit"));
        assertTrue(data(NcMobileStockUnity::checkSaleLimit, "{\"parameters\":{\"seller_pk\":\"101\",\"seller_server_grp\":1}}").has("available"));
        assertTrue(data(NcMobileStockUnity::getSalesData, "{\"parameters\":{\"item_id\":\"axe\"}}").has("average_price"));
        for (Bridge page : new Bridge[] {NcMobileStockUnity::getMySellingItems, NcMobileStockUnity::getMyPurchasedItems, NcMobileStockUnity::getMyUndeliveredItems}) {
            assertTrue(data(page, PAGE).has("items"));
        }
    }

    @Test
    public void mobileStockPageBelowOneIsAnInvalidParameter() throws Exception {
        // Page indexes start at 1, so pageIndex 0 is refused as INVALID_PARAMETER.
        assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(),
                error(NcMobileStockUnity::getMyPurchasedItems, "{\"parameters\":{},\"pageIndex\":0,\"pageSize\":10}"));
    }
}
