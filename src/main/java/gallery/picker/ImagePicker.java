/*
 * onCreate reads the max count, the camera output path and whether a camera cell leads the grid.
 * It then wires the grid, folder title and buttons, and loads the folders either at once or after
 * the storage permission answer. A tap on a picture opens PreviewActivity at that picture, and the
 * index it returns becomes a checkmark through onSelected, which enforces max. Commit returns the
 * checked paths in grid order, while a camera shot returns only the output path. Request codes 1
 * and 2 are shared by activity results and permission answers but mean different things in each.
 */
package gallery.picker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

/**
 * Picks up to "max" pictures of the device, folder by folder, or takes one with the camera into
 * "output"; returns the paths in "result".
 */
public class ImagePicker extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, PickerAdapter.OnSelectListener {
    /**
     * One entry of the folder chooser: its display name, its directory path (empty for the "all"
     * entry) and its image paths, newest first.
     */
    public static class Folder {
        public String name;
        public String path;
        public ArrayList<String> images = new ArrayList<String>();
    }

    private PickerAdapter pickerAdapter;
    private FolderAdapter folderAdapter;
    /**
     * Filled by loadFolders; index 0 is the "all" folder whenever any image exists.
     */
    private ArrayList<Folder> folders = new ArrayList<Folder>();
    /**
     * The index in folders of the folder on screen; the chooser dialog preselects it.
     */
    private int currentFolder;
    private TextView categoryView;
    private int max;
    private String output;

    /**
     * Groups the media store's images by parent directory, newest first; an "all" folder leads
     * when there is any image.
     */
    private void loadFolders() {
        // Only the file path column is read, sorted newest first, so every folder's list and the
        // "all" list keep that order.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor leaves folders empty, so showFolders then shows no folder.
        if (cursor == null) {
            return;
        }
        Folder all = new Folder();
        all.name = "所有图片";
        all.path = "";
        HashMap<String, Folder> byPath = new HashMap<String, Folder>();
        while (cursor.moveToNext()) {
            String path = cursor.getString(0);
            File dir = new File(path).getParentFile();
            // Folders are keyed by full directory path, so two directories with the same name in
            // different places stay apart. Folders are listed in the order their newest image
            // appears.
            Folder folder = byPath.get(dir.getPath());
            if (folder == null) {
                folder = new Folder();
                folder.name = dir.getName();
                folder.path = dir.getPath();
                byPath.put(folder.path, folder);
                folders.add(folder);
            }
            folder.images.add(path);
            all.images.add(path);
        }
        cursor.close();
        // With no images the "all" folder is left out, folders stays empty and showFolders skips
        // showFolder(0).
        if (all.images.size() > 0) {
            folders.add(0, all);
        }
    }

    /** Loads the folders into the folder list and shows the first one. */
    private void showFolders() {
        loadFolders();
        folderAdapter.notifyDataSetChanged();
        if (folders.size() > 0) {
            showFolder(0);
        }
    }

    /**
     * From Android M, asks for a permission that is not granted yet; true while the work that needs
     * it waits for the answer. Below M it is granted at install time.
     */
    private boolean requestIfMissing(String permission, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{permission}, requestCode);
            return true;
        }
        return false;
    }

    /** The shot goes to "output" through the app's file provider. */
    private void takePicture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", new File(output)));
        // Lets the camera app write the shot through the content URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Request code 1 means a capture here; onActivityResult then returns output as the only
        // path.
        startActivityForResult(intent, 1);
    }

    private void showFolder(int index) {
        currentFolder = index;
        Folder folder = folders.get(index);
        // Grid positions, and so selection and preview indexes, now refer to this folder's list.
        pickerAdapter.setPictures(folder.images);
        categoryView.setText(folder.name);
    }

    private void returnResult(ArrayList<String> paths) {
        Intent intent = new Intent();
        intent.putStringArrayListExtra("result", paths);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onSelected(int position) {
        // Unselecting is always allowed; a new checkmark only while below max.
        if (!pickerAdapter.getSelectedPositions().contains(position)
                && pickerAdapter.getSelectedPositions().size() >= max) {
            Toast.makeText(this, String.format("最多选择%d张图片", max), Toast.LENGTH_SHORT).show();
            return;
        }
        pickerAdapter.toggleSelection(position);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With the camera cell shown, position 0 is the camera and picture i sits at position i+1.
        // Tapping position 3 therefore previews index 2.
        int offset = pickerAdapter.isShowCamera() ? 1 : 0;
        if (position < offset) {
            // Camera cell: the capture waits for the camera permission.
            if (!requestIfMissing(Manifest.permission.CAMERA, 2)) {
                takePicture();
            }
            return;
        }
        ArrayList<String> uris = new ArrayList<String>();
        for (String path : pickerAdapter.getPictures()) {
            uris.add("file://" + path);
        }
        Intent intent = new Intent(this, PreviewActivity.class);
        intent.putStringArrayListExtra("list", uris);
        intent.putExtra("index", position - offset);
        intent.putExtra("pick", true);
        // Request code 2 means a preview here; its answer is handled in onActivityResult.
        startActivityForResult(intent, 2);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (ResourceIds.Id.iv_back == id) {
            finish();
        } else if (ResourceIds.Id.bt_commit == id) {
            ArrayList<String> paths = new ArrayList<String>();
            // Sorted, so the paths come back in grid order.
            for (int position : new TreeSet<Integer>(pickerAdapter.getSelectedPositions())) {
                paths.add((String) pickerAdapter.getItem(position));
            }
            // Committing with nothing checked shows a hint and leaves the picker open.
            if (paths.isEmpty()) {
                Toast.makeText(this, "请选择图片", Toast.LENGTH_SHORT).show();
                return;
            }
            returnResult(paths);
        } else if (ResourceIds.Id.tv_category == id) {
            // The chooser reuses folderAdapter with the current folder checked; a choice closes
            // the dialog and switches the grid.
            new AlertDialog.Builder(this)
                    .setSingleChoiceItems(folderAdapter, currentFolder, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            showFolder(which);
                        }
                    })
                    .show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled capture or preview changes nothing, and the picker stays open.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 1) {
            ArrayList<String> paths = new ArrayList<String>();
            // This is the path the caller passed in EXTRA_OUTPUT, where the camera wrote the shot.
            paths.add(output);
            returnResult(paths);
        } else if (requestCode == 2) {
            // PreviewActivity returns the picture's index; the grid position adds the camera cell.
            int position = data.getIntExtra("result", 0) + (pickerAdapter.isShowCamera() ? 1 : 0);
            // A picture that is already checked stays checked, and onSelected still refuses a new
            // one past max.
            if (!pickerAdapter.getSelectedPositions().contains(position)) {
                onSelected(position);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as from an interrupted request, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == 1) {
            // Without storage there is nothing to pick from: a denial closes the picker.
            if (granted) {
                showFolders();
            } else {
                finish();
            }
        } else if (requestCode == 2 && granted) {
            // A denied camera permission leaves the picker as it was.
            takePicture();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.Layout.image_picker);
        // Nine pictures at most when the caller sets no limit.
        max = getIntent().getIntExtra("max", 9);
        // The caller's target path for a shot arrives under the same key the camera intent uses.
        output = getIntent().getStringExtra(MediaStore.EXTRA_OUTPUT);
        pickerAdapter = new PickerAdapter(this, this);
        // The grid has no camera cell unless the caller asks for one.
        pickerAdapter.setShowCamera(getIntent().getBooleanExtra("camera", false));
        GridView grid = (GridView) findViewById(ResourceIds.Id.gv_images);
        grid.setAdapter(pickerAdapter);
        grid.setOnItemClickListener(this);
        categoryView = (TextView) findViewById(ResourceIds.Id.tv_category);
        categoryView.setOnClickListener(this);
        findViewById(ResourceIds.Id.iv_back).setOnClickListener(this);
        findViewById(ResourceIds.Id.bt_commit).setOnClickListener(this);

        folderAdapter = new FolderAdapter(this);
        folderAdapter.setFolders(folders);
        // If storage is already granted, or the device is below M, the folders load here.
        // Otherwise onRequestPermissionsResult with code 1 loads them or closes the picker.
        if (!requestIfMissing(Manifest.permission.READ_EXTERNAL_STORAGE, 1)) {
            showFolders();
        }
    }
}
