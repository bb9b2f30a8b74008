/*
 * Warps the frame into a fisheye in an OpenGL ES 2.0 fragment shader: each output pixel samples
 * the texture at a point moved along its line to the centre by a circular-arc curve set by a
 * signed strength. The constructor hands both shader sources to EffectParam and stores centre,
 * radius and strength. onInit looks up the uniform locations, and onInitialized then uploads the
 * stored values through the same setters used for later changes. Every pixel samples the texture;
 * none is replaced by a background colour.
 */
package cameraapp.fisheyecamera.effect.fisheye;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.widget.SeekBar;
import cameraapp.fisheyecamera.effect.EffectParam;
import cameraapp.fisheyecamera.effect.FilterConstants;

// Plain fisheye distortion over the whole frame, without a background border.
public class FisheyeBasicFilter extends EffectParam {
    private PointF center;
    private float radius;

    /**
     * Uniform handles filled by onInit. A name the linked program does not keep active gets -1,
     * and GL ignores uniform writes to location -1.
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

    public FisheyeBasicFilter() {
        this(new PointF(0.5f, 0.5f), 0.5f, 1f);
    }

    /**
     * Stores the strength in both initialParameter and parameter, and keeps center by reference
     * rather than copying it. In this shader t divides the scaled distance by sqrt(half_width² +
     * half_height² + 0.1), not by half_width alone.
     */
    public FisheyeBasicFilter(final PointF center, final float radius, final float initialParam) {
        // For |parameter| >= 0.07 the shader sets tPar = |parameter|/4 and builds a circle of
        // radius 0.25/tPar + 0.5*tPar, centred off (0.5, 0.5) along a diagonal. That circle passes
        // through (0,0) and (1,1), so t = 0 and t = 1 map to themselves. Positive strength takes
        // the lower arc and pulls samples inward: for parameter 1, newC = (-0.119, 1.119), newR =
        // 1.125, and t = 0.5 gives 0.179. Negative strength takes the upper arc, where t = 0.5
        // gives 0.821. Below 0.07, 0.25/tPar grows without bound, so d = half_width * t is used
        // instead.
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
                "\n" +
                "void main()\n" +
                "{\n" +
                "const vec2 deltaV = vec2(-0.7071067811865475, 0.7071067811865475);\n" +
                "const vec2 deltaV2 = vec2(0.7071067811865475, -0.7071067811865475);\n" +

                "bool not_deform = abs(parameter) < 0.07;bool extens = parameter > 0.0;highp float tPar = abs(0.25 * parameter);highp float newR = not_deform ? 0.0 : 0.25/tPar + 0.5*tPar;\n" +
                "vec2 newC = not_deform ? vec2(0.0,0.0) : vec2(0.5,0.5) + (extens ? deltaV : deltaV2) * vec2(0.25/tPar - 0.5*tPar);\n" +
                "highp float half_width = 0.5*width;\n" +
                "highp float half_height = 0.5*height;\n" +
                "highp vec2 r = vec2(textureCoordinate.x, textureCoordinate.y);\n" +
                "highp vec2 dr = (r - center) * vec2(vertScale, horizScale);\n" +
                "highp float d = length(dr);\n" +
                "highp vec2 unit_vector = dr/d;\n" +
                "highp float t = d/sqrt(half_width*half_width + half_height*half_height + 0.1);\n" +
                "d = not_deform ? half_width * t : half_width * (newC.y + (extens ? -1.0 : 1.0) * sqrt(newR*newR - (t - newC.x)*(t - newC.x) ));\n" +
                "r = center + (unit_vector * d) / vec2(vertScale, horizScale);\n" +
                "gl_FragColor = texture2D(inputImageTexture, r.xy);\n" +
                "}");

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
     * The shader's width is horizontalScale and its height is the reciprocal of verticalScale.
     * Half of width is the factor the curve's output is multiplied by.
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
     * Keeps the value in parameter for updateSeekBar and onInitialized. Magnitudes under 0.07
     * switch the shader to its straight d = half_width * t branch.
     */
    public void setParameter(float strength) {
        parameter = strength;
        setFloat(parameterLocation, strength);
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        // This is float division, so a zero height yields Infinity or NaN rather than an
        // exception.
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
        // Maps strength -1..1 to progress 0..100: 0 gives 50 and 0.5 gives 75. The int cast
        // truncates toward zero.
        sb.setProgress((int)((parameter + 1.f)*50));
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Runs after super.onInitialized and relies on the locations found in onInit. The
        // FilterConstants scales are read at this moment.
        setRadius(radius);
        setCenter(center);
        setParameter(parameter);
        setScales();
        setSizes();
    }
}
