/*
 * Chains two stages in a FilterGroup: a FisheyeBorderFilter built from the given center, radius
 * and parameter, added first, and then a sketch shader. The sketch shader sets pixels beyond the
 * 0.98 circle to bcg_color, paints strong edges black, and pushes the remaining colors toward a
 * few gray bands. Parameter changes and seek bar updates are forwarded to the first stage.
 */
package cameraapp.fisheyecamera.effect.fisheye;

import android.graphics.PointF;
import android.widget.SeekBar;
import cameraapp.fisheyecamera.effect.EffectParam;
import cameraapp.fisheyecamera.effect.FilterGroup;
import cameraapp.fisheyecamera.effect.ShaderFilterBase;

public class SketchFilter extends FilterGroup {

	/**
	 * The first stage of the group, and the one that receives parameter changes.
	 */
	private FisheyeBorderFilter delegate;

	public SketchFilter(float parameter) {
		this(new PointF(0.5f, 0.5f), 0.5f, parameter);
	}

	public SketchFilter(PointF centerPoint, float radius, float parameter) {
		delegate = new FisheyeBorderFilter(centerPoint, radius, parameter);
		addFilter(delegate);

		// Band example: current_gray 0.4 is below 0.5, so 0.7 - 0.4 = 0.3 is added to every
		// channel of the center color; 0.55 adds 0.8 - 0.55 = 0.25. An edge needs a gradient
		// length above 0.35 in some channel. Unlike the fisheye shaders, dr here is not multiplied
		// by the scale uniforms.
		EffectParam sketchFilter = new ShaderFilterBase(
				"precision mediump float;\nvarying vec2 textureCoordinate;\nvarying vec2 leftTextureCoordinate;\nvarying vec2 rightTextureCoordinate;\n\nvarying vec2 topTextureCoordinate;\nvarying vec2 topLeftTextureCoordinate;\nvarying vec2 topRightTextureCoordinate;\n\nvarying vec2 bottomTextureCoordinate;\nvarying vec2 bottomLeftTextureCoordinate;\nvarying vec2 bottomRightTextureCoordinate;\n\nuniform sampler2D inputImageTexture;\nuniform highp vec2 center;\nuniform highp float vertScale;\nuniform highp float horizScale;\nuniform highp float width;\nuniform highp float height;\nuniform highp vec4 bcg_color;\n\nvoid main()\n{\n    const vec4 whiteColor = vec4(1.0, 1.0, 1.0, 1.0);\n    const vec4 gray_unit = vec4(0.299, 0.587, 0.114, 0.0);\nhighp float half_width = 0.5*width;\nhighp float half_height = 0.5*height;\nhighp vec2 r = vec2(textureCoordinate.x, textureCoordinate.y);\nhighp vec2 dr = (r - center);\nhighp float d = length(dr);\nhighp vec2 unit_vector = dr/d;\nhighp float t = d/half_width;\nif(t > 0.98){\ngl_FragColor = bcg_color;\nreturn;\n}\n    const mediump float gray1 = 0.05;\n    const mediump float gray2 = 0.1;\n    const mediump float gray3 = 0.2;\n    const mediump float gray4 = 0.4;\n    const mediump float gray5 = 0.6;\n    const mediump float gray6 = 0.7;\n    const mediump float gray7 = 0.75;\n    const mediump float gray8 = 0.8;\n    const mediump float white_gray = 0.9;\n    mediump vec4 bottomColor = texture2D(inputImageTexture, bottomTextureCoordinate);\n    mediump vec4 bottomLeftColor = texture2D(inputImageTexture, bottomLeftTextureCoordinate);\n    mediump vec4 bottomRightColor = texture2D(inputImageTexture, bottomRightTextureCoordinate);\n    mediump vec4 centerColor = texture2D(inputImageTexture, textureCoordinate);\n    mediump vec4 leftColor = texture2D(inputImageTexture, leftTextureCoordinate);\n    mediump vec4 rightColor = texture2D(inputImageTexture, rightTextureCoordinate);\n    mediump vec4 topColor = texture2D(inputImageTexture, topTextureCoordinate);\n    mediump vec4 topRightColor = texture2D(inputImageTexture, topRightTextureCoordinate);\n    mediump vec4 topLeftColor = texture2D(inputImageTexture, topLeftTextureCoordinate);\n    mediump vec4 h = -topLeftColor - 2.0 * topColor - topRightColor + bottomLeftColor + 2.0 * bottomColor + bottomRightColor;\n    mediump vec4 v = -bottomLeftColor - 2.0 * leftColor - topLeftColor + bottomRightColor + 2.0 * rightColor + topRightColor;\n    bool bord = length(vec2(h.x, v.x)) > 0.35 || length(vec2(h.y, v.y)) > 0.35 || length(vec2(h.z, v.z)) > 0.35;\n    mediump float current_gray = dot(centerColor, gray_unit);\n    if(bord){\n       gl_FragColor = vec4(0.0, 0.0, 0.0, 1.0);\n       return;\n    }    if(current_gray < 0.05)\n        gl_FragColor = centerColor + (gray1 - current_gray);\n     else if(current_gray < 0.15)\n        gl_FragColor = centerColor + (gray3 - current_gray);\n    else if(current_gray < 0.3)\n        gl_FragColor = centerColor + (gray4 - current_gray);\n    else if(current_gray < 0.5)\n        gl_FragColor = centerColor + (gray6 - current_gray);\n    else if(current_gray < 0.6)\n        gl_FragColor = centerColor + (gray8 - current_gray);\n    else if(current_gray < 1.0)\n        gl_FragColor = centerColor + (white_gray - current_gray);    else \n        gl_FragColor = whiteColor;\n}");
		addFilter(sketchFilter);

		// The group's and the delegate's fields are assigned directly, so no setter runs in the
		// constructor.
		this.parameter = parameter;

		this.initialParameter = this.parameter;

		delegate.initialParameter = parameter;
		delegate.parameter = this.initialParameter;
	}

	/**
	 * Keeps the group's value and forwards the same value to the delegate's setParameter.
	 */
	public void setParameter(float parameter) {
		this.parameter = parameter;
		delegate.setParameter(parameter);
	}

	/**
	 * Passes the tab index unchanged to selectTab.
	 */
	@Override
	public void onTabSelected(int selectedTab) {
		selectTab(selectedTab);
	}

	/**
	 * The seek bar shows the delegate's parameter, which setParameter keeps equal to this group's.
	 */
	@Override
	public void updateSeekBar(SeekBar seekBar) {
		delegate.updateSeekBar(seekBar);
	}
}
