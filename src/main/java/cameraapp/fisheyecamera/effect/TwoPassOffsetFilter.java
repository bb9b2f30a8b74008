/*
 * Sets the texel step uniforms on the two stages that DualInputFilter adds: stage 0 steps only
 * along x and stage 1 only along y. The steps are recomputed after init and after every output
 * size change, because they are divided by outputWidth and outputHeight.
 */
package cameraapp.fisheyecamera.effect;

import android.opengl.GLES20;

public class TwoPassOffsetFilter extends DualInputFilter {

	public TwoPassOffsetFilter(String vs0, String fs0, String vs1, String fs1) {
		super(vs0, fs0, vs1, fs1);
	}

	@Override
	public void onInit() {
		super.onInit();

		applyTexelOffsets();
	}

	@Override
	public void onOutputSizeChanged(int width, int height) {
		super.onOutputSizeChanged(width, height);

		applyTexelOffsets();
	}

	/**
	 * Subclasses can override getFirstScale and getSecondScale to widen the step; both return 1
	 * here, which gives a step of one texel.
	 */
	public float getSecondScale() {
		return 1;
	}

	public float getFirstScale() {
		return 1;
	}

	// The first pass samples horizontally, the second pass vertically.
	protected void applyTexelOffsets() {

		float firstScale = getFirstScale();
		EffectParam firstPass = this.filters.get(0);

		int texelWidthOffsetLocation = GLES20.glGetUniformLocation(firstPass.getProgram(),
				"texelWidthOffset");
		int texelHeightOffsetLocation = GLES20.glGetUniformLocation(firstPass.getProgram(),
				"texelHeightOffset");

		// With scale 1 and an output 640 pixels wide, the x step is 1/640, one texel in 0..1
		// texture coordinates.
		firstPass.setFloat(texelWidthOffsetLocation, firstScale / outputWidth);
		firstPass.setFloat(texelHeightOffsetLocation, 0);

		float secondScale = getSecondScale();
		EffectParam secondPass = this.filters.get(1);

		int texelWidthOffsetLocation2 = GLES20.glGetUniformLocation(secondPass.getProgram(),
				"texelWidthOffset");
		int texelHeightOffsetLocation2 = GLES20.glGetUniformLocation(secondPass.getProgram(),
				"texelHeightOffset");

		secondPass.setFloat(texelWidthOffsetLocation2, 0);
		// The vertical step is the second scale divided by outputHeight, e.g. 1/480 for an output
		// 480 pixels high.
		secondPass.setFloat(texelHeightOffsetLocation2, secondScale / outputHeight);
	}
}
