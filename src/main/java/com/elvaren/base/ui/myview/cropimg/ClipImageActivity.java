/*
 * Crops a picture file. onCreate decodes the input path, shrunk by a power-of-two sample size, and
 * hands the bitmap to ClipView. The 确定 button in the title bar reads the frame back as a rectangle
 * in bitmap pixels, writes that part as a JPEG to the output path and returns the rectangle scaled
 * to the file's pixels. Callers start it through prepare() and the Builder, which pack the aspect
 * ratio and both paths into the Intent extras. m_SampleSize links decoding and the result:
 * onCreate sets it once, and it multiplies every returned coordinate.
 */
package com.elvaren.base.ui.myview.cropimg;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;

import com.elvaren.base.ui.app.FragmentBaseActivity;
import com.elvaren.fanggo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 裁剪图片：在原图上移动、缩放裁剪框，确定后把裁出的部分存成 JPEG（outputPath）。
 * The result Intent is never null, even on cancel. After 确定 it holds float extras "x", "y",
 * "w", "h" (the crop rectangle in the source file's pixels) and "cw" (the frame's width on
 * screen, in px).
 */
public class ClipImageActivity extends FragmentBaseActivity implements View.OnClickListener {
    private static final String EXTRA_ASPECT_X = "aspect_x";
    private static final String EXTRA_ASPECT_Y = "aspect_y";
    private static final String EXTRA_INPUT = "input_path";
    private static final String EXTRA_OUTPUT = "output_path";

    private ClipView m_ClipView;
    /** 显示用的图片，大图按 m_SampleSize 缩小解码 */
    private Bitmap m_Bitmap;
    /**
     * A power of two chosen in onCreate; 1 means the file was decoded at full size.
     */
    private int m_SampleSize = 1;

    public static Builder prepare() {
        return new Builder();
    }

    public static class Builder {
        /**
         * If unset, the aspects give a square frame, and the paths go into the Intent as null
         * extras.
         */
        private int m_AspectX = 1, m_AspectY = 1;
        private String m_InputPath, m_OutputPath;

        public Builder aspectX(int aspectX) {
            m_AspectX = aspectX;
            return this;
        }

        public Builder aspectY(int aspectY) {
            m_AspectY = aspectY;
            return this;
        }

        public Builder inputPath(String srcFilePath) {
            m_InputPath = srcFilePath;
            return this;
        }

        public Builder outputPath(String dstFilePath) {
            m_OutputPath = dstFilePath;
            return this;
        }

        public void startForResult(Activity activity, int requestCode) {
            Intent intent = new Intent(activity, ClipImageActivity.class);
            intent.putExtra(EXTRA_ASPECT_X, m_AspectX);
            intent.putExtra(EXTRA_ASPECT_Y, m_AspectY);
            intent.putExtra(EXTRA_INPUT, m_InputPath);
            intent.putExtra(EXTRA_OUTPUT, m_OutputPath);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Callers read the extras without checking, so a cancel must also return an Intent.
        setResult(RESULT_CANCELED, new Intent());
        setContentView(R.layout.page_clip_image);
        initHeader("裁剪图片", true);
        View ok = getVTitleRight();
        ok.setOnClickListener(this);

        // 大图缩小解码，最长边不超过 2048
        String input = getIntent().getStringExtra(EXTRA_INPUT);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(input, opts);
        // Example: a 5000 x 3000 file tests 5000 > 2048, then 2500 > 2048, then 1250, so
        // m_SampleSize ends at 4 and the bitmap decodes at about 1250 x 750. If the file can't be
        // read, outWidth and outHeight are -1, the loop doesn't run and the full decode below
        // returns null.
        while (Math.max(opts.outWidth, opts.outHeight) / m_SampleSize > 2048) {
            m_SampleSize *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = m_SampleSize;
        m_Bitmap = BitmapFactory.decodeFile(input, opts);
        if (m_Bitmap == null) {
            showmsg("图片读取失败");
            finish();
            return;
        }

        m_ClipView = (ClipView) findViewById(R.id.clip_view);
        m_ClipView.setImage(m_Bitmap, getIntent().getIntExtra(EXTRA_ASPECT_X, 1), getIntent().getIntExtra(EXTRA_ASPECT_Y, 1));
    }

    @Override
    public void onClick(View v) {
        RectF r = m_ClipView.getCropRect();
        int x = (int) r.left, y = (int) r.top;
        // The crop rectangle comes from float maths, so truncation can put x + width one pixel
        // past the bitmap edge; createBitmap throws when the area is out of bounds, hence the
        // clamp.
        int w = Math.min((int) r.width(), m_Bitmap.getWidth() - x);
        int h = Math.min((int) r.height(), m_Bitmap.getHeight() - y);
        Bitmap crop = Bitmap.createBitmap(m_Bitmap, x, y, w, h);

        File out = new File(getIntent().getStringExtra(EXTRA_OUTPUT));
        out.getParentFile().mkdirs();
        try {
            FileOutputStream fos = new FileOutputStream(out);
            // The saved JPEG has the sampled bitmap's resolution, not the file's: with sample size
            // 4, a frame over 1000 file pixels saves about 250 pixels wide.
            crop.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            showmsg("图片保存失败");
            return;
        }

        Intent data = new Intent();
        // Unlike the JPEG, the extras are in the source file's pixels: r.left of 100 with sample
        // size 4 returns x = 400.
        data.putExtra("x", r.left * m_SampleSize);
        data.putExtra("y", r.top * m_SampleSize);
        data.putExtra("w", r.width() * m_SampleSize);
        data.putExtra("h", r.height() * m_SampleSize);
        data.putExtra("cw", m_ClipView.getFrameWidth());
        setResults(RESULT_OK, data);
    }
}
