/*
 * Supplies folder rows to a ListView: each row shows a folder's name, path and image count, a
 * cover loaded in the background from the folder's first image through the shared image loader,
 * and an indicator that mirrors the list's checked state. The folder list is held by reference and
 * replaced through setFolders. With no list set, the adapter reports zero rows and getFolder
 * returns null.
 */
package gallery.picker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class FolderAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<ImagePicker.Folder> folders;
    private DisplayImageOptions imageOptions;

    public FolderAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Covers are cached in memory, show a placeholder drawable while loading and are rotated
        // by their EXIF orientation.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true)
                .showImageOnLoading(ResourceIds.Drawable.default_img)
                .considerExifParams(true);
        imageOptions = builder.build();
    }

    public ImagePicker.Folder getFolder(int index) {
        return null == folders ? null : folders.get(index);
    }

    /**
     * Only swaps the reference, so the list does not redraw until the caller notifies the adapter
     * of the change.
     */
    public void setFolders(List<ImagePicker.Folder> folders) {
        this.folders = folders;
    }

    @Override
    public int getCount() {
        return null == folders ? 0 : folders.size();
    }

    @Override
    public Object getItem(int position) {
        return getFolder(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they do not stay attached to a folder when the list is
        // replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            convertView = inflater.inflate(ResourceIds.Layout.list_item_folder, parent, false);
        }

        ImagePicker.Folder folder = folders.get(position);
        ((TextView) convertView.findViewById(ResourceIds.Id.name)).setText(folder.name);
        ((TextView) convertView.findViewById(ResourceIds.Id.path)).setText(folder.path);
        ((TextView) convertView.findViewById(ResourceIds.Id.size)).setText(String.format("%d张", folder.images.size()));
        ImageView coverView = (ImageView) convertView.findViewById(ResourceIds.Id.cover);
        String path = folder.images.get(0);
        ImageLoader.getInstance().displayImage("file://" + path, coverView, imageOptions);

        // show check
        ListView listView = (ListView) parent;
        // The parent is cast to ListView, so this adapter only works inside one. Rows that are not
        // checked keep the indicator's layout space because it is made INVISIBLE rather than GONE.
        convertView.findViewById(ResourceIds.Id.indicator).setVisibility(listView.isItemChecked(position) ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }
}
