/*
 * Shows a swipeable preview of the picture URIs passed in the launching intent, starting at the
 * requested page, with the current picture's name as the title. When started in pick mode it
 * offers a commit button that returns the current page index as the result.
 */
package gallery.picker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import gallery.picker.view.Gallery;

import java.util.ArrayList;

public class PreviewActivity extends Activity implements View.OnClickListener, Gallery.OnScrollListener {
    private Gallery pictureGallery;
    private TextView titleView;
    private ArrayList<String> pictures;

    @Override
    public void onScrolled(int index, float factor) {
        if (index != -1) {
            String path = pictures.get(index);
            // show only the file name for local files
            if (path.startsWith("file:")) {
                int pos = path.lastIndexOf('/');
                if (pos != -1) {
                    path = path.substring(pos + 1);
                }
            }
            titleView.setText(path);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (ResourceIds.Id.iv_back == id) {
            finish();
        } else if (ResourceIds.Id.bt_commit == id) {
            Intent intent = new Intent();
            // The index of the page on screen is returned under the result extra.
            intent.putExtra("result", pictureGallery.getCurrentPage());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pictures = getIntent().getStringArrayListExtra("list");
        int index = getIntent().getIntExtra("index", 0);
        setContentView(ResourceIds.Layout.preview_activity);
        titleView = (TextView) findViewById(ResourceIds.Id.tv_title);
        pictureGallery = (Gallery) findViewById(ResourceIds.Id.ga);
        findViewById(ResourceIds.Id.iv_back).setOnClickListener(this);
        View button = findViewById(ResourceIds.Id.bt_commit);
        button.setOnClickListener(this);
        boolean pick = getIntent().getBooleanExtra("pick", false);
        // Without the pick extra the commit button is removed from the layout, so the screen is
        // view-only.
        if (!pick) {
            button.setVisibility(View.GONE);
        }

        pictureGallery.setPictureUris(pictures);
        // Setting a page is skipped for an empty list, and the start index defaults to 0.
        if (pictures.size() > 0) {
            pictureGallery.setPage(index);
        }
        pictureGallery.setScrollListener(this);
    }
}
