/*
 * Renders a fisheye view with black outlines from a single fragment shader. Pixels on strong color
 * edges turn black, pixels beyond a circle around center turn black, a ring just inside that
 * circle fades toward black, and the rest sample the input at a radially remapped position. onInit
 * looks up the uniform locations and onInitialized then pushes the stored center, radius,
 * parameter and scale values. The setters write to those looked-up locations, so they must run
 * after onInit.
 */
package cameraapp.fisheyecamera.effect.fisheye;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.widget.SeekBar;
import cameraapp.fisheyecamera.effect.FilterConstants;
import cameraapp.fisheyecamera.effect.ShaderFilterBase;

public class FisheyeFilter extends ShaderFilterBase {

	private PointF centerPoint;
	private float radius;

	private float aspectRatio;

	private int parameterLocation;

	private int radiusLocation;
	private int centerLocation;
	private int widthLocation;
	private int heightLocation;
	private int whRatioLocation;
	private int vertScaleLocation;
	private int horizScaleLocation;

	public FisheyeFilter() {
		// The default centers the effect at (0.5, 0.5) with radius 0.5 and parameter 1, which
		// updateSeekBar shows as progress 100.
		this(new PointF(0.5f, 0.5f), 0.5f, 1f);
	}

	public FisheyeFilter(PointF centerPoint, float radius, float parameter) {
		// When |parameter| < 0.07 the shader samples at the pixel's own distance; otherwise the
		// distance follows a circular arc around newC. Example with parameter 1: tPar is 0.25,
		// newR is 1.125 and newC is about (-0.119, 1.119), so t 0 maps to 0 and t 0.5 samples near
		// 0.18, which enlarges the middle. With parameter -1 the mirrored arc makes t 0.5 sample
		// near 0.82 instead. An edge pixel is one where any channel's gradient length over the 3x3
		// neighbours exceeds 0.2.
		super("precision highp float;\nvarying vec2 textureCoordinate;\nvarying vec2 leftTextureCoordinate;\nvarying vec2 rightTextureCoordinate;\n\nvarying vec2 topTextureCoordinate;\nvarying vec2 topLeftTextureCoordinate;\nvarying vec2 topRightTextureCoordinate;\n\nvarying vec2 bottomTextureCoordinate;\nvarying vec2 bottomLeftTextureCoordinate;\nvarying vec2 bottomRightTextureCoordinate;\n\nuniform sampler2D inputImageTexture;\n\nuniform highp vec2 center;\nuniform highp float radius;\nuniform highp float vertScale;\nuniform highp float horizScale;\nuniform highp float wh_ratio;\nuniform highp float width;\nuniform highp float height;\nuniform highp float parameter;\n\nvoid main()\n{\n    const vec4 blackColor = vec4(0.0, 0.0, 0.0, 1.0);\n    mediump vec4 bottomColor = texture2D(inputImageTexture, bottomTextureCoordinate);\n    mediump vec4 bottomLeftColor = texture2D(inputImageTexture, bottomLeftTextureCoordinate);\n    mediump vec4 bottomRightColor = texture2D(inputImageTexture, bottomRightTextureCoordinate);\n    mediump vec4 centerColor = texture2D(inputImageTexture, textureCoordinate);\n    mediump vec4 leftColor = texture2D(inputImageTexture, leftTextureCoordinate);\n    mediump vec4 rightColor = texture2D(inputImageTexture, rightTextureCoordinate);\n    mediump vec4 topColor = texture2D(inputImageTexture, topTextureCoordinate);\n    mediump vec4 topRightColor = texture2D(inputImageTexture, topRightTextureCoordinate);\n    mediump vec4 topLeftColor = texture2D(inputImageTexture, topLeftTextureCoordinate);\n    mediump vec4 h = -topLeftColor - 2.0 * topColor - topRightColor + bottomLeftColor + 2.0 * bottomColor + bottomRightColor;\n    mediump vec4 v = -bottomLeftColor - 2.0 * leftColor - topLeftColor + bottomRightColor + 2.0 * rightColor + topRightColor;\n    bool bord = length(vec2(h.x, v.x)) > 0.2 || length(vec2(h.y, v.y)) > 0.2 || length(vec2(h.z, v.z)) > 0.2;\n    if(bord){       gl_FragColor = blackColor;\n       return;    }   const vec2 deltaV = vec2(-0.7071067811865475, 0.7071067811865475);\n   const vec2 deltaV2 = vec2(0.7071067811865475, -0.7071067811865475);\n   bool not_deform = abs(parameter) < 0.07;   bool extens = parameter > 0.0;   highp float tPar = abs(0.25 * parameter);   highp float newR = not_deform ? 0.0 : 0.25/tPar + 0.5*tPar;\n   vec2 newC = not_deform ? vec2(0.0,0.0) : vec2(0.5,0.5) + (extens ? deltaV : deltaV2) * vec2(0.25/tPar - 0.5*tPar);\n    highp float half_width = 0.5*width;\n    highp float half_height = 0.5*height;\n    highp vec2 r = vec2(textureCoordinate.x, textureCoordinate.y);\n    highp vec2 dr = (r - center) * vec2(vertScale, horizScale);\n    highp float d = length(dr);\n    highp vec2 unit_vector = dr/d;\n    highp float t = d/half_width;\n    if(t > 0.98){\n        gl_FragColor = blackColor;\n        return;\n    }\n    d = not_deform ? half_width * t : half_width * (newC.y + (extens ? -1.0 : 1.0) * sqrt(newR*newR - (t - newC.x)*(t - newC.x) ));\n    r = center + (unit_vector * d) / vec2(vertScale, horizScale);\n    if(t > 0.88){        highp float fog_param = (0.98 - t)*10.0;        fog_param = sqrt(1.0-(1.0-fog_param)*(1.0-fog_param));        gl_FragColor = blackColor + texture2D(inputImageTexture, r.xy) * fog_param;\n        return;\n    }\n    gl_FragColor = texture2D(inputImageTexture, r.xy);\n}");
		this.centerPoint = centerPoint;
		this.radius = radius;
		this.initialParameter = parameter;

		this.parameter = initialParameter;
	}

	private void updateWhRatio(float ratio) {
		setFloat(whRatioLocation, ratio);
	}

	private void updateScaleUniforms() {
		setFloat(vertScaleLocation, FilterConstants.verticalScale);
		setFloat(horizScaleLocation, FilterConstants.horizontalScale);
	}

	/**
	 * The width uniform receives horizontalScale and height receives 1/verticalScale. The shader
	 * divides distances by half of width, so horizontalScale decides where the 0.98 cutoff circle
	 * lies.
	 */
	private void updateSizeUniforms() {
		setFloat(widthLocation, FilterConstants.horizontalScale);
		setFloat(heightLocation, 1f / FilterConstants.verticalScale);

	}

	@Override
	public void onInit() {
		super.onInit();

		// Locations are looked up by name in the linked program, and a name that the shader does
		// not declare comes back as -1.
		parameterLocation = GLES20.glGetUniformLocation(getProgram(), "parameter");

		centerLocation = GLES20.glGetUniformLocation(getProgram(), "center");
		radiusLocation = GLES20.glGetUniformLocation(getProgram(), "radius");

		vertScaleLocation = GLES20.glGetUniformLocation(getProgram(), "vertScale");
		horizScaleLocation = GLES20.glGetUniformLocation(getProgram(), "horizScale");

		widthLocation = GLES20.glGetUniformLocation(getProgram(), "width");
		heightLocation = GLES20.glGetUniformLocation(getProgram(), "height");

		whRatioLocation = GLES20.glGetUniformLocation(getProgram(), "wh_ratio");
	}

	public void setParameter(float parameter) {
		this.parameter = parameter;
		setFloat(parameterLocation, parameter);
	}

	@Override
	public void onOutputSizeChanged(int width, int height) {
		// The cast keeps the division in floating point, so a 1280x720 output gives about 1.78
		// rather than 1.
		aspectRatio = (float) width / height;
		updateWhRatio(aspectRatio);
		super.onOutputSizeChanged(width, height);
	}

	public void setCenter(PointF centerPoint) {
		this.centerPoint = centerPoint;
		setPoint(centerLocation, centerPoint);
	}

	@Override
	public void updateSeekBar(SeekBar seekBar) {
		// Progress is (parameter + 1) * 50, so -1 gives 0, 0 gives 50 and 1 gives 100. The cast
		// truncates, so 0.505 gives 75.25 and then 75.
		seekBar.setProgress((int) ((parameter + 1.0f) * 50f));
	}

	@Override
	public void onInitialized() {
		super.onInitialized();

		// Replays the values stored by the constructor or by earlier setters, now that onInit has
		// filled in the uniform locations.
		setRadius(radius);
		setCenter(centerPoint);
		setParameter(parameter);

		updateScaleUniforms();
		updateSizeUniforms();
	}

	public void setRadius(float r) {
		radius = r;
		setFloat(radiusLocation, r);
	}
}
