package com.elnomex.snoring.sounds.effects;

import com.bumptech.glide.f_2;

/**
 * Configures Glide to prefer ARGB_8888 decoding, which uses more memory per pixel than RGB_565 but
 * keeps full colour and alpha.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2
{
    @Override
    public final void a(f_2 builder)
    {
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
