/*
 * Lists the stores that match a keyword. onCreate reads the "shop" extra and posts it to the
 * searchStore endpoint. deliver copies each JSON object in data.list into the adapter and
 * refreshes the list, or shows the hint view when the reply has an error or no entries. Tapping a
 * row reads that row's JSON "id" and opens ShopDetailActivity with it.
 */
package cn.dorralor.customer.shop;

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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopListActivity extends BaseActivity implements AdapterView.OnItemClickListener, ResponseListener {

    private String shopKeyword;
    private TextView hintView;
    private ShopListAdapter adapter;

    @Override
    public void deliver(JSONObject response, Map<String, String> params, VolleyError error) {
        showWaiting(false);

        // Stays true on a network error, a missing list or an empty list, and any of these shows
        // the hint.
        boolean empty = true;
        if(error == null) {
            JSONObject data = response.optJSONObject("data");
            // A success reply without "data" counts as an empty list.
            JSONArray list = data == null ? null : data.optJSONArray("list");
            if(list != null && list.length() != 0) {
                empty = false;
                ArrayList<JSONObject> items = adapter.items;
                // The adapter's rows are replaced by the new reply rather than added to.
                items.clear();
                for(int i=0;i<list.length();++i) {
                    JSONObject jo = list.optJSONObject(i);
                    items.add(jo);
                }
                adapter.notifyDataSetChanged();
            }
        }

        if(empty) {
            hintView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_list);

        setTitleText("店铺信息");

        hintView = (TextView) findViewById(R.id.tv_hint);

        ListView listView = (ListView) findViewById(R.id.lv);
        adapter = new ShopListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        Intent i = getIntent();
        // 查询关键字
        shopKeyword = i.getStringExtra("shop");

        showWaiting(true);
        NetworkHelper.postJson(ApiEndpoints.searchStore, MiscUtils.newLinkedMap("keyword", shopKeyword), this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition returns the adapter's JSONObject for the row, so the cast always holds
        // for this list.
        JSONObject shop = (JSONObject) parent.getItemAtPosition(position);
        String shopId = shop.optString("id");
        Intent detail = new Intent(this, ShopDetailActivity.class);
        detail.putExtra("id", shopId);
        startActivity(detail);
    }

    /**
     * Rows are the raw JSON objects from the reply; each one is read for name, address and
     * img_json when it is drawn.
     */
    class ShopListAdapter extends BaseAdapter {

        ArrayList<JSONObject> items = new ArrayList<>();

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // 取出第一个图片地址并去掉转义的反斜杠
        private String extractImageUrl(String imgJson) {
            String url = null;

            int http_index = imgJson.indexOf("http");
            if(http_index != -1) {
                int quot_index = imgJson.indexOf('"', http_index + 4);// + 4 for ("http")
                if(quot_index != -1) {
                    url = imgJson.substring(http_index, quot_index).replaceAll("\\\\", "");
                }
            }
            return url;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused, so every field, including the image, is set again on
            // each call.
            if(convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shop_list, parent, false);
            }

            JSONObject shopItem = items.get(position);
            ImageView shotView = (ImageView) convertView.findViewById(R.id.iv_shot);
            String imgUrl = extractImageUrl(shopItem.optString("img_json"));
            if(imgUrl != null) {
                ImageLoader.getInstance().displayImage(imgUrl, shotView);
            } else {
                // Sets the placeholder explicitly so that a recycled row does not keep the
                // previous store's image.
                shotView.setImageResource(R.drawable.default_img);
            }
            ((TextView)convertView.findViewById(R.id.tv_name)).setText(shopItem.optString("name"));
            ((TextView) convertView.findViewById(R.id.tv_address)).setText(shopItem.optString("address"));
            return convertView;
        }
    }
}
