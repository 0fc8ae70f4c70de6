/*
 * Gives the 3D turn AdView uses when it swaps banners. On each frame a Camera rotates the view
 * about the Y axis by an angle interpolated between two values and moves it away in Z. The matrix
 * is then shifted so the turn happens about the given centre rather than the top left corner.
 */
package com.ixtavia.android.ads;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns the view about its vertical centre line from fromDegrees to toDegrees. The depth grows
 * from 0 to depthZ as it turns out (reverse true) and shrinks from depthZ to 0 as it turns back in.
 */
class FlipAnimation extends Animation {
    private final float fromDegrees;
    private final float toDegrees;
    private final float centerX;
    private final float centerY;
    private final float depthZ;
    private final boolean reverse;
    private Camera camera;

    FlipAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ,
            boolean reverse) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
        this.depthZ = depthZ;
        this.reverse = reverse;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // Made here, so applyTransformation needs initialize to have run first; the Animation
        // framework calls initialize before it asks for frames.
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        Matrix matrix = t.getMatrix();
        // save and restore leave the camera unchanged between frames, so each frame starts from no
        // turn instead of adding to the previous one.
        camera.save();
        // With depthZ 310 at time 0.25, the depth is 77.5 when reverse is true and 232.5 when it
        // is false; a turn from 0 to 90 degrees stands at 22.5 at that time.
        camera.translate(0.0F, 0.0F, depthZ * (reverse ? interpolatedTime : 1.0F - interpolatedTime));
        camera.rotateY(fromDegrees + (toDegrees - fromDegrees) * interpolatedTime);
        camera.getMatrix(matrix);
        camera.restore();
        // Turn about the centre rather than the top left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
