/*
 * Checks three view-level behaviours under Robolectric: how AspectRatioImageView sizes itself,
 * that DetachingRecyclerView drops its adapter when detached, and the bitmap format Glide decodes
 * into. The measure helper builds the image view from an attribute set and gives it a drawable of
 * a fixed intrinsic size. It nests the view in a frame inside an ancestor with the music_controls
 * id, then measures it with exact specs. The Glide test idles the main looper until the decode
 * result is posted back.
 */
package com.elnomex.snoring.sounds.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * A set-up activity gives each view a context and, when needed, a window.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Measures a view with a w x h drawable in a frame in the named ancestor of the given size. */
    private AspectRatioImageView measure(String measureBy, String ratio, int w, int h, int ancestorSize,
            int specWidth, int specHeight) {
        // The same value is used for both ratio attributes, and ratioParentView names the
        // ancestor's id.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.measureBy, measureBy).addAttribute(R.attr.ratioWidth, ratio)
                .addAttribute(R.attr.ratioHeight, ratio).addAttribute(R.attr.ratioParentView, "@id/music_controls")
                .build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(w);
        drawable.setIntrinsicHeight(h);
        view.setImageDrawable(drawable);
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.music_controls);
        // The ancestor is never measured, so its size reaches the view only through these layout
        // params.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(ancestorSize, ancestorSize));
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        parent.addView(view);
        view.measure(MeasureSpec.makeMeasureSpec(specWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(specHeight, MeasureSpec.EXACTLY));
        return view;
    }

    @Test
    public void aspectRatioImageViewMeasuresToItsDrawableCappedByTheNamedAncestor() {
        // The 100x50 drawable at a width of 300 gives a height of 300 * 50 / 100 = 150.
        AspectRatioImageView byWidth = measure("width", "1.0", 100, 50, 1000, 300, 1000);
        assertEquals(300, byWidth.getMeasuredWidth());
        assertEquals(150, byWidth.getMeasuredHeight());
        // The 50x100 drawable at a height of 200 gives a width of 200 * 50 / 100 = 100.
        AspectRatioImageView byHeight = measure("height", "1.0", 50, 100, 1000, 1000, 200);
        assertEquals(100, byHeight.getMeasuredWidth());
        assertEquals(200, byHeight.getMeasuredHeight());
        // In 300x100 the 2:1 drawable is limited by height: 100 tall gives 200 wide.
        AspectRatioImageView both = measure("width|height", "1.0", 100, 50, 1000, 300, 100);
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());
        // Half of the 200-pixel ancestor caps the 300x300 space at 100x100.
        AspectRatioImageView capped = measure("width|height", "0.5", 100, 50, 200, 300, 300);
        // Inside the 100x100 cap, the 2:1 drawable fits as 100x50.
        assertEquals(100, capped.getMeasuredWidth());
        assertEquals(50, capped.getMeasuredHeight());
        // In a window with no ancestor of that id, the walk ends at the window's root, uncapped.
        AspectRatioImageView alone = measure("width", "0.5", 100, 50, 200, 300, 1000);
        ((ViewGroup) alone.getParent()).removeView(alone);
        activity.setContentView(alone);
        alone.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY));
        // 300 * 50 / 100 = 150; with the 200-pixel ancestor's half cap it would have been 50.
        assertEquals(150, alone.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        RecyclerView list = new DetachingRecyclerView(activity);
        root.addView(list);
        list.setAdapter(new PlaylistAdapter(activity, null, null, null));
        // The root is attached to the activity window, so removing the list is a real detach.
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideBuiltWithTheManifestModuleDecodesArgb8888() throws Exception {
        // An opaque PNG decodes as RGB_565 under Glide's default format.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "opaque.png");
        // An 8x8 TYPE_INT_RGB image has no alpha channel, so the PNG written is opaque.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
        final Bitmap[] result = new Bitmap[1];
        // The target asks for a fixed 8x8 size, so no view has to be measured before loading.
        Glide.with(activity).load(file).asBitmap().into(new SimpleTarget<Bitmap>(8, 8) {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                result[0] = bitmap;
            }
        });
        long end = System.currentTimeMillis() + 10000;
        // The result is posted to the main looper, so the loop idles it until the bitmap arrives
        // or ten seconds pass.
        while (result[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(result[0]);
        assertEquals(Bitmap.Config.ARGB_8888, result[0].getConfig());
    }
}
