/*
 * Backs a grid of picture thumbnails, optionally preceded by a camera cell at position 0, and
 * tracks which cells are selected. Pictures are a list of URI strings given to setPictures;
 * getItem and getView subtract one from the position to find the picture index when the camera
 * cell is shown. A tap on a cell's checkmark is passed to the OnSelectListener as the adapter
 * position, and the caller decides whether to call toggleSelection, which redraws the grid.
 * Selections are cleared whenever the picture list is replaced.
 */
package gallery.picker;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashSet;
import java.util.List;

public class PickerAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Callback for checkmark taps; it receives the adapter position, which counts the camera cell
     * when that cell is shown.
     */
    interface OnSelectListener {
        void onSelected(int position);
    }

    private LayoutInflater inflater;
    private List<String> pictures;
    private DisplayImageOptions options;
    private boolean showCamera = true;
    /**
     * Holds adapter positions, not picture indices; setShowCamera moves them with the camera cell.
     */
    private HashSet<Integer> selectedPositions = new HashSet<Integer>();
    private OnSelectListener listener;

    public PickerAdapter(Context context, OnSelectListener listener) {
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Thumbnails are cached in memory, show the default image until loaded, and are rotated
        // according to their EXIF data.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .showImageOnLoading(ResourceIds.Drawable.default_img)
                .considerExifParams(true)
                .build();
        this.listener = listener;
     }

    /**
     * Flips the selection of one adapter position and redraws the grid so the checkmark image
     * follows the new state.
     */
    public void toggleSelection (int pos){
        if (selectedPositions.contains(pos)){
            selectedPositions.remove(pos);
        }else{
            selectedPositions.add(pos);
        }
        notifyDataSetChanged();
    }

    public void setPictures(List<String> pictures) {
        // Old positions would point at different pictures in the new list, so they are dropped.
        selectedPositions.clear();
        this.pictures = pictures;
        notifyDataSetChanged();
    }

    public void setShowCamera(boolean show) {
        // Skips notifyDataSetChanged when nothing changes; a real change shifts every picture's
        // position by one, and the selected positions with them.
        if (showCamera != show) {
            showCamera = show;
            HashSet<Integer> shifted = new HashSet<Integer>();
            for (int pos : selectedPositions) {
                shifted.add(show ? pos + 1 : pos - 1);
            }
            selectedPositions.clear();
            selectedPositions.addAll(shifted);
            notifyDataSetChanged();
        }
    }

    public boolean isShowCamera() {
        return showCamera;
    }

    public List<String> getPictures(){
        return pictures;
    }

    public HashSet<Integer> getSelectedPositions(){
        return selectedPositions;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the count is 1 when only the camera cell is shown.
        int count = pictures == null ? 0 : pictures.size();
        if (showCamera)
            count += 1;
        return count;
    }

    @Override
    public Object getItem(int position) {
        if (showCamera) {
            // Position 0 is the camera cell and has no picture, so it yields null; position 3 maps
            // to picture index 2.
            return position == 0 ? null : pictures.get(position - 1);
        } else {
            return pictures.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Type 0 is the camera cell and type 1 a picture; with two types a recycled convertView always
     * has the layout its getView branch expects.
     */
    @Override
    public int getItemViewType(int position) {
        if (showCamera) {
            return (position == 0) ? 0 : 1;
        }
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (position == 0 && showCamera) {
            if (convertView == null) {
                convertView = inflater.inflate(ResourceIds.Layout.list_item_camera, parent, false);
                // Makes the cell a square one column wide. Before Jelly Bean the width is derived
                // from the grid, with the density truncated to an int times 2 as the gap: density
                // 3, 3 columns and 1080 px give a gap of 6 and a width of (1080 - 12) / 3 = 356.
                int width = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    width = ((GridView)parent).getColumnWidth();
                } else {
                    GridView grid = (GridView)parent;
                    int colCount = grid.getNumColumns();
                    int spacing = (int)grid.getResources().getDisplayMetrics().density * 2;
                    width = (grid.getWidth() - spacing * (colCount - 1)) / colCount;
                }

                convertView.getLayoutParams().width = width;
                convertView.getLayoutParams().height = width;
            }

            return convertView;
        } else {
            ImageView imageView;
            ImageView checkmark;
            if (convertView == null) {
                convertView = inflater.inflate(ResourceIds.Layout.list_item_image, parent, false);
                imageView = (ImageView) convertView.findViewById(ResourceIds.Id.image);

                int width = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    width = ((GridView)parent).getColumnWidth();
                } else {
                    GridView grid = (GridView)parent;
                    int colCount = grid.getNumColumns();
                    int spacing = (int)grid.getResources().getDisplayMetrics().density * 2;
                    width = (grid.getWidth() - spacing * (colCount - 1)) / colCount;
                }

                // The image and its cell are both forced to the same square size.
                imageView.getLayoutParams().width = width;
                imageView.getLayoutParams().height = width;


                convertView.getLayoutParams().width = width;
                convertView.getLayoutParams().height = width;


                checkmark = (ImageView) convertView.findViewById(ResourceIds.Id.checkmark);
                // This adapter is the single listener for all checkmarks; the tag tells onClick
                // which position was tapped.
                checkmark.setOnClickListener(this);
                checkmark.setTag(position);

            } else {
                imageView = (ImageView) convertView.findViewById(ResourceIds.Id.image);
                checkmark = (ImageView) convertView.findViewById(ResourceIds.Id.checkmark);
                // A recycled view may have shown another position, so its tag is refreshed to the
                // current one.
                checkmark.setTag(position);
            }

            int idx;
            if (showCamera)
                idx = position - 1;
            else
                idx = position;

            String uri = pictures.get(idx);
            if (uri.charAt(0) == '/') {
                ImageLoader.getInstance().displayImage("file://" + pictures.get(idx), imageView, options);
            } else {
                ImageLoader.getInstance().displayImage(uri, imageView, options);
            }

            // Selections are stored by adapter position, so the lookup uses position rather than
            // idx.
            if (selectedPositions.contains(position)) {
                 checkmark.setImageResource(ResourceIds.Drawable.btn_selected);
             } else {
                 checkmark.setImageResource(ResourceIds.Drawable.btn_unselected);
             }

            return convertView;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }


    @Override
    public void onClick(View v) {
        // checkmark touched
        if (listener != null) {
            // The tag holds the Integer position set in getView.
            listener.onSelected((Integer)v.getTag());
        }
    }
}
