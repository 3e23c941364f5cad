/*
 * A horizontal row for one purchasable item, made of a title, a loading indicator, a buy button
 * and an already-purchased label. XML attributes supply the title and the item's iab_id. setData
 * then supplies the button text, the purchased state and the listener, and a tap on the button
 * reports the iab_id resource id to that listener.
 */
package com.cydelin.android.poolCare.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydelin.android.poolCare.R;

public class PurchaseItem extends LinearLayout implements View.OnClickListener {

    private static final String TAG = PurchaseItem.class.getSimpleName();
    public static final String TEXT_UNAVAILABLE = "Unavailable";

    public interface PurchaseItemClickListener {
        void onPurchaseItemClicked(int skuResId);
    }

    PurchaseItemClickListener mListener;

    TextView mTitle;
    ProgressBar mLoading;
    Button mPurchaseButton;
    TextView mAlreadyPurchased;
    /**
     * Resource id behind iab_id: -1 when the attribute is absent or not a reference, and left at 0
     * by the single-argument constructor.
     */
    int mSkuResId;
    String mIabId;

    public PurchaseItem(Context context) {
        super(context);
        init();
    }

    public PurchaseItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        setAttrs(context, attrs);
    }

    public PurchaseItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
        setAttrs(context, attrs);
    }

    @Override
    public void onClick(View v) {
        // Only clicks on the buy button are forwarded.
        if (v.getId() == R.id.purchase_item_button) {
            if (null != mListener) {
                mListener.onPurchaseItemClicked(mSkuResId);
            }
        }
    }

    /**
     * A null listener is stored as well, and taps then do nothing. Null text skips the Unavailable
     * check, so the button stays clickable.
     */
    public void setData(String purchaseButtonText, boolean isPurchased, PurchaseItemClickListener listener) {
        mListener = listener;
        // The "Unavailable" text detaches the click listener; any other text (a price) attaches it
        // again.
        if (null != purchaseButtonText && purchaseButtonText.equals(TEXT_UNAVAILABLE)) {
            mPurchaseButton.setOnClickListener(null);
        } else {
            mPurchaseButton.setOnClickListener(this);
        }
        mPurchaseButton.setText(purchaseButtonText);
        setPurchased(isPurchased);
    }

    public void setPurchased(boolean purchased) {
        // The loading indicator is hidden in both states, and exactly one of the button and the
        // label is visible.
        mLoading.setVisibility(GONE);
        mPurchaseButton.setVisibility(purchased ? GONE : VISIBLE);
        mAlreadyPurchased.setVisibility(purchased ? VISIBLE : GONE);
    }

    private void init() {
        inflate(getContext(), R.layout.purchase_item, this);
        setOrientation(HORIZONTAL);

        mTitle = (TextView) findViewById(R.id.purchase_item_title);
        mLoading = (ProgressBar) findViewById(R.id.purchase_item_loading);
        mPurchaseButton = (Button) findViewById(R.id.purchase_item_button);
        mAlreadyPurchased = (TextView) findViewById(R.id.already_purchased);
        // Lets clicks work before setData runs; setData may later detach this listener.
        mPurchaseButton.setOnClickListener(this);
    }

    private void setAttrs(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PurchaseItem);
        String title = a.getString(R.styleable.PurchaseItem_purchase_title);
        if (null != title) {
            mTitle.setText(title);
        }
        // With a string resource reference, getResourceId gives the id and getString below gives
        // the resolved text, so both forms of the same attribute are kept.
        mSkuResId = a.getResourceId(R.styleable.PurchaseItem_iab_id, -1);
        String iabId = a.getString(R.styleable.PurchaseItem_iab_id);
        if (null != iabId) {
            mIabId = iabId;
        }
        // Hands the TypedArray back for reuse; it must not be read after this.
        a.recycle();
    }
}
