/*
 * Shows a form for an 18-character ID card number and a name, checks both, and then opens
 * OrderListActivity with them as the "id" and "name" extras. The OK button and the keyboard action
 * on the name field both lead into the same search method. The ID field uppercases its input, so a
 * trailing x is entered as X.
 */
package cn.dorralor.customer.orders;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.dorralor.customer.BaseActivity;
import cn.dorralor.customer.R;
import cn.dorralor.customer.misc.MiscUtils;

public class OrderSearchActivity extends BaseActivity implements TextView.OnEditorActionListener {

    EditText idNumberInput;
    EditText nameInput;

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
        setContentView(R.layout.activity_order_search);

        setTitleText("查询订单");

        idNumberInput = (EditText) findViewById(R.id.et_id_num);
        nameInput = (EditText) findViewById(R.id.et_name);

        // 默认大写
        InputFilter[] filters = idNumberInput.getFilters();
        // AllCaps is added after the field's existing filters rather than replacing them, so any
        // length limit set in the layout is kept.
        if(filters == null)  {
            filters = new InputFilter[]{new InputFilter.AllCaps()};
        }  else  {
            InputFilter[] newFilters = new InputFilter[filters.length +1];
            System.arraycopy(filters, 0, newFilters, 0, filters.length);
            newFilters[newFilters.length -1] = new InputFilter.AllCaps();
            filters = newFilters;
        }
        idNumberInput.setFilters(filters);

        nameInput.setOnEditorActionListener(this);

        findViewById(R.id.bt_ok).setOnClickListener(this);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Runs the search for every editor action id and returns true, so the keyboard's own
        // default action is consumed.
        search();

        return true;
    }

    private void search()  {
        String id = idNumberInput.getText().toString();
        // 18位身份证，最后一位可以是数字或X
        if(!id.matches("\\d{17}[\\dXx]")) {
            MiscUtils.createConfirmDialog(this, "请输正确的身份证号码");
            return;
        }

        String name = nameInput.getText().toString();
        // The name is not trimmed, so a name made only of spaces passes this check.
        if(TextUtils.isEmpty(name)) {
            MiscUtils.createConfirmDialog(this, "请填写姓名");
            return;
        }

        // Both values go to the next screen exactly as typed; no query is made here.
        Intent orderListIntent = new Intent(this, OrderListActivity.class);
        orderListIntent.putExtra("id", id);
        orderListIntent.putExtra("name", name);
        startActivity(orderListIntent);
    }
}
