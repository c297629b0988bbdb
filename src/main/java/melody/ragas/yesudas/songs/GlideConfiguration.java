package melody.ragas.yesudas.songs;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override
    public final void a(f_2 builder) {
        // Prefers 32-bit ARGB decoding over the lower-memory RGB_565 format, trading memory for
        // color quality.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
