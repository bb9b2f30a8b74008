/*
 * A GLSL filter that remaps each pixel radially around a center point, with a strength set by
 * parameter, and then shades it by brightness. The constructor stores center, radius and
 * parameter, and onInit looks up the uniform locations. onInitialized uploads the stored values
 * and the scales from FilterConstants, and onOutputSizeChanged uploads the width-to-height ratio.
 * The setters update both the field and the uniform. updateSeekBar maps the parameter range onto
 * seek bar progress.
 */
package cameraapp.fisheyecamera.effect.fisheye;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.widget.SeekBar;

import cameraapp.fisheyecamera.effect.EffectParam;
import cameraapp.fisheyecamera.effect.FilterConstants;

/**
 * A fish-eye distortion with sketch-style shading.
 */
public class FisheyeFilter2 extends EffectParam {
    private PointF center;
    private float radius;
    private int widthLocation;
    private int heightLocation;
    private int whRatioLocation;

    private int parameterLocation;
    private int centerLocation;
    private int radiusLocation;
    private int vertScaleLocation, horizScaleLocation;
    private float aspectRatio;
    public FisheyeFilter2() {
        this(new PointF(0.5f, 0.5f), 0.5f, 1.0f);
    }
    public FisheyeFilter2(final float parameter) {
        this(new PointF(0.5f, 0.5f), 0.5f, parameter);
    }
    public FisheyeFilter2(final PointF center, final float radius, final float param) {
        // The fragment shader leaves pixels unwarped when abs(parameter) is under 0.07; otherwise
        // it maps the normalized distance t along a circle arc. Example with parameter 1: tPar is
        // 0.25, newR is 1.125 and newC is about (-0.119, 1.119), so t 0 maps to about 0, t 1 to
        // about 1 and t 0.5 to about 0.18, which enlarges the middle; negative values use the
        // mirrored arc. Pixels with t above 0.98 take bcg_color, and those above 0.93 fade into
        // it. Gray below 0.03 gives black and gray of 0.63 or above gives white. Each band in
        // between adds the difference from a quadrant of inputImageTexture2 tiled every 1/12.
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
                "precision highp float;\nvarying highp vec2 textureCoordinate;\n\nuniform sampler2D inputImageTexture;\nuniform sampler2D inputImageTexture2;\n\nuniform highp vec2 center;\nuniform highp float radius;\nuniform highp float vertScale;\nuniform highp float horizScale;\nuniform highp float wh_ratio;\nuniform highp float width;\nuniform highp float height;\nuniform highp float parameter;\nuniform highp vec4 bcg_color;\n\nvoid main()\n{\nconst vec4 gray_unit = vec4(0.299, 0.587, 0.114, 0.0);\nconst vec4 white_color = vec4(1.0, 1.0, 1.0, 1.0);\nconst vec3 bordColor = vec3(1.0, 0.596, 0.0);\nconst highp float pitch_sketch = 1.0/12.0;\nconst highp float coeff_to_sketch = 0.5/pitch_sketch;\nconst vec2 deltaV = vec2(-0.7071067811865475, 0.7071067811865475);\nconst vec2 deltaV2 = vec2(0.7071067811865475, -0.7071067811865475);\nbool not_deform = abs(parameter) < 0.07;bool extens = parameter > 0.0;highp float tPar = abs(0.25 * parameter);highp float newR = not_deform ? 0.0 : 0.25/tPar + 0.5*tPar;\nvec2 newC = not_deform ? vec2(0.0,0.0) : vec2(0.5,0.5) + (extens ? deltaV : deltaV2) * vec2(0.25/tPar - 0.5*tPar);\nhighp float half_width = 0.5*width;\nhighp float half_height = 0.5*height;\nbool width_more_height = width > height;\nhighp vec2 r = vec2(textureCoordinate.x, textureCoordinate.y);\nhighp vec2 dr = (r - center) * vec2(vertScale, horizScale);\nhighp float d = length(dr);\nhighp vec2 unit_vector = dr/d;\nhighp float t = d/half_width;\nif(t > 0.98){\ngl_FragColor = bcg_color;\nreturn;\n}\nd = not_deform ? half_width * t : half_width * (newC.y + (extens ? -1.0 : 1.0) * sqrt(newR*newR - (t - newC.x)*(t - newC.x) ));\nr = center + (unit_vector * d) / vec2(vertScale, horizScale);\nhighp float gray = dot(texture2D(inputImageTexture, r.xy), gray_unit);\nhighp float frac_x = r.x - float(int(r.x/pitch_sketch)) * pitch_sketch;\nhighp float frac_y = r.y - float(int(r.y/pitch_sketch)) * pitch_sketch;\nhighp vec2 loc_r = vec2( frac_x * coeff_to_sketch, frac_y * coeff_to_sketch );highp vec4 out_color;if(gray < 0.03){       out_color  = vec4(0.0, 0.0, 0.0, 1.0);}else if(gray < 0.12){       highp float tex_gray = dot(texture2D(inputImageTexture2, vec2(0.5,0.5) + loc_r), gray_unit);       out_color = texture2D(inputImageTexture, r.xy) + (tex_gray - gray);}else if(gray < 0.3){       highp float tex_gray = dot(texture2D(inputImageTexture2, vec2(0.0,0.5) + loc_r), gray_unit);       out_color = texture2D(inputImageTexture, r.xy) + (tex_gray - gray);}else if(gray < 0.5){       highp float tex_gray = dot(texture2D(inputImageTexture2, vec2(0.5,0.0) + loc_r), gray_unit);       out_color = texture2D(inputImageTexture, r.xy) + (tex_gray - gray);}else if(gray < 0.63){       highp float tex_gray = dot(texture2D(inputImageTexture2, vec2(0.0,0.0) + loc_r), gray_unit);       out_color = texture2D(inputImageTexture, r.xy) + (tex_gray - gray);}else        out_color = white_color;\nif(t > 0.93){    highp float fog_param = (0.98 - t)*20.0;    fog_param = sqrt(1.0-(1.0-fog_param)*(1.0-fog_param));    gl_FragColor = mix(bcg_color, out_color, fog_param);\n    return;\n}\ngl_FragColor = out_color;\n}");
        this.center = center;
        this.radius = radius;
        // Both initialParameter and the current parameter start at the given value; onInitialized
        // uploads the latter.
        this.initialParameter = param;
        parameter = this.initialParameter;
    }
    private void uploadWhRatio(float wh)
    {
        setFloat(whRatioLocation, wh);
    }
    private void uploadScales()
    {
        setFloat(vertScaleLocation, FilterConstants.verticalScale);
        setFloat(horizScaleLocation, FilterConstants.horizontalScale);
    }
    private void uploadSize()
    {
        // The width uniform receives horizontalScale and the height uniform the reciprocal of
        // verticalScale. The shader measures t as scaled distance over half of width, so width
        // sets where the 0.98 cutoff falls.
        setFloat(widthLocation, FilterConstants.horizontalScale);
        setFloat(heightLocation, 1.0f/FilterConstants.verticalScale);
    }

    @Override
    public void onInit() {
        super.onInit();
            // Locations are looked up only here, after the base class has built the program, so
            // they are valid from onInit on.
            parameterLocation = GLES20.glGetUniformLocation(getProgram(), "parameter");
        centerLocation = GLES20.glGetUniformLocation(getProgram(), "center");
        radiusLocation = GLES20.glGetUniformLocation(getProgram(), "radius");

        vertScaleLocation = GLES20.glGetUniformLocation(getProgram(), "vertScale");
        horizScaleLocation = GLES20.glGetUniformLocation(getProgram(), "horizScale");
        widthLocation = GLES20.glGetUniformLocation(getProgram(), "width");
        heightLocation = GLES20.glGetUniformLocation(getProgram(), "height");
        whRatioLocation =  GLES20.glGetUniformLocation(getProgram(), "wh_ratio");
    }
    /**
     * Change the parameter of the fisheye-effect. From -1.0 to 1.0.
     */
    public void setParameter(final float param) {
        this.parameter = param;
        setFloat(parameterLocation, param);
    }
    @Override
    public void onOutputSizeChanged(int width, int height) {
        // Float division keeps the fraction: a 1280 by 720 output gives about 1.778. The ratio is
        // uploaded before the base class handles the new size.
        aspectRatio = (float)width/height;
        uploadWhRatio(aspectRatio);
        super.onOutputSizeChanged(width, height);
    }

    /**
     * The center point (in normalized units) of the fisheye effect. Default value is (0.5, 0.5).
     */
    public void setCenter(final PointF center) {
        this.center = center;

        setPoint(centerLocation, center);
    }
    @Override
    public void updateSeekBar(SeekBar s) {
        // Maps -1..1 to progress 0..100: -1 gives 0, 0 gives 50 and 1 gives 100.
        s.setProgress((int)((50*(parameter+1))));

    }
    @Override
    public void onInitialized() {
        // Pushes the stored center, radius and parameter, plus the FilterConstants scales, to the
        // shader once the base class has finished initializing.
        super.onInitialized();
        setRadius(radius);
        setCenter(center);
        setParameter(parameter);
        uploadScales();
        uploadSize();
    }
    /**
     * The radius (in normalized units) of the fisheye effect. Default value is 0.5.
     */
    public void setRadius(final float radius) {
        this.radius = radius;

        setFloat(radiusLocation, radius);
    }
}
