package com.cynelia.alquranterjemahaudio;

import com.bumptech.glide.f_2;

/** A glide module that sets up things this app needs */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    /**
     * Makes Glide prefer ARGB_8888 when decoding images.
     */
    @Override
    public final void a(f_2 builder) {
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
