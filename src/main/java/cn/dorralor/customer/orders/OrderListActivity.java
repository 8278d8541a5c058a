/*
 * Lists the orders matching an ID number and client name taken from the launching intent, with a
 * pull-to-refresh layout wrapped around the ListView. Every load hands the same queryParams to
 * NetworkHelper.postJson, and deliver(...) replaces the adapter's list of raw JSON objects with the returned list. Tapping
 * a row opens OrderActivity, while the row button opens ClaimActivity for approved orders or
 * OrderActivity for rejected ones. These screens use request codes 302 and 301, and a RESULT_OK
 * return from either triggers a refresh.
 */
package cn.dorralor.customer.orders;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dorralor.customer.BaseActivity;
import cn.dorralor.customer.R;
import cn.dorralor.customer.misc.MiscUtils;
import cn.dorralor.customer.net.ApiEndpoints;

import com.android.volley.VolleyError;
import com.app.net.NetworkHelper;
import com.app.net.ResponseListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Map;

import lite.widget.pull.PullLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ResponseListener to receive the search result and PullLayout.OnRefreshListener so that
 * its onRefresh(boolean) override runs on a pull.
 */
public class OrderListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        ResponseListener, PullLayout.OnRefreshListener {

    private OrderAdapter adapter;
    private PullLayout pullLayout;
    private ListView listView;
    private TextView emptyHint;
    /**
     * Built once in onCreate and reused unchanged for every load, whether started from the header
     * or the footer.
     */
    private LinkedHashMap<String, String> queryParams;

    private void loadOrders() {
        NetworkHelper.postJson(ApiEndpoints.searchOrder, queryParams, this);
    }

    @Override
    public void deliver(JSONObject response, Map<String, String> params, VolleyError error) {
        pullLayout.stopRefresh();
        if (null == error) {
            ArrayList<JSONObject> list = adapter.orders;
            list.clear();
            JSONObject data = response.optJSONObject("data");
            int total = data.optInt("total");
            JSONArray items = data.optJSONArray("list");
            if (items == null || items.length() == 0) {
                emptyHint.setVisibility(View.VISIBLE);
            } else {
                emptyHint.setVisibility(View.GONE);
                int pageSize = items.length();
                for (int i = 0; i < pageSize; i++) {
                    JSONObject object = items.optJSONObject(i);
                    list.add(object);
                }
                // Fewer than 10 items, for example 7, switches off the footer pull; 10 or more
                // leaves its current setting.
                if (pageSize < 10) {
                    pullLayout.setFooterPullable(false);
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRefresh(boolean isFooter) {
        loadOrders();
    }

    /**
     * Does nothing before onCreate has set pullLayout.
     */
    public void refresh() {
        if (pullLayout != null) {
            pullLayout.startRefresh(true, true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 301 comes from OrderActivity and 302 from ClaimActivity. Only a RESULT_OK return
        // refreshes, which OrderActivity sends only when its order changed.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 301:
                case 302:
                    refresh();
                    return;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_button:
                // The button sits inside a list row, so getPositionForView finds that row's
                // position; INVALID_POSITION covers a view that is not inside a current row.
                int position = listView.getPositionForView(view);
                if (position != ListView.INVALID_POSITION) {
                    JSONObject value = (JSONObject) listView.getItemAtPosition(position);
                    // Only "on" and "off" act, and other statuses ignore the tap. Each target gets
                    // an Order built from the row's JSON.
                    String status = value.optString("is_pass");
                    if ("on".equals(status)) {
                        Intent intent = new Intent(this, ClaimActivity.class);
                        intent.putExtra("order", new Order(value));
                        startActivityForResult(intent, 302);
                    } else if ("off".equals(status)) {
                        Intent intent = new Intent(this, OrderActivity.class);
                        intent.putExtra("order", new Order(value));
                        startActivityForResult(intent, 301);
                    }
                }
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new OrderAdapter();
        String id = getIntent().getStringExtra("id");
        String name = getIntent().getStringExtra("name");
        // Keys and values alternate, so the id and name extras become the idcard_no and
        // client_name filters.
        queryParams = MiscUtils.newLinkedMap("id", "acc_id", "idcard_no", id, "client_name", name);
        setContentView(R.layout.activity_orders);
        setTitleText("订单管理");
        ListView lv = (ListView) findViewById(R.id.lv);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
        emptyHint = (TextView) findViewById(R.id.tv_hint);
        listView = lv;
        // The ListView's direct parent in the layout must be the PullLayout, or this cast fails.
        pullLayout = (PullLayout) lv.getParent();
        pullLayout.setFooterPullable(false);
        pullLayout.setOnRefreshListener(this);
        pullLayout.startRefresh(true, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Any row opens OrderActivity with request code 301, whatever its status.
        JSONObject value = (JSONObject) parent.getItemAtPosition(position);
        Intent intent = new Intent(this, OrderActivity.class);
        intent.putExtra("order", new Order(value));
        startActivityForResult(intent, 301);
    }

    /**
     * Holds raw JSON rows. getView reads fields with optString and optInt, so missing keys show as
     * empty strings or 0 instead of throwing.
     */
    class OrderAdapter extends BaseAdapter {
        ArrayList<JSONObject> orders = new ArrayList<>();
        /**
         * Shared by every shiftDate call; each call sets the date anew before adding days.
         */
        GregorianCalendar calendar = new GregorianCalendar();

        /**
         * Keeps the first 10 characters, the yyyy-MM-dd part of a timestamp such as yyyy-MM-dd
         * HH:mm:ss. Shorter strings and null pass through.
         */
        private String trimDate(String str) {
            if (str == null) {
                str = null;
            } else if (str.length() > 10) {
                str = str.substring(0, 10);
            }
            return str;
        }

        /**
         * Returns null unless the date is exactly yyyy-MM-dd. Otherwise it adds shift days through
         * the calendar, so month and year boundaries roll over, and formats the result with %tF.
         * The calendar month is 0-based, hence month - 1, and day 30 of a 30-day month plus 5
         * gives day 5 of the next month.
         */
        private String shiftDate(String date, int shift) {
            String result = null;
            if (date != null && date.matches("\\d{4}-\\d{2}-\\d{2}")) {
                int year = Integer.parseInt(date.substring(0, 4));
                int month = Integer.parseInt(date.substring(5, 7));
                int day = Integer.parseInt(date.substring(8, 10));
                calendar.set(year, month - 1, day);
                calendar.add(Calendar.DATE, shift);
                result = String.format("%tF", calendar);
            }
            return result;
        }

        /**
         * Every branch sets the state text, colour and button visibility, because a recycled row
         * still shows the previous row's values.
         */
        private void bindStatus(String status, JSONObject json, TextView stateView, TextView buttonView) {
            switch (status) {
                case "on":
                    JSONArray safes = json.optJSONArray("ordersafe");
                    if (safes == null || safes.length() == 0) {
                        stateView.setText("审核通过");
                        stateView.setTextColor(getResources().getColor(R.color.green));
                        buttonView.setVisibility(View.VISIBLE);
                        buttonView.setBackgroundResource(R.drawable.round_button_primary);
                        buttonView.setText("报修");
                    } else {
                        // Only the first claim entry decides the displayed claim state, and a
                        // rejected claim shows the repair button again.
                        String safeStatus = safes.optJSONObject(0).optString("is_pass");
                        buttonView.setVisibility(View.INVISIBLE);
                        if ("on".equals(safeStatus)) {
                            stateView.setText("报修通过");
                            stateView.setTextColor(getResources().getColor(R.color.green));
                        } else if ("wait".equals(safeStatus)) {
                            stateView.setText("报修审核中");
                            stateView.setTextColor(getResources().getColor(R.color.cyan));
                        } else {
                            stateView.setText("报修未通过");
                            stateView.setTextColor(getResources().getColor(R.color.red));
                            buttonView.setBackgroundResource(R.drawable.round_button_primary);
                            buttonView.setText("报修");
                            buttonView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case "off":
                    stateView.setText("审核未通过");
                    stateView.setTextColor(getResources().getColor(R.color.red));
                    buttonView.setVisibility(View.VISIBLE);
                    buttonView.setBackgroundResource(R.drawable.round_button_blue);
                    buttonView.setText("修改");
                    break;
                case "wait":
                    stateView.setText("审核中");
                    stateView.setTextColor(getResources().getColor(R.color.blue));
                    buttonView.setVisibility(View.INVISIBLE);
                    break;
                default:
                    stateView.setText("未知状态");
                    stateView.setTextColor(getResources().getColor(R.color.text_gray));
                    buttonView.setVisibility(View.INVISIBLE);
                    break;
            }
        }

        @Override
        public int getCount() {
            return orders.size();
        }

        @Override
        public Object getItem(int position) {
            return orders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The click listener is set only on inflation because a recycled row keeps it; onClick
            // then finds the row by position.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order_list, parent, false);
                convertView.findViewById(R.id.tv_button).setOnClickListener(OrderListActivity.this);
            }
            JSONObject json = orders.get(position);
            ImageView view = (ImageView) convertView.findViewById(R.id.iv_product);
            ImageLoader.getInstance().displayImage(json.optString("main_img"), view);
            ((TextView) convertView.findViewById(R.id.tv_name)).setText(json.optString("client_name"));
            ((TextView) convertView.findViewById(R.id.tv_phone)).setText(json.optString("phone_info"));
            // The end date is the trimmed start date shifted by use_day days. A created_time not
            // in yyyy-MM-dd form gives a null end date and an empty field.
            TextView dateText = (TextView) convertView.findViewById(R.id.tv_date_start);
            String startDate = trimDate(json.optString("created_time"));
            dateText.setText(startDate);
            ((TextView) convertView.findViewById(R.id.tv_date_end)).setText(shiftDate(startDate, json.optInt("use_day")));
            ((TextView) convertView.findViewById(R.id.tv_id)).setText(json.optString("id"));
            TextView stateView = (TextView) convertView.findViewById(R.id.tv_state);
            TextView buttonView = (TextView) convertView.findViewById(R.id.tv_button);
            bindStatus(json.optString("is_pass"), json, stateView, buttonView);
            return convertView;
        }
    }
}
