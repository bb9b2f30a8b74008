/*
 * Warps the frame into a fisheye inside a circle and rings it with a fixed border colour. Pixels
 * beyond 0.98 of half_width from the centre take the bcg_color uniform. Pixels between 0.88 and
 * 0.98 blend the border colour with the warped texture, and the rest sample the texture along a
 * circular-arc curve. The constructor hands the shader to EffectParam and stores centre, radius
 * and strength; onInit finds the uniform locations, and onInitialized uploads the stored values
 * through the setters.
 */
package cameraapp.fisheyecamera.effect.fisheye;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.widget.SeekBar;
import cameraapp.fisheyecamera.effect.EffectParam;
import cameraapp.fisheyecamera.effect.FilterConstants;

// Fisheye distortion with a coloured ring blended in along its circular edge.
public class FisheyeBorderFilter extends EffectParam {
    /**
     * Warp centre in texture coordinates, (0.5, 0.5) by default. It is held by reference and
     * re-sent in onInitialized.
     */
    private PointF center;
    private float radius;

    /**
     * Filled by onInit; GL ignores uniform writes to -1, the value returned for a name the program
     * does not keep active.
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

    public FisheyeBorderFilter() {
        this(new PointF(0.5f, 0.5f), 0.5f, 1f);
    }

    /**
     * Strength goes to initialParameter and parameter. In the shader t is the scaled distance over
     * half_width. In the ring, fog_param = (0.98 - t) * 10 runs from 0 at t = 0.98 to 1 at t =
     * 0.88 and is eased by sqrt(1 - (1 - f)²). At t = 0.93, f = 0.5 becomes 0.866, so the output
     * is 0.134 of the border colour plus 0.866 of the texture, and the texture's alpha scaled by
     * 0.866 is added to alpha 1.
     */
    public FisheyeBorderFilter(PointF center, float radius, float initialParam) {
        // The curve is a circle through (0,0) and (1,1) with radius 0.25/tPar + 0.5*tPar, where
        // tPar = |parameter|/4. Positive strength uses the lower arc: for parameter 1, t = 0.5
        // samples at 0.179 of half_width, magnifying the middle. Negative strength uses the upper
        // arc: t = 0.5 samples at 0.821. Under |parameter| 0.07 the radius would grow without
        // bound, so the straight mapping half_width * t is used. The t > 0.98 test runs before the
        // sqrt.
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
                "const vec3 bordColor = vec3(0.129, 0.588, 0.9529);\n" +
                "const vec2 deltaV = vec2(-0.7071067811865475, 0.7071067811865475);\n" +
                "const vec2 deltaV2 = vec2(0.7071067811865475, -0.7071067811865475);\n" +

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
                "if(t > 0.88){" +
                    "highp float fog_param = (0.98 - t)*10.0;fog_param = sqrt(1.0-(1.0-fog_param)*(1.0-fog_param));" +
                    "gl_FragColor = vec4( bordColor * (1.0-fog_param), 1.0 ) + texture2D(inputImageTexture, r.xy) * fog_param;\n" +
                    "return;\n" +
                "}\n" +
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
     * width receives horizontalScale and height receives 1/verticalScale, so the circle edge sits
     * at half of horizontalScale in scaled units.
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
     * Stored so onInitialized and updateSeekBar see the latest value, then uploaded to the
     * parameter uniform.
     */
    public void setParameter(float strength) {
        parameter = strength;
        setFloat(parameterLocation, strength);
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        // Float division; a zero height gives Infinity or NaN instead of throwing.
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
        // Progress is (parameter + 1) * 50 truncated: -1 gives 0, 0 gives 50 and 1 gives 100.
        sb.setProgress((int)((parameter + 1.f)*50));
    }

    @Override
    public void onInitialized() {
        // Uploads the stored state once super.onInitialized has finished, using the handles from
        // onInit. The scales are read from FilterConstants now.
        super.onInitialized();
        setRadius(radius);
        setCenter(center);
        setParameter(parameter);
        setScales();
        setSizes();
    }
}
