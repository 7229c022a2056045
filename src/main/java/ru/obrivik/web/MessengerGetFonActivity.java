/*
 * Lets the user pick a chat background and hands it back with RESULT_OK. Tapping a grid cell
 * returns the bundled drawable id under "path_drawable". The gallery button instead starts a
 * content picker, and onActivityResult copies the chosen image into the app's files directory and
 * returns its absolute path under "path". Either choice finishes the activity, while a failed copy
 * leaves it open with a toast.
 */
package ru.obrivik.web;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Chooses the chat's background: one of the bundled pictures ("path_drawable", the drawable id)
 * or a picture from the device, copied into the app's files ("path", the file's path).
 */
public class MessengerGetFonActivity extends AppCompatActivity {
    /**
     * Request code that onActivityResult checks to recognise the gallery picker's reply.
     */
    private static final int PICK_IMAGE = 1;
    /**
     * The adapter and the click listener both index this array by grid position, so the cell shown
     * and the id returned come from the same entry.
     */
    private static final int[] BACKGROUNDS = {R.drawable.chat_bg_default, R.drawable.chat_bg_1,
            R.drawable.chat_bg_2, R.drawable.chat_bg_3};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messenger_getfon);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was just given the
        // toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Фон чата");
        GridView grid = (GridView) findViewById(R.id.grid_fon);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return BACKGROUNDS.length;
            }

            @Override
            public Object getItem(int position) {
                return BACKGROUNDS[position];
            }

            @Override
            public long getItemId(int position) {
                // The drawable id also serves as the item id.
                return BACKGROUNDS[position];
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled cell when the grid passes one back; cells come only from
                // this method, so the cast to ImageView holds.
                ImageView view = convertView != null ? (ImageView) convertView : new ImageView(MessengerGetFonActivity.this);
                // Cell height is 160 dp converted to pixels, e.g. 320 px at density 2.0, with the
                // full column width.
                view.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) (160 * getResources().getDisplayMetrics().density)));
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                view.setImageResource(BACKGROUNDS[position]);
                return view;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setResult(RESULT_OK, new Intent().putExtra("path_drawable", BACKGROUNDS[position]));
                finish();
            }
        });
        ((Button) findViewById(R.id.btn_fon_gallery)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_GET_CONTENT with an image MIME type lets any content provider offer a
                // picture, and the reply carries its Uri.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_IMAGE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, cancelled picks and replies without a Uri are ignored, so the
        // screen stays open.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The millisecond timestamp gives each pick its own file name.
            File file = new File(getFilesDir(), "im_fon_" + System.currentTimeMillis() + ".jpg");
            if (copy(data.getData(), file)) {
                setResult(RESULT_OK, new Intent().putExtra("path", file.getAbsolutePath()));
                finish();
            } else {
                Toast.makeText(this, "Не удалось открыть изображение", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Streams the Uri's content into the file in 8 KB chunks and reports success. It returns false
     * on an IOException, or when openInputStream gives null and in.read throws the caught
     * NullPointerException.
     */
    private boolean copy(Uri uri, File file) {
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of stream, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException | NullPointerException e) {
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes without setting a result, so the caller gets RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
