/*
 * Produces a grayscale fisheye image whose remap covers the whole frame: it has no cutoff circle
 * and no fade ring. The distance ratio t is measured against sqrt(half_width^2 + half_height^2 +
 * 0.15) rather than half_width alone. onInit looks up the uniform locations and onInitialized
 * pushes the stored values, so the setters reach the shader only after onInit.
 */
package cameraapp.fisheyecamera.effect.fisheye;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.widget.SeekBar;
import cameraapp.fisheyecamera.effect.EffectParam;
import cameraapp.fisheyecamera.effect.FilterConstants;

public class FisheyeMonochromeFilter extends EffectParam {

	private PointF centerPoint;
	private float radius;
	/**
	 * This class keeps its own parameter field; setParameter and updateSeekBar use it, not
	 * the inherited one.
	 */
	private float parameter;

	private float aspectRatio;

	private int parameterLocation;

	private int radiusLocation;
	private int centerLocation;
	private int widthLocation;
	private int heightLocation;
	private int whRatioLocation;
	private int vertScaleLocation;
	private int horizScaleLocation;

	public FisheyeMonochromeFilter() {
		this(new PointF(0.5f, 0.5f), 0.5f, 1f);
	}

	public FisheyeMonochromeFilter(PointF centerPoint, float radius,
			float parameter) {
		// With both scale constants at 1, half_width and half_height are 0.5 and the divisor is
		// sqrt(0.65), about 0.806. A corner pixel, at distance about 0.707 from center (0.5, 0.5),
		// then gets t of about 0.88 and is still remapped rather than cut off.
		super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
				"precision highp float;\nvarying highp vec2 textureCoordinate;\n\nuniform sampler2D inputImageTexture;\n\nuniform highp vec2 center;\nuniform highp float radius;\nuniform highp float vertScale;\nuniform highp float horizScale;\nuniform highp float wh_ratio;\nuniform highp float width;\nuniform highp float height;\nuniform highp float parameter;\n\nvoid main()\n{\nconst vec4 gray_unit = vec4(0.299, 0.587, 0.114, 0.0);\nconst vec2 deltaV = vec2(-0.7071067811865475, 0.7071067811865475);\nconst vec2 deltaV2 = vec2(0.7071067811865475, -0.7071067811865475);\nbool not_deform = abs(parameter) < 0.07;bool extens = parameter > 0.0;highp float tPar = abs(0.25 * parameter);highp float newR = not_deform ? 0.0 : 0.25/tPar + 0.5*tPar;\nvec2 newC = not_deform ? vec2(0.0,0.0) : vec2(0.5,0.5) + (extens ? deltaV : deltaV2) * vec2(0.25/tPar - 0.5*tPar);\nhighp float half_width = 0.5*width;\nhighp float half_height = 0.5*height;\nbool width_more_height = width > height;\nhighp vec2 r = vec2(textureCoordinate.x, textureCoordinate.y);\nhighp vec2 dr = (r - center) * vec2(vertScale, horizScale);\nhighp float d = length(dr);\nhighp vec2 unit_vector = dr/d;\nhighp float t = d/sqrt(half_width*half_width + half_height*half_height + 0.15);\nd = not_deform ? half_width * t : half_width * (newC.y + (extens ? -1.0 : 1.0) * sqrt(newR*newR - (t - newC.x)*(t - newC.x) ));\nr = center + (unit_vector * d) / vec2(vertScale, horizScale);\nhighp float gray = dot(texture2D(inputImageTexture, r.xy), gray_unit);\ngl_FragColor = vec4(gray, gray, gray, 1.0);\n}");
		this.centerPoint = centerPoint;
		this.radius = radius;
		// initialParameter is the inherited field, while the next assignment fills this class's
		// own parameter.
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
	 * width gets horizontalScale and height gets 1/verticalScale; here both feed the divisor of t,
	 * so changing either constant changes how far the remap reaches.
	 */
	private void updateSizeUniforms() {

		setFloat(widthLocation, FilterConstants.horizontalScale);
		setFloat(heightLocation, 1f / FilterConstants.verticalScale);

	}

	@Override
	public void onInit() {
		super.onInit();

		parameterLocation = GLES20.glGetUniformLocation(getProgram(), "parameter");

		centerLocation = GLES20.glGetUniformLocation(getProgram(), "center");
		radiusLocation = GLES20.glGetUniformLocation(getProgram(), "radius");

		vertScaleLocation = GLES20.glGetUniformLocation(getProgram(), "vertScale");
		horizScaleLocation = GLES20.glGetUniformLocation(getProgram(), "horizScale");

		widthLocation = GLES20.glGetUniformLocation(getProgram(), "width");
		heightLocation = GLES20.glGetUniformLocation(getProgram(), "height");

		whRatioLocation = GLES20.glGetUniformLocation(getProgram(), "wh_ratio");
	}

	/**
	 * Updates this class's own parameter field, which updateSeekBar reads, and writes the uniform
	 * at the location found in onInit.
	 */
	public void setParameter(float parameter) {
		this.parameter = parameter;
		setFloat(parameterLocation, parameter);
	}

	@Override
	public void onOutputSizeChanged(int width, int height) {
		// The cast keeps the ratio fractional, e.g. 720x1280 gives 0.5625.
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
		// Reads this class's own parameter field; for example, 0.2 gives progress 60.
		seekBar.setProgress((int) ((parameter + 1.0f) * 50f));
	}

	@Override
	public void onInitialized() {
		super.onInitialized();

		// Replays the stored center, radius and parameter once the locations are known, then sets
		// the scale and size uniforms.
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
