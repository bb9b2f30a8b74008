package cameraapp.fisheyecamera.effect;

import android.graphics.PointF;
import android.opengl.GLES20;

/**
 * A filter whose vertex shader hands the fragment shader the coordinates of the pixel and its
 * eight neighbours, one texel of the output apart.
 */
public class ShaderFilterBase extends EffectParam {

	public static final String NEIGHBOUR_VERTEX_SHADER = "attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n\nuniform highp float texelWidth;\nuniform highp float texelHeight;\n\nvarying vec2 textureCoordinate;\nvarying vec2 leftTextureCoordinate;\nvarying vec2 rightTextureCoordinate;\n\nvarying vec2 topTextureCoordinate;\nvarying vec2 topLeftTextureCoordinate;\nvarying vec2 topRightTextureCoordinate;\n\nvarying vec2 bottomTextureCoordinate;\nvarying vec2 bottomLeftTextureCoordinate;\nvarying vec2 bottomRightTextureCoordinate;\n\nvoid main()\n{\n    gl_Position = position;\n    vec2 widthStep = vec2(texelWidth, 0.0);\n    vec2 heightStep = vec2(0.0, texelHeight);\n    textureCoordinate = inputTextureCoordinate.xy;\n    leftTextureCoordinate = textureCoordinate - widthStep;\n    rightTextureCoordinate = textureCoordinate + widthStep;\n    topTextureCoordinate = textureCoordinate - heightStep;\n    topLeftTextureCoordinate = textureCoordinate - widthStep - heightStep;\n    topRightTextureCoordinate = textureCoordinate + widthStep - heightStep;\n    bottomTextureCoordinate = textureCoordinate + heightStep;\n    bottomLeftTextureCoordinate = textureCoordinate - widthStep + heightStep;\n    bottomRightTextureCoordinate = textureCoordinate + widthStep + heightStep;\n}";

	private int texelWidthLocation;
	private int texelHeightLocation;

	public ShaderFilterBase(String fragmentShader) {
		super(NEIGHBOUR_VERTEX_SHADER, fragmentShader);
	}

	@Override
	public void onInit() {
		super.onInit();
		texelWidthLocation = GLES20.glGetUniformLocation(getProgram(), "texelWidth");
		texelHeightLocation = GLES20.glGetUniformLocation(getProgram(), "texelHeight");
	}

	// A pass that reads the frame buffer sees it in view coordinates: centre (0.5, 0.5), width,
	// height and scales 1. A subclass's own values are written after these, so they win.
	@Override
	public void onInitialized() {
		super.onInitialized();
		setPoint(GLES20.glGetUniformLocation(getProgram(), "center"), new PointF(0.5f, 0.5f));
		for (String name : new String[] { "width", "height", "vertScale", "horizScale" })
			setFloat(GLES20.glGetUniformLocation(getProgram(), name), 1);
	}

	@Override
	public void onOutputSizeChanged(int width, int height) {
		super.onOutputSizeChanged(width, height);
		setFloat(texelWidthLocation, 1f / width);
		setFloat(texelHeightLocation, 1f / height);
	}
}
