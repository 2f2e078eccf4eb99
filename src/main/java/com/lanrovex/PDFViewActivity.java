package com.lanrovex;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanrovex.utils.AppConfigHolder;
import com.lanrovex.utils.FileNameGenerator;
import com.rmstudio.rules_of_exercise.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows the pages of the PDF that the current item names. A remote PDF is first fetched into the
 * cache folder, where a copy fetched before is reused; a local path or file:// URI is read as is.
 */
public class PDFViewActivity extends BaseActivity {

    /** The local PDF shown, set once it is complete on disk. */
    File pdfFile;
    private LinearLayout pages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdfview);
        WebViewActivity.setupHeader(this);
        pages = (LinearLayout) findViewById(R.id.pdfpages);
        final String content = AppConfigHolder.getInstance(this).getPageData().content.trim();
        if (!content.startsWith("http://") && !content.startsWith("https://")) {
            show(content.startsWith("file://") ? new File(Uri.parse(content).getPath()) : new File(content));
            return;
        }
        // The name comes from the URL's MD5, so the same URL always maps to the same copy: 32 hex
        // digits plus ".pdf".
        final File copy = new File(getCacheDir(), new FileNameGenerator().generate(content, ".pdf"));
        // A missing file has length 0, so only an earlier non-empty copy is reused. fetch renames
        // only complete bodies into place.
        if (copy.length() > 0) {
            show(copy);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean fetched = fetch(content, copy);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The fetch can outlast the screen, and a destroyed activity must not get
                        // new page views.
                        if (isDestroyed()) {
                            return;
                        }
                        if (fetched) {
                            show(copy);
                        } else {
                            Toast.makeText(PDFViewActivity.this, R.string.pdf_open_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    private void show(File file) {
        pdfFile = file;
        try {
            render();
        } catch (Throwable t) {
            // Throwable, not Exception: where PdfRenderer's native part is missing (as under
            // Robolectric) it fails with NoSuchMethodError, which is an Error.
            Toast.makeText(this, R.string.pdf_open_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /** Adds each page of pdfFile as an image as wide as the screen. */
    void render() throws IOException {
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
        PdfRenderer renderer = null;
        try {
            renderer = new PdfRenderer(descriptor);
            int width = getResources().getDisplayMetrics().widthPixels;
            for (int i = 0; i < renderer.getPageCount(); i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                // Each page keeps its aspect ratio at screen width. For example, a 612x792 page on
                // a 1080-pixel screen is 1080*792/612 = 1397 high, with integer division rounding
                // down.
                Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
                // A new bitmap is transparent, and the renderer draws only the page's content.
                // Blank areas would otherwise show what lies behind.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // A PdfRenderer allows one open page at a time, so the page must be closed before
                // the next openPage.
                page.close();
                ImageView image = new ImageView(this);
                image.setAdjustViewBounds(true);
                image.setImageBitmap(bitmap);
                pages.addView(image);
            }
        } finally {
            // The renderer owns the descriptor once it is made, and closes it with itself.
            if (renderer != null) {
                renderer.close();
            } else {
                descriptor.close();
            }
        }
    }

    /**
     * Copies the URL's body to the file, through a temporary file so that a broken fetch never
     * leaves a partial copy to be reused. Runs off the main thread.
     */
    private static boolean fetch(String url, File file) {
        // The body is written beside the target and renamed into place only when complete.
        File part = new File(file.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Only 2xx bodies are saved. An error page, such as a 404, is never stored as the
                // PDF.
                if (connection.getResponseCode() / 100 != 2) {
                    return false;
                }
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                // A failed rename reports failure, and the partial file is still removed below.
                return part.renameTo(file);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return false;
        } finally {
            // After a successful rename the part file no longer exists, so this only ever removes
            // an unfinished or unrenamed body.
            part.delete();
        }
    }
}
