/*
 * Shows one picture full screen. Once the layout is set, initData reads two intent extras: a
 * drawable id "indentify", shown at once as a placeholder unless it is 0, and the "url" that
 * ImageUtils then displays in the same view.
 */
package com.bellatro.meets.activity;

import android.os.Bundle;
import android.widget.ImageView;

import com.bellatro.meets.R;
import com.bellatro.meets.base.BaseActivity;
import com.bellatro.meets.uitls.ImageUtils;

/**
 * 查看大图：全屏显示 url 的图片，加载时显示 indentify 占位图
 */
public class PicturePreviewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picturepreviewactivity);
    }

    @Override
    protected void initData() {
        ImageView picture = getView(R.id.preview_image);
        int indentify = getIntent().getIntExtra("indentify", 0);
        if (indentify != 0) {
            picture.setImageResource(indentify);
        }
        ImageUtils.displayImage(getIntent().getStringExtra("url"), picture);
    }
}
