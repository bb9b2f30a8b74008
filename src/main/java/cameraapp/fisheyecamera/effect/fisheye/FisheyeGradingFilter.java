/*
 * Warps the frame into a fisheye, then maps each sampled colour to one of three fixed tones by its
 * luma. Pixels beyond 0.98 of half_width from the centre take the bcg_color uniform, and pixels
 * between 0.93 and 0.98 fade from the graded tone into that colour. The constructor hands the
 * shader to EffectParam and stores centre, radius and strength. onInit finds the uniform
 * locations, and onInitialized pushes the stored values through the setters.
 */
package cameraapp.fisheyecamera.effect.fisheye;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.widget.SeekBar;
import cameraapp.fisheyecamera.effect.EffectParam;
import cameraapp.fisheyecamera.effect.FilterConstants;

// Fisheye distortion that maps the image to three tones by brightness and fades its circular edge into the background colour.
public class FisheyeGradingFilter extends EffectParam {
    /**
     * Warp centre in texture coordinates, kept by reference and re-sent by onInitialized.
     */
    private PointF center;
    private float radius;

    /**
     * Handles set by onInit; a uniform the program does not keep active returns -1, and GL ignores
     * writes to it.
     */
    private int parameterLocation;
    private int centerLocation;
    private int radiusLocation;
    private int whRatioLocation;
    private int vertScaleLocation;
    private int horizScaleLocation;
    private int widthLocation;
    private int heightLocation;
    private float aspectRatio;

    public FisheyeGradingFilter() {
        this(new PointF(0.5f, 0.5f), 0.5f, 1f);
    }

    /**
     * Strength goes to initialParameter and parameter. After warping, the shader takes gray as the
     * 0.299/0.587/0.114 weighted sum of RGB, with alpha weighted 0. Below 0.2 gives dark_color,
     * below 0.35 gives red_color, and anything else gives milk_color. For example, (0.5, 0.2, 0.1)
     * has gray 0.278 and turns red_color. The tone, not the raw texture, is what the edge band
     * blends.
     */
    public FisheyeGradingFilter(PointF center, float radius, float initialParam) {
        // The radial curve is a circle through (0,0) and (1,1) with radius 0.25/tPar + 0.5*tPar,
        // where tPar = |parameter|/4. Positive strength takes the lower arc, so for parameter 1, t
        // = 0.5 samples at 0.179 of half_width. Negative strength takes the upper arc, so t = 0.5
        // samples at 0.821. Below |parameter| 0.07 it uses half_width * t, since the radius would
        // grow without bound. In the band, fog_param = (0.98 - t) * 20 eased by sqrt(1 - (1 -
        // f)²), so t = 0.955 mixes 0.866 tone with 0.134 bcg_color.
        super("attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}",
                "precision highp float;\n" +
                "varying highp vec2 textureCoordinate;\n" +
                "\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "\n" +
                "uniform highp vec2 center;\n" +
                "uniform highp float radius;\n" +
                "uniform highp float vertScale;\n" +
                "uniform highp float horizScale;\n" +
                "uniform highp float wh_ratio;\n" +
                "uniform highp float width;\n" +
                "uniform highp float height;\n" +
                "uniform highp float parameter;\n" +
                "uniform highp vec4 bcg_color;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "const vec2 deltaV = vec2(-0.7071067811865475, 0.7071067811865475);\n" +
                "const vec2 deltaV2 = vec2(0.7071067811865475, -0.7071067811865475);\n" +

                "const vec4 gray_unit = vec4(0.299, 0.587, 0.114, 0.0);\n" +
                "const vec4 milk_color = vec4(0.957, 1, 0.506, 1.0);\n" +
                "const vec4 red_color = vec4(0.72, 0.11, 0.11, 1.0);\n" +
                "const vec4 dark_color = vec4(0.0, 0.3, 0.25, 1.0);\n" +
                "const float current_treshold_1 = 0.2;\n" +
                "const float current_treshold_2 = 0.35;\n" +

                "bool not_deform = abs(parameter) < 0.07;\n" +
                "bool extens = parameter > 0.0;\n" +
                "highp float tPar = abs(0.25 * parameter);\n" +
                "highp float newR = not_deform ? 0.0 : 0.25/tPar + 0.5*tPar;\n" +
                "highp vec2 newC = not_deform ? vec2(0.0,0.0) : vec2(0.5,0.5) + (extens ? deltaV : deltaV2) * vec2(0.25/tPar - 0.5*tPar);\n" +
                "highp float half_width = 0.5*width;\n" +
                "highp float half_height = 0.5*height;\n" +
                "highp vec2 r = vec2(textureCoordinate.x, textureCoordinate.y);\n" +
                "highp vec2 dr = (r - center) * vec2(vertScale, horizScale);\n" +
                "highp float d = length(dr);\n" +
                "highp vec2 unit_vector = dr/d;\n" +
                "highp float t = d/half_width;\n" +
                "if(t > 0.98){\n" +
                "gl_FragColor = bcg_color;\n" +
                "return;\n" +
                "}\n" +
                "d = not_deform ? half_width * t : half_width * (newC.y + (extens ? -1.0 : 1.0) * sqrt(newR*newR - (t - newC.x)*(t - newC.x) ));\n" +
                "r = center + (unit_vector * d) / vec2(vertScale, horizScale);\n" +
                "highp vec4 current_color = texture2D(inputImageTexture, r.xy);\n" +
                "highp float gray = dot(current_color, gray_unit);\n" +
                "highp vec4 out_color = gray < current_treshold_1 ? dark_color : (gray < current_treshold_2 ? red_color : milk_color);\n" +
                "if(t > 0.93){" +
                    "highp float fog_param = (0.98 - t)*20.0;fog_param = sqrt(1.0-(1.0-fog_param)*(1.0-fog_param));" +
                    "gl_FragColor = mix(bcg_color, out_color, fog_param);\n" +
                    "return;\n" +
                "}\n" +
                "gl_FragColor = out_color;\n" +
                "}\n");

        this.center = center;
        this.radius = radius;
        initialParameter = initialParam;
        parameter = initialParameter;
    }

    private void setWhRatio(float ratio) {
        setFloat(whRatioLocation, ratio);
    }

    private void setScales() {
        setFloat(vertScaleLocation, FilterConstants.verticalScale);
        setFloat(horizScaleLocation, FilterConstants.horizontalScale);
    }

    /**
     * width gets horizontalScale and height gets 1/verticalScale, placing the circle edge at half
     * of horizontalScale in scaled units.
     */
    private void setSizes() {
        setFloat(widthLocation, FilterConstants.horizontalScale);
        setFloat(heightLocation, 1f/FilterConstants.verticalScale);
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
     * Stored for updateSeekBar and onInitialized, then uploaded. Magnitudes below 0.07 keep the
     * shader on its unwarped branch, though the tones still apply.
     */
    public void setParameter(float strength) {
        parameter = strength;
        setFloat(parameterLocation, strength);
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        // Float division; a zero height gives Infinity or NaN, not an exception.
        aspectRatio = ((float) width) / height;
        setWhRatio(aspectRatio);
        super.onOutputSizeChanged(width, height);
    }

    public void setCenter(final PointF center) {
        this.center = center;
        setPoint(centerLocation, center);
    }

    public void setRadius(final float radius) {
        this.radius = radius;
        setFloat(radiusLocation, this.radius);
    }

    @Override
    public void updateSeekBar(SeekBar sb) {
        // Maps parameter -1..1 to progress 0..100 by (parameter + 1) * 50; the int cast truncates,
        // so 0.33 gives 66.
        sb.setProgress((int)((parameter + 1.f)*50));
    }

    @Override
    public void onInitialized() {
        // Runs after super.onInitialized so the handles from onInit are used. The scales are taken
        // from FilterConstants as they stand now.
        super.onInitialized();
        setRadius(radius);
        setCenter(center);
        setParameter(parameter);
        setScales();
        setSizes();
    }
}
