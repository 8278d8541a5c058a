/*
 * Walks the order flow against the API replacement. The search form rejects a bad ID number and an
 * empty name in a dialog, and a search from the keyboard then opens the order list. Each of the
 * six returned rows is checked for state text, colour, action button and dates, both freshly
 * inflated and bound onto a recycled view. A row click opens the order form and a 报修 button opens
 * the claim form. A claim result reloads the list after the server data shrinks, and a pull-down
 * refresh ends on an empty list with its hint shown.
 */
package cn.dorralor.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.dorralor.customer.orders.ClaimActivity;
import cn.dorralor.customer.orders.Order;
import cn.dorralor.customer.orders.OrderActivity;
import cn.dorralor.customer.orders.OrderListActivity;
import cn.dorralor.customer.orders.OrderSearchActivity;

import lite.widget.pull.PullLayout;
import lite.widget.pull.ResourceIds.ViewIds;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class OrdersTest extends AppTest {

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String orderId(Activity activity) {
        // Each order screen receives its Order as a serializable extra, so its id shows which row
        // opened the screen.
        return ((Order) activity.getIntent().getSerializableExtra("order")).id;
    }

    private static void touch(View view, int action, float y) {
        // Down time, event time and meta state are all zero and x stays at 100, so only y moves
        // and the gesture is a pure vertical drag.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, y, 0));
    }

    @Test
    public void searchListsOrdersWhoseRowsOpenFormsAndRefresh() throws Exception {
        OrderSearchActivity search = Robolectric.buildActivity(OrderSearchActivity.class).setup().get();
        TextView id = search.findViewById(R.id.et_id_num), name = search.findViewById(R.id.et_name);
        // This ID has 16 characters and is refused, while the 18-character one below passes. The
        // name is filled, so only the ID check can fail.
        id.setText("5301021990010112");
        name.setText("王小明");
        search.findViewById(R.id.bt_ok).performClick();
        assertEquals("请输正确的身份证号码", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_message));
        id.setText("53010219900101123x");
        name.setText("");
        search.findViewById(R.id.bt_ok).performClick();
        assertEquals("请填写姓名", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_message));
        name.setText("王小明");
        name.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The lowercase x typed above is sent upper-cased. peek leaves the intent queued so that
        // nextActivity below can still take it.
        assertEquals("53010219900101123X", shadowOf(search).peekNextStartedActivity().getStringExtra("id"));

        OrderListActivity list = nextActivity(search, OrderListActivity.class);
        ListView lv = list.findViewById(R.id.lv);
        // Rows arrive from another thread, so the looper is pumped until all six are in.
        waitUntil(() -> lv.getCount() == 6);
        // Columns are id, state text, state colour, button text (null for no button), button
        // background, start date and end date, in the list's own order, newest id first.
        Object[][] rows = {
                {"1006", "审核中", R.color.blue, null, 0, "2024-06-18", "2025-06-18"},
                {"1005", "审核未通过", R.color.red, "修改", R.drawable.round_button_blue, "2024-05-20", "2024-11-16"},
                {"1004", "审核通过", R.color.green, "报修", R.drawable.round_button_primary, "2024-04-02", "2025-04-02"},
                {"1003", "报修审核中", R.color.cyan, null, 0, "2024-03-15", "2025-03-15"},
                {"1002", "报修通过", R.color.green, null, 0, "2024-02-10", "2024-08-08"},
                {"1001", "报修未通过", R.color.red, "报修", R.drawable.round_button_primary, "2024-01-05", "2025-01-04"}};
        ListAdapter adapter = lv.getAdapter();
        for (int i = 0; i < rows.length; i++) {
            // Each row is bound twice: fresh, and onto a recycled "修改" row as a scrolled list does.
            for (View row : new View[] {adapter.getView(i, null, lv), adapter.getView(i, adapter.getView(1, null, lv), lv)}) {
                TextView state = row.findViewById(R.id.tv_state), button = row.findViewById(R.id.tv_button);
                assertEquals(rows[i][0], text(row, R.id.tv_id));
                assertEquals(rows[i][1], state.getText().toString());
                // getColor resolves the colour resource into the ARGB value that the TextView
                // reports.
                assertEquals(list.getColor((Integer) rows[i][2]), state.getCurrentTextColor());
                assertEquals(rows[i][3] != null, button.getVisibility() == View.VISIBLE);
                if (rows[i][3] != null) {
                    assertEquals(rows[i][3], button.getText().toString());
                    // The shadow records which drawable resource the background was created from,
                    // which tells the two button styles apart.
                    assertEquals(rows[i][4], shadowOf(button.getBackground()).getCreatedFromResId());
                }
                assertEquals(rows[i][5], text(row, R.id.tv_date_start));
                assertEquals(rows[i][6], text(row, R.id.tv_date_end));
            }
        }

        // With nothing scrolled, child views match positions, so child 2 is order 1004, the first
        // row with a 报修 button.
        lv.performItemClick(lv.getChildAt(2), 2, 2);
        assertEquals("1004", orderId(nextActivity(list, OrderActivity.class)));
        lv.getChildAt(1).findViewById(R.id.tv_button).performClick();
        assertEquals("1005", orderId(nextActivity(list, OrderActivity.class)));
        lv.getChildAt(2).findViewById(R.id.tv_button).performClick();
        // The intent is peeked before nextActivity consumes it, because the claim intent is needed
        // later to deliver the result.
        Intent claim = shadowOf(list).peekNextStartedActivity();
        assertEquals("1004", orderId(nextActivity(list, ClaimActivity.class)));

        JSONArray orders = server.data.getJSONArray("orders");
        // Edits hold the lock on server.data while the replacement may be answering on another
        // thread.
        synchronized (server.data) {
            orders.remove(0);
        }
        // An OK result from the claim form makes the list ask the server again; one order fewer
        // leaves 5 rows.
        shadowOf(list).receiveResult(claim, Activity.RESULT_OK, new Intent());
        waitUntil(() -> lv.getCount() == 5);

        // A pull down: the header loads and the server is asked again; here it has none of the orders left.
        synchronized (server.data) {
            while (orders.length() > 1) orders.remove(0);
        }
        // The list sits directly inside the PullLayout, so its parent is the view that takes the
        // drag.
        PullLayout pull = (PullLayout) lv.getParent();
        touch(pull, MotionEvent.ACTION_DOWN, 10);
        touch(pull, MotionEvent.ACTION_MOVE, 400);
        touch(pull, MotionEvent.ACTION_UP, 400);
        // A 390-pixel drag (10 to 400) leaves the header in its loading state right after
        // ACTION_UP, before any answer comes back.
        assertEquals("正在加载...", text(pull, ViewIds.xlistview_header_hint_textview));
        waitUntil(() -> lv.getCount() == 0);
        // With zero rows, the list's hint view shows instead.
        assertEquals(View.VISIBLE, list.findViewById(R.id.tv_hint).getVisibility());
        assertEquals("刷新完成", text(pull, ViewIds.xlistview_header_hint_textview));
        assertTrue(text(pull, ViewIds.xlistview_header_time).startsWith("上次更新时间："));
    }
}
