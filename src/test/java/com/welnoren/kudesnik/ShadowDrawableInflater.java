/*
 * Robolectric shadow whose constructor runs DrawableInflater's real constructor with
 * DrawableInflater's own class loader.
 */
package com.welnoren.kudesnik;

import android.content.res.Resources;
import android.graphics.drawable.DrawableInflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host fix: Robolectric hands Resources the JVM's class loader, which can't load framework drawables
 * named by class (the spinner of a ProgressDialog). They are loaded by the sandbox's loader instead.
 */
@Implements(value = DrawableInflater.class, isInAndroidSdk = false)
public class ShadowDrawableInflater {
    @RealObject
    private DrawableInflater real;

    @Implementation
    protected void __constructor__(Resources res, ClassLoader classLoader) {
        // The classLoader argument is ignored; Shadow.invokeConstructor runs the real constructor
        // on the real object with the sandbox loader in its place.
        Shadow.invokeConstructor(DrawableInflater.class, real, ClassParameter.from(Resources.class, res),
                ClassParameter.from(ClassLoader.class, DrawableInflater.class.getClassLoader()));
    }
}
