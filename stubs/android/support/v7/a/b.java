// Stand-in for the Palette class of the Android Support Library's palette-v7 under its obfuscated
// name android.support.v7.a.b, written from this project's callers. It hands on to the real
// android.support.v7.graphics.Palette.
package android.support.v7.a;

import android.graphics.Bitmap;
import android.support.v7.graphics.Palette;

public class b {
    private final Palette palette;

    private b(Palette palette) {
        this.palette = palette;
    }

    /**
     * Palette.from(Bitmap)
     */
    public static a a(Bitmap bitmap) {
        return new a(Palette.from(bitmap));
    }

    /**
     * getVibrantColor
     */
    public int a(int defaultColor) {
        return palette.getVibrantColor(defaultColor);
    }

    /**
     * getLightVibrantColor
     */
    public int b(int defaultColor) {
        return palette.getLightVibrantColor(defaultColor);
    }

    /**
     * getDarkMutedColor
     */
    public int c(int defaultColor) {
        return palette.getDarkMutedColor(defaultColor);
    }

    /**
     * Palette.Builder
     */
    public static class a {
        private final Palette.Builder builder;

        private a(Palette.Builder builder) {
            this.builder = builder;
        }

        /**
         * generate(PaletteAsyncListener): asynchronous, as in the real library.
         */
        public void a(final c listener) {
            builder.generate(new Palette.PaletteAsyncListener() {
                @Override
                public void onGenerated(Palette palette) {
                    listener.a(palette == null ? null : new b(palette));
                }
            });
        }
    }

    /**
     * Palette.PaletteAsyncListener
     */
    public interface c {
        void a(b palette);
    }
}
