/*
 * Checks that the app's Glide setup decodes images as ARGB_8888 by calling Glide's non-public
 * getDecodeFormat through reflection after making it accessible. Glide.get builds the instance
 * from the app's configuration on first use.
 */
package com.zalnonix.app;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideDecodesInArgb8888() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }
}
