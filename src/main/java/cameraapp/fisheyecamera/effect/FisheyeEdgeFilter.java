/*
 * Drives a 3x3 convolution from one offset value. The kernel is rebuilt in onInit, so an offset
 * passed to the constructor reaches the program once it exists.
 */
package cameraapp.fisheyecamera.effect;

public class FisheyeEdgeFilter extends ConvolutionFilter {

	private float offset;

	public FisheyeEdgeFilter() {
		this(1);
	}

	public FisheyeEdgeFilter(float offset) {
		this.offset = offset;
	}

	@Override
	public void onInit() {
		super.onInit();
		setOffset(offset);
	}

	public void setOffset(float offset) {
		this.offset = offset;

		float offset2 = 2 * offset;

		// For example, offset 1 gives the rows -2,-1,0 then -1,1,1 then 0,1,2, an antisymmetric
		// kernel around the center weight of 1.
		setConvolutionKernel(new float[] { -offset2, -offset, 0, -offset, 1, offset, 0, offset,
				offset2 });
	}
}
