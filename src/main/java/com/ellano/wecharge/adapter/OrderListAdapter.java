/*
 * Binds GSOrderItemInfo orders into data rows of a LoadMoreAdapter, which supplies the footer row
 * and item storage. For data rows it inflates activity_order_list_item and registers itself as the
 * row's click listener. On bind it stores the adapter position and the order as view tags. A row
 * click reads those tags back and passes the view, the order and the position to the
 * OnItemClickListener set through setOnOrderClickListener, and bindOrderInfo turns the order
 * fields into status, time, shop, duration and amount text.
 */
package com.ellano.wecharge.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ellano.wecharge.Entity.GSOrderItemInfo;
import com.ellano.wecharge.R;
import com.ellano.wecharge.inteface.OnItemClickListener;

import java.text.DecimalFormat;

public class OrderListAdapter extends LoadMoreAdapter implements View.OnClickListener {

    private Context context;


    private OnItemClickListener clickListener;

    /**
     * Always two decimals and at least one integer digit: 12.3 formats as 12.30 and 0 as 0.00.
     */
    DecimalFormat amountFormat = new DecimalFormat("######0.00");


    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return createOrderHolder(parent, viewType);
    }

    @Override
    public void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindOrderHolder((OrderHolder) holder, position);
    }

    public OrderListAdapter(Context context) {
        super();
        this.context = context;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    public OrderHolder createOrderHolder(ViewGroup parent, int viewType) {
        OrderHolder orderHolder = null;
        // Only the normal data type gets a holder and any other type returns null; the base class
        // handles footer and loading types before this is called.
        if (viewType == HEADER_TYPE_NORMAL) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_order_list_item, parent, false);
            view.setOnClickListener(this);

            orderHolder = new OrderHolder(view, false);
        }

        return orderHolder;
    }

    public void bindOrderHolder(OrderHolder holder, int position) {

        try {
            // Any exception from this cast or from bindOrderInfo, including a null order that
            // getItem returns past the data range, is caught and printed, and the row keeps its
            // previous text.
            final GSOrderItemInfo orderInfo = (GSOrderItemInfo) getItem(position);

            // The plain tag holds the adapter position and the R.id.item_view tag holds the order;
            // onClick reads both, and rebinding a recycled view overwrites them.
            holder.itemView.setTag(position);
            holder.itemView.setTag(R.id.item_view, orderInfo);
            //订单信息绑定
            bindOrderInfo(orderInfo, holder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Relies on bindOrderHolder having tagged this view with an Integer position before any
        // click; the tags are read even when no listener is set.
        int position = (int) v.getTag();
        if (clickListener != null) {
            clickListener.onItemClick(v, v.getTag(R.id.item_view), position);
        }
    }

    private void bindOrderInfo(final GSOrderItemInfo orderInfo, final OrderHolder holder) {
        // Status codes 2, 3, 4 and 8 get a label. Other codes clear it.
        switch (orderInfo.getStatus()) {
            case 2:
                holder.orderStatus.setText("等待充电");
                holder.hireTime.setText("开始时间：" + orderInfo.getGmtPay() + "");
                break;
            case 3:
                holder.orderStatus.setText("正在充电");
                holder.hireTime.setText("开始时间：" + orderInfo.getGmtUseStart() + "");
                break;
            case 4:
                holder.orderStatus.setText("充电已完成");
                break;
            case 8:
                holder.orderStatus.setText("已退款");
                break;
            default:
                holder.orderStatus.setText("");
                break;
        }

        // Runs for every status and decides the start-time line: the use-start time when it is
        // neither null nor empty, otherwise the pay time, replacing any time set inside the
        // switch.
        if(!TextUtils.isEmpty(orderInfo.getGmtUseStart())){
            holder.hireTime.setText("开始时间：" + orderInfo.getGmtUseStart() + "");
        }else{
            holder.hireTime.setText("开始时间：" + orderInfo.getGmtPay() + "");
        }


        // The device type text is the same fixed string for every order.
        holder.deviceType.setText("设备类型：桌面充电器");
        holder.orderNo.setText("订单编号：" + orderInfo.getOrderId() + "");
        holder.shopDevice.setText("设备门店：" + orderInfo.getShopName() + "");

        // The duration is written only when it is positive, else cleared.
        if(orderInfo.getUseMinutes()>0)
        holder.chargeTime.setText("充电时长：" + orderInfo.getUseMinutes() + "分钟");
        else holder.chargeTime.setText("");

        // Zero is shown as 0.00 and only a negative amount clears the text; for example an amount
        // of 12.3 is shown as 12.30 in the amount text.
        if(orderInfo.getAmountPaid()>=0.00){
            double amount = orderInfo.getAmountPaid();
            holder.chargeMoney.setText("充电金额:" + amountFormat.format(amount) + "元");
        } else {
            holder.chargeMoney.setText("");
        }
    }

    public void setOnOrderClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }

    public static class OrderHolder extends RecyclerView.ViewHolder {
        public TextView orderStatus;
        public TextView deviceType;
        public TextView orderNo;
        public TextView shopDevice;
        public TextView hireTime;
        public TextView chargeTime;
        public TextView chargeMoney;

        /**
         * With isHeader true every text field stays null; createOrderHolder always passes false.
         */
        public OrderHolder(View itemView, boolean isHeader) {
            super(itemView);
            if (!isHeader) {
                orderStatus = (TextView) itemView.findViewById(R.id.order_status);
                deviceType = (TextView) itemView.findViewById(R.id.device_type);
                orderNo = (TextView) itemView.findViewById(R.id.order_no);
                shopDevice = (TextView) itemView.findViewById(R.id.shop_device);
                hireTime = (TextView) itemView.findViewById(R.id.hire_time);
                chargeTime = (TextView) itemView.findViewById(R.id.charge_time);
                chargeMoney = (TextView) itemView.findViewById(R.id.charge_money);
            }
        }
    }
}
