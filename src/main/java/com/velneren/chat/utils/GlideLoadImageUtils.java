package com.velneren.chat.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Glide image loading. An errorRes of 0 shows nothing when the url is null or fails.
 */
public class GlideLoadImageUtils {

    /**
     * 圆形图片，加载失败显示 errorRes
     */
    public static void GlideLoadCircleErrorImageUtils(Context context, String url, ImageView imageView, int errorRes) {
        Glide.with(context).load(url).circleCrop().error(errorRes).into(imageView);
    }

    /**
     * 原图，加载失败显示 errorRes
     */
    public static void GlideLoadImageErrorImgUtils(Context context, String url, ImageView imageView, int errorRes) {
        Glide.with(context).load(url).error(errorRes).into(imageView);
    }
}
