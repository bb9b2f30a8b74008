/*
 * Renders the same radial fisheye remap as a grayscale image, with a vertex and fragment shader
 * pair passed to EffectParam. There are no edge outlines. Beyond the 0.98 circle the shader
 * outputs the bcg_color uniform, and in the fade ring it mixes bcg_color with the gray sample
 * instead of adding to black. Uniform locations come from onInit and are filled by onInitialized,
 * so the setters must run after onInit.
 */
package cameraapp.fisheyecamera.effect.fisheye;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.widget.SeekBar;
import cameraapp.fisheyecamera.effect.EffectParam;
import cameraapp.fisheyecamera.effect.FilterConstants;

public class FisheyeGrayscaleFilter extends EffectParam {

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

	public FisheyeGrayscaleFilter() {
		this(new PointF(0.5f, 0.5f), 0.5f, 1f);
	}

	/**
	 * Keeps the default center (0.5, 0.5) and radius 0.5 and varies only the deformation
	 * parameter.
	 */
	public FisheyeGrayscaleFilter(float parameter) {
		this(new PointF(0.5f, 0.5f), 0.5f, parameter);
	}

	public FisheyeGrayscaleFilter(PointF centerPoint, float radius,
			float parameter) {
		// Gray is the dot product of the sample with (0.299, 0.587, 0.114, 0), so alpha is ignored
		// and pure red gives 0.299. In the ring where t is between 0.88 and 0.98, fog_param =
		// (0.98 - t) * 10 is reshaped to sqrt(1 - (1 - f)^2). At t 0.93, for example, f is 0.5 and
		// the gray value gets a weight of about 0.87 against bcg_color.
		super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
				"precision highp float;\nvarying highp vec2 textureCoordinate;\n\nuniform sampler2D inputImageTexture;\n\nuniform highp vec2 center;\nuniform highp float radius;\nuniform highp float vertScale;\nuniform highp float horizScale;\nuniform highp float wh_ratio;\nuniform highp float width;\nuniform highp float height;\nuniform highp float parameter;\nuniform highp vec4 bcg_color;\n\nvoid main()\n{\nconst vec4 gray_unit = vec4(0.299, 0.587, 0.114, 0.0);\nconst vec2 deltaV = vec2(-0.7071067811865475, 0.7071067811865475);\nconst vec2 deltaV2 = vec2(0.7071067811865475, -0.7071067811865475);\nbool not_deform = abs(parameter) < 0.07;bool extens = parameter > 0.0;highp float tPar = abs(0.25 * parameter);highp float newR = not_deform ? 0.0 : 0.25/tPar + 0.5*tPar;\nvec2 newC = not_deform ? vec2(0.0,0.0) : vec2(0.5,0.5) + (extens ? deltaV : deltaV2) * vec2(0.25/tPar - 0.5*tPar);\nhighp float half_width = 0.5*width;\nhighp float half_height = 0.5*height;\nhighp vec2 r = vec2(textureCoordinate.x, textureCoordinate.y);\nhighp vec2 dr = (r - center) * vec2(vertScale, horizScale);\nhighp float d = length(dr);\nhighp vec2 unit_vector = dr/d;\nhighp float t = d/half_width;\nif(t > 0.98){\ngl_FragColor = bcg_color;\nreturn;\n}\nd = not_deform ? half_width * t : half_width * (newC.y + (extens ? -1.0 : 1.0) * sqrt(newR*newR - (t - newC.x)*(t - newC.x) ));\nr = center + (unit_vector * d) / vec2(vertScale, horizScale);\nif(t > 0.88){highp float fog_param = (0.98 - t)*10.0;fog_param = sqrt(1.0-(1.0-fog_param)*(1.0-fog_param));highp float gray = dot( texture2D(inputImageTexture, r.xy), gray_unit );\ngl_FragColor = mix(bcg_color, vec4(gray,gray,gray,1.0), fog_param);\nreturn;\n}\nhighp float gray = dot(texture2D(inputImageTexture, r.xy), gray_unit);\ngl_FragColor = vec4(gray, gray, gray, 1.0);\n}");
		this.centerPoint = centerPoint;
		this.radius = radius;
		this.initialParameter = parameter;

		// parameter is the value that setParameter updates and updateSeekBar reads.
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
	 * width gets horizontalScale and height gets 1/verticalScale, but only width enters the
	 * shader's distance ratio t.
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
	 * Stores the value for updateSeekBar and writes it to the location found in onInit, so this
	 * must follow that call.
	 */
	public void setParameter(float parameter) {
		this.parameter = parameter;
		setFloat(parameterLocation, parameter);
	}

	@Override
	public void onOutputSizeChanged(int width, int height) {
		// The float cast avoids integer division; a 16:9 output, for example, gives about 1.78.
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
		// Maps parameter -1..1 onto progress 0..100 as (parameter + 1) * 50, truncating, so 0.3
		// gives 65.
		seekBar.setProgress((int) ((parameter + 1.0f) * 50f));
	}

	@Override
	public void onInitialized() {
		super.onInitialized();

		// Pushes the stored center, radius and parameter now that their locations exist, then the
		// scale and size constants.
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
