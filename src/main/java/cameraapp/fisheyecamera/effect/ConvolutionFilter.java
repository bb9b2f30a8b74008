/*
 * Applies a 3x3 convolution on the GPU. The shared neighbour vertex shader supplies the nine
 * sample coordinates, the fragment shader sums their colours weighted by the convolutionMatrix
 * uniform, and setConvolutionKernel queues that uniform's upload for the next draw.
 */
package cameraapp.fisheyecamera.effect;

import android.opengl.GLES20;

/**
 * Weighs the pixel and its eight neighbours by a 3x3 kernel given row by row, top row first; alpha
 * stays the centre's.
 */
public class ConvolutionFilter extends ShaderFilterBase {

	/**
	 * Weights that sum to 1 keep flat areas unchanged: the kernel 0,-1,0,-1,5,-1,0,-1,0 gives five
	 * times the centre minus its four edge neighbours, which on a flat patch of value c is 5c - 4c
	 * = c.
	 */
	public static final String CONVOLUTION_FRAGMENT_SHADER = "precision highp float;\n\nuniform sampler2D inputImageTexture;\nuniform mediump mat3 convolutionMatrix;\n\nvarying vec2 textureCoordinate;\nvarying vec2 leftTextureCoordinate;\nvarying vec2 rightTextureCoordinate;\n\nvarying vec2 topTextureCoordinate;\nvarying vec2 topLeftTextureCoordinate;\nvarying vec2 topRightTextureCoordinate;\n\nvarying vec2 bottomTextureCoordinate;\nvarying vec2 bottomLeftTextureCoordinate;\nvarying vec2 bottomRightTextureCoordinate;\n\nvoid main()\n{\n    mediump vec4 centerColor = texture2D(inputImageTexture, textureCoordinate);\n    mediump vec3 sum = texture2D(inputImageTexture, topLeftTextureCoordinate).rgb * convolutionMatrix[0][0];\n    sum += texture2D(inputImageTexture, topTextureCoordinate).rgb * convolutionMatrix[0][1];\n    sum += texture2D(inputImageTexture, topRightTextureCoordinate).rgb * convolutionMatrix[0][2];\n    sum += texture2D(inputImageTexture, leftTextureCoordinate).rgb * convolutionMatrix[1][0];\n    sum += centerColor.rgb * convolutionMatrix[1][1];\n    sum += texture2D(inputImageTexture, rightTextureCoordinate).rgb * convolutionMatrix[1][2];\n    sum += texture2D(inputImageTexture, bottomLeftTextureCoordinate).rgb * convolutionMatrix[2][0];\n    sum += texture2D(inputImageTexture, bottomTextureCoordinate).rgb * convolutionMatrix[2][1];\n    sum += texture2D(inputImageTexture, bottomRightTextureCoordinate).rgb * convolutionMatrix[2][2];\n    gl_FragColor = vec4(sum, centerColor.a);\n}";

	private int convolutionMatrixLocation;

	public ConvolutionFilter() {
		super(CONVOLUTION_FRAGMENT_SHADER);
	}

	@Override
	public void onInit() {
		super.onInit();
		// The location can only be read once super.onInit has linked the program.
		convolutionMatrixLocation = GLES20.glGetUniformLocation(getProgram(), "convolutionMatrix");
	}

	public void setConvolutionKernel(final float[] kernel) {
		// Uploaded column-major, so convolutionMatrix[i][j] is kernel[3 * i + j].
		runOnDraw(new Runnable() {
			@Override
			public void run() {
				// The location field is read when this runs, not when the kernel is set, so a
				// kernel set before init still lands once a draw follows init.
				GLES20.glUniformMatrix3fv(convolutionMatrixLocation, 1, false, kernel, 0);
			}
		});
	}
}
