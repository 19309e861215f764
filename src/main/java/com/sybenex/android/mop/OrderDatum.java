/*
 * Holds one payment order's data and moves it between three forms: a JSON object read by create
 * and written by toJsonObject, an Android Parcel written by writeToParcel and read back by the
 * Parcel constructor, and a small developer payload string carrying only the payment and parent
 * payment ids. Setters are plain assignments except setPaymentAmount, which also recomputes
 * displayPrice. create never reads display_price, so after a JSON round trip the price is rebuilt
 * from the amount. Fields start from the DEFAULT_ constants, and create falls back to the same
 * constants when a JSON key is missing or unusable.
 */
package com.sybenex.android.mop;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.sybenex.android.mop.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDatum implements Parcelable {

    private static final String TAG = OrderDatum.class.getSimpleName();

    /**
     * JSON key names shared by create and toJsonObject; renaming one changes both the format read
     * and the format written, and display_price is only ever written, never read.
     */
    private static final String KEY_PAYMENT_ID = "payment_id";
    private static final String KEY_PAYMENT_KEY = "payment_key";
    private static final String KEY_GOODS_KEY = "goods_key";
    private static final String KEY_GOODS_TYPE = "goods_type";
    private static final String KEY_GOODS_NAME = "goods_name";
    private static final String KEY_PAYMENT_AMOUNT = "payment_amount";
    private static final String KEY_DISPLAY_PRICE = "display_price";
    private static final String KEY_CURRENCY_CODE = "currency_code";
    private static final String KEY_IS_PROMO = "is_promo";
    private static final String KEY_IS_NEW_ORDER = "is_new_order";
    private static final String KEY_STATUS = "status";
    private static final String KEY_PARENT_PAYMENT_ID = "parent_payment_id";
    private static final String KEY_IS_REFUND = "is_refund";
    /**
     * Keys of the compact payload built by getDeveloperPayload; PaymentUtils.checkRefund and
     * getPaymentIdByDeveloperPayload read the same literal names "pid" and "ppid", so both places
     * must change together.
     */
    private static final String KEY_DEVELOPER_PAYLOAD_PID = "pid";
    private static final String KEY_DEVELOPER_PAYLOAD_PPID = "ppid";

    /**
     * Status codes kept in the int status field; setStatus, create and the Parcel constructor
     * accept any int without checking it against these values.
     */
    public class Status {
        public static final int CANCELED = -1;
        public static final int CREATED = 1;
        public static final int PURCHASED = 2;
        public static final int DELIVERED = 3;
        public static final int FINISHED = 4;
    }

    private static final double DEFAULT_DISPLAY_PRICE = 0D;

    private static final int DEFAULT_GOODS_TYPE = 0;
    private static final long DEFAULT_PAYMENT_AMOUNT = 0L;
    private static final boolean DEFAULT_IS_PROMO = false;
    /**
     * Because this default is true, unlike the other boolean defaults, new instances and JSON
     * without is_new_order count as new orders.
     */
    private static final boolean DEFAULT_IS_NEW_ORDER = true;
    private static final int DEFAULT_STATUS = Status.CREATED;
    private static final boolean DEFAULT_IS_REFUND = false;

    private String paymentId;
    private String paymentKey;
    private String parentPaymentId;
    private String goodsKey;
    private int goodsType = DEFAULT_GOODS_TYPE;
    private String goodsName;
    private long paymentAmount = DEFAULT_PAYMENT_AMOUNT;
    private double displayPrice = DEFAULT_DISPLAY_PRICE;
    private String currencyCode;
    private boolean isPromo = DEFAULT_IS_PROMO;
    private boolean isNewOrder = DEFAULT_IS_NEW_ORDER;
    private int status = DEFAULT_STATUS;
    private boolean isRefund = DEFAULT_IS_REFUND;


    public OrderDatum() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: string ids first, then goods
     * type, amount, price, currency, the three flags as bytes with status between the second and
     * third; a change on one side must be mirrored or every later field is misread. displayPrice
     * is read directly, not recomputed, and any non-zero flag byte reads as true.
     */
    protected OrderDatum(Parcel in) {
        paymentId = in.readString();
        parentPaymentId = in.readString();
        paymentKey = in.readString();
        goodsKey = in.readString();
        goodsName = in.readString();
        goodsType = in.readInt();
        paymentAmount = in.readLong();
        displayPrice = in.readDouble();
        currencyCode = in.readString();
        isPromo = in.readByte() != 0;
        isNewOrder = in.readByte() != 0;
        status = in.readInt();
        isRefund = in.readByte() != 0;

    }

    /**
     * The Parcelable contract requires this public static field named CREATOR; the framework calls
     * createFromParcel to rebuild an instance and newArray for typed arrays.
     */
    public static final Creator<OrderDatum> CREATOR = new Creator<OrderDatum>() {
        @Override
        public OrderDatum createFromParcel(Parcel in) {
            return new OrderDatum(in);
        }

        @Override
        public OrderDatum[] newArray(int size) {
            return new OrderDatum[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(paymentId);
        dest.writeString(parentPaymentId);
        dest.writeString(paymentKey);
        dest.writeString(goodsKey);
        dest.writeString(goodsName);
        dest.writeInt(goodsType);
        dest.writeLong(paymentAmount);
        dest.writeDouble(displayPrice);
        dest.writeString(currencyCode);
        dest.writeByte((byte) (isPromo ? 1 : 0));
        dest.writeByte((byte) (isNewOrder ? 1 : 0));
        dest.writeInt(status);
        dest.writeByte((byte) (isRefund ? 1 : 0));
    }


    /**
     * A null input gives null rather than an exception.
     */
    public static OrderDatum create(JSONObject jsonObject) {

        if (jsonObject == null) {
            return null;
        }

        OrderDatum orderDatum = new OrderDatum();

        // isNull is true both for a missing key and for JSON null, so either case leaves the
        // string field null; a non-string value such as 42 is turned into its text by optString,
        // giving "42".
        orderDatum.setPaymentId(jsonObject.isNull(KEY_PAYMENT_ID) ? null : jsonObject.optString(KEY_PAYMENT_ID));
        orderDatum.setParentPaymentId(jsonObject.isNull(KEY_PARENT_PAYMENT_ID) ? null : jsonObject.optString(KEY_PARENT_PAYMENT_ID));
        orderDatum.setPaymentKey(jsonObject.isNull(KEY_PAYMENT_KEY) ? null : jsonObject.optString(KEY_PAYMENT_KEY));
        orderDatum.setGoodsKey(jsonObject.isNull(KEY_GOODS_KEY) ? null : jsonObject.optString(KEY_GOODS_KEY));
        // Numbers and booleans fall back to their DEFAULT_ constant when the key is missing or not
        // convertible, so a partial object still yields a usable order.
        orderDatum.setGoodsType(jsonObject.optInt(KEY_GOODS_TYPE, DEFAULT_GOODS_TYPE));
        orderDatum.setGoodsName(jsonObject.isNull(KEY_GOODS_NAME) ? null : jsonObject.optString(KEY_GOODS_NAME));
        // Going through setPaymentAmount also sets displayPrice; any display_price in the input is
        // ignored.
        orderDatum.setPaymentAmount(jsonObject.optLong(KEY_PAYMENT_AMOUNT, DEFAULT_PAYMENT_AMOUNT));
        orderDatum.setCurrencyCode(jsonObject.isNull(KEY_CURRENCY_CODE) ? null : jsonObject.optString(KEY_CURRENCY_CODE));
        orderDatum.setIsPromo(jsonObject.optBoolean(KEY_IS_PROMO, DEFAULT_IS_PROMO));
        orderDatum.setIsNewOrder(jsonObject.optBoolean(KEY_IS_NEW_ORDER, DEFAULT_IS_NEW_ORDER));
        orderDatum.setStatus(jsonObject.optInt(KEY_STATUS, DEFAULT_STATUS));
        orderDatum.setIsRefund(jsonObject.optBoolean(KEY_IS_REFUND, DEFAULT_IS_REFUND));

        return orderDatum;
    }

    /**
     * Malformed text makes the JSONObject constructor throw JSONException, which leaves this
     * method through its throws Exception clause.
     */
    public static OrderDatum create(String jsonString) throws Exception {
        return create(new JSONObject(jsonString));
    }


    public String getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public String getPaymentKey() {
        return paymentKey;
    }

    public void setPaymentKey(String paymentKey) {
        this.paymentKey = paymentKey;
    }

    public String getGoodsKey() {
        return goodsKey;
    }

    public void setGoodsKey(String goodsKey) {
        this.goodsKey = goodsKey;
    }

    public int getGoodsType() {
        return goodsType;
    }

    public void setGoodsType(int goodsType) {
        this.goodsType = goodsType;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public long getPaymentAmount() {
        return paymentAmount;
    }

    /**
     * displayPrice is the amount divided by 1,000,000 in floating point, e.g. 1,500,000 gives 1.5
     * and 990 gives 0.00099; with no setter for displayPrice, this and the Parcel constructor are
     * the only ways to change it.
     */
    public void setPaymentAmount(long paymentAmount) {
        this.paymentAmount = paymentAmount;
        this.displayPrice = (double) paymentAmount / 1000000;
    }

    public double getDisplayPrice() {
        return displayPrice;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public boolean isPromo() {
        return isPromo;
    }

    public void setIsPromo(boolean isPromo) {
        this.isPromo = isPromo;
    }

    public boolean isNewOrder() {
        return isNewOrder;
    }

    public void setIsNewOrder(boolean isNewOrder) {
        this.isNewOrder = isNewOrder;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getParentPaymentId() {
        return parentPaymentId;
    }

    public void setParentPaymentId(String parentPaymentId) {
        this.parentPaymentId = parentPaymentId;
    }

    public boolean isRefund() {
        return isRefund;
    }

    public void setIsRefund(boolean isRefund) {
        this.isRefund = isRefund;
    }

    /**
     * Writes every field, including the derived display_price; empty or null strings both become
     * JSON null, so an empty string read back by create comes out as a null field.
     */
    public JSONObject toJsonObject() {

        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put(KEY_PAYMENT_ID, TextUtils.isEmpty(paymentId) ? JSONObject.NULL : paymentId);
            jsonObject.put(KEY_PAYMENT_KEY, TextUtils.isEmpty(paymentKey) ? JSONObject.NULL : paymentKey);
            jsonObject.put(KEY_GOODS_KEY, TextUtils.isEmpty(goodsKey) ? JSONObject.NULL : goodsKey);
            jsonObject.put(KEY_GOODS_NAME, TextUtils.isEmpty(goodsName) ? JSONObject.NULL : goodsName);
            jsonObject.put(KEY_GOODS_TYPE, goodsType);
            jsonObject.put(KEY_PAYMENT_AMOUNT, paymentAmount);
            jsonObject.put(KEY_DISPLAY_PRICE, displayPrice);
            jsonObject.put(KEY_PARENT_PAYMENT_ID, TextUtils.isEmpty(parentPaymentId) ? JSONObject.NULL : parentPaymentId);
            jsonObject.put(KEY_CURRENCY_CODE, TextUtils.isEmpty(currencyCode) ? JSONObject.NULL : currencyCode);
            jsonObject.put(KEY_IS_PROMO, isPromo);
            jsonObject.put(KEY_IS_NEW_ORDER, isNewOrder);
            jsonObject.put(KEY_STATUS, status);
            jsonObject.put(KEY_IS_REFUND, isRefund);

        } catch (JSONException e) {
            // put throws JSONException for a non-finite double; the error is logged and the object
            // is returned with whatever keys were put before the failure.
            LogUtils.e(TAG, "org.json.JSONException : ", e);
        }

        return jsonObject;
    }

    public String toJsonString() {
        return toJsonObject().toString();
    }

    /**
     * Adds "pid" and "ppid" only when those ids are non-empty; with both set
     * PaymentUtils.checkRefund treats the payload as a refund, and with neither the result is
     * "{}".
     */
    public String getDeveloperPayload() {
        JSONObject jsonObject = new JSONObject();

        try {
            if (!TextUtils.isEmpty(paymentId)) {
                jsonObject.put(KEY_DEVELOPER_PAYLOAD_PID, paymentId);
            }
            if (!TextUtils.isEmpty(parentPaymentId)) {
                jsonObject.put(KEY_DEVELOPER_PAYLOAD_PPID, parentPaymentId);
            }
        } catch (JSONException e) {
            // A JSONException here is printed to standard error and the partly built payload is
            // still returned.
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * Unlike toJsonObject, this prints null and empty strings as they are, e.g. paymentId='null'.
     */
    @Override
    public String toString() {
        return "OrderDatum{" +
                "paymentId='" + paymentId + '\'' +
                ", paymentKey='" + paymentKey + '\'' +
                ", goodsKey='" + goodsKey + '\'' +
                ", goodsName='" + goodsName + '\'' +
                ", goodsType=" + goodsType +
                ", paymentAmount=" + paymentAmount +
                ", displayPrice=" + displayPrice +
                ", parentPaymentId=" + parentPaymentId +
                ", currencyCode='" + currencyCode + '\'' +
                ", isPromo=" + isPromo +
                ", isNewOrder=" + isNewOrder +
                ", status=" + status +
                ", isRefund=" + isRefund +
                '}';
    }


}
