/*
 * Takes a search keyword and opens ShopListActivity with it as the "shop" extra, but only when the
 * keyword is not empty. The OK button and the keyboard action both call the same search method.
 */
package cn.dorralor.customer.shop;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.dorralor.customer.BaseActivity;
import cn.dorralor.customer.R;
import cn.dorralor.customer.misc.MiscUtils;

public class ShopSearchActivity extends BaseActivity implements TextView.OnEditorActionListener {

    EditText keywordInput;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_ok:
                search();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_search);

        setTitleText("查询店铺");

        keywordInput = (EditText) findViewById(R.id.et_name);

        keywordInput.setOnEditorActionListener(this);

        findViewById(R.id.bt_ok).setOnClickListener(this);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any editor action starts the search, whatever its action id.
        search();
        return true;// 已处理
    }

    private void search(){
        String keyword = keywordInput.getText().toString();// 关键字
        // Only an empty string is rejected; a keyword made only of spaces is passed on as it is.
        if(TextUtils.isEmpty(keyword)) {// 关键字为空
            MiscUtils.createConfirmDialog(this, "关键字不能为空");
            return;
        }

        Intent intent = new Intent(this, ShopListActivity.class);
        intent.putExtra("shop", keyword);
        startActivity(intent);
    }
}
