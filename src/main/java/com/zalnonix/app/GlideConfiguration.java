package com.zalnonix.app;

import com.bumptech.glide.GlideBuilder;

import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(GlideBuilder glideBuilder) {
        // Asks Glide to prefer full 32-bit ARGB_8888 when decoding bitmaps.
        glideBuilder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
